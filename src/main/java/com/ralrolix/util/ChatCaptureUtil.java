/*
 * Lets a player hold back incoming chat while reading a chat menu and read it later. A clickable
 * [Record] or [Stop] button runs a one-time callback bound to that player. Starting puts an empty
 * list under the player's id in the shared recordings map. The chat listener then moves other
 * players' lines into that list instead of delivering them, and stopping takes the list out and
 * sends its lines in one message. The first start registers the listener against the plugin object
 * current at that time.
 */
package com.ralrolix.util;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

/**
 * Chat recording for players reading a chat menu: while a player records, the chat of other
 * players is held back from them, so it does not push the menu off the screen, and it is shown
 * when they stop.
 */
public class ChatCaptureUtil implements Listener {

    private static final ChatCaptureUtil INSTANCE = new ChatCaptureUtil();

    /**
     * Maps a player id to the chat lines held for that player. A key being present is what marks a
     * player as recording, even when its list is empty.
     */
    private final Map<UUID, List<String>> recordings = new ConcurrentHashMap<>();
    private Plugin listeningPlugin;

    public static ChatCaptureUtil getInstance() {
        return INSTANCE;
    }

    public Component createRecordChatComponent(Player player, GDClaim claim, GDPlayerData playerData, String command) {
        return createRecordChatComponent(player, claim, playerData, command, null);
    }

    /**
     * [Record], or [Stop] while the player records. Stopping shows the held chat, then the return
     * component when one is given.
     */
    public Component createRecordChatComponent(Player player, GDClaim claim, GDPlayerData playerData, String command, Component returnCommand) {
        // The state is read when the button is built, not when it is clicked. A Record button sent
        // before recording began still starts recording, and starting again keeps the list already
        // there.
        final boolean recording = this.recordings.containsKey(player.getUniqueId());
        final Consumer<CommandSender> consumer = recording ? createStopConsumer(player, returnCommand) : createStartConsumer(player, claim, playerData, command, returnCommand);
        // The callback is one-time and bound to this player, so a second click on the same button
        // does nothing.
        return Component.text()
                .append(TextHelper.whiteOpenBracket)
                .append(MessageConfig.MESSAGE_DATA.getMessage(recording ? "chat-capture-stop" : "chat-capture-record"))
                .append(TextHelper.whiteCloseBracket)
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(player, consumer, true)))
                .build();
    }

    private Consumer<CommandSender> createStartConsumer(Player player, GDClaim claim, GDPlayerData playerData, String command, Component returnCommand) {
        return src -> {
            final Plugin plugin = RalroLixPlugin.getInstance().getPlugin();
            // The old recordings are dropped and the listener is registered with the new plugin
            // whenever the plugin object differs from the last one (null at first). Without this
            // step no chat would ever be held.
            if (this.listeningPlugin != plugin) {
                this.recordings.clear();
                Bukkit.getPluginManager().registerEvents(this, plugin);
                this.listeningPlugin = plugin;
            }
            this.recordings.putIfAbsent(player.getUniqueId(), new CopyOnWriteArrayList<>());
            // The button in this message is built after the putIfAbsent above, so it is a Stop
            // button.
            RalroLixPlugin.sendMessage(player, MessageConfig.MESSAGE_DATA.getMessage("chat-capture-started", ImmutableMap.of(
                    "stop", createRecordChatComponent(player, claim, playerData, command, returnCommand))));
        };
    }

    private Consumer<CommandSender> createStopConsumer(Player player, Component returnCommand) {
        return src -> {
            // Removing the entry ends the holding at once. With no entry, as on a second stop, the
            // count is 0 and no lines follow.
            final List<String> lines = this.recordings.remove(player.getUniqueId());
            final TextComponent.Builder text = Component.text().append(MessageConfig.MESSAGE_DATA.getMessage("chat-capture-stopped", ImmutableMap.of(
                    "count", lines == null ? 0 : lines.size())));
            if (lines != null) {
                for (String line : lines) {
                    text.append(Component.newline()).append(Component.text(line));
                }
            }
            if (returnCommand != null) {
                text.append(Component.newline()).append(returnCommand);
            }
            RalroLixPlugin.sendMessage(player, text.build());
        };
    }

    /**
     * HIGHEST priority runs after lower-priority handlers have changed the recipients. Cancelled
     * chat is skipped, so nothing is held that would not have been shown.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        final Player sender = event.getPlayer();
        // The held line is rebuilt from the display name and the message, not from the event's
        // format. For example, Steve sending hi is held as <Steve> hi.
        final String line = "<" + sender.getDisplayName() + "> " + event.getMessage();
        event.getRecipients().removeIf(recipient -> {
            final List<String> recording = this.recordings.get(recipient.getUniqueId());
            // A recording player still sees their own messages, and players who are not recording
            // stay in the recipient set.
            if (recording == null || recipient.getUniqueId().equals(sender.getUniqueId())) {
                return false;
            }
            recording.add(line);
            return true;
        });
    }
}
