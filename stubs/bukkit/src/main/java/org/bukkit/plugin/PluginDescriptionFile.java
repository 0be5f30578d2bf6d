// Stand-in for the Bukkit server API: a plug-in's plugin.yml (name, version, main, permissions).
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) {
        List<String> lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            lines = reader.lines().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<?, ?> yaml = new YamlSubset(lines).parse();
        this.name = string(yaml.get("name"));
        this.version = string(yaml.get("version"));
        this.main = string(yaml.get("main"));
        this.permissions = new ArrayList<>();
        if (yaml.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) yaml.get("permissions")).entrySet()) {
                Object def = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get("default") : null;
                PermissionDefault value = def == null ? null : PermissionDefault.getByName(string(def));
                permissions.add(new Permission(string(entry.getKey()), value));
            }
        }
    }

    public PluginDescriptionFile(String name, String version, String main, List<Permission> permissions) {
        this.name = name;
        this.version = version;
        this.main = main;
        this.permissions = new ArrayList<>(permissions);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /** The YAML a plugin.yml uses: nested maps by indentation, "- item" and [a, b] lists, quoted scalars, | and > text. */
    private static final class YamlSubset {
        private final List<String> text = new ArrayList<>();
        private final List<Integer> indents = new ArrayList<>();
        private int pos;

        YamlSubset(List<String> lines) {
            for (String raw : lines) {
                String line = stripComment(raw.replace("\t", "    "));
                if (!line.isBlank()) {
                    text.add(line.trim());
                    indents.add(line.length() - line.stripLeading().length());
                }
            }
        }

        Map<?, ?> parse() {
            Object root = text.isEmpty() ? null : block(indents.get(0));
            return root instanceof Map ? (Map<?, ?>) root : new LinkedHashMap<>();
        }

        private Object block(int indent) {
            if (text.get(pos).startsWith("-")) {
                List<Object> list = new ArrayList<>();
                while (pos < text.size() && indents.get(pos) == indent && text.get(pos).startsWith("-")) {
                    String item = text.get(pos++).substring(1).trim();
                    list.add(item.isEmpty() && pos < text.size() && indents.get(pos) > indent ? block(indents.get(pos)) : scalar(item));
                }
                return list;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            while (pos < text.size() && indents.get(pos) >= indent) {
                if (indents.get(pos) > indent) {
                    pos++;
                    continue;
                }
                String line = text.get(pos++);
                int colon = keyEnd(line);
                if (colon < 0) {
                    continue;
                }
                String key = unquote(line.substring(0, colon).trim());
                String rest = line.substring(colon + 1).trim();
                boolean nested = pos < text.size() && (indents.get(pos) > indent || indents.get(pos) == indent && text.get(pos).startsWith("-"));
                if (rest.equals("|") || rest.equals(">") || rest.startsWith("|-") || rest.startsWith(">-")) {
                    StringBuilder sb = new StringBuilder();
                    while (pos < text.size() && indents.get(pos) > indent) {
                        sb.append(sb.length() == 0 ? "" : rest.startsWith("|") ? "\n" : " ").append(text.get(pos++));
                    }
                    map.put(key, sb.toString());
                } else if (rest.isEmpty()) {
                    map.put(key, nested ? block(indents.get(pos)) : null);
                } else {
                    map.put(key, scalar(rest));
                }
            }
            return map;
        }

        private static int keyEnd(String line) {
            char quote = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == ':' && (i + 1 == line.length() || line.charAt(i + 1) == ' ')) {
                    return i;
                }
            }
            return -1;
        }

        private static Object scalar(String value) {
            if (value.startsWith("[") && value.endsWith("]")) {
                List<Object> list = new ArrayList<>();
                for (String part : value.substring(1, value.length() - 1).split(",")) {
                    if (!part.isBlank()) {
                        list.add(unquote(part.trim()));
                    }
                }
                return list;
            }
            return unquote(value);
        }

        private static String unquote(String value) {
            if (value.length() >= 2 && (value.startsWith("\"") && value.endsWith("\"") || value.startsWith("'") && value.endsWith("'"))) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }

        private static String stripComment(String line) {
            char quote = 0;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '#' && (i == 0 || line.charAt(i - 1) == ' ')) {
                    return line.substring(0, i);
                }
            }
            return line;
        }
    }
}
