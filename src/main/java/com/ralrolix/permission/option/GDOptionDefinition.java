/*
 * Ties a configured definition to one option. initialize resolves the option name through the
 * shared option registry and pairs it with the definition's contexts. When the config gave no
 * default value, initialize fills one in from the option itself. getOptionData is null until
 * initialize has run.
 */
package com.ralrolix.permission.option;

import com.ralrolix.api.CatalogType;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.permission.GDPermissionDefinition;

import java.util.Set;

@ConfigSerializable
public class GDOptionDefinition extends GDPermissionDefinition {

    @Setting("option")
    @Comment("The option this definition sets.")
    private String option;

    @Setting("default-value")
    @Comment("The value a reset sets. Defaults to the option's own default.")
    private String defaultValue;

    /**
     * Set by initialize and not written to the config.
     */
    private transient OptionData optionData;

    @Override
    public void initialize(String name, String presetName, boolean admin) {
        super.initialize(name, presetName, admin);
        // A missing or unknown option name throws, naming the definition and preset.
        final Option<?> resolved = GDOptions.OPTIONS.getById(this.option).orElseThrow(() ->
                new IllegalArgumentException("Unknown option '" + this.option + "' in definition '" + name + "' of preset '" + presetName + "'"));
        // Uses the contexts the superclass holds, after super.initialize has run.
        this.optionData = new OptionData(resolved, this.contexts);
        // Only filled when the config left it out, so a configured default wins. A catalog value
        // is stored by its name and anything else as its string, e.g. an Integer 5 as "5".
        if (this.defaultValue == null) {
            final Object value = resolved.getDefaultValue();
            this.defaultValue = value instanceof CatalogType ? ((CatalogType) value).getName() : String.valueOf(value);
        }
    }

    public OptionData getOptionData() {
        return this.optionData;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public static class OptionData {

        private final Option<?> option;
        private final Set<Context> contexts;

        public OptionData(Option<?> option, Set<Context> contexts) {
            this.option = option;
            this.contexts = contexts;
        }

        public Option<?> getOption() {
            return this.option;
        }

        public Set<Context> getContexts() {
            return this.contexts;
        }
    }
}
