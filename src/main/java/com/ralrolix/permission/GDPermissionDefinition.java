package com.ralrolix.permission;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One entry of a preset group's {@code definitions}: a flag definition when it lists {@code flags},
 * an option definition when it names an {@code option}. Name, preset and admin flag come from where
 * the entry sits in the preset.
 */
@ConfigSerializable
public abstract class GDPermissionDefinition {

    @Setting("enabled")
    @Comment("Whether this definition is shown.")
    protected boolean enabled = true;

    @Setting("display-name")
    @Comment("The name shown in menus. Defaults to the definition's key.")
    protected String displayName;

    @Setting("description")
    protected Component description = Component.empty();

    @Setting("icon")
    protected Icon icon;

    @Setting("contexts")
    @Comment("Contexts of this definition, each 'key|value'.")
    protected List<Context> contextList = new ArrayList<>();

    protected transient Set<Context> contexts = new HashSet<>();
    protected transient String name;
    protected transient String presetName;
    protected transient boolean admin;
    protected transient GDPermissionHolder subject = RalroLixPlugin.GD_DEFINITION_HOLDER;

    /**
     * Fills in what the entry's place in the preset gives it.
     *
     * @throws IllegalArgumentException when the entry names an unknown flag or option
     */
    public void initialize(String name, String presetName, boolean admin) {
        this.name = name;
        this.presetName = presetName;
        this.admin = admin;
        this.contexts = new HashSet<>(this.contextList);
    }

    public String getName() {
        return this.name;
    }

    public String getPresetName() {
        return this.presetName;
    }

    public boolean isAdmin() {
        return this.admin;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getTranslatedName() {
        return this.displayName == null ? this.name : this.displayName;
    }

    public Component getDescription() {
        return this.description;
    }

    public Icon getIcon() {
        return this.icon;
    }

    public Set<Context> getContexts() {
        return this.contexts;
    }

    public GDPermissionHolder getSubject() {
        return this.subject;
    }
}
