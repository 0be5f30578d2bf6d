/*
 * Describes a GUI icon by id, title, lore, sound, model data, quantity, enchanted state, flags and
 * meta. A builder collects these fields, and build() turns them into an icon. The static factory
 * creates the plugin's builder implementation.
 */
package com.ralrolix.api.gui;

import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.List;

public interface Icon {

    static Builder builder() {
        return new GDIcon.IconBuilder();
    }

    String getId();

    Component getTitle();

    Component getLore();

    String getSound();

    /**
     * Model data is boxed, unlike meta and quantity, so it can hold null.
     */
    Integer getModelData();

    int getQuantity();

    boolean isEnchanted();

    List<IconFlag> getIconFlags();

    int getMeta();

    interface Builder {

        String getId();

        Integer getModelData();

        int getMeta();

        int getQuantity();

        String getSound();

        Component getTitle();

        Component getLore();

        boolean getIsEnchanted();

        List<IconFlag> getIconFlags();

        Builder id(String id);

        Builder model(int data);

        Builder meta(int meta);

        Builder title(Component title);

        Builder lore(Component lore);

        Builder sound(String sound);

        Builder enchanted(boolean isEnchanted);

        Builder iconFlags(IconFlag... iconFlags);

        Icon build();
    }
}
