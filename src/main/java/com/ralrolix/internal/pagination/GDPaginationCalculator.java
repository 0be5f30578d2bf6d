package com.ralrolix.internal.pagination;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays chat text out in a chat window 320 pixels wide: centers lines between runs of a padding
 * text and splits contents into pages of a number of lines.
 */
public class GDPaginationCalculator {

    public static final int CHAT_WIDTH = 320;

    private final int linesPerPage;

    public GDPaginationCalculator(int linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public Component center(TextComponent text, TextComponent padding) {
        return center((Component) text, padding, null);
    }

    public Component center(Component text, TextComponent padding) {
        return center(text, padding, null);
    }

    /**
     * Puts the same run of padding on both sides of the text, as much as fits the chat width; an
     * empty text gives a full line of padding. The color, if given, is the line's own color, so
     * it shows on the parts that have none.
     */
    public Component center(Component text, TextComponent padding, NamedTextColor color) {
        final int textWidth = width(text, false);
        final int paddingWidth = Math.max(1, width(padding, false));
        final TextComponent.Builder line = Component.text().color(color);
        if (textWidth == 0) {
            return line.append(repeat(padding, CHAT_WIDTH / paddingWidth)).build();
        }
        final Component side = repeat(padding, Math.max(0, (CHAT_WIDTH - textWidth) / 2 / paddingWidth));
        return line.append(side).append(text).append(side).build();
    }

    /**
     * Splits the contents into pages of at most linesPerPage lines, where a component counts as
     * many lines as its text has; one taller than a page gets a page of its own. There is always
     * at least one page.
     */
    public List<List<Component>> paginate(List<Component> contents) {
        final List<List<Component>> pages = new ArrayList<>();
        List<Component> page = new ArrayList<>();
        int lines = 0;
        for (Component component : contents) {
            final int count = getLines(component);
            if (!page.isEmpty() && lines + count > this.linesPerPage) {
                pages.add(page);
                page = new ArrayList<>();
                lines = 0;
            }
            page.add(component);
            lines += count;
        }
        pages.add(page);
        return pages;
    }

    public int getLines(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).split("\n", -1).length;
    }

    public int getLinesPerPage() {
        return this.linesPerPage;
    }

    private static Component repeat(TextComponent padding, int count) {
        return Component.text(padding.content().repeat(count), padding.style());
    }

    private static int width(Component component, boolean parentBold) {
        final TextDecoration.State bold = component.decoration(TextDecoration.BOLD);
        final boolean isBold = bold == TextDecoration.State.NOT_SET ? parentBold : bold == TextDecoration.State.TRUE;
        int width = 0;
        if (component instanceof TextComponent) {
            for (char c : ((TextComponent) component).content().toCharArray()) {
                width += charWidth(c) + (isBold ? 1 : 0);
            }
        }
        for (Component child : component.children()) {
            width += width(child, isBold);
        }
        return width;
    }

    /**
     * Pixels a character takes in the default chat font, spacing included.
     */
    private static int charWidth(char c) {
        if ("i!.,:;|'".indexOf(c) >= 0) {
            return 2;
        }
        if ("l`".indexOf(c) >= 0) {
            return 3;
        }
        if (" It[]".indexOf(c) >= 0) {
            return 4;
        }
        if ("fk()<>{}\"*".indexOf(c) >= 0) {
            return 5;
        }
        return 6;
    }
}
