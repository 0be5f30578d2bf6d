// Stand-in for the Bukkit server API: creates plug-ins (from a jar or a class) and runs their life cycle.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();
    /** Plug-ins created and not yet disabled, in creation order. */
    static final List<JavaPlugin> PLUGINS = new CopyOnWriteArrayList<>();

    private JavaPluginLoader() {
    }

    public static PluginDescriptionFile readDescription(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar + " holds no plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Loads the jar's main class in its own class loader (a child of the server's) and creates the plug-in. */
    public static JavaPlugin load(File jar, PluginDescriptionFile description, File dataFolder, Server server) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), JavaPluginLoader.class.getClassLoader());
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin plugin = create(main, description, dataFolder, server);
            loader.plugin = plugin;
            return plugin;
        } catch (Exception | Error e) {
            loader.close();
            throw e;
        }
    }

    public static <T extends JavaPlugin> T create(Class<T> main, PluginDescriptionFile description, File dataFolder, Server server)
            throws ReflectiveOperationException {
        PENDING.set(new Init(server, description, dataFolder));
        try {
            T plugin = main.getDeclaredConstructor().newInstance();
            PLUGINS.add(plugin);
            return plugin;
        } finally {
            PENDING.remove();
        }
    }

    /** Marks the plug-in enabled, then calls onEnable; if that throws, the plug-in is disabled again. */
    public static void enable(JavaPlugin plugin) {
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | Error e) {
            plugin.setEnabled(false);
            throw e;
        }
    }

    public static void disable(JavaPlugin plugin) {
        try {
            if (plugin.isEnabled()) {
                plugin.setEnabled(false);
                plugin.onDisable();
            }
        } finally {
            PLUGINS.remove(plugin);
        }
    }

    static final class Init {
        final Server server;
        final PluginDescriptionFile description;
        final File dataFolder;

        Init(Server server, PluginDescriptionFile description, File dataFolder) {
            this.server = server;
            this.description = description;
            this.dataFolder = dataFolder;
        }
    }
}
