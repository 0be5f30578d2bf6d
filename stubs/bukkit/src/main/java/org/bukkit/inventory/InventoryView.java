// Stand-in for the Bukkit server API: what a player sees: a top inventory over the player's own.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    public abstract String getTitle();

    /** Maps a raw view slot to the slot of the inventory it falls in (hotbar last in the bottom part). */
    public final int convertSlot(int rawSlot) {
        int topSize = getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
