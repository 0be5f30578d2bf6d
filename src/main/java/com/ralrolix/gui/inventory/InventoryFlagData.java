/*
 * Bundles a value text, a lore text and a callback that receives a command sender, all fixed at
 * construction and read back unchanged through getters; nothing here runs the callback or checks
 * any of them for null.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

public class InventoryFlagData {

    private final Component value;
    private final Component lore;
    private final Consumer<CommandSender> consumer;

    public InventoryFlagData(Component value, Component lore, Consumer<CommandSender> consumer) {
        this.value = value;
        this.lore = lore;
        this.consumer = consumer;
    }

    public Component getValue() {
        return this.value;
    }

    public Component getLore() {
        return this.lore;
    }

    public Consumer<CommandSender> getConsumer() {
        return this.consumer;
    }
}
