// Stand-in for the Bukkit server API: a click in an open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final int whichSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = view.convertSlot(rawSlot);
        this.click = click;
        this.action = action;
        this.hotbarKey = key;
    }

    /** The inventory that was clicked: top for raw slots below its size, else the bottom; null outside. */
    public Inventory getClickedInventory() {
        // Any negative raw slot gives null here. In Bukkit only the outside slot and -1 give null,
        // and other negative slots are rejected with IllegalArgumentException.
        if (rawSlot < 0) {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }

    public int getSlot() {
        return whichSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(whichSlot);
    }

    public ClickType getClick() {
        return click;
    }

    public InventoryAction getAction() {
        return action;
    }

    public int getHotbarButton() {
        return hotbarKey;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }
}
