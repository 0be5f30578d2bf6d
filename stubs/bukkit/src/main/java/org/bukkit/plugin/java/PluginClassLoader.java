// Stand-in for the Bukkit server API: the class loader of one plug-in jar.
package org.bukkit.plugin.java;

import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {
    volatile JavaPlugin plugin;

    static {
        ClassLoader.registerAsParallelCapable();
    }

    PluginClassLoader(URL jar, ClassLoader parent) {
        super(new URL[] {jar}, parent);
    }
}
