/*
 * Holds the inventory GUI settings as two mapped sections: a server icon kept as plain string
 * entries, and icon definitions grouped by menu name and then by icon key. The constructor writes
 * a full default set of menus and icons, picking item ids and meta values by the running game's
 * major version and taking titles from the message cache. Callers read a menu's icons through
 * getIconMap, and the server icon through getServerIcon, which turns the string entries into an
 * Icon once and caches it. getServerCommand returns the raw command entry from the same
 * server-icon section.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.gui.IconFlag;
import com.ralrolix.api.gui.IconFlags;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.HashMap;
import java.util.Map;

/**
 * The config object mapper fills the two annotated maps from the "server-icon" and "icons" nodes,
 * so the defaults built below are what a new file starts from.
 */
@ConfigSerializable
public class InventoryGuiCategory extends ConfigCategory {

    /**
     * Raw string entries read by getServerIcon and getServerCommand under the keys "id", "title",
     * "lore" and "command"; any other keys here are ignored by this class.
     */
    @Setting(value = "server-icon")
    public Map<String, String> serverIconMap = new HashMap<>();
    /**
     * Outer key is a menu name such as "common", "main" or "trustlist", inner key is the icon slot
     * within that menu; both levels are plain HashMaps with no fixed ordering.
     */
    @Setting(value = "icons")
    public Map<String, Map<String, Icon>> iconMap = new HashMap<>();

    /**
     * Runtime cache for the icon built from serverIconMap; transient keeps it out of
     * serialization, and it stays null until a non-placeholder id has been seen.
     */
    private transient Icon serverIcon;

