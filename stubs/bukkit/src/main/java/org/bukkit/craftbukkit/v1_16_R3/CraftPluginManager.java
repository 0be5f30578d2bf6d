// Stand-in for the Bukkit server API: plug-in registry and event dispatch to @EventHandler methods.
package org.bukkit.craftbukkit.v1_16_R3;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class CraftPluginManager implements PluginManager {
    /**
     * Listeners registered from a static initializer (triumph-gui registers its listeners once, in
     * BaseGui's): that never runs again in this JVM, so a later server gets them again when a plug-in
     * of the same name is enabled.
     */
    private static final List<StaticListener> STATIC_LISTENERS = new CopyOnWriteArrayList<>();
    private final CraftServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PermissionDefault> permissionDefaults = new ConcurrentHashMap<>();
    private volatile List<RegisteredHandler> handlers = List.of();

    CraftPluginManager(CraftServer server) {
        this.server = server;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        register(listener, plugin);
        if (StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("<clinit>")))) {
            STATIC_LISTENERS.add(new StaticListener(plugin.getName(), listener));
        }
    }

    private synchronized void register(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        List<RegisteredHandler> all = new ArrayList<>(handlers);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                // A method with the annotation but the wrong signature is skipped silently here,
                // where Bukkit logs a severe error for it.
                continue;
            }
            method.setAccessible(true);
            all.add(new RegisteredHandler(listener, method, annotation.priority(), annotation.ignoreCancelled(), plugin));
        }
        all.sort(Comparator.comparing(h -> h.priority));
        handlers = List.copyOf(all);
    }

    private synchronized void unregister(Plugin plugin) {
        List<RegisteredHandler> all = new ArrayList<>(handlers);
        all.removeIf(h -> h.plugin == plugin);
        handlers = List.copyOf(all);
    }

    /** Calls, by priority, every handler whose parameter type accepts the event, on the calling thread. */
    @Override
    public void callEvent(Event event) {
        // This neither checks that a synchronous event comes from the main thread nor skips
        // handlers of disabled plug-ins; Bukkit does both.
        for (RegisteredHandler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) {
                    // An Error thrown by a handler propagates here and stops the loop; Bukkit logs
                    // it like any other handler failure and goes on to the next handler.
                    throw (Error) e.getCause();
                }
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(Locale.ROOT));
    }

    PermissionDefault getPermissionDefault(String permission) {
        return permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
    }

    void enablePlugin(JavaPlugin plugin) {
        synchronized (this) {
            plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        }
        for (Permission permission : plugin.getDescription().getPermissions()) {
            permissionDefaults.put(permission.getName().toLowerCase(Locale.ROOT), permission.getDefault());
        }
        for (StaticListener s : STATIC_LISTENERS) {
            if (s.pluginName.equalsIgnoreCase(plugin.getName()) && handlers.stream().noneMatch(h -> h.listener == s.listener)) {
                register(s.listener, plugin);
            }
        }
        try {
            JavaPluginLoader.enable(plugin);
        } catch (RuntimeException | Error e) {
            // A failure while enabling is undone and rethrown here, whereas Bukkit's loader logs
            // it and carries on.
            JavaPluginLoader.disable(plugin);
            cleanUp(plugin);
            throw e;
        }
        server.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " enabled");
    }

    void disablePlugins() {
        List<Plugin> all;
        synchronized (this) {
            all = new ArrayList<>(plugins.values());
        }
        for (int i = all.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = (JavaPlugin) all.get(i);
            if (!plugin.isEnabled()) {
                continue;
            }
            try {
                JavaPluginLoader.disable(plugin);
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
            } finally {
                cleanUp(plugin);
            }
            server.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " disabled");
        }
    }

    private void cleanUp(JavaPlugin plugin) {
        server.getScheduler().cancelTasks(plugin);
        unregister(plugin);
        ((CraftServicesManager) server.getServicesManager()).unregisterAll(plugin);
    }

    private static final class RegisteredHandler {
        final Listener listener;
        final Method method;
        final EventPriority priority;
        final boolean ignoreCancelled;
        final Plugin plugin;

        RegisteredHandler(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
            this.plugin = plugin;
        }
    }

    private static final class StaticListener {
        final String pluginName;
        final Listener listener;

        StaticListener(String pluginName, Listener listener) {
            this.pluginName = pluginName;
            this.listener = listener;
        }
    }
}
