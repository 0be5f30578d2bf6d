// Stand-in for the command framework (co.aikar.commands): base class of annotated command classes.
package co.aikar.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseCommand {

    final List<RegisteredCommand> registeredCommands = new ArrayList<>();
    BukkitCommandManager manager;

    /** The handlers registered from this instance (empty before registration or after unregistering). */
    public List<RegisteredCommand> getRegisteredCommands() {
        return Collections.unmodifiableList(this.registeredCommands);
    }

    /** The manager this instance is registered with, or null. */
    public BukkitCommandManager getManager() {
        return this.manager;
    }
}
