/*
 * Holds one definition group's settings as a Configurate-serializable category: whether it is
 * enabled, whether it is admin-only, its menu icon, and its named permission definitions. Only the
 * definitions map carries a @Setting annotation; the flag and option maps start empty and are
 * filled and read through their getters. The group-name constructor picks a default icon from the
 * group name and server version.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.permission.GDPermissionDefinition;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;

import java.util.HashMap;
import java.util.Map;

@ConfigSerializable
public class DefinitionGroupCategory extends ConfigCategory {

    @Setting("enabled")
    @Comment("Whether definition group is enabled.")
    public boolean enabled = true;

    @Setting("admin-group")
    @Comment("Set to true if this definition group is for admin use only.\n"
            + "Note: If admin group, the permission is 'ralrolix.admin.custom.flag.<groupname>\n"
            + "Note: If user group (admin set false), the permission is 'ralrolix.user.definition.flag.<preset>.<group>.<flagname>")
    public boolean isAdmin = false;

    @Setting("icon")
    public Icon icon;

    public Map<String, GDOptionDefinition> optionDefinitions = new HashMap<>();
    public Map<String, GDFlagDefinition> flagDefinitions = new HashMap<>();
    @Setting
    public Map<String, GDPermissionDefinition> definitions = new HashMap<>();

    /**
     * Sets no icon, so icon stays null unless a loaded value is mapped into it.
     */
    public DefinitionGroupCategory() {
    }

    public DefinitionGroupCategory(String groupName) {
        // Major version 12 picks the legacy item for the admin group: golden_apple with meta 1
        // rather than enchanted_golden_apple with meta 0, so "admin" on version 12 yields
        // golden_apple, meta 1.
        final boolean isLegacy = RalroLixPlugin.getMajorMinecraftVersion() == 12;
        int meta = !isLegacy ? 0 : 1;
        // Exact, case-sensitive match: any other name, such as "Admin", gets the green user apple
        // with no meta set, and a null name throws NullPointerException.
        if (groupName.equals("admin")) {
            this.icon = Icon.builder().title(MessageCache.getInstance().LABEL_ADMIN.color(NamedTextColor.RED)).id(!isLegacy ? "minecraft:enchanted_golden_apple" : "minecraft:golden_apple").meta(meta).build();
        } else {
            this.icon = Icon.builder().title(MessageCache.getInstance().LABEL_USER.color(NamedTextColor.GREEN)).id("minecraft:apple").build();
        }
    }

    /**
     * Returns the live map, so callers that add or remove entries change this group directly.
     */
    public Map<String, GDPermissionDefinition> getDefinitions() {
        return this.definitions;
    }

    public Map<String, GDFlagDefinition> getFlagDefinitions() {
        return this.flagDefinitions;
    }

    public Map<String, GDOptionDefinition> getOptionDefinitions() {
        return this.optionDefinitions;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isAdminGroup() {
        return this.isAdmin;
    }

    public Icon getIcon() {
        return this.icon;
    }
}
