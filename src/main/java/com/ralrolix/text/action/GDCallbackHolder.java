package com.ralrolix.text.action;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Keeps the consumers behind clickable chat text. A click runs "/gd callback <id>", which finds
 * the consumer here; callbacks older than {@link #LIFETIME} are dropped.
 */
public class GDCallbackHolder {

    public static final String CALLBACK_COMMAND = "/gd callback ";
    public static final Duration LIFETIME = Duration.ofMinutes(30);
    private static final GDCallbackHolder INSTANCE = new GDCallbackHolder();

    private final Map<UUID, Callback> callbacks = new ConcurrentHashMap<>();

    public static GDCallbackHolder getInstance() {
        return INSTANCE;
    }

    public String createCallbackRunCommand(Consumer<CommandSender> consumer) {
        return createCallbackRunCommand(null, consumer, false);
    }

    /**
     * With a sender, only that sender may run the callback. A one-time callback is gone once run.
     */
    public String createCallbackRunCommand(CommandSender sender, Consumer<CommandSender> consumer, boolean isOneTime) {
        final Instant now = Instant.now();
        this.callbacks.values().removeIf(callback -> callback.created.plus(LIFETIME).isBefore(now));
        final UUID id = UUID.randomUUID();
        this.callbacks.put(id, new Callback(sender, consumer, isOneTime, now));
        return CALLBACK_COMMAND + id;
    }

    /**
     * Runs the callback for the sender; false when it is unknown, expired or not the sender's.
     */
    public boolean runCallback(CommandSender sender, UUID id) {
        final Callback callback = this.callbacks.get(id);
        if (callback == null || callback.created.plus(LIFETIME).isBefore(Instant.now()) || !callback.isOwner(sender)) {
            return false;
        }
        if (callback.oneTime && this.callbacks.remove(id) == null) {
            return false;
        }
        callback.consumer.accept(sender);
        return true;
    }

    private record Callback(CommandSender owner, Consumer<CommandSender> consumer, boolean oneTime, Instant created) {

        boolean isOwner(CommandSender sender) {
            if (this.owner == null || this.owner == sender) {
                return true;
            }
            return this.owner instanceof Player && sender instanceof Player && ((Player) this.owner).getUniqueId().equals(((Player) sender).getUniqueId());
        }
    }
}
