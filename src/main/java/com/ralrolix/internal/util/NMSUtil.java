package com.ralrolix.internal.util;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Server lookups that depend on the Minecraft version: materials by item id and world heights.
 */
public class NMSUtil {

    private static final NMSUtil INSTANCE = new NMSUtil();

    public static NMSUtil getInstance() {
        return INSTANCE;
    }

    /**
     * A material by item id such as "minecraft:apple", or null when the server has none by that id.
     */
    public Material getMaterialById(String id) {
        return Material.matchMaterial(id);
    }

    public int getWorldMaxHeight(World world) {
        return world.getMaxHeight();
    }

    public int getWorldMinHeight(World world) {
        return world.getMinHeight();
    }

    public int getDefaultWorldMaxHeight() {
        return 256;
    }

    public int getDefaultWorldMinHeight() {
        return 0;
    }
}
