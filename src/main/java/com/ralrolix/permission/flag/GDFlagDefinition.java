/*
 * Turns a configured definition's flag entries into flag data when initialize runs. Each entry's
 * first word is looked up as a flag, and any following key|value words become contexts for that
 * flag alone. getFlagData and getFlags stay empty until then. An unknown flag or a malformed
 * context stops initialization with an exception naming the definition and preset.
 */
package com.ralrolix.permission.flag;

import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.flag.Flag;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.flag.Flags;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.permission.GDPermissionDefinition;
import com.ralrolix.registry.CatalogRegistryModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConfigSerializable
public class GDFlagDefinition extends GDPermissionDefinition {

    /**
     * Flags is scanned once for its Flag constants, and lookups accept an id or a bare name.
     */
    private static final CatalogRegistryModule<Flag> FLAGS = new CatalogRegistryModule<Flag>(Flag.class, Flags.class) {};

    @Setting("flags")
    @Comment("The flags this definition sets together: a flag name, optionally followed by contexts 'key|value'.")
    private List<String> flags = new ArrayList<>();

    @Setting("owner-mode")
    @Comment("Whether claim owners may set this definition for themselves.")
    private boolean ownerMode = false;

    /**
     * Built by initialize from flags and not written to the config.
     */
    private transient List<FlagData> flagData = new ArrayList<>();

    @Override
    public void initialize(String name, String presetName, boolean admin) {
        super.initialize(name, presetName, admin);
        // A new list each time, so initializing the same definition again does not repeat entries.
        this.flagData = new ArrayList<>();
        for (String entry : this.flags) {
            // Entries are trimmed and then split on any run of whitespace, so "x   a|b" gives the
            // flag x with one context.
            final String[] parts = entry.trim().split("\\s+");
            final Flag flag = FLAGS.getById(parts[0]).orElseThrow(() ->
                    new IllegalArgumentException("Unknown flag '" + parts[0] + "' in definition '" + name + "' of preset '" + presetName + "'"));
            final Set<Context> flagContexts = new HashSet<>();
            for (int i = 1; i < parts.length; i++) {
                // The limit of 2 splits at the first bar only, so "a|b|c" gives key a and value
                // b|c. A word with no bar throws.
                final String[] pair = parts[i].split("\\|", 2);
                if (pair.length < 2) {
                    throw new IllegalArgumentException("Invalid context '" + parts[i] + "' in definition '" + name + "' of preset '" + presetName + "'");
                }
                flagContexts.add(new Context(pair[0], pair[1]));
            }
            // Each entry keeps its own context set, which applies only to that entry's flag.
            this.flagData.add(new DefinitionFlagData(flag, flagContexts));
        }
    }

    public List<FlagData> getFlagData() {
        return this.flagData;
    }

    /**
     * A fresh list in entry order. A flag listed twice appears twice.
     */
    public List<Flag> getFlags() {
        final List<Flag> flagList = new ArrayList<>();
        for (FlagData data : this.flagData) {
            flagList.add(data.getFlag());
        }
        return flagList;
    }

    public boolean hasOwnerMode() {
        return this.ownerMode;
    }

    private static class DefinitionFlagData implements FlagData {

        private final Flag flag;
        private final Set<Context> contexts;

        DefinitionFlagData(Flag flag, Set<Context> contexts) {
            this.flag = flag;
            this.contexts = contexts;
        }

        @Override
        public Flag getFlag() {
            return this.flag;
        }

        @Override
        public Set<Context> getContexts() {
            return this.contexts;
        }
    }
}
