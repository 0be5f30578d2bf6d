// Stand-in for the command framework (co.aikar.commands): one handler method with its path, help, syntax and permissions.
package co.aikar.commands;

import co.aikar.commands.annotation.Default;
import co.aikar.commands.annotation.Optional;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisteredCommand {

    /**
     * These are fixed English texts here, while ACF itself takes such messages from its locale
     * message keys, so the wording there can differ.
     */
    static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform this command.";
    static final String PLAYERS_ONLY = "This command can only be used by players.";
    static final String ERROR = "An error occurred while executing this command.";
    /**
     * Only these types and a trailing String[] can be bound after the sender, and any other
     * parameter type throws when the handler is registered. ACF instead resolves parameters
     * through its registered command contexts, which also cover types such as players.
     */
    private static final List<Class<?>> ARG_TYPES = Arrays.asList(String.class, int.class, Integer.class,
            long.class, Long.class, double.class, Double.class, boolean.class, Boolean.class);

    private final BaseCommand scope;
    private final Method method;
    private final String prefSubCommand;
    private final List<Set<String>> path;
    private final boolean isDefault;
    private final String helpText;
    private final String syntaxText;
    private final Set<String> requiredPermissions;
    private final Parameter[] parameters;
    private final int firstArg;

    RegisteredCommand(BaseCommand scope, Method method, String subCommand, boolean isDefault, String helpText, String syntaxText, Set<String> requiredPermissions) {
        this.scope = scope;
        this.method = method;
        this.prefSubCommand = subCommand == null ? "" : subCommand.trim();
        this.path = this.prefSubCommand.isEmpty() ? List.of() : Arrays.stream(this.prefSubCommand.split("\\s+"))
                .map(word -> Set.of(word.toLowerCase(Locale.ROOT).split("\\|"))).toList();
        this.isDefault = isDefault;
        this.helpText = helpText;
        this.syntaxText = syntaxText;
        this.requiredPermissions = Collections.unmodifiableSet(requiredPermissions);
        this.parameters = method.getParameters();
        final Class<?> first = this.parameters.length > 0 ? this.parameters[0].getType() : null;
        this.firstArg = first == Player.class || first == CommandSender.class ? 1 : 0;
        for (int i = this.firstArg; i < this.parameters.length; i++) {
            final Class<?> type = this.parameters[i].getType();
            if (!ARG_TYPES.contains(type) && !(type == String[].class && i == this.parameters.length - 1)) {
                throw new IllegalArgumentException("Unsupported parameter " + type.getSimpleName() + " in " + method);
            }
        }
        method.trySetAccessible();
    }

    /** The subcommand path as written (after replacements), "" for a @Default handler. */
    public String getPrefSubCommand() {
        return this.prefSubCommand;
    }

    /** The @Description text (after replacements), or "" without one. */
    public String getHelpText() {
        return this.helpText;
    }

    /** The @Syntax text, or null without one. */
    public String getSyntaxText() {
        return this.syntaxText;
    }

    /** Class-level plus method-level @CommandPermission values, never null. */
    public Set<String> getRequiredPermissions() {
        return this.requiredPermissions;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public Method getMethod() {
        return this.method;
    }

    public BaseCommand getScope() {
        return this.scope;
    }

    /** Number of words in the subcommand path (0 for a pure @Default handler). */
    public int getPathLength() {
        return this.path.size();
    }

    /** Whether the path matches the leading arguments, case-insensitively (false for an empty path). */
    public boolean matches(String[] args) {
        if (this.path.isEmpty() || args.length < this.path.size()) {
            return false;
        }
        for (int i = 0; i < this.path.size(); i++) {
            if (!this.path.get(i).contains(args[i].toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        return true;
    }

    /** "/root sub syntax", leaving out empty parts. */
    public String getUsage(String root) {
        final StringBuilder usage = new StringBuilder("/").append(root);
        String path = this.prefSubCommand;
        final String lastWord = path.substring(path.lastIndexOf(' ') + 1);
        if (this.syntaxText != null && !lastWord.isEmpty() && this.syntaxText.split(" ")[0].equalsIgnoreCase(lastWord)) {
            path = path.substring(0, path.length() - lastWord.length()).trim();
        }
        if (!path.isEmpty()) {
            usage.append(' ').append(path);
        }
        if (this.syntaxText != null && !this.syntaxText.isEmpty()) {
            usage.append(' ').append(this.syntaxText);
        }
        return usage.toString();
    }

    /** Checks permissions and sender, binds the arguments (those after the path) and runs the handler. */
    void invoke(CommandSender sender, String root, String[] args) {
        for (String permission : this.requiredPermissions) {
            if (!sender.hasPermission(permission)) {
                sender.sendMessage(NO_PERMISSION);
                return;
            }
        }
        final Object[] values = new Object[this.parameters.length];
        if (this.firstArg == 1) {
            if (this.parameters[0].getType() == Player.class && !(sender instanceof Player)) {
                sender.sendMessage(PLAYERS_ONLY);
                return;
            }
            values[0] = sender;
        }
        int next = 0;
        for (int i = this.firstArg; i < this.parameters.length; i++) {
            final Parameter parameter = this.parameters[i];
            final Class<?> type = parameter.getType();
            if (type == String[].class) {
                values[i] = Arrays.copyOfRange(args, Math.min(next, args.length), args.length);
                next = args.length;
                continue;
            }
            String arg = next < args.length ? args[next++] : null;
            if (arg == null && parameter.isAnnotationPresent(Default.class)) {
                arg = parameter.getAnnotation(Default.class).value();
            }
            if (arg == null && !parameter.isAnnotationPresent(Optional.class)) {
                sender.sendMessage("Usage: " + getUsage(root));
                return;
            }
            values[i] = arg == null ? (type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null) : parse(type, arg);
            if (values[i] == null && arg != null) {
                sender.sendMessage("Usage: " + getUsage(root));
                return;
            }
        }
        try {
            this.method.invoke(this.scope, values);
        } catch (InvocationTargetException e) {
            handleError(sender, root, e.getCause() != null ? e.getCause() : e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            handleError(sender, root, e);
        }
    }

    private void handleError(CommandSender sender, String root, Throwable error) {
        if (error instanceof InvalidCommandArgument) {
            final String message = error.getMessage();
            sender.sendMessage(message == null || message.isEmpty() ? "Usage: " + getUsage(root) : message);
            return;
        }
        sender.sendMessage(ERROR);
        final String text = "Error executing /" + root + " " + this.prefSubCommand + " (" + this.method + ")";
        final Logger logger = this.scope.manager != null ? this.scope.manager.getPlugin().getLogger() : null;
        if (logger != null) {
            logger.log(Level.SEVERE, text, error);
        } else {
            System.err.println(text);
            error.printStackTrace();
        }
    }

    private static Object parse(Class<?> type, String arg) {
        try {
            if (type == String.class) {
                return arg;
            } else if (type == int.class || type == Integer.class) {
                return Integer.parseInt(arg);
            } else if (type == long.class || type == Long.class) {
                return Long.parseLong(arg);
            } else if (type == double.class || type == Double.class) {
                return Double.parseDouble(arg);
            }
            return arg.equalsIgnoreCase("true") ? Boolean.TRUE : arg.equalsIgnoreCase("false") ? Boolean.FALSE : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "RegisteredCommand[" + this.prefSubCommand + (this.isDefault ? ", default" : "") + " -> " + this.method.getName() + "]";
    }
}
