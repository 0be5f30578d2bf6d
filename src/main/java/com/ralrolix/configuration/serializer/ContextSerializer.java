/*
 * Converts a permission Context to and from one string of the form key|value, for example
 * "world|nether" for the key "world" and the value "nether".
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;

import java.lang.reflect.Type;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ContextSerializer implements TypeSerializer<Context> {

    @Override
    public Context deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // The pipe is escaped because split takes a regex. Java's split drops trailing empty
        // pieces, so "world|" gives one piece and is rejected.
        final String[] parts = node.getString().split("\\|");
        if (parts.length < 2) {
            throw new SerializationException("Invalid context key pair '" + node.getString() + "'");
        }
        // Only the first two pieces are used; "a|b|c" gives the key "a" and the value "b".
        return new Context(parts[0], parts[1]);
    }

    @Override
    public void serialize(final Type type, @Nullable final Context context, final ConfigurationNode node) throws SerializationException {
        // Writes the key and value joined by the same pipe that deserialize splits on.
        node.set(context.getKey() + "|" + context.getValue());
    }

}
