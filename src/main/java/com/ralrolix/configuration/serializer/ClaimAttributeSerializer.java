/*
 * Converts a ClaimAttribute to and from one configuration string: reading looks the lowercased
 * string up in ClaimAttributeRegistryModule, and writing stores the attribute's name.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.registry.ClaimAttributeRegistryModule;

import java.lang.reflect.Type;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ClaimAttributeSerializer implements TypeSerializer<ClaimAttribute> {

    @Override
    public ClaimAttribute deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // A missing value is read as an empty string, and lowercasing makes the read
        // case-insensitive, so 'Foo' and 'foo' find the same registered id; an id with no registry
        // entry becomes null here and is rejected just below.
        ClaimAttribute ret = ClaimAttributeRegistryModule.getInstance().getById(node.getString("").toLowerCase()).orElse(null);
        if (ret == null) {
            throw new SerializationException("Input '" + node.node() + "' was not a valid value for type " + type);
        }

        return ret;
    }

    @Override
    public void serialize(final Type type, @Nullable final ClaimAttribute obj, final ConfigurationNode node) throws SerializationException {
        // The name is written as it is, not lowercased, but the lowercasing in deserialize still
        // reads it back.
        node.set(obj.getName());
    }

}
