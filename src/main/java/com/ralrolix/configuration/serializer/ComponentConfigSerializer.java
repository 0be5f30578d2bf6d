/*
 * Converts an Adventure Component to and from a configuration value. Reading chooses JSON or
 * legacy parsing by looking at the stored text, and writing always uses LegacyHexSerializer,
 * except that the empty component is stored as an empty string.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.gson.GsonConfigurationLoader;
import com.ralrolix.lib.configurate.loader.HeaderMode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ComponentConfigSerializer implements TypeSerializer<Component> {

    @Override
    public Component deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // A missing or empty value reads as Component.empty(), which matches what serialize writes
        // for the empty component.
        if (node.getString() != null && !node.getString().isEmpty()) {
            // A value containing "text=" is treated as a structured JSON component. The node is
            // saved through a Gson loader with no indent and no header into a StringWriter, and
            // that JSON text is then parsed by Adventure's Gson component serializer.
            if (node.getString().contains("text=")) {
                StringWriter writer = new StringWriter();
                final GsonConfigurationLoader gsonLoader = GsonConfigurationLoader.builder()
                        .indent(0)
                        .sink(() -> new BufferedWriter(writer)).headerMode(HeaderMode.NONE).build();
                try {
                    gsonLoader.save(node);
                } catch (IOException e) {
                    throw new SerializationException(e);
                }
                return GsonComponentSerializer.gson().deserialize(writer.toString());
            } else {
                // Any other non-empty string is passed to LegacyHexSerializer.
                return LegacyHexSerializer.deserialize(node.getString());
            }
        } else {
            return Component.empty();
        }
    }

    @Override
    public void serialize(final Type type, @Nullable final Component obj, final ConfigurationNode node) throws SerializationException {
        // This is a reference comparison against Component.empty(); a match is stored as "", and
        // any other component is written in legacy form.
        if (obj == Component.empty()) {
            node.set("");
        } else {
            node.set(LegacyHexSerializer.serialize(obj));
        }
    }

}
