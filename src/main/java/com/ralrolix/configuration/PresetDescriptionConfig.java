/*
 * Reads the descriptions section of each preset file into a per-preset lookup of group display
 * names and descriptions. loadAll goes through the same PresetConfig helpers as preset loading, so
 * it also writes missing shipped presets and parses each file again, keyed by the same preset
 * names. The getters fall back to the group key, or to an empty component, when a group has no
 * entry.
 */
package com.ralrolix.configuration;

import com.ralrolix.lib.configurate.ConfigurateException;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The names and descriptions of a preset's groups: the {@code descriptions} section of the preset's
 * file.
 */
public class PresetDescriptionConfig {

    private final DescriptionData data;

    public PresetDescriptionConfig(DescriptionData data) {
        this.data = data;
    }

    /**
     * A parse failure aborts with an IllegalStateException naming the file rather than skipping
     * that preset.
     */
    public static Map<String, PresetDescriptionConfig> loadAll(Path presetFolder) {
        final Map<String, PresetDescriptionConfig> descriptions = new LinkedHashMap<>();
        for (Path file : PresetConfig.presetFiles(presetFolder)) {
            try {
                descriptions.put(PresetConfig.presetName(file), new PresetDescriptionConfig(PresetConfig.load(file).get(DescriptionData.class)));
            } catch (ConfigurateException e) {
                throw new IllegalStateException("Could not load preset descriptions " + file, e);
            }
        }
        return descriptions;
    }

    public DescriptionData getData() {
        return this.data;
    }

    @ConfigSerializable
    public static class DescriptionData {

        @Setting("descriptions")
        private Map<String, GroupDescription> groups = new LinkedHashMap<>();

        /**
         * The group's display name, or the group's key when the preset gives none.
         */
        public String getGroupName(String group) {
            // An entry without a name still falls back to the key: for group "build" with only a
            // description, the result is "build".
            final GroupDescription description = this.groups.get(group);
            return description == null || description.name == null ? group : description.name;
        }

        public Component getGroupDescription(String group) {
            final GroupDescription description = this.groups.get(group);
            // When an entry exists, its description field is returned; that field starts as an
            // empty component.
            return description == null ? Component.empty() : description.description;
        }
    }

    @ConfigSerializable
    public static class GroupDescription {

        /**
         * Null when the entry gives no name, which getGroupName treats as absent.
         */
        @Setting("name")
        private String name;

        @Setting("description")
        private Component description = Component.empty();
    }
}
