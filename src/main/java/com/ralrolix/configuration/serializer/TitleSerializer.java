/*
 * Reads and writes screen titles as title and subtitle components plus fade-in, stay and fade-out
 * times in milliseconds.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.lang.reflect.Type;
import java.time.Duration;

import org.checkerframework.checker.nullness.qual.Nullable;

public class TitleSerializer implements TypeSerializer<Title> {

    @Override
    public Title deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // A missing title or subtitle becomes an empty component, so any node yields a title.
        final Component title = node.node("title").get(Component.class, Component.empty());
        final Component subtitle = node.node("subtitle").get(Component.class, Component.empty());
        // Defaults are 500 ms fade-in, 3500 ms stay and 1000 ms fade-out; a node with only stay:
        // 2000 gives 500, 2000 and 1000.
        final Title.Times times = Title.Times.times(
                Duration.ofMillis(node.node("fade-in").getLong(500)),
                Duration.ofMillis(node.node("stay").getLong(3500)),
                Duration.ofMillis(node.node("fade-out").getLong(1000)));
        return Title.title(title, subtitle, times);
    }

    @Override
    public void serialize(Type type, @Nullable Title title, ConfigurationNode node) throws SerializationException {
        if (title == null) {
            node.raw(null);
            return;
        }
        node.node("title").set(Component.class, title.title());
        node.node("subtitle").set(Component.class, title.subtitle());
        // Times are written only when present; reading such a node back then uses the defaults
        // above.
        if (title.times() != null) {
            node.node("fade-in").set(title.times().fadeIn().toMillis());
            node.node("stay").set(title.times().stay().toMillis());
            node.node("fade-out").set(title.times().fadeOut().toMillis());
        }
    }
}
