/*
 * Holds each message as a public Component field on one shared instance and fills those fields by
 * reflection from a message config. loadCache must run before the fields are read, since until
 * then each is null; running it again overwrites them. Field names map to config keys by
 * lower-casing them and turning underscores into hyphens. Fields whose names begin with COLOR_ do
 * not keep their text: only a color is pulled from the configured message and set on an empty
 * component, for other code to style text with.
 */
package com.ralrolix.cache;

import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class MessageCache {

    /**
     * Eager singleton that loadCache writes into; fields read through any other instance stay
     * null.
     */
    private static final MessageCache INSTANCE = new MessageCache();

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    /**
     * Each public non-static Component field here is filled by loadCache, so adding a field is
     * enough to have it loaded, with a key derived from its name: LABEL_OWNER reads "label-owner".
     */
    public Component CLAIMGROUP_UI_CLICK_VIEW_CLAIMS;
    public Component CLAIMGROUP_UI_ENTER_NAME;
    public Component CLAIMINFO_UI_DENY_MESSAGES;
    public Component CLAIMLIST_UI_CLICK_INFO;
    public Component CLAIMLIST_UI_CLICK_PURCHASE;
    public Component CLAIMLIST_UI_CLICK_RENT;
    public Component CLAIMLIST_UI_SHIFT_LEFT_CHILDREN;
    public Component CLAIMLIST_UI_TITLE;
    public Component CLAIMLIST_UI_TITLE_CHILD_CLAIMS;
    public Component CLAIM_NOT_FOUND;
    public Component CLAIM_OWNER_ALREADY;
    public Component COLOR_COMMAND_HELP_DESCRIPTION;
    public Component COLOR_COMMAND_HELP_LABEL;
    public Component COLOR_MENU_BACK_BRACKET;
    public Component COLOR_MENU_BACK_TITLE;
    public Component COLOR_MENU_SUB_BRACKET;
    public Component COLOR_MENU_SUB_TITLE;
    public Component COLOR_MENU_TITLE_BRACKET;
    public Component COLOR_MENU_TITLE_SELECTED;
    public Component COLOR_MENU_TITLE_UNSELECTED;
    public Component FLAG_UI_CLICK_ALLOW;
    public Component FLAG_UI_CLICK_DENY;
    public Component FLAG_UI_HOVER_PARTIAL;
    public Component FLAG_UI_PLUGIN_CANCEL;
    public Component INPUT_ENTER_VALUE;
    public Component INVENTORY_CONFIRM_TITLE;
    public Component INVENTORY_UI_OPTION_LEFT_CLICK_DECREASE;
    public Component INVENTORY_UI_OPTION_RIGHT_CLICK_INCREASE;
    public Component INVENTORY_UI_OPTION_SHIFT_LEFT_CLICK_SET;
    public Component INVENTORY_UI_OPTION_SHIFT_RIGHT_CLICK_RESET;
    public Component INVENTORY_UI_SELECT_FLAG_GROUP;
    public Component INVENTORY_UI_SELECT_FLAG_PRESET;
    public Component INVENTORY_UI_SELECT_OPTION_GROUP;
    public Component INVENTORY_UI_SELECT_OPTION_PRESET;
    public Component INVENTORY_UI_SHIFT_RIGHT_REMOVE;
    public Component LABEL_ABANDON;
    public Component LABEL_ACCESSORS;
    public Component LABEL_ADMIN;
    public Component LABEL_AREA;
    public Component LABEL_ARGUMENTS;
    public Component LABEL_BACK;
    public Component LABEL_BLOCKS;
    public Component LABEL_BUILDERS;
    public Component LABEL_CANCEL;
    public Component LABEL_CLAIM;
    public Component LABEL_CLAIM_GROUP;
    public Component LABEL_CLAN;
    public Component LABEL_COMMAND;
    public Component LABEL_CONFIRM;
    public Component LABEL_CONTAINERS;
    public Component LABEL_CREATE;
    public Component LABEL_CREATED;
    public Component LABEL_CURRENT_PAGE;
    public Component LABEL_DEBUG;
    public Component LABEL_DESCRIPTION;
    public Component LABEL_DETAILS;
    public Component LABEL_DISPLAY_NAME;
    public Component LABEL_ENTER;
    public Component LABEL_EXIT;
    public Component LABEL_FAREWELL;
    public Component LABEL_FLAG;
    public Component LABEL_GREETING;
    public Component LABEL_GROUP;
    public Component LABEL_INFO;
    public Component LABEL_INHERIT;
    public Component LABEL_LIST;
    public Component LABEL_MANAGERS;
    public Component LABEL_NEXT;
    public Component LABEL_NONE;
    public Component LABEL_NOTIFICATIONS;
    public Component LABEL_OPTIONS;
    public Component LABEL_OWNER;
    public Component LABEL_PERMISSION;
    public Component LABEL_PLAYER;
    public Component LABEL_PREVIOUS;
    public Component LABEL_PRICE;
    public Component LABEL_PUBLIC;
    public Component LABEL_RAID;
    public Component LABEL_RESIDENTS;
    public Component LABEL_SCHEMATIC;
    public Component LABEL_SNAPSHOT;
    public Component LABEL_SPAWN;
    public Component LABEL_STATUS;
    public Component LABEL_SUBTITLE;
    public Component LABEL_TELEPORTS;
    public Component LABEL_TITLE;
    public Component LABEL_TRUST;
    public Component LABEL_TYPE;
    public Component LABEL_USER;
    public Component LABEL_WORLD;
    public Component MENU_INVENTORY_DISABLED;
    public Component MENU_INVENTORY_ENABLED;
    public Component OPTION_UI_NOT_DEFINED;
    public Component PERMISSION_CLAIM_CREATE;
    public Component PERMISSION_EDIT_CLAIM;
    public Component PERMISSION_FALSE;
    public Component PERMISSION_FLAG_USE;
    public Component PERMISSION_TRUE;
    public Component PERMISSION_UNDEFINED;
    public Component PLAYERINFO_UI_RENTAL_LIMIT;
    public Component SNAPSHOT_CREATE;
    public Component SNAPSHOT_CREATE_COMPLETE;
    public Component SNAPSHOT_CREATE_FAIL;
    public Component SNAPSHOT_HOVER_LIST;
    public Component SNAPSHOT_INVALID_SETTING;
    public Component TITLE_ABANDON;
    public Component TITLE_ADMIN;
    public Component TITLE_BACK;
    public Component TITLE_BANK;
    public Component TITLE_BASIC;
    public Component TITLE_BUY;
    public Component TITLE_CLAIM;
    public Component TITLE_CLAIMGROUP;
    public Component TITLE_COMMANDS;
    public Component TITLE_CREATE;
    public Component TITLE_FLAGS;
    public Component TITLE_ID;
    public Component TITLE_INFO;
    public Component TITLE_JOIN;
    public Component TITLE_LIST;
    public Component TITLE_MAIN_MENU;
    public Component TITLE_OPTIONS;
    public Component TITLE_PLAYER;
    public Component TITLE_PUBLIC;
    public Component TITLE_RENT;
    public Component TITLE_SCHEMATIC;
    public Component TITLE_SNAPSHOT;
    public Component TITLE_SUBDIVISION;
    public Component TITLE_TOWN;
    public Component TITLE_TRUST;
    public Component TITLE_UNJOIN;
    public Component TITLE_USER;
    public Component TITLE_WIKI;
    public Component TITLE_WILDERNESS;
    public Component TRUST_UI_ENTER_GROUP;
    public Component TRUST_UI_ENTER_PLAYER;
    public Component UI_CLICK_ADD;
    public Component UI_CLICK_CONFIRM;
    public Component UI_CLICK_REMOVE;
    public Component UI_CONFLICT_DATA;

    public static void loadCache(MessageConfig config) {
        // getFields sees only public fields. The check also skips static ones and any field whose
        // declared type is not exactly Component.
        for (final Field field : MessageCache.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != Component.class) {
                continue;
            }
            final String name = field.getName();
            // Key conversion turns COLOR_MENU_TITLE_BRACKET into "color-menu-title-bracket".
            // Locale.ROOT keeps the lower-casing the same whatever the server's default locale is.
            final Component message = config.getMessage(name.toLowerCase(Locale.ROOT).replace('_', '-'));
            try {
                // COLOR_ fields keep only the color that colorOf finds in the configured message;
                // all other fields store the configured component as is.
                field.set(INSTANCE, name.startsWith("COLOR_") ? Component.empty().color(colorOf(message)) : message);
            } catch (IllegalAccessException e) {
                // An access failure is rethrown unchecked, which ends the loop, so fields after it
                // keep their old values.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Picks a color in this order: the component's own color, then the first child with a color,
     * then the plain text read as a color name or hex code, falling back to white. A message with
     * no color whose text is " Gold " serializes to "gold" and gives named gold. "#ff8800" gives
     * that hex color, and "bright" gives white.
     */
    private static TextColor colorOf(Component message) {
        if (message.color() != null) {
            return message.color();
        }
        // Only direct children are checked, not deeper descendants, and the first child with a
        // color wins.
        for (final Component child : message.children()) {
            final TextColor color = child.color();
            if (color != null) {
                return color;
            }
        }
        // Trimming and lower-casing let surrounding spaces or capitals in the config still match a
        // color name.
        final String text = PlainTextComponentSerializer.plainText().serialize(message).trim().toLowerCase(Locale.ROOT);
        final NamedTextColor named = NamedTextColor.NAMES.value(text);
        // fromHexString returns null for text that is not a "#"-prefixed hex code, which leads to
        // the white fallback.
        final TextColor hex = named == null ? TextColor.fromHexString(text) : named;
        return hex == null ? NamedTextColor.WHITE : hex;
    }
}
