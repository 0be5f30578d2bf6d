/*
 * Holds the fixed look of an item icon for a menu: item id, display title and lore, sound, custom
 * model data, stack size, enchanted state and icon flags. Values are gathered on the nested
 * builder, which checks them in build() and then passes itself to the constructor to be copied.
 * Getters return the stored values, except that the title and lore have italics switched off. The
 * flags can also be mapped to Bukkit item flags.
 */
package com.ralrolix.gui;

import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.inventory.ItemFlag;

public class GDIcon implements Icon {

    private final String id;
    private final String name;
    private final String sound;
    /**
     * Boxed so that null can mean no custom model data was set, since the builder fills it only
     * through model().
     */
    private final Integer modelData;
    private final int quantity;
    private final boolean isEnchanted;
    private final Component title;
    private final Component lore;
    private final List<IconFlag> iconFlags;
    private int meta;

    /**
     * The name is the second colon-separated segment of the raw id, kept in its original case,
     * while the stored id is lowercased: "Minecraft:Apple" gives id "minecraft:apple" and name
     * "Apple". The flag list is copied, so later builder calls do not change this icon.
     */
    public GDIcon(Builder builder) {
        final String[] parts = builder.getId().split(":");
        this.id = builder.getId().toLowerCase();
        this.name = parts[1];
        this.sound = builder.getSound();
        this.meta = builder.getMeta();
        this.title = builder.getTitle();
        this.lore = builder.getLore();
        this.modelData = builder.getModelData();
        this.quantity = builder.getQuantity();
        this.isEnchanted = builder.getIsEnchanted();
        this.iconFlags = new ArrayList<>(builder.getIconFlags());
    }

    @Override
    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Component getTitle() {
        // Italic is forced off unless the title already sets it on, so a title with italic unset
        // or false comes back with italic false; this keeps the game's default italics for custom
        // item names from showing.
        if (!this.title.style().hasDecoration(TextDecoration.ITALIC)) {
            return this.title.decoration(TextDecoration.ITALIC, false);
        }

        return this.title;
    }

    @Override
    public Component getLore() {
        // Same rule as the title, but a null lore is passed through unchanged.
        if (this.lore != null && !this.lore.style().hasDecoration(TextDecoration.ITALIC)) {
            return this.lore.decoration(TextDecoration.ITALIC, false);
        }

        return this.lore;
    }

    @Override
    public String getSound() {
        return this.sound;
    }

    @Override
    public Integer getModelData() {
        return this.modelData;
    }

    @Override
    public int getQuantity() {
        return this.quantity;
    }

    @Override
    public boolean isEnchanted() {
        return this.isEnchanted;
    }

    @Override
    public List<IconFlag> getIconFlags() {
        return this.iconFlags;
    }

    public ItemFlag[] getItemFlags() {
        // Each icon flag's name is uppercased and looked up as a Bukkit ItemFlag constant, e.g.
        // "hide_enchants" becomes HIDE_ENCHANTS.
        ItemFlag[] flags = new ItemFlag[this.iconFlags.size()];
        for (int i = 0; i < this.iconFlags.size(); i++) {
            ItemFlag itemFlag = Enums.getIfPresent(ItemFlag.class, this.iconFlags.get(i).getName().toUpperCase()).orNull();
            if (itemFlag == null) {
                // One unmatched name makes the whole result empty rather than returning the flags
                // that did match.
                return new ItemFlag[0];
            }

            flags[i] = itemFlag;
        }

        return flags;
    }

    @Override
    public int getMeta() {
        return this.meta;
    }

    /**
     * Mutable collector whose getters feed the GDIcon constructor; defaults are meta 0, quantity 1
     * and not enchanted, and id and title must be set before build().
     */
    public static class IconBuilder implements Icon.Builder {

        private String id;
        private String sound;
        private Integer modelData;
        private int meta = 0;
        private int quantity = 1;
        private boolean isEnchanted = false;
        private Component title;
        private Component lore;
        private List<IconFlag> iconFlags = new ArrayList<>();

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public Integer getModelData() {
            return this.modelData;
        }

        @Override
        public int getMeta() {
            return this.meta;
        }

        @Override
        public int getQuantity() {
            return this.quantity;
        }

        @Override
        public String getSound() {
            return this.sound;
        }

        @Override
        public Component getTitle() {
            return this.title;
        }

        @Override
        public Component getLore() {
            return this.lore;
        }

        @Override
        public boolean getIsEnchanted() {
            return this.isEnchanted;
        }

        @Override
        public List<IconFlag> getIconFlags() {
            return this.iconFlags;
        }

        @Override
        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        @Override
        public Builder model(int data) {
            this.modelData = data;
            return this;
        }

        @Override
        public Builder meta(final int meta) {
            this.meta = meta;
            return this;
        }

        public Builder quantity(int quantity) {
            this.quantity = quantity;
            return this;
        }

        @Override
        public Builder title(final Component title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder lore(final Component lore) {
            this.lore = lore;
            return this;
        }

        @Override
        public Builder sound(final String sound) {
            this.sound = sound;
            return this;
        }

        @Override
        public Builder enchanted(final boolean isEnchanted) {
            this.isEnchanted = isEnchanted;
            return this;
        }

        @Override
        public Builder iconFlags(final IconFlag... iconFlags) {
            // Appends, so repeated calls add to the flags gathered so far instead of replacing
            // them.
            this.iconFlags.addAll(Arrays.asList(iconFlags));
            return this;
        }

        /**
         * Returns id, sound, title, lore, model data, quantity and enchantment to their starting
         * values so the same builder can describe another icon.
         */
        public Builder reset() {
            this.id = null;
            this.sound = null;
            this.title = null;
            this.lore = null;
            this.quantity = 1;
            this.modelData = null;
            this.isEnchanted = false;
            return this;
        }

        @Override
        public Icon build() {
            // Both throw NullPointerException when the value is unset.
            Preconditions.checkNotNull(this.id);
            Preconditions.checkNotNull(this.title);

            // id should be in format 'minecraft:apple'
            if (!this.id.contains(":")) {
                throw new IllegalArgumentException();
            }

            // Quantity must lie in 1 to 64 inclusive; 0 or 65 throws.
            if (this.quantity < 1 || this.quantity > 64) {
                throw new IllegalArgumentException();
            }

            return new GDIcon(this);
        }
    }
}
