/*
 * Static helpers converting between text components and legacy strings that use '&' codes, with
 * hex colors written as '&#' followed by six hex digits.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class LegacyHexSerializer {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
            .character('&')
            .hexCharacter('#')
            .hexColors()
            .build();

    private LegacyHexSerializer() {
    }

    public static Component deserialize(@Nullable String text) {
        // Null and empty strings both give an empty component without parsing.
        return text == null || text.isEmpty() ? Component.empty() : SERIALIZER.deserialize(text);
    }

    public static String serialize(@Nullable Component component) {
        // Null gives the empty string, so each direction treats null and empty alike.
        return component == null ? "" : SERIALIZER.serialize(component);
    }
}
