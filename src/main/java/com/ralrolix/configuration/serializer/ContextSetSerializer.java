/*
 * Converts a set of contexts to and from a single string node. Reading splits on ';' and then at
 * the first '|'. Writing sorts the pairs, so the same set always gives the same string.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A context set as one string, so it can be a map key: its contexts as "key|value", sorted and
 * joined by ';', such as "gd_claim|<uuid>;world|world". The empty set is the empty string.
 */
public class ContextSetSerializer implements TypeSerializer<Set<Context>> {

    @Override
    public Set<Context> deserialize(Type type, ConfigurationNode node) throws SerializationException {
        // A missing or null node reads as the empty string, which gives an empty set.
        final String value = node.getString("");
        final Set<Context> contexts = new HashSet<>();
        for (String part : value.split(";")) {
            // Empty parts are skipped, so leading, trailing or doubled ';' are ignored.
            if (part.isEmpty()) {
                continue;
            }
            // Splits at the first '|', so the value may itself contain '|': "a|b|c" gives key a
            // and value b|c. A part with no '|', or with an empty key such as "|x", is rejected.
            final int separator = part.indexOf('|');
            if (separator <= 0) {
                throw new SerializationException("Invalid context key pair '" + part + "'");
            }
            contexts.add(new Context(part.substring(0, separator), part.substring(separator + 1)));
        }
        // Duplicate pairs collapse in the set, and the result is read-only.
        return Collections.unmodifiableSet(contexts);
    }

    @Override
    public void serialize(Type type, @Nullable Set<Context> contexts, ConfigurationNode node) throws SerializationException {
        if (contexts == null) {
            node.raw(null);
            return;
        }
        // Sorting the pair strings makes the output independent of the set's iteration order,
        // which keeps map keys stable between saves.
        node.set(contexts.stream()
                .map(context -> context.getKey() + "|" + context.getValue())
                .sorted()
                .collect(Collectors.joining(";")));
    }
}
