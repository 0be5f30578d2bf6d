// Stand-in for the Bukkit server API: explicit permission values a plug-in sets on a permissible.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin, Permissible permissible) {
    }

    public synchronized Map<String, Boolean> getPermissions() {
        return new LinkedHashMap<>(permissions);
    }

    public synchronized void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public synchronized void unsetPermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }
}
