// Stand-in for the Bukkit server API: word wrapping for chat and lore lines.
package org.bukkit.util;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.ChatColor;

public final class ChatPaginator {
    private ChatPaginator() {
    }

    /**
     * Wraps words into lines of at most lineLength visible characters (colour codes do not count and
     * carry over to the next line); a word longer than a line is cut; "\n" starts a new line.
     */
    public static String[] wordWrap(String rawString, int lineLength) {
        if (rawString == null) {
            return new String[] {""};
        }
        int width = Math.max(1, lineLength);
        List<String> lines = new ArrayList<>();
        String carry = "";
        for (String paragraph : rawString.split("\n", -1)) {
            StringBuilder line = new StringBuilder(carry);
            int used = 0;
            for (String word : paragraph.split(" ")) {
                for (String piece : cut(word, width)) {
                    int length = visibleLength(piece);
                    if (used > 0 && used + 1 + length > width) {
                        lines.add(line.toString());
                        line = new StringBuilder(lastColors(line));
                        used = 0;
                    } else if (used > 0) {
                        line.append(' ');
                        used++;
                    }
                    line.append(piece);
                    used += length;
                }
            }
            lines.add(line.toString());
            carry = lastColors(line);
        }
        return lines.toArray(new String[0]);
    }

    private static List<String> cut(String word, int width) {
        List<String> pieces = new ArrayList<>();
        StringBuilder piece = new StringBuilder();
        int length = 0;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c == ChatColor.COLOR_CHAR && i + 1 < word.length()) {
                piece.append(c).append(word.charAt(++i));
                continue;
            }
            if (length == width) {
                pieces.add(piece.toString());
                piece = new StringBuilder();
                length = 0;
            }
            piece.append(c);
            length++;
        }
        if (piece.length() > 0) {
            pieces.add(piece.toString());
        }
        return pieces;
    }

    private static int visibleLength(String s) {
        return ChatColor.stripColor(s).length();
    }

    private static String lastColors(CharSequence s) {
        StringBuilder colors = new StringBuilder();
        for (int i = 0; i < s.length() - 1; i++) {
            if (s.charAt(i) == ChatColor.COLOR_CHAR) {
                char code = Character.toLowerCase(s.charAt(++i));
                if (code == 'x' && i + 12 < s.length()) {
                    colors.setLength(0);
                    colors.append(s, i - 1, i + 13);
                    i += 12;
                    continue;
                }
                if ("0123456789abcdefr".indexOf(code) >= 0) {
                    colors.setLength(0);
                }
                if (code != 'r') {
                    colors.append(ChatColor.COLOR_CHAR).append(code);
                }
            }
        }
        return colors.toString();
    }
}
