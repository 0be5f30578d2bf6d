// Stand-in for the Bukkit server API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile boolean enabled;

    public JavaPlugin() {
        JavaPluginLoader.Init init = JavaPluginLoader.PENDING.get();
        // Bukkit throws when a plug-in is constructed outside its plug-in class loader; here a
        // plug-in made with no pending Init keeps a null server, description, data folder and
        // logger.
        if (init != null) {
            this.server = init.server;
            this.description = init.description;
            this.dataFolder = init.dataFolder;
            this.logger = new PluginLogger(description.getName());
        }
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description == null ? super.toString() : description.getFullName();
    }

    /**
     * The plug-in whose jar holds the class. A class not loaded from a plug-in jar (tests in one JVM)
     * belongs to the one enabled plug-in.
     */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        if (clazz.getClassLoader() instanceof PluginClassLoader) {
            JavaPlugin plugin = ((PluginClassLoader) clazz.getClassLoader()).plugin;
            if (plugin != null) {
                return plugin;
            }
        }
        List<JavaPlugin> enabled = JavaPluginLoader.PLUGINS.stream().filter(JavaPlugin::isEnabled).collect(Collectors.toList());
        if (enabled.size() != 1) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in (" + enabled.size() + " plug-ins enabled)");
        }
        return enabled.get(0);
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        // Bukkit reads the plug-in from the class's own plug-in class loader and throws for other
        // classes; this stub matches the exact class among plug-ins not yet disabled.
        for (JavaPlugin plugin : JavaPluginLoader.PLUGINS) {
            if (plugin.getClass() == clazz) {
                return clazz.cast(plugin);
            }
        }
        throw new IllegalStateException("No plug-in of " + clazz + " is loaded");
    }
}
