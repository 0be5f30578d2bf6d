// Stand-in for the command framework (co.aikar.commands): reads the annotations, registers roots in the server's command map.
package co.aikar.commands;

import co.aikar.commands.annotation.CommandAlias;
import co.aikar.commands.annotation.CommandPermission;
import co.aikar.commands.annotation.Default;
import co.aikar.commands.annotation.Description;
import co.aikar.commands.annotation.Subcommand;
import co.aikar.commands.annotation.Syntax;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandMap;
import org.bukkit.plugin.Plugin;

public class BukkitCommandManager {

    private final Plugin plugin;
    private final CommandReplacements replacements = new CommandReplacements();
    // Every root this manager ever put in the command map (the map has no removal); active = has children.
    private final Map<String, RootCommand> roots = new LinkedHashMap<>();

    public BukkitCommandManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public CommandReplacements getCommandReplacements() {
        return this.replacements;
    }

    /** The root with this name (case-insensitive) if a command is registered under it, else null. */
    public RootCommand getRootCommand(String name) {
        final RootCommand root = this.roots.get(name.toLowerCase(Locale.ROOT));
        return root == null || root.children.isEmpty() ? null : root;
    }

    /** The roots that currently have registered commands. */
    public Collection<RootCommand> getRegisteredRootCommands() {
        return this.roots.values().stream().filter(root -> !root.children.isEmpty()).toList();
    }

    /** Registers the instance under each name of its class's own @CommandAlias ("a|b" gives two roots). */
    public void registerCommand(BaseCommand command) {
        final Class<?> type = command.getClass();
        final CommandAlias alias = type.getAnnotation(CommandAlias.class);
        if (alias == null) {
            throw new IllegalArgumentException(type.getName() + " has no @CommandAlias");
        }
        final Set<String> classPermissions = permissions(type.getAnnotation(CommandPermission.class));
        final List<RegisteredCommand> handlers = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        for (Class<?> current = type; current != null && current != BaseCommand.class; current = current.getSuperclass()) {
            final Method[] methods = current.getDeclaredMethods();
            Arrays.sort(methods, Comparator.comparing(Method::toString));
            for (Method method : methods) {
                final Subcommand sub = method.getAnnotation(Subcommand.class);
                final Default def = method.getAnnotation(Default.class);
                if ((sub == null && def == null) || !Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())
                        || method.isBridge() || !seen.add(method.getName() + Arrays.toString(method.getParameterTypes()))) {
                    continue;
                }
                final Set<String> permissions = new LinkedHashSet<>(classPermissions);
                permissions.addAll(permissions(method.getAnnotation(CommandPermission.class)));
                final Description description = method.getAnnotation(Description.class);
                final Syntax syntax = method.getAnnotation(Syntax.class);
                handlers.add(new RegisteredCommand(command, method, sub == null ? "" : this.replacements.replace(sub.value()), def != null,
                        description == null ? "" : this.replacements.replace(description.value()), syntax == null ? null : syntax.value(), permissions));
            }
        }
        // Stable: @Default first, then by path; for equal paths a subclass handler stays before its superclass's.
        handlers.sort(Comparator.comparing((RegisteredCommand handler) -> !handler.isDefault())
                .thenComparing(RegisteredCommand::getPrefSubCommand, String.CASE_INSENSITIVE_ORDER));
        command.registeredCommands.clear();
        command.registeredCommands.addAll(handlers);
        command.manager = this;
        for (String name : this.replacements.replace(alias.value()).split("\\|")) {
            name = name.trim().toLowerCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            RootCommand root = this.roots.get(name);
            if (root == null) {
                root = new RootCommand(name);
                this.roots.put(name, root);
                final CommandMap map = Bukkit.getServer().getCommandMap();
                if (!root.adopt(map.getCommand(name))) {
                    map.register(this.plugin.getName().toLowerCase(Locale.ROOT), root.bukkitCommand);
                }
            }
            if (!root.children.contains(command)) {
                root.children.add(command);
            }
        }
    }

    /** Removes every registered command; the roots stay in the server's command map, answer "Unknown command" and are taken over by a later manager registering the same name. */
    public void unregisterCommands() {
        for (RootCommand root : this.roots.values()) {
            for (BaseCommand child : root.children) {
                child.registeredCommands.clear();
                child.manager = null;
            }
            root.children.clear();
        }
    }

    private Set<String> permissions(CommandPermission permission) {
        final Set<String> result = new LinkedHashSet<>();
        if (permission != null) {
            for (String value : this.replacements.replace(permission.value()).split(",")) {
                if (!value.trim().isEmpty()) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }
}
