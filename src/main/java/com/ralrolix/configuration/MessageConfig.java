/*
 * Loads chat messages from a HOCON file, copying the bundled messages.conf there first when the
 * file is missing. The bundled defaults are merged in after loading so keys absent from the user's
 * file still get text, and each entry under messages is parsed into a Component by
 * LegacyHexSerializer. Building an instance also sets the static MESSAGE_DATA that the rest of the
 * plug-in reads, so the last one built wins.
 */
package com.ralrolix.configuration;

import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.ComponentLike;
import com.ralrolix.lib.kyori.adventure.text.TextReplacementConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageConfig {

    /**
     * Null until a MessageConfig has been constructed.
     */
    public static MessageConfig MESSAGE_DATA;
    private static final String RESOURCE = "messages.conf";

    private final Map<String, Component> messages = new HashMap<>();

    public MessageConfig(Path file) {
        try {
            if (Files.notExists(file)) {
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                try (InputStream in = openDefaults()) {
                    Files.copy(in, file);
                }
            }
            final CommentedConfigurationNode root = HoconConfigurationLoader.builder().path(file).build().load();
            // mergeFrom only fills values the user's file lacks, so edited messages win over the
            // bundled ones.
            root.mergeFrom(HoconConfigurationLoader.builder()
                    .source(() -> new BufferedReader(new InputStreamReader(openDefaults(), StandardCharsets.UTF_8)))
                    .build().load());
            // Keys go through String.valueOf because Configurate keys are Objects; an entry with
            // no value becomes empty text.
            root.node("messages").childrenMap().forEach((key, node) ->
                    this.messages.put(String.valueOf(key), LegacyHexSerializer.deserialize(node.getString(""))));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load messages from " + file, e);
        }
        // Set last, so a failed load throws before replacing the previous instance.
        MESSAGE_DATA = this;
    }

    public static MessageConfig load(Path file) {
        return new MessageConfig(file);
    }

    public Component getMessage(String key) {
        return getMessage(key, Collections.emptyMap());
    }

    public Component getMessage(String key, Map<String, ?> params) {
        final Component message = this.messages.get(key);
        if (message == null) {
            // An unknown key gives visible text naming the key instead of throwing.
            return Component.text("Missing message: " + key);
        }
        // one pass, so a value holding "{name}" is not replaced again
        return message.replaceText(TextReplacementConfig.builder().match("\\{([^{}]+)\\}").replacement((match, text) -> {
            // Group 1 is the name inside the braces. Example: with params {type: "builder"},
            // "{type} trust" becomes "builder trust" and "{owner}" stays as it is; ComponentLike
            // values keep their styling, and other values go through String.valueOf.
            final Object value = params.get(match.group(1));
            return value == null ? text : value instanceof ComponentLike ? (ComponentLike) value : Component.text(String.valueOf(value));
        }).build());
    }

    private static InputStream openDefaults() throws IOException {
        // Read through the class loader, with a new stream opened on each call because the copy
        // and the merge each use one up.
        final InputStream in = MessageConfig.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IOException("Missing resource " + RESOURCE);
        }
        return in;
    }
}
