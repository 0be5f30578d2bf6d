/*
 * Reads and writes GUI icon definitions: id, title, optional lore, quantity, meta, enchanted,
 * optional model data and sound, and a list of flag names. Reading fills an Icon builder, requires
 * an id and a title, and builds through the GDIcon builder so the quantity can be set. Writing
 * leaves out the optional keys when the icon has no value for them.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.gui.GDIconFlag;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

public class IconSerializer implements TypeSerializer<Icon> {

    @Override
    public Icon deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // Absent keys give null for id, title and sound, 0 for meta and false for enchanted.
        final Icon.Builder builder = Icon.builder()
                .id(node.node("id").getString())
                .title(node.node("title").get(Component.class))
                .meta(node.node("meta").getInt(0))
                .enchanted(node.node("enchanted").getBoolean(false))
                .sound(node.node("sound").getString());
        // virtual() tests presence, so lore and model reach the builder only when the file has
        // them.
        if (!node.node("lore").virtual()) {
            builder.lore(node.node("lore").get(Component.class));
        }
        if (!node.node("model").virtual()) {
            builder.model(node.node("model").getInt());
        }
        // Each name becomes one icon flag; a missing flags key yields no flags.
        for (String flag : node.node("flags").getList(String.class, new ArrayList<>())) {
            builder.iconFlags(new GDIconFlag(flag));
        }
        // Checked after every key is read, so an icon that lacks either an id or a title fails
        // here.
        if (builder.getId() == null || builder.getTitle() == null) {
            throw new SerializationException("An icon needs an id and a title");
        }
        try {
            // The builder from Icon.builder() is cast to the GDIcon builder, which offers quantity
            // (default 1). An IllegalArgumentException from it or from build becomes a
            // SerializationException naming the icon id.
            return ((GDIcon.IconBuilder) builder).quantity(node.node("quantity").getInt(1)).build();
        } catch (IllegalArgumentException e) {
            throw new SerializationException("Invalid icon '" + builder.getId() + "'");
        }
    }

    @Override
    public void serialize(Type type, @Nullable Icon icon, ConfigurationNode node) throws SerializationException {
        if (icon == null) {
            node.raw(null);
            return;
        }
        node.node("id").set(icon.getId());
        node.node("title").set(Component.class, icon.getTitle());
        if (icon.getLore() != null) {
            node.node("lore").set(Component.class, icon.getLore());
        }
        // Quantity, meta and enchanted are always written, while lore, model and sound are omitted
        // when null, matching the optional reads above.
        node.node("quantity").set(icon.getQuantity());
        node.node("meta").set(icon.getMeta());
        node.node("enchanted").set(icon.isEnchanted());
        if (icon.getModelData() != null) {
            node.node("model").set(icon.getModelData());
        }
        if (icon.getSound() != null) {
            node.node("sound").set(icon.getSound());
        }
        final List<String> flags = new ArrayList<>();
        for (IconFlag flag : icon.getIconFlags()) {
            flags.add(flag.getName());
        }
        node.node("flags").setList(String.class, flags);
    }
}
