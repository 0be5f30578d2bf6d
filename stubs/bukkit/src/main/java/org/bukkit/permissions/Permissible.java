// Stand-in for the Bukkit server API: an object that holds permissions.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean hasPermission(String name);

    PermissionAttachment addAttachment(Plugin plugin);

    boolean isOp();

    void setOp(boolean value);
}
