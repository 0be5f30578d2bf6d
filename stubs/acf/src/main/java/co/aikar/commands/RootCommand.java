// Stand-in for the command framework (co.aikar.commands): one root command name, its BaseCommand children and dispatch.
package co.aikar.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class RootCommand {

    private final String name;
    final List<BaseCommand> children = new ArrayList<>();
    BukkitRoot bukkitCommand;

    RootCommand(String name) {
        this.name = name;
        this.bukkitCommand = new BukkitRoot(this);
    }

    /** Takes over the command-map entry of an unregistered root of the same name (the map cannot remove it). */
    boolean adopt(Command existing) {
        if (existing instanceof BukkitRoot handle && handle.root.children.isEmpty()) {
            handle.root = this;
            this.bukkitCommand = handle;
            return true;
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    /** The BaseCommand instances registered under this root, in registration order. */
    public List<BaseCommand> getChildren() {
        return Collections.unmodifiableList(this.children);
    }

    /** The command registered in the server's command map for this root. */
    public Command getBukkitCommand() {
        return this.bukkitCommand;
    }

    /** The first @Default handler among the children, or null. */
    public RegisteredCommand getDefCommand() {
        for (BaseCommand child : this.children) {
            for (RegisteredCommand command : child.registeredCommands) {
                if (command.isDefault()) {
                    return command;
                }
            }
        }
        return null;
    }

    /** The @Subcommand handler whose path matches the most leading arguments (first registered on a tie), else the @Default one, else null. */
    public RegisteredCommand findCommand(String[] args) {
        RegisteredCommand best = null;
        for (BaseCommand child : this.children) {
            for (RegisteredCommand command : child.registeredCommands) {
                if (command.matches(args) && (best == null || command.getPathLength() > best.getPathLength())) {
                    best = command;
                }
            }
        }
        return best != null ? best : getDefCommand();
    }

    /** Runs the matching handler with the arguments after its path, or sends the usage lines of all handlers. */
    public void execute(CommandSender sender, String[] args) {
        final RegisteredCommand command = findCommand(args);
        if (command != null) {
            final int skip = command.matches(args) ? command.getPathLength() : 0;
            command.invoke(sender, this.name, Arrays.copyOfRange(args, skip, args.length));
            return;
        }
        final Set<String> lines = new LinkedHashSet<>();
        for (BaseCommand child : this.children) {
            for (RegisteredCommand registered : child.registeredCommands) {
                lines.add(registered.getUsage(this.name));
            }
        }
        if (lines.isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        lines.forEach(sender::sendMessage);
    }

    @Override
    public String toString() {
        return "RootCommand[" + this.name + ", " + this.children.size() + " children]";
    }

    static final class BukkitRoot extends Command {

        private RootCommand root;

        BukkitRoot(RootCommand root) {
            super(root.name, "", "/" + root.name, new ArrayList<>());
            this.root = root;
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            this.root.execute(sender, args);
            return true;
        }
    }
}
