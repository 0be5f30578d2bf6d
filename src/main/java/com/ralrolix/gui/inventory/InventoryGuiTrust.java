/*
 * Builds the chest menus for one claim's trust lists. loadMenu with no trust type opens a two-row
 * summary with one button per trust type. Clicking a button calls loadMenu again with that type,
 * which opens a paginated list of that type's players and groups. Removing an entry or adding one
 * by typed name changes the set returned by getPlayers or getGroups, saves the claim and rebuilds
 * the list from the claim data. Typed input works by storing a consumer and a timestamp on
 * GDPlayerData, which PlayerEventHandler feeds with the player's next chat line.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimData;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.cache.PermissionHolderCache;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The claim's trusted players and groups. With no trust type, one button per trust type; with one,
 * that type's players and groups, which a player who may edit the claim adds by typed name and
 * removes with a shift-right click.
 */
public class InventoryGuiTrust {

    /**
     * Sets the order of the summary buttons; each name is also the key looked up in the
     * "trustlist" icon map and the case chosen in getPlayers and getGroups.
     */
    private static final String[] TRUST_TYPES = {"accessor", "resident", "builder", "container", "manager"};

    public void loadMenu(Player player, GDClaim claim, GDPlayerData playerData, String trustType) {
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("trustlist");
        // A null or empty type means the summary; any other value opens that type's list.
        if (trustType == null || trustType.isEmpty()) {
            final Gui GUI_TRUST = Gui.gui().title(MessageCache.getInstance().LABEL_TRUST).rows(2).disableAllInteractions().create();
            playerData.getInventoryGui().initMenu(player, GUI_TRUST, "trustlist", 2, () -> playerData.getInventoryGui().prevMenu(player, GUI_TRUST));
            for (String type : TRUST_TYPES) {
                final Icon icon = iconMap.get(type);
                // The count adds players and groups, so 2 trusted builders and 1 builder group
                // show "3".
                final int count = getPlayers(claim.getData(), type).size() + getGroups(claim.getData(), type).size();
                // addItem takes the next free slot, so the buttons appear in TRUST_TYPES order.
                GUI_TRUST.addItem(ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER))
                        .name(icon.getTitle())
                        .flags(((GDIcon) icon).getItemFlags())
                        .glow(icon.isEnchanted())
                        .lore(Component.text(String.valueOf(count), NamedTextColor.GRAY))
                        .asGuiItem(event -> this.loadMenu(player, claim, playerData, type)));
            }
            // The return keeps the list code below from running for the summary.
            open(player, GUI_TRUST);
            return;
        }

        final Map<String, Icon> typeIconMap = playerData.getInventoryGui().getConfig().getIconMap("trustlist_type");
        // canEdit is true only when allowEdit gives null; it decides the removal hint, whether the
        // add buttons exist and whether shift-right clicks remove.
        final boolean canEdit = claim.allowEdit(player) == null;
        // Page size 18 fills the first two rows only, which leaves row 3 for the add and page
        // buttons set below.
        final PaginatedGui GUI_TRUST_LIST = Gui.paginated().title(iconMap.get(trustType).getTitle()).rows(3).pageSize(18).disableAllInteractions().create();
        // Going back drops the stored summary from the history and builds a fresh one.
        playerData.getInventoryGui().initMenu(player, GUI_TRUST_LIST, "trustlist_" + trustType, 3, () -> {
            // The summary in the history still shows the counts it was built with.
            playerData.getInventoryGui().popPrevMenu();
            this.loadMenu(player, claim, playerData, null);
        });
        // All entries share this one lore list, which is empty when the player may not edit.
        final List<Component> lore = new ArrayList<>();
        if (canEdit) {
            lore.add(MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE);
        }
        final Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Players appear in the set's own iteration order, unlike groups, which are sorted below.
        for (UUID uuid : getPlayers(claim.getData(), trustType)) {
            final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(uuid);
            names.add(user.getName());
            // The removal looks the set up again when clicked, so it acts on the claim data as it
            // is at that moment.
            this.addEntry(GUI_TRUST_LIST, playerData, typeIconMap.get("player"), user.getName(), lore, canEdit, () -> getPlayers(claim.getData(), trustType).remove(uuid), player, claim, trustType);
        }
        // Copying into a TreeSet shows groups in natural string order, for example "Admins" before
        // "admins", and leaves the claim's set unchanged.
        for (String group : new TreeSet<>(getGroups(claim.getData(), trustType))) {
            this.addEntry(GUI_TRUST_LIST, playerData, typeIconMap.get("group"), group, lore, canEdit, () -> getGroups(claim.getData(), trustType).remove(group), player, claim, trustType);
        }
        if (canEdit) {
            // Column 8 adds a group and column 9 adds a player; both exist only for players who
            // may edit.
            this.addInputButton(GUI_TRUST_LIST, 8, player, claim, playerData, trustType, typeIconMap.get("group"), false);
            this.addInputButton(GUI_TRUST_LIST, 9, player, claim, playerData, trustType, playerData.getInventoryGui().getAddNewIcon(), true);
        }
        // The page buttons take columns 4 to 6 of row 3, between the add buttons and the first
        // column.
        this.addPageButtons(GUI_TRUST_LIST, playerData);
        open(player, GUI_TRUST_LIST);
    }

    private void addEntry(PaginatedGui gui, GDPlayerData playerData, Icon icon, String name, List<Component> lore, boolean canEdit, Runnable remove, Player player, GDClaim claim, String trustType) {
        gui.addItem(ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER))
                .name(Component.text(name, NamedTextColor.AQUA))
                .flags(((GDIcon) icon).getItemFlags())
                .lore(lore)
                .asGuiItem(event -> {
                    // Only a shift-right click from a player who may edit does anything; any other
                    // click is ignored.
                    if (canEdit && event.isShiftClick() && event.isRightClick()) {
                        remove.run();
                        RalroLixPlugin.getInstance().dataStore.saveClaim(claim);
                        // A fresh menu is built, so the removed entry is gone and the pages are
                        // recounted.
                        this.loadMenu(player, claim, playerData, trustType);
                    }
                }));
    }

    private void addInputButton(PaginatedGui gui, int column, Player player, GDClaim claim, GDPlayerData playerData, String trustType, Icon icon, boolean isPlayer) {
        gui.setItem(3, column, ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.STONE))
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(MessageCache.getInstance().UI_CLICK_ADD)
                .asGuiItem(event -> {
                    // The menu closes so that the player can type the name in chat.
                    gui.close(player);
                    // The timestamp starts the idle timeout that the chat listener checks before
                    // it hands the input over.
                    playerData.commandInputTimestamp = Instant.now();
                    playerData.commandConsumer = src -> {
                        // Both fields are cleared first, so the consumer runs once and the
                        // player's later chat is ordinary chat again.
                        playerData.commandInputTimestamp = null;
                        playerData.commandConsumer = null;
                        // The chat listener stores the message in commandInput before it runs this
                        // consumer; trimming turns "  Steve " into "Steve".
                        final String name = playerData.commandInput.trim();
                        if (isPlayer) {
                            // The typed name becomes a UUID through getOfflinePlayer; adding a
                            // UUID that is already there leaves the set as it was.
                            getPlayers(claim.getData(), trustType).add(Bukkit.getOfflinePlayer(name).getUniqueId());
                        } else {
                            getGroups(claim.getData(), trustType).add(name);
                        }
                        RalroLixPlugin.getInstance().dataStore.saveClaim(claim);
                        this.loadMenu(player, claim, playerData, trustType);
                    };
                    // The prompt is sent only after the consumer is in place.
                    RalroLixPlugin.sendMessage(player, isPlayer ? MessageCache.getInstance().TRUST_UI_ENTER_PLAYER : MessageCache.getInstance().TRUST_UI_ENTER_GROUP);
                }));
    }

    private void addPageButtons(PaginatedGui gui, GDPlayerData playerData) {
        Icon icon = playerData.getInventoryGui().getCurrentPageIcon();
        // The stack size of this item shows the current page number, so page 2 shows a stack of 2.
        final GuiItem pageItem = ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER))
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .amount(gui.getCurrentPageNum())
                .asGuiItem();
        icon = playerData.getInventoryGui().getPrevIcon();
        gui.setItem(3, 4, ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW))
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .asGuiItem(event -> {
                    // The amount is set to the target page before turning, and the update call
                    // then redraws it.
                    pageItem.getItemStack().setAmount(gui.getPrevPageNum());
                    gui.previous();
                    gui.update();
                }));
        gui.setItem(3, 5, pageItem);
        icon = playerData.getInventoryGui().getNextIcon();
        gui.setItem(3, 6, ItemBuilder.from(playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW))
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .asGuiItem(event -> {
                    pageItem.getItemStack().setAmount(gui.getNextPageNum());
                    gui.next();
                    gui.update();
                }));
    }

    /**
     * Maps a trust type to the claim's set of player UUIDs; any type that matches no case gives
     * the managers. Callers add to and remove from the returned set and then save the claim.
     */
    private static Set<UUID> getPlayers(GDClaimData data, String trustType) {
        switch (trustType) {
            case "accessor":
                return data.getAccessors();
            case "resident":
                return data.getResidents();
            case "builder":
                return data.getBuilders();
            case "container":
                return data.getContainers();
            default:
                return data.getManagers();
        }
    }

    /**
     * Same mapping as getPlayers, but for group names.
     */
    private static Set<String> getGroups(GDClaimData data, String trustType) {
        switch (trustType) {
            case "accessor":
                return data.getAccessorGroups();
            case "resident":
                return data.getResidentGroups();
            case "builder":
                return data.getBuilderGroups();
            case "container":
                return data.getContainerGroups();
            default:
                return data.getManagerGroups();
        }
    }

    /**
     * The menu opens in a scheduler task: one tick later before Minecraft 17, on the next run of
     * the scheduler otherwise.
     */
    private static void open(Player player, BaseGui gui) {
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> gui.open(player), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> gui.open(player));
        }
    }
}
