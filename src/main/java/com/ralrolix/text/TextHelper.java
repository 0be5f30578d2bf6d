/*
 * Holds the shared chat pieces that other classes append into built components, and a helper that
 * gives a pagination builder a title, footer and contents, builds it and sends the result to one
 * command sender.
 */
package com.ralrolix.text;

import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.List;

import org.bukkit.command.CommandSender;

public class TextHelper {

    /**
     * These constants are appended as they are into built components. ChatCaptureUtil frames its
     * record and stop buttons with the white brackets.
     */
    public static final TextComponent SEPARATOR = Component.text(": ", NamedTextColor.WHITE);
    public static final TextComponent whiteOpenBracket = Component.text("[", NamedTextColor.WHITE);
    public static final TextComponent whiteCloseBracket = Component.text("]", NamedTextColor.WHITE);
    public static final TextComponent purpleOpenBracket = Component.text("[", NamedTextColor.LIGHT_PURPLE);
    public static final TextComponent purpleCloseBracket = Component.text("]", NamedTextColor.LIGHT_PURPLE);

    /**
     * Sends the first page of a chat menu: the header is the page title, the footer follows the
     * page navigation.
     */
    public static void sendGuiPage(PaginationList.Builder builder, CommandSender sender, Component header, Component footer, List<Component> contents) {
        builder.title(header).footer(footer).contents(contents).build().sendTo(sender);
    }
}
