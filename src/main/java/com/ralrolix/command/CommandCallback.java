/*
 * Runs a stored chat callback by its UUID when the callback subcommand is issued, as clicked chat
 * text does, and tells the sender when the id is malformed or matches nothing.
 */
package com.ralrolix.command;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.UUID;

import org.bukkit.command.CommandSender;

@CommandAlias("gd")
public class CommandCallback extends BaseCommand {

    @Description("Runs the action of a clicked chat text.")
    @Syntax("<id>")
    @Subcommand("callback")
    public void execute(CommandSender src, String id) {
        // A malformed id leaves callbackId null, which takes the same not-found path as an unknown
        // one.
        UUID callbackId = null;
        try {
            callbackId = UUID.fromString(id);
        } catch (IllegalArgumentException e) {
        }
        // runCallback returning false is handled as no callback for this sender and id.
        if (callbackId == null || !GDCallbackHolder.getInstance().runCallback(src, callbackId)) {
            RalroLixPlugin.sendMessage(src, MessageConfig.MESSAGE_DATA.getMessage("callback-not-found"));
        }
    }
}
