// Stand-in for the Bukkit server API: an item dragged across slots of an open view.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView what, Set<Integer> rawSlots) {
        super(what);
        this.rawSlots = rawSlots;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
