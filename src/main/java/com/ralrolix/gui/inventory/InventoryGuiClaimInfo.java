/*
 * Builds the two-row inventory menus that show one claim's details to a player. loadMenu fills the
 * main menu with icons looked up by key in the claiminfo icon map, and its teleports and
 * notifications icons open submenus built the same way from their own icon maps. Every menu is
 * made by createMenu, which registers it with the player's inventory GUI together with a callback
 * that calls prevMenu. Icons go through addIcon, which turns a configured icon plus lore lines
 * into an item. Toggle clicks change the claim data, save the claim and rebuild the main menu, so
 * the status shown matches.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.kyori.adventure.title.Title;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.text.TextHelper;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The claim's details and settings. Inherit and deny messages are switches for players who may edit
 * the claim; teleports and notifications open their own menus.
 */
public class InventoryGuiClaimInfo {

    /**
     * Edit rights are checked once, when the menu is built: allowEdit returning null means the
     * player may edit, and only then do the two switches get click actions.
     */
    public void loadMenu(Player player, GDClaim claim, GDPlayerData playerData) {
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claiminfo");
        final Gui GUI_CLAIM_INFO = createMenu(player, playerData, MessageCache.getInstance().LABEL_INFO, "claiminfo");
        final boolean canEdit = claim.allowEdit(player) == null;

        // All detail lines become the lore of the single details icon; the claim group line
        // appears only when the claim has a group.
        final List<Component> details = new ArrayList<>();
        details.add(line(MessageCache.getInstance().LABEL_OWNER, claim.getOwnerDisplayName()));
        details.add(line(MessageCache.getInstance().LABEL_TYPE, claim.getFriendlyNameType(true)));
        // The area line is the block count, a space, then the blocks label, for example 120
        // followed by that label.
        details.add(line(MessageCache.getInstance().LABEL_AREA, Component.text(claim.getClaimBlocks() + " ").append(MessageCache.getInstance().LABEL_BLOCKS)));
        details.add(line(MessageCache.getInstance().LABEL_WORLD, Component.text(claim.getWorld().getName())));
        details.add(line(MessageCache.getInstance().LABEL_CREATED, Component.text(String.valueOf(claim.getData().getDateCreated()))));
        if (claim.getClaimGroup() != null) {
            details.add(line(MessageCache.getInstance().LABEL_CLAIM_GROUP, Component.text(claim.getClaimGroup().getName())));
        }
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("details"), details, null);
        // The friendly identifier is preferred; without one, the claim's UUID string is shown.
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("id"), List.of(value(Component.text(claim.getFriendlyIdentifier() != null ? claim.getFriendlyIdentifier() : claim.getUniqueId().toString()))), null);
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("display_name"), List.of(value(claim.getDisplayNameComponent().orElse(MessageCache.getInstance().LABEL_NONE))), null);
        // Inherit can be toggled only when the claim has a parent and the player may edit;
        // otherwise the icon shows the status but does nothing on click.
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("inherit"), List.of(status(claim.getData().doesInheritParent())), canEdit && claim.getParent().isPresent() ? event -> {
            // Flips the value, saves the claim, then rebuilds the whole menu so the status line
            // shows the new value.
            claim.getData().setInheritParent(!claim.getData().doesInheritParent());
            RalroLixPlugin.getInstance().dataStore.saveClaim(claim);
            this.loadMenu(player, claim, playerData);
        } : null);
        // Deny messages need edit rights only, not a parent claim.
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("deny_messages"), List.of(status(claim.getData().allowDenyMessages())), canEdit ? event -> {
            claim.getData().setDenyMessages(!claim.getData().allowDenyMessages());
            RalroLixPlugin.getInstance().dataStore.saveClaim(claim);
            this.loadMenu(player, claim, playerData);
        } : null);
        // The submenu icons show only their configured lore and are clickable for every viewer.
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("teleports"), List.of(), event -> this.loadTeleportMenu(player, claim, playerData));
        addIcon(GUI_CLAIM_INFO, playerData, iconMap.get("notifications"), List.of(), event -> this.loadNotificationMenu(player, claim, playerData));
        open(player, GUI_CLAIM_INFO);
    }

    private void loadTeleportMenu(Player player, GDClaim claim, GDPlayerData playerData) {
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claiminfo_teleport");
        final Gui GUI_TELEPORT = createMenu(player, playerData, MessageCache.getInstance().LABEL_TELEPORTS, "claiminfo_teleport");
        final Vector3i lesser = claim.lesserBoundaryCorner;
        final Vector3i greater = claim.greaterBoundaryCorner;
        // The player's current block height is used for all four corner teleports, not a height
        // taken from the claim.
        final int y = player.getLocation().getBlockY();
        final Vector3i spawnPos = claim.getData().getSpawnPos();
        // The spawn entry is listed only when the claim has a spawn position set.
        if (spawnPos != null) {
            addTeleport(GUI_TELEPORT, player, claim, playerData, iconMap.get("spawn"), spawnPos);
        }
        // Corners come from the two boundary corners: lesser x with greater z is sw, greater x and
        // z is se, lesser x and z is nw, and greater x with lesser z is ne.
        addTeleport(GUI_TELEPORT, player, claim, playerData, iconMap.get("sw"), new Vector3i(lesser.getX(), y, greater.getZ()));
        addTeleport(GUI_TELEPORT, player, claim, playerData, iconMap.get("se"), new Vector3i(greater.getX(), y, greater.getZ()));
        addTeleport(GUI_TELEPORT, player, claim, playerData, iconMap.get("nw"), new Vector3i(lesser.getX(), y, lesser.getZ()));
        addTeleport(GUI_TELEPORT, player, claim, playerData, iconMap.get("ne"), new Vector3i(greater.getX(), y, lesser.getZ()));
        open(player, GUI_TELEPORT);
    }

    private void addTeleport(Gui gui, Player player, GDClaim claim, GDPlayerData playerData, Icon icon, Vector3i pos) {
        // Permission is checked per icon when the menu is built; without it the icon shows the
        // position but has no action.
        final boolean canTeleport = PermissionUtil.getInstance().canPlayerTeleport(player, claim);
        addIcon(gui, playerData, icon, List.of(value(Component.text(pos.toString()))), canTeleport ? event -> {
            // Closes the menu before teleporting. Adding 0.5 to x and z puts the player in the
            // center of the block: (10, 64, -3) becomes (10.5, 64, -2.5).
            gui.close(player);
            player.teleport(new Location(claim.getWorld(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        } : null);
    }

    private void loadNotificationMenu(Player player, GDClaim claim, GDPlayerData playerData) {
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claiminfo_notifications");
        final Gui GUI_NOTIFICATIONS = createMenu(player, playerData, MessageCache.getInstance().LABEL_NOTIFICATIONS, "claiminfo_notifications");
        // Notification icons are display-only; each one gets a null action.
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("greeting"), List.of(value(claim.getData().getGreeting())), null);
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("farewell"), List.of(value(claim.getData().getFarewell())), null);
        // Enter and exit titles are optional; mapping to the title or subtitle part and then
        // value(Optional) shows the none label when no title is set.
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("enter_main_title"), List.of(value(claim.getData().getEnterTitle().map(Title::title))), null);
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("exit_main_title"), List.of(value(claim.getData().getExitTitle().map(Title::title))), null);
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("enter_sub_title"), List.of(value(claim.getData().getEnterTitle().map(Title::subtitle))), null);
        addIcon(GUI_NOTIFICATIONS, playerData, iconMap.get("exit_sub_title"), List.of(value(claim.getData().getExitTitle().map(Title::subtitle))), null);
        open(player, GUI_NOTIFICATIONS);
    }

    private static Gui createMenu(Player player, GDPlayerData playerData, Component title, String historyTitle) {
        // Every menu has two rows with all item movement disabled, so clicks only run item
        // actions.
        final Gui gui = Gui.gui().title(title).rows(2).disableAllInteractions().create();
        // The callback passed here calls prevMenu with this same menu for this player.
        playerData.getInventoryGui().initMenu(player, gui, historyTitle, 2, () -> playerData.getInventoryGui().prevMenu(player, gui));
        return gui;
    }

    private static void addIcon(Gui gui, GDPlayerData playerData, Icon icon, List<Component> lore, Consumer<Object> action) {
        // Paper is passed as the fallback material for getIconMaterial.
        final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        // The caller's lines are copied into a new list before the icon's own lore is appended,
        // because callers pass immutable List.of lists.
        final List<Component> loreComponents = new ArrayList<>(lore);
        if (icon.getLore() != null) {
            loreComponents.add(icon.getLore());
        }
        gui.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .lore(loreComponents)
                .asGuiItem(event -> {
                    // Items without an action still get a handler, which ignores the click.
                    if (action != null) {
                        action.accept(event);
                    }
                }));
    }

    /**
     * The label is forced white, and the value turns gray only if it has no color of its own;
     * italic is switched off for the whole line, overriding the client's italic default for lore.
     */
    private static Component line(Component label, Component value) {
        return Component.text()
                .append(label.color(NamedTextColor.WHITE))
                .append(TextHelper.SEPARATOR)
                .append(value.colorIfAbsent(NamedTextColor.GRAY))
                .build()
                .decoration(TextDecoration.ITALIC, false);
    }

    private static Component value(Component value) {
        return value.colorIfAbsent(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * An empty optional shows the none label.
     */
    private static Component value(Optional<Component> value) {
        return value(value.orElse(MessageCache.getInstance().LABEL_NONE));
    }

    /**
     * Shows true in green or false in red after the status label.
     */
    private static Component status(boolean value) {
        return line(MessageCache.getInstance().LABEL_STATUS, Component.text(String.valueOf(value), value ? NamedTextColor.GREEN : NamedTextColor.RED));
    }

    private static void open(Player player, Gui gui) {
        // Below major version 17 the menu opens through runTaskLater with a one-tick delay;
        // otherwise it opens through runTask.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> gui.open(player), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> gui.open(player));
        }
    }
}
