/*
 * Loads flag and option presets from HOCON files in one folder, first copying each shipped preset
 * whose file is absent from the class path's presets resource folder. presetFiles prepares the
 * folder and lists its .conf files in sorted order, presetName strips the extension, and load
 * parses a file with an extra serializer that chooses a flag or option definition for each entry.
 * loadAll then initializes each definition with its key, the preset name and the group's admin
 * status, and files it into the group's flag or option map. PresetDescriptionConfig reuses the
 * three static helpers to read the same files a second time.
 */
package com.ralrolix.configuration;

import com.ralrolix.api.gui.Icon;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.ConfigurateException;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.permission.GDPermissionDefinition;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A flag and option preset: one {@code <name>.conf} file in the preset folder.
 */
public class PresetConfig {

    /**
     * Presets bundled as class path resources under presets/. Each one is copied to <name>.conf
     * only when that file does not exist, so edits to an existing copy are kept.
     */
    private static final String[] SHIPPED_PRESETS = {"minecraft"};

    private final String name;
    private final PresetData data;

    public PresetConfig(String name, PresetData data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Writes the shipped presets into the folder where their files are missing, then loads every
     * preset there, keyed by name.
     */
    public static Map<String, PresetConfig> loadAll(Path presetFolder) {
        // LinkedHashMap keeps the sorted order from presetFiles, so for a.conf and b.conf the map
        // iterates a, then b.
        final Map<String, PresetConfig> presets = new LinkedHashMap<>();
        for (Path file : presetFiles(presetFolder)) {
            final String presetName = presetName(file);
            final PresetData data;
            // A parse failure is rethrown unchecked with the file path, so one broken preset stops
            // the whole load instead of being skipped.
            try {
                data = load(file).get(PresetData.class);
            } catch (ConfigurateException e) {
                throw new IllegalStateException("Could not load preset " + file, e);
            }
            // Each definition is initialized and then put into exactly one of the group's two
            // typed maps, according to the class DefinitionSerializer chose for it; anything that
            // is not a flag definition is cast to an option definition.
            for (DefinitionGroupCategory group : data.getGroups().values()) {
                for (Map.Entry<String, GDPermissionDefinition> entry : group.getDefinitions().entrySet()) {
                    final GDPermissionDefinition definition = entry.getValue();
                    definition.initialize(entry.getKey(), presetName, group.isAdminGroup());
                    if (definition instanceof GDFlagDefinition) {
                        group.getFlagDefinitions().put(entry.getKey(), (GDFlagDefinition) definition);
                    } else {
                        group.getOptionDefinitions().put(entry.getKey(), (GDOptionDefinition) definition);
                    }
                }
            }
            // Keys cannot collide, because each name is a distinct file name in one folder with
            // .conf removed.
            presets.put(presetName, new PresetConfig(presetName, data));
        }
        return presets;
    }

    /**
     * Package-private so PresetDescriptionConfig lists files the same way; every call may write
     * the shipped files. Any IO failure, including a missing bundled resource, becomes an
     * UncheckedIOException naming the folder.
     */
    static List<Path> presetFiles(Path presetFolder) {
        try {
            // Creates the folder and any parents; it does nothing when the folder already exists.
            Files.createDirectories(presetFolder);
            for (String preset : SHIPPED_PRESETS) {
                final Path file = presetFolder.resolve(preset + ".conf");
                if (Files.notExists(file)) {
                    // getResourceAsStream returns null when the resource is absent, which is
                    // turned into an IOException below.
                    try (InputStream in = PresetConfig.class.getClassLoader().getResourceAsStream("presets/" + preset + ".conf")) {
                        if (in == null) {
                            throw new IOException("Missing resource presets/" + preset + ".conf");
                        }
                        // Files.copy without options fails if the target file appeared after the
                        // notExists check.
                        Files.copy(in, file);
                    }
                }
            }
            // Try-with-resources closes the directory stream. Only regular files ending in .conf
            // are kept, sorted by path, so a notes.txt file or a subfolder is skipped.
            try (Stream<Path> files = Files.list(presetFolder)) {
                return files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".conf"))
                        .sorted()
                        .collect(Collectors.toList());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read presets in " + presetFolder, e);
        }
    }

    /**
     * Assumes the name ends in .conf, as every path from presetFiles does: minecraft.conf gives
     * minecraft.
     */
    static String presetName(Path file) {
        final String fileName = file.getFileName().toString();
        return fileName.substring(0, fileName.length() - ".conf".length());
    }

    /**
     * registerExact applies DefinitionSerializer only where the declared type is exactly
     * GDPermissionDefinition; fields declared with a subtype keep their own mapping.
     */
    static CommentedConfigurationNode load(Path file) throws ConfigurateException {
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        return loader.load(loader.defaultOptions().serializers(builder ->
                builder.registerExact(GDPermissionDefinition.class, new DefinitionSerializer())));
    }

    public String getName() {
        return this.name;
    }

    public PresetData getData() {
        return this.data;
    }

    /**
     * Object-mapped root of a preset file.
     */
    @ConfigSerializable
    public static class PresetData {

        @Setting("enabled")
        @Comment("Whether this preset is offered in the flag and option menus.")
        private boolean enabled = true;

        /**
         * Has no default, so icon stays null when the file has no icon section.
         */
        @Setting("icon")
        private Icon icon;

        /**
         * Empty by default, so a file without groups gives a preset with no definitions.
         */
        @Setting("groups")
        private Map<String, DefinitionGroupCategory> groups = new LinkedHashMap<>();

        public boolean isEnabled() {
            return this.enabled;
        }

        public Icon getIcon() {
            return this.icon;
        }

        public Map<String, DefinitionGroupCategory> getGroups() {
            return this.groups;
        }
    }

    /**
     * Reads a definition entry as a flag definition when it has {@code flags}, else as an option
     * definition.
     */
    private static class DefinitionSerializer implements TypeSerializer<GDPermissionDefinition> {

        @Override
        public GDPermissionDefinition deserialize(Type type, ConfigurationNode node) throws SerializationException {
            // virtual() is true only when the flags key is absent, so any entry that has the key,
            // even an empty list, becomes a flag definition.
            if (!node.node("flags").virtual()) {
                return node.get(GDFlagDefinition.class);
            }
            return node.get(GDOptionDefinition.class);
        }

        @Override
        public void serialize(Type type, @Nullable GDPermissionDefinition definition, ConfigurationNode node) throws SerializationException {
            // A null definition clears the node.
            if (definition == null) {
                node.raw(null);
                return;
            }
            // Writes with the runtime class, so flag and option definitions are saved with their
            // own fields rather than as the base type.
            node.set(definition.getClass(), definition);
        }
    }
}
