package com.ralrolix;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class the server loads (plugin.yml main): it starts and stops the plug-in's core.
 */
public class GDBootstrap extends JavaPlugin {

    private static GDBootstrap instance;

    public static GDBootstrap getInstance() {
        return instance;
    }

    public Plugin getLoader() {
        return this;
    }

    @Override
    public void onEnable() {
        instance = this;
        new RalroLixPlugin(this).onEnable();
    }

    @Override
    public void onDisable() {
        if (RalroLixPlugin.getInstance() != null) {
            RalroLixPlugin.getInstance().onDisable();
        }
    }
}
