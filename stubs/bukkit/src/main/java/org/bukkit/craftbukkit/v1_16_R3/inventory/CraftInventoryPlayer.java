// Stand-in for the Bukkit server API: a player's own inventory (the bottom of every view).
package org.bukkit.craftbukkit.v1_16_R3.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.PlayerInventory;

public final class CraftInventoryPlayer extends CraftInventory implements PlayerInventory {
    public CraftInventoryPlayer(HumanEntity player) {
        super(player, InventoryType.PLAYER, InventoryType.PLAYER.getDefaultSize(), InventoryType.PLAYER.getDefaultTitle());
    }
}
