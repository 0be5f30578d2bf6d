// Stand-in for the Bukkit server API: the owner of an inventory (a menu finds its inventory again by it).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
