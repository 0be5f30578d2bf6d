/*
 * Immutable holder that pairs an option's current value text, its display component, lore lines
 * and an action to run for a command sender. The constructor stores each reference as given, and
 * the getters return those same references.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

public class InventoryOptionData {

    private final String currentValue;
    private final Component value;
    private final List<Component> lore;
    private final Consumer<CommandSender> consumer;

    /**
     * Performs no null checks; whatever is passed in is returned unchanged by the getters.
     */
    public InventoryOptionData(String currentValue, Component value, List<Component> lore, Consumer<CommandSender> consumer) {
        this.currentValue = currentValue;
        this.value = value;
        this.lore = lore;
        this.consumer = consumer;
    }

    public String getCurrentValue() {
        return this.currentValue;
    }

    public Component getValue() { 
        return this.value;
    }

    public List<Component> getLore() {
        return this.lore;
    }

    public Consumer<CommandSender> getConsumer() {
        return this.consumer;
    }

}