    /**
     * Field initializers run before this body, so both maps are freshly created and empty here and
     * every default below is written on construction.
     */
    public InventoryGuiCategory() {
        // Defaults use the "modid:placeholder" id, which getServerIcon treats as "no server icon",
        // so a fresh config shows none until the id is edited.
        if (this.serverIconMap.isEmpty()) {
            this.serverIconMap.put("id", "modid:placeholder");
            this.serverIconMap.put("title", "placeholder");
            this.serverIconMap.put("lore", "");
            this.serverIconMap.put("command", "");
        }
        // Each menu is built into its own local map and stored under its menu name; titles come
        // from the message cache as it stands at construction time.
        if (this.iconMap.isEmpty()) {
            int meta = 0;
            Map<String, Icon> commonIconMap = new HashMap<>();
            // Only a major version of exactly 12 counts as legacy; there, several coloured
            // variants share one item id and the meta value tells them apart, while newer versions
            // get a distinct id and meta 0.
            boolean isLegacy = RalroLixPlugin.getMajorMinecraftVersion() == 12;
            // The shared meta variable is reassigned right before each icon that calls meta(), so
            // each assignment must stay directly ahead of its builder; icons that never call
            // meta() ignore it.
            meta = !isLegacy ? 0 : 14;
            // Component.color returns a new component, so the cached label itself stays uncoloured
            // and can be reused uncoloured elsewhere, as several titles below do.
            final Icon backIcon = Icon.builder().id(!isLegacy ? "material:red_stained_glass_pane" : "minecraft:stained_glass_pane").meta(meta).title(MessageCache.getInstance().LABEL_BACK.color(NamedTextColor.GOLD)).build();
            final Icon pagePreviousIcon = Icon.builder().id("minecraft:arrow").title(MessageCache.getInstance().LABEL_PREVIOUS.color(NamedTextColor.GOLD)).build();
            final Icon pageNextIcon = Icon.builder().id("minecraft:arrow").title(MessageCache.getInstance().LABEL_NEXT.color(NamedTextColor.GOLD)).build();
            final Icon pageCurrentPageIcon = Icon.builder().id("minecraft:paper").title(MessageCache.getInstance().LABEL_CURRENT_PAGE.color(NamedTextColor.GOLD)).build();
            // The title is the cached text as is, with no gold colour applied, unlike the
            // navigation icons above it.
            final Icon addNewItemIcon = Icon.builder().id(!isLegacy ? "material:oak_button" : "minecraft:wooden_button").title(MessageCache.getInstance().UI_CLICK_ADD).build();
            // Example: on version 12 the accept icon becomes "minecraft:wool" with meta 13 and the
            // cancel icon "minecraft:wool" with meta 14; on any other version they are green_wool
            // and red_wool with meta 0.
            meta = !isLegacy ? 0 : 13;
            final Icon confirmAcceptIcon = Icon.builder().id(!isLegacy ? "minecraft:green_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_CONFIRM).build();
            meta = !isLegacy ? 0 : 14;
            final Icon confirmCancelIcon = Icon.builder().id(!isLegacy ? "minecraft:red_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_CANCEL).build();
            // Keys under "common" are the names other menus use to look up shared controls such as
            // paging and confirmation.
            commonIconMap.put("back", backIcon);
            commonIconMap.put("previous", pagePreviousIcon);
            commonIconMap.put("next", pageNextIcon);
            commonIconMap.put("current", pageCurrentPageIcon);
            commonIconMap.put("add", addNewItemIcon);
            commonIconMap.put("confirm_accept", confirmAcceptIcon);
            commonIconMap.put("confirm_cancel", confirmCancelIcon);
            // Replaces any earlier "common" entry; each menu name is put exactly once in this
            // constructor.
            this.iconMap.put("common", commonIconMap);

            // Entries for the main menu, one icon per top-level section.
            Map<String, Icon> mainIconMap = new HashMap<>();
            // HIDE_ATTRIBUTES is requested for tool icons so only the title shows; the flag is
            // passed as an array because the builder takes a list of flags.
            final Icon claimIcon = Icon.builder().id(!isLegacy ? "minecraft:golden_shovel" : "material:gold_spade").iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).title(MessageCache.getInstance().LABEL_CLAIM.color(NamedTextColor.GOLD)).build();
            final Icon commandBlockIcon = Icon.builder().id(!isLegacy ? "minecraft:command_block" : "material:command").title(MessageCache.getInstance().LABEL_COMMAND.color(NamedTextColor.GOLD)).build();
            // This check is separate from isLegacy: example, version 16 gives "minecraft:banner"
            // and version 17 gives "minecraft:red_banner", so versions 13 to 16 also use the older
            // id.
            final Icon flagIcon = Icon.builder().id(RalroLixPlugin.getMajorMinecraftVersion() > 16 ? "minecraft:red_banner" : "minecraft:banner").title(MessageCache.getInstance().LABEL_FLAG.color(NamedTextColor.GOLD)).build();
            final Icon optionIcon = Icon.builder().id("minecraft:enchanting_table").title(MessageCache.getInstance().LABEL_OPTIONS.color(NamedTextColor.GOLD)).build();
            meta = !isLegacy ? 0 : 3;
            final Icon playerIcon = Icon.builder().id(!isLegacy ? "material:player_head" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_PLAYER.color(NamedTextColor.GOLD)).build();
            final Icon wikiIcon = Icon.builder().id("minecraft:beacon").title(MessageCache.getInstance().TITLE_WIKI.color(NamedTextColor.GOLD)).build();
            mainIconMap.put("claim", claimIcon);
            mainIconMap.put("command", commandBlockIcon);
            mainIconMap.put("flag", flagIcon);
            mainIconMap.put("option", optionIcon);
            mainIconMap.put("player", playerIcon);
            mainIconMap.put("wiki", wikiIcon);
            this.iconMap.put("main", mainIconMap);

            // Entries for the per-claim menu; the create and claim-group icons reuse the shovel
            // ids with HIDE_ATTRIBUTES like the main claim icon.
            Map<String, Icon> claimMenuIconMap = new HashMap<>();
            final Icon abandonIcon = Icon.builder().id("minecraft:structure_void").title(MessageCache.getInstance().LABEL_ABANDON.color(NamedTextColor.GOLD)).build();
            final Icon createIcon = Icon.builder().id(!isLegacy ? "minecraft:golden_shovel" : "material:gold_spade").iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).title(MessageCache.getInstance().LABEL_CREATE.color(NamedTextColor.GOLD)).build();
            final Icon claimGroupIcon = Icon.builder().id(!isLegacy ? "minecraft:diamond_shovel" : "material:diamond_spade").iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).title(MessageCache.getInstance().LABEL_CLAIM_GROUP.color(NamedTextColor.GOLD)).build();
            final Icon claimInfoIcon = Icon.builder().id("minecraft:book").title(MessageCache.getInstance().LABEL_INFO.color(NamedTextColor.GOLD)).build();
            // Uses the same greater-than-16 version test as the main flag icon, not isLegacy.
            final Icon claimListIcon = Icon.builder().id(RalroLixPlugin.getMajorMinecraftVersion() > 16 ? "material:white_banner" : "minecraft:banner").title(MessageCache.getInstance().LABEL_LIST.color(NamedTextColor.GOLD)).build();
            final Icon schematicIcon = Icon.builder().id("minecraft:map").title(MessageCache.getInstance().LABEL_SCHEMATIC.color(NamedTextColor.GOLD)).build();
            final Icon snapshotIcon = Icon.builder().id("minecraft:structure_block").title(MessageCache.getInstance().LABEL_SNAPSHOT.color(NamedTextColor.GOLD)).build();
            final Icon debugIcon = Icon.builder().id("minecraft:end_crystal").title(MessageCache.getInstance().LABEL_DEBUG.color(NamedTextColor.GOLD)).build();
            claimMenuIconMap.put("abandon", abandonIcon);
            claimMenuIconMap.put("create", createIcon);
            claimMenuIconMap.put("claimgroup", claimGroupIcon);
            claimMenuIconMap.put("info", claimInfoIcon);
            claimMenuIconMap.put("list", claimListIcon);
            claimMenuIconMap.put("schematic", schematicIcon);
            claimMenuIconMap.put("snapshot", snapshotIcon);
            claimMenuIconMap.put("debug", debugIcon);
            this.iconMap.put("claim", claimMenuIconMap);

            // Admin and user entries are distinguished only by item id and title; neither uses
            // meta.
            Map<String, Icon> claimGroupIconMap = new HashMap<>();
            final Icon adminIcon = Icon.builder().id("minecraft:golden_apple").title(MessageCache.getInstance().LABEL_ADMIN.color(NamedTextColor.GOLD)).build();
            final Icon userIcon = Icon.builder().id("minecraft:apple").title(MessageCache.getInstance().LABEL_USER.color(NamedTextColor.GOLD)).build();
            // Listing icons here and in the claimlist, claimsnapshot and command menus carry the
            // literal text "NOT_USED" as their title.
            final Icon listingIcon = Icon.builder().id(!isLegacy ? "minecraft:lantern" : "minecraft:torch").title(Component.text("NOT_USED")).build();
            claimGroupIconMap.put("admin", adminIcon);
            claimGroupIconMap.put("user", userIcon);
            claimGroupIconMap.put("listing", listingIcon);
            this.iconMap.put("claimgroup", claimGroupIconMap);

            // Titles in the claim info menu are left uncoloured, unlike the main and claim menus.
            Map<String, Icon> claimInfoIconMap = new HashMap<>();
            final Icon detailsIcon = Icon.builder().id("minecraft:armor_stand").title(MessageCache.getInstance().LABEL_DETAILS).build();
            final Icon teleportIcon = Icon.builder().id("minecraft:ender_pearl").title(MessageCache.getInstance().LABEL_TELEPORTS).build();
            final Icon inheritIcon = Icon.builder().id("minecraft:slime_ball").title(MessageCache.getInstance().LABEL_INHERIT).build();
            final Icon denyMessagesIcon = Icon.builder().id("minecraft:paper").title(MessageCache.getInstance().CLAIMINFO_UI_DENY_MESSAGES).build();
            final Icon raidIcon = Icon.builder().id("minecraft:gold_ingot").title(MessageCache.getInstance().LABEL_RAID).build();
            // The three sign icons share the legacy id "minecraft:sign" on version 12 and differ
            // only by title there.
            final Icon displayNameIcon = Icon.builder().id(!isLegacy ? "minecraft:acacia_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_DISPLAY_NAME).build();
            final Icon claimIdIcon = Icon.builder().id(!isLegacy ? "minecraft:birch_sign" : "minecraft:sign").title(MessageCache.getInstance().TITLE_ID).build();
            final Icon notificationsIcon = Icon.builder().id(!isLegacy ? "minecraft:crimson_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_NOTIFICATIONS).build();
            claimInfoIconMap.put("details", detailsIcon);
            claimInfoIconMap.put("teleports", teleportIcon);
            claimInfoIconMap.put("inherit", inheritIcon);
            claimInfoIconMap.put("deny_messages", denyMessagesIcon);
            claimInfoIconMap.put("raid", raidIcon);
            claimInfoIconMap.put("display_name", displayNameIcon);
            claimInfoIconMap.put("id", claimIdIcon);
            claimInfoIconMap.put("notifications", notificationsIcon);
            this.iconMap.put("claiminfo", claimInfoIconMap);

            // Teleport entries for the claim spawn and the four corner keys sw, se, nw and ne.
            Map<String, Icon> teleportIconMap = new HashMap<>();
            meta = !isLegacy ? 0 : 14;
            final Icon claimSpawnIcon = Icon.builder().id(!isLegacy ? "minecraft:red_bed" : "minecraft:bed").meta(meta).title(MessageCache.getInstance().LABEL_SPAWN).build();
            meta = !isLegacy ? 0 : 5;
            // The corner titles are fixed text coloured aqua rather than cached labels; example,
            // on version 12 the SW and SE icons both become "minecraft:dye" with meta 5, and NW
            // and NE both meta 10.
            final Icon claimSouthWestIcon = Icon.builder().id(!isLegacy ? "minecraft:purple_dye" : "minecraft:dye").meta(meta).title(Component.text("SW").color(NamedTextColor.AQUA)).build();
            meta = !isLegacy ? 0 : 5;
            final Icon claimSouthEastIcon = Icon.builder().id(!isLegacy ? "minecraft:purple_dye" : "minecraft:dye").meta(meta).title(Component.text("SE").color(NamedTextColor.AQUA)).build();
            meta = !isLegacy ? 0 : 10;
            final Icon claimNorthWestIcon = Icon.builder().id(!isLegacy ? "minecraft:lime_dye" : "minecraft:dye").meta(meta).title(Component.text("NW").color(NamedTextColor.AQUA)).build();
            meta = !isLegacy ? 0 : 10;
            final Icon claimNorthEastIcon = Icon.builder().id(!isLegacy ? "minecraft:lime_dye" : "minecraft:dye").meta(meta).title(Component.text("NE").color(NamedTextColor.AQUA)).build();
            teleportIconMap.put("spawn", claimSpawnIcon);
            teleportIconMap.put("sw", claimSouthWestIcon);
            teleportIconMap.put("se", claimSouthEastIcon);
            teleportIconMap.put("nw", claimNorthWestIcon);
            teleportIconMap.put("ne", claimNorthEastIcon);
            // Stored under "claiminfo_teleport", a separate menu name from "claiminfo".
            this.iconMap.put("claiminfo_teleport", teleportIconMap);

            // A claimlist menu with a single listing entry.
            Map<String, Icon> claimListIconMap = new HashMap<>();
            final Icon claimListingIcon = Icon.builder().id(!isLegacy ? "minecraft:lantern" : "minecraft:torch").title(Component.text("NOT_USED")).build();
            claimListIconMap.put("listing", claimListingIcon);
            this.iconMap.put("claimlist", claimListIconMap);

            // Snapshot menu reuses the admin and user labels from the claim group menu but with
            // different item choices.
            Map<String, Icon> claimSnapshotIconMap = new HashMap<>();
            meta = !isLegacy ? 0 : 1;
            // On version 12 the admin icon is "minecraft:golden_apple" with meta 1, whereas the
            // public icon below is the same id with no meta set.
            final Icon snapshotAdminIcon = Icon.builder().id(!isLegacy ? "minecraft:enchanted_golden_apple" : "minecraft:golden_apple").meta(meta).title(MessageCache.getInstance().LABEL_ADMIN.color(NamedTextColor.GOLD)).build();
            final Icon snapshotUserIcon = Icon.builder().id("minecraft:apple").title(MessageCache.getInstance().LABEL_USER.color(NamedTextColor.GOLD)).build();
            final Icon snapshotClaimIcon = Icon.builder().id(!isLegacy ? "minecraft:golden_shovel" : "material:gold_spade").iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).title(MessageCache.getInstance().LABEL_CLAIM).build();
            final Icon snapshotPublicIcon = Icon.builder().id("minecraft:golden_apple").title(MessageCache.getInstance().LABEL_PUBLIC).build();
            final Icon snapshotListingIcon = Icon.builder().id(!isLegacy ? "minecraft:lantern" : "minecraft:torch").title(Component.text("NOT_USED")).build();
            claimSnapshotIconMap.put("admin", snapshotAdminIcon);
            claimSnapshotIconMap.put("user", snapshotUserIcon);
            claimSnapshotIconMap.put("claim", snapshotClaimIcon);
            claimSnapshotIconMap.put("public", snapshotPublicIcon);
            claimSnapshotIconMap.put("listing", snapshotListingIcon);
            this.iconMap.put("claimsnapshot", claimSnapshotIconMap);

            // Flag and option menus each hold a public and an owner view, with a fixed English
            // lore line describing which players the view covers.
            Map<String, Icon> flagIconMap = new HashMap<>();
            meta = !isLegacy ? 0 : 1;
            // Lore is built from plain text rather than the message cache, so it is not taken from
            // the message cache like the titles.
            final Icon publicIcon = Icon.builder().id(!isLegacy ? "material:skeleton_skull" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_PUBLIC).lore(Component.text("Displays flags for untrusted players.")).build();
            meta = !isLegacy ? 0 : 3;
            final Icon ownerIcon = Icon.builder().id(!isLegacy ? "material:player_head" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_OWNER).lore(Component.text("Displays flags for owner and trusted players.")).build();
            flagIconMap.put("public", publicIcon);
            flagIconMap.put("owner", ownerIcon);
            this.iconMap.put("flag", flagIconMap);

            // Mirrors the flag menu layout with the same ids and meta values but different lore
            // text.
            Map<String, Icon> optionIconMap = new HashMap<>();
            meta = !isLegacy ? 0 : 1;
            final Icon publicOptionIcon = Icon.builder().id(!isLegacy ? "material:skeleton_skull" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_PUBLIC).lore(Component.text("Displays options for untrusted players.")).build();
            meta = !isLegacy ? 0 : 3;
            final Icon ownerOptionIcon = Icon.builder().id(!isLegacy ? "material:player_head" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_OWNER).lore(Component.text("Displays options for owner and trusted players.")).build();
            optionIconMap.put("public", publicOptionIcon);
            optionIconMap.put("owner", ownerOptionIcon);
            this.iconMap.put("option", optionIconMap);

            // Stored under "claiminfo_notifications"; each notification type gets its own sign
            // variant on newer versions and the plain sign on version 12.
            Map<String, Icon> notificationIconMap = new HashMap<>();
            final Icon farewellIcon = Icon.builder().id(!isLegacy ? "minecraft:acacia_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_FAREWELL).build();
            final Icon greetingIcon = Icon.builder().id(!isLegacy ? "minecraft:jungle_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_GREETING).build();
            // The title is composed as the enter label, a single space, then the title label;
            // append returns a new component so the cached labels are left unchanged.
            final Icon enterMainIcon = Icon.builder().id(!isLegacy ? "minecraft:oak_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_ENTER.append(Component.space()).append(MessageCache.getInstance().LABEL_TITLE)).build();
            final Icon exitMainIcon = Icon.builder().id(!isLegacy ? "minecraft:spruce_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_EXIT.append(Component.space()).append(MessageCache.getInstance().LABEL_TITLE)).build();
            final Icon enterSubIcon = Icon.builder().id(!isLegacy ? "minecraft:warped_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_ENTER.append(Component.space()).append(MessageCache.getInstance().LABEL_SUBTITLE)).build();
            final Icon exitSubIcon = Icon.builder().id(!isLegacy ? "minecraft:dark_oak_sign" : "minecraft:sign").title(MessageCache.getInstance().LABEL_EXIT.append(Component.space()).append(MessageCache.getInstance().LABEL_SUBTITLE)).build();
            notificationIconMap.put("farewell", farewellIcon);
            notificationIconMap.put("greeting", greetingIcon);
            notificationIconMap.put("enter_main_title", enterMainIcon);
            notificationIconMap.put("exit_main_title", exitMainIcon);
            notificationIconMap.put("enter_sub_title", enterSubIcon);
            notificationIconMap.put("exit_sub_title", exitSubIcon);
            this.iconMap.put("claiminfo_notifications", notificationIconMap);

            // A command menu with only a listing entry.
            Map<String, Icon> commandIconMap = new HashMap<>();
            final Icon commandListingIcon = Icon.builder().id(!isLegacy ? "minecraft:lantern" : "minecraft:torch").title(Component.text("NOT_USED")).build();
            commandIconMap.put("listing", commandListingIcon);
            this.iconMap.put("command", commandIconMap);

            // The player info menu holds an info book and a trust entry using the player head id.
            Map<String, Icon> playerInfoIconMap = new HashMap<>();
            final Icon playerInfoIcon = Icon.builder().id("minecraft:book").title(MessageCache.getInstance().LABEL_INFO).build();
            meta = !isLegacy ? 0 : 3;
            final Icon trustIcon = Icon.builder().id(!isLegacy ? "material:player_head" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_TRUST).build();
            playerInfoIconMap.put("info", playerInfoIcon);
            playerInfoIconMap.put("trust", trustIcon);
            this.iconMap.put("playerinfo", playerInfoIconMap);

            // One wool icon per trust level, separated on version 12 solely by meta.
            Map<String, Icon> trustListIconMap = new HashMap<>();
            // Example: the accessor icon resolves to "minecraft:yellow_wool" with meta 0 on newer
            // versions and to "minecraft:wool" with meta 4 on version 12.
            meta = !isLegacy ? 0 : 4;
            final Icon accessorIcon = Icon.builder().id(!isLegacy ? "minecraft:yellow_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_ACCESSORS).build();
            meta = !isLegacy ? 0 : 2;
            final Icon residentIcon = Icon.builder().id(!isLegacy ? "minecraft:magenta_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_RESIDENTS).build();
            meta = !isLegacy ? 0 : 13;
            final Icon builderIcon = Icon.builder().id(!isLegacy ? "minecraft:green_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_BUILDERS).build();
            meta = !isLegacy ? 0 : 10;
            final Icon containerIcon = Icon.builder().id(!isLegacy ? "minecraft:purple_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_CONTAINERS).build();
            meta = !isLegacy ? 0 : 1;
            final Icon managerIcon = Icon.builder().id(!isLegacy ? "minecraft:orange_wool" : "minecraft:wool").meta(meta).title(MessageCache.getInstance().LABEL_MANAGERS).build();
            trustListIconMap.put("accessor", accessorIcon);
            trustListIconMap.put("resident", residentIcon);
            trustListIconMap.put("builder", builderIcon);
            trustListIconMap.put("container", containerIcon);
            trustListIconMap.put("manager", managerIcon);
            this.iconMap.put("trustlist", trustListIconMap);

            // Choices of trust target shown in the "trustlist_type" menu.
            Map<String, Icon> trustListTypeIconMap = new HashMap<>();
            meta = !isLegacy ? 0 : 3;
            final Icon trustPlayerIcon = Icon.builder().id(!isLegacy ? "material:player_head" : "minecraft:skull").meta(meta).title(MessageCache.getInstance().LABEL_PLAYER).build();
            final Icon trustGroupIcon = Icon.builder().id(!isLegacy ? "minecraft:totem_of_undying" : "minecraft:blaze_rod").title(MessageCache.getInstance().LABEL_GROUP).build();
            // iconFlags is called after title here; builder call order does not change the icon
            // produced in this sequence.
            final Icon trustClanIcon = Icon.builder().id("minecraft:golden_sword").title(MessageCache.getInstance().LABEL_CLAN).iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).build();
            trustListTypeIconMap.put("player", trustPlayerIcon);
            trustListTypeIconMap.put("group", trustGroupIcon);
            trustListTypeIconMap.put("clan", trustClanIcon);
            this.iconMap.put("trustlist_type", trustListTypeIconMap);
        }
    }

    /**
     * Returns the live inner map, so edits by a caller change this config object; an unknown menu
     * name yields null.
     */
    public Map<String, Icon> getIconMap(String menu) {
        return this.iconMap.get(menu);
    }

    /**
     * Builds the icon only on the first successful call; a rejected id is not cached, so each
     * later call re-reads the entries and returns null again until the id is usable.
     */
    public Icon getServerIcon() {
        if (this.serverIcon == null) {
            // All reads come from serverIconMap as it is now, so later edits to the map are not
            // picked up once serverIcon is set.
            final String id = this.serverIconMap.get("id");
            String title = this.serverIconMap.get("title");
            // A missing title becomes an empty string so deserialize always receives a value.
            if (title == null) {
                title = "";
            }
            // Lore stays null when the entry is absent or empty, and that null is passed straight
            // to the builder.
            Component loreComponent = null;
            final String lore = this.serverIconMap.get("lore");
            if (lore != null && !lore.isEmpty()) {
                loreComponent = LegacyHexSerializer.deserialize(lore);
            }

            // Rejects a null, empty or placeholder id, compared case-insensitively, so
            // "MODID:PLACEHOLDER" is rejected too; title and lore are parsed before this check
            // even when it returns null.
            if (id == null || id.equalsIgnoreCase("modid:placeholder") || id.isEmpty()) {
                return null;
            }

            // Example: id "minecraft:diamond", title "Hub" and lore "" give an icon with that id,
            // title "Hub", HIDE_ATTRIBUTES and no lore, which is then reused by every later call.
            this.serverIcon = Icon.builder().id(id).title(LegacyHexSerializer.deserialize(title)).iconFlags(new IconFlag[]{IconFlags.HIDE_ATTRIBUTES}).lore(loreComponent).build();
        }

        // Null only when the id check above has never passed.
        return this.serverIcon;
    }

    /**
     * Raw value with no parsing; the default is an empty string, and null results if the key has
     * been removed from the map.
     */
    public String getServerCommand() {
        return this.serverIconMap.get("command");
    }
}
