// Stand-in for the Bukkit server API: an enchantment (only the one triumph-gui uses for its glow).
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public class Enchantment {
    public static final Enchantment LURE = new Enchantment(new NamespacedKey("minecraft", "lure"));
    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
