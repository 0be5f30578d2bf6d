package com.ralrolix.listener;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PlayerEventHandler implements Listener {

    /**
     * While a menu waits for typed input, the player's next chat line is that input: it is not
     * broadcast, and the waiting consumer runs with it on the server thread. Input that comes after
     * the idle timeout ends the wait and is chat again.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
        final Consumer<CommandSender> consumer = playerData.commandConsumer;
        if (consumer == null || playerData.commandInputTimestamp == null) {
            return;
        }

        final int timeout = RalroLixPlugin.getGuiConfig().getData().general.commandInputIdleTimeout;
        if (Duration.between(playerData.commandInputTimestamp, Instant.now()).getSeconds() >= timeout) {
            playerData.commandConsumer = null;
            playerData.commandInputTimestamp = null;
            return;
        }

        event.setCancelled(true);
        playerData.commandInput = event.getMessage();
        Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> consumer.accept(player));
    }
}
