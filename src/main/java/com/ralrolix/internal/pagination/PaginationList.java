/*
 * Builds a chat menu split into pages. The Builder collects the title, padding, first-page flag,
 * footer and contents, and the constructor splits the contents into pages once, 18 lines each,
 * through GDPaginationCalculator. sendTo builds one page and sends it as a single newline-joined
 * message. The navigation arrows hold callback commands that call sendTo on the same object with
 * the neighbouring page.
 */
package com.ralrolix.internal.pagination;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.JoinConfiguration;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A chat menu in pages. A page is one message: the centered title, the page's contents, blank
 * lines up to a full page on the first page when padFirstPage is set, the navigation line and the
 * footer.
 */
public class PaginationList {

    /**
     * Used both to split the contents into pages and to pad the first page.
     */
    public static final int LINES_PER_PAGE = 18;

    private final Component title;
    private final TextComponent padding;
    private final boolean padFirstPage;
    private final Component footer;
    private final GDPaginationCalculator calculator = new GDPaginationCalculator(LINES_PER_PAGE);
    private final List<List<Component>> pages;

    private PaginationList(Builder builder) {
        this.title = builder.title;
        this.padding = builder.padding;
        this.padFirstPage = builder.padFirstPage;
        this.footer = builder.footer;
        // Pages are fixed at build time; paginate returns at least one page, even for empty
        // contents.
        this.pages = this.calculator.paginate(builder.contents);
    }

    public static Builder builder() {
        return new Builder();
    }

    public void sendTo(CommandSender receiver) {
        sendTo(receiver, 1);
    }

    /**
     * Sends the page, counted from 1; a number out of range sends the nearest page.
     */
    public void sendTo(CommandSender receiver, int page) {
        // Clamps out-of-range numbers: page 5 of 3 sends page 3, and page 0 or a negative number
        // sends page 1.
        final int pageNumber = Math.max(1, Math.min(page, this.pages.size()));
        final List<Component> contents = this.pages.get(pageNumber - 1);
        final List<Component> lines = new ArrayList<>();
        if (this.title != null) {
            lines.add(this.calculator.center(this.title, this.padding));
        }
        lines.addAll(contents);
        // Padding counts each component's own line count, so contents with 12 lines get 6 empty
        // lines, making 18.
        if (pageNumber == 1 && this.padFirstPage) {
            int used = 0;
            for (Component line : contents) {
                used += this.calculator.getLines(line);
            }
            for (; used < this.calculator.getLinesPerPage(); used++) {
                lines.add(Component.empty());
            }
        }
        // On page 1 the previous target is 0, and on the last page the next target is 0; either
        // turns that arrow grey.
        lines.add(this.calculator.center(Component.text()
                .append(getArrow("«", pageNumber - 1, MessageCache.getInstance().LABEL_PREVIOUS))
                .append(Component.space())
                .append(MessageConfig.MESSAGE_DATA.getMessage("pagination-page", ImmutableMap.of("page", pageNumber, "pages", this.pages.size())))
                .append(Component.space())
                .append(getArrow("»", pageNumber < this.pages.size() ? pageNumber + 1 : 0, MessageCache.getInstance().LABEL_NEXT))
                .build(), this.padding));
        // The footer is left out when it is null or equal to an empty component.
        if (this.footer != null && !this.footer.equals(Component.empty())) {
            lines.add(this.footer);
        }
        RalroLixPlugin.sendMessage(receiver, Component.join(JoinConfiguration.newlines(), lines));
    }

    /**
     * An arrow that shows the target page when clicked, or a grey arrow when there is no such
     * page (target 0).
     */
    private Component getArrow(String arrow, int targetPage, Component hover) {
        // A target below 1 gives a grey arrow with no hover and no click.
        if (targetPage < 1) {
            return Component.text(arrow, NamedTextColor.DARK_GRAY);
        }
        return Component.text(arrow, NamedTextColor.AQUA)
                .hoverEvent(HoverEvent.showText(hover))
                .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src -> sendTo(src, targetPage))));
    }

    public static class Builder {

        private Component title;
        /**
         * The padding defaults to "=" when the builder is not given one.
         */
        private TextComponent padding = Component.text("=");
        private boolean padFirstPage;
        private Component footer;
        private List<Component> contents = new ArrayList<>();

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder padding(TextComponent padding) {
            this.padding = padding;
            return this;
        }

        public Builder padFirstPage(boolean padFirstPage) {
            this.padFirstPage = padFirstPage;
            return this;
        }

        public Builder footer(Component footer) {
            this.footer = footer;
            return this;
        }

        public Builder contents(List<Component> contents) {
            // The copy means later changes to the caller's list do not reach the pages.
            this.contents = new ArrayList<>(contents);
            return this;
        }

        public PaginationList build() {
            return new PaginationList(this);
        }
    }
}
