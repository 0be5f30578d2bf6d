// Stand-in for the command framework (co.aikar.commands): %key replacements for aliases, subcommands, permissions and descriptions.
package co.aikar.commands;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandReplacements {

    private static final Pattern KEY = Pattern.compile("%([A-Za-z0-9_-]+)");
    private final Map<String, String> replacements = new HashMap<>();

    /** Adds or replaces {@code %key -> value}; the key is matched case-insensitively, a leading % is optional. */
    public void addReplacement(String key, String value) {
        this.replacements.put((key.startsWith("%") ? key.substring(1) : key).toLowerCase(Locale.ROOT), value);
    }

    /** Adds pairs key1, value1, key2, value2, ... */
    public void addReplacements(String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            addReplacement(pairs[i], pairs[i + 1]);
        }
    }

    /** Replaces every known {@code %key} (the longest run of letters, digits, '_' and '-'); unknown keys stay as written. */
    public String replace(String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        final Matcher matcher = KEY.matcher(text);
        final StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            final String value = this.replacements.get(matcher.group(1).toLowerCase(Locale.ROOT));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(out).toString();
    }
}
