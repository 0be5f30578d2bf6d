// Stand-in for the Bukkit server API: a plug-in's plugin.yml (name, version, main, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) {
        Object root = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        // Bukkit throws InvalidDescriptionException for a plugin.yml that is not a map or lacks
        // name, version or main; this stub reads it as empty and leaves missing values null.
        Map<?, ?> yaml = root instanceof Map ? (Map<?, ?>) root : Map.of();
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
}
