// Stand-in for the Bukkit server API: an inventory that keeps its holder, title and viewers.
package org.bukkit.craftbukkit.v1_16_R3.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    public CraftInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title == null ? type.getDefaultTitle() : title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The stack in the slot (changes to it show in the inventory), or null when empty. */
    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy of the stack; null or air empties the slot. */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // Each stack goes whole into the first empty slot. Bukkit first tops up partial stacks
            // of a similar item and splits stacks past the maximum stack size; this stub does
            // neither. A null stack is silently dropped here, where Bukkit throws
            // IllegalArgumentException.
            int free = Arrays.asList(items).indexOf(null);
            if (free < 0) {
                leftover.put(i, stacks[i]);
            } else {
                setItem(free, stacks[i]);
            }
        }
        return leftover;
    }

    @Override
    public synchronized void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (item.equals(items[i])) {
                items[i] = null;
            }
        }
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    public void onOpen(HumanEntity who) {
        viewers.add(who);
    }

    public void onClose(HumanEntity who) {
        viewers.remove(who);
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
