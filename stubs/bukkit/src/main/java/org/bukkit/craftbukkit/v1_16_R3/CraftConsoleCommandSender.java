// Stand-in for the Bukkit server API: the console; it has every permission and prints "[console] message".
package org.bukkit.craftbukkit.v1_16_R3;

import org.bukkit.ChatColor;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class CraftConsoleCommandSender implements ConsoleCommandSender {
    @Override
    public void sendMessage(String message) {
        System.out.println("[console] " + ChatColor.stripColor(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        // This is always true; in Bukkit a permission set to false on an attachment can deny the
        // console.
        return true;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        return new PermissionAttachment(plugin, this);
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
