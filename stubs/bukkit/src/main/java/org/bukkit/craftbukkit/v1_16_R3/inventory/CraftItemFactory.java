// Stand-in for the Bukkit server API: item meta for every material but air.
package org.bukkit.craftbukkit.v1_16_R3.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public final class CraftItemFactory implements ItemFactory {
    @Override
    public ItemMeta getItemMeta(Material material) {
        return material == Material.AIR ? null : new CraftMetaItem();
    }
}
