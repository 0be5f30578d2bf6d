// Stand-in for the Bukkit server API: item and block materials (those the plug-in and triumph-gui name).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    ACACIA_SIGN,
    APPLE,
    ARMOR_STAND,
    ARROW,
    BEACON,
    BIRCH_SIGN,
    BLAZE_ROD,
    BOOK,
    BRICK,
    COMMAND_BLOCK,
    CRIMSON_SIGN,
    DARK_OAK_SIGN,
    DIAMOND_SHOVEL,
    DIAMOND_SWORD,
    ENCHANTED_GOLDEN_APPLE,
    ENCHANTING_TABLE,
    END_CRYSTAL,
    ENDER_PEARL,
    FIREWORK_ROCKET,
    FIREWORK_STAR,
    GOLD_INGOT,
    GOLDEN_APPLE,
    GOLDEN_SHOVEL,
    GOLDEN_SWORD,
    GRASS,
    GREEN_WOOL,
    JUNGLE_SIGN,
    LANTERN,
    LEATHER_BOOTS,
    LEATHER_CHESTPLATE,
    LEATHER_HELMET,
    LEATHER_LEGGINGS,
    LIME_DYE,
    MAGENTA_WOOL,
    MAP,
    MYCELIUM,
    OAK_BUTTON,
    OAK_SIGN,
    ORANGE_WOOL,
    PAPER,
    PLAYER_HEAD,
    PURPLE_DYE,
    PURPLE_WOOL,
    RED_BANNER,
    RED_BED,
    RED_STAINED_GLASS_PANE,
    RED_WOOL,
    SKELETON_SKULL,
    SLIME_BALL,
    SPRUCE_SIGN,
    STONE,
    STRUCTURE_BLOCK,
    STRUCTURE_VOID,
    TORCH,
    TOTEM_OF_UNDYING,
    WARPED_SIGN,
    WHITE_BANNER,
    WRITABLE_BOOK,
    WRITTEN_BOOK,
    YELLOW_WOOL;

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Accepts "minecraft:apple", "APPLE" or "apple"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name throws NullPointerException here; Bukkit rejects it with
        // IllegalArgumentException.
        String filtered = name;
        if (filtered.regionMatches(true, 0, "minecraft:", 0, 10)) {
            filtered = filtered.substring(10);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
