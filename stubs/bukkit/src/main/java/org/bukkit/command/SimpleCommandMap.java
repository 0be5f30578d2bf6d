// Stand-in for the Bukkit server API: the command map (labels, aliases and prefix:label).
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /**
     * This ignores the server and registers no built-in commands, unlike Bukkit's map.
     */
    public SimpleCommandMap(Server server) {
    }

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), command, false, prefix);
        for (String alias : command.getAliases()) {
            register(alias, command, true, prefix);
        }
        return registered;
    }

    private boolean register(String label, Command command, boolean isAlias, String prefix) {
        String lower = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + lower, command);
        if (knownCommands.containsKey(lower) && (isAlias || knownCommands.get(lower) != command)) {
            return false;
        }
        knownCommands.put(lower, command);
        return true;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) {
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        // An exception from execute propagates unchanged here; Bukkit wraps it in a
        // CommandException.
        target.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }
}
