/*
 * Converts a ClaimGroupType to and from one configuration string. Reading looks the lowercased
 * string up in ClaimGroupTypeRegistryModule, and writing stores the type's name.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.registry.ClaimGroupTypeRegistryModule;

import java.lang.reflect.Type;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ClaimGroupTypeSerializer implements TypeSerializer<ClaimGroupType> {

    @Override
    public ClaimGroupType deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // A missing value becomes an empty string, and lowercasing makes 'USER' and 'user' resolve
        // alike; an id with no registry entry becomes null and triggers the exception below.
        ClaimGroupType ret = ClaimGroupTypeRegistryModule.getInstance().getById(node.getString("").toLowerCase()).orElse(null);
        if (ret == null) {
            throw new SerializationException("Input '" + node.node() + "' was not a valid value for type " + type);
        }

        return ret;
    }

    @Override
    public void serialize(final Type type, @Nullable final ClaimGroupType obj, final ConfigurationNode node) throws SerializationException {
        // The name is stored unchanged; deserialize's lowercasing makes its case irrelevant.
        node.set(obj.getName());
    }

}
