/*
 * Gives players two subcommands: one opens the inventory menus through their player data, and the
 * other flips whether menus show in the inventory or in chat and saves that choice. Both fetch the
 * player data for the player's current world, creating it when needed.
 */
package com.ralrolix.command;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;

import org.bukkit.entity.Player;

@CommandAlias("gd")
@CommandPermission("ralrolix.user.claim.command.info.base")
public class CommandClaimMenu extends BaseCommand {

    @Description("Opens the inventory menus for the claim you stand in, or for the claim with the identifier.")
    @Syntax("[<identifier>]")
    @Subcommand("menu")
    public void execute(Player player, @Optional String identifier) {
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
        // The identifier is null when the argument is omitted and is passed on as it is.
        playerData.getInventoryGui().loadMainMenu(player, identifier, null);
    }

    @Description("Switches between the inventory menus and the chat menus.")
    @Subcommand("menu toggle")
    public void onToggle(Player player) {
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
        playerData.inventoryGuiEnabled = !playerData.inventoryGuiEnabled;
        // Saved at once so the toggled choice is persisted along with the rest of the player data.
        RalroLixPlugin.getInstance().dataStore.savePlayerData(playerData);
        RalroLixPlugin.sendMessage(player, playerData.inventoryGuiEnabled ? MessageCache.getInstance().MENU_INVENTORY_ENABLED : MessageCache.getInstance().MENU_INVENTORY_DISABLED);
    }
}
