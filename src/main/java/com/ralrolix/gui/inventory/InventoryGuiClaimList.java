/*
 * Builds and opens a paginated chest menu that lists claims to a player, one item per claim.
 * loadMenu creates a fresh three-row GUI on each call, wires its click, open and close handlers to
 * the viewer's inventory GUI state, and fills the bottom row with back, previous, page-number and
 * next items. It then filters the given claims and adds a listing item for each survivor, whose
 * lore describes owner, type, area, world, spawn and group. Clicking a listing either re-enters
 * loadMenu with that claim's children or opens the claim info menu. Opening is always deferred
 * through the Bukkit scheduler, even when the list is empty.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.economy.PaymentType;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.text.TextHelper;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no state of its own; every call to loadMenu builds a new menu, so nothing carries over
 * between openings.
 */
public class InventoryGuiClaimList {

    /**
     * The player is the viewer. user is only handed on to the recursive child-list call.
     * listChildren picks the title and the open-event key and turns off drilling into children,
     * while overlap and listCommand only widen which subdivisions are shown.
     */
    public void loadMenu(Player player, Set<Claim> claimList, GDPermissionUser user, boolean listChildren, boolean overlap, boolean listCommand) {
        // Player data is resolved from the viewing player rather than from the user argument, so
        // icon config and GUI open and close handling follow the viewer.
        final GDPermissionUser srcUser = PermissionHolderCache.getInstance().getOrCreateUser(player);
        final GDPlayerData playerData = srcUser.getInternalPlayerData();
        // Three rows of nine give 27 slots. A page size of 18 fills the top two rows with listings
        // and leaves the bottom row for navigation.
        final PaginatedGui GUI_CLAIM_LIST = Gui.paginated()
                .title(listChildren ? MessageCache.getInstance().CLAIMLIST_UI_TITLE_CHILD_CLAIMS : MessageCache.getInstance().CLAIMLIST_UI_TITLE)
                .rows(3)
                .disableAllInteractions()
                .pageSize(18)
                .create();
        // Of this map only the "listing" entry is read below, to style every claim item.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimlist");

        // Cancels clicks in the menu's own inventory while leaving the player's inventory usable;
        // a click with no clicked inventory is left uncancelled.
        GUI_CLAIM_LIST.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // A separate key is used for the child list so handleGuiOpenEvent can tell the two menus
        // apart.
        GUI_CLAIM_LIST.setOpenGuiAction(event -> playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_CLAIM_LIST, listChildren ? "claimlistchildren" : "claimlist"));
        GUI_CLAIM_LIST.setCloseGuiAction(event -> playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_CLAIM_LIST));

        // navigation
        Icon icon = playerData.getInventoryGui().getBackIcon();
        // The second argument is the default material passed for this icon; each navigation icon
        // passes its own default.
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        // Triumph GUI rows and columns are 1-based, so (3, 1) is the bottom-left slot.
        GUI_CLAIM_LIST.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> playerData.getInventoryGui().prevMenu(player, GUI_CLAIM_LIST)));

        // page
        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        // Kept in a local so the previous and next handlers can change its stack size, which is
        // how the page number is shown: page 2 shows a stack of 2. It starts at the current page
        // number.
        GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(GUI_CLAIM_LIST.getCurrentPageNum())
                .asGuiItem();

        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_LIST.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The amount is set from getPrevPageNum before previous() moves the page.
                    // update() then redraws the menu so the new stack size becomes visible.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_LIST.getPrevPageNum());
                    GUI_CLAIM_LIST.previous();
                    GUI_CLAIM_LIST.update();
                }));
        // The page-number item sits in column 5, between the previous (4) and next (6) arrows.
        GUI_CLAIM_LIST.setItem(3, 5, pageItem);

        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_LIST.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // Same order as the previous arrow: the amount is taken from getNextPageNum,
                    // then the page moves, then the menu redraws.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_LIST.getNextPageNum());
                    GUI_CLAIM_LIST.next();
                    GUI_CLAIM_LIST.update();
                }));

        // With no claims, the menu opens with only the navigation row, and the early return skips
        // the listing loop.
        if (claimList.isEmpty()) {
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                // The open is scheduled rather than done inline. Below major version 17 it is
                // delayed by one tick with runTaskLater; newer versions use runTask.
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_LIST.open(player), 1L);
            } else {
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_LIST.open(player));
            }
            return;
        }

        // Looked up once. Every listing shares this icon's flags, glow and quantity, while its
        // name comes from the claim itself.
        final Icon listingIcon = iconMap.get("listing");
        for (Claim playerClaim : claimList) {
            ItemStack listingMaterial = playerData.getInventoryGui().getIconMaterial(listingIcon, Material.STONE);
            final GDClaim claim = (GDClaim) playerClaim;
            // allowEdit returns null when editing is allowed, so canEdit is true only in that
            // case. It is captured by the click handler below.
            final boolean canEdit = claim.allowEdit(player) == null;
            // Skips a claim that has economy data but is neither for sale nor for rent, when the
            // viewer can neither edit it nor holds accessor trust. A claim with null economy data
            // is never skipped by this check.
            if (player != null && claim.getEconomyData() != null && !claim.getEconomyData().isForSale() && !claim.getEconomyData().isForRent() && !canEdit && !claim.isUserTrusted(player, TrustTypes.ACCESSOR)) {
                continue;
            }
            // Hide subdivisions from the main list unless they are for sale or rent
            if (listCommand || overlap || listChildren || (!claim.isSubdivision() || (claimList.size() <= 1 || claim.getEconomyData() == null || claim.getEconomyData().isForSale() || claim.getEconomyData().isForRent()))) {
                final List<Component> loreComponents = new ArrayList<>();
                final double teleportHeight = (claim.getOwnerPlayerData() == null) ? 65 : (claim.getOwnerMinClaimLevel() > 65) ? claim.getOwnerMinClaimLevel() : 65;
                final Vector3i greaterPos = claim.greaterBoundaryCorner;
                final Vector3i center = claim.lesserBoundaryCorner.add(greaterPos.getX(), greaterPos.getY(), greaterPos.getZ()).div(2);
                final Vector3i newCenter = new Vector3i(center.getX(), teleportHeight, center.getZ());
                final Vector3i newVec = new Vector3i(newCenter.getX(), newCenter.getY(), newCenter.getZ());
                // Uses the claim's custom display name when one is set, otherwise its friendly
                // type name.
                final Component claimDisplayName = claim.getData().getDisplayNameComponent().orElse(claim.getFriendlyNameType());
                Component claimId = null;
                // The ID line is built only when the claim has a friendly identifier, and it is
                // added to the lore only in that case.
                if (claim.getFriendlyIdentifier() != null) {
                    claimId = Component.text()
                            .append(MessageCache.getInstance().TITLE_ID.color(NamedTextColor.WHITE))
                            .append(TextHelper.SEPARATOR.color(NamedTextColor.GRAY))
                            .append(Component.text(claim.getFriendlyIdentifier()).color(NamedTextColor.GRAY))
                            .build();
                }

                final Component ownerLine = Component.text()
                        .append(MessageCache.getInstance().LABEL_OWNER.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(claim.getOwnerDisplayName().color(NamedTextColor.GOLD))
                        .build();
                final Component claimTypeInfo = Component.text()
                        .append(MessageCache.getInstance().LABEL_TYPE.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(claim.getFriendlyNameType(true).color(NamedTextColor.GREEN))
                        .append(Component.space())
                        .append(Component.text(claim.isCuboid() ? "3D " : "2D ", NamedTextColor.GREEN))
                        .build();
                final Component areaInfo = Component.text()
                        .append(MessageCache.getInstance().LABEL_AREA.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(String.valueOf(claim.getClaimBlocks()), NamedTextColor.GREEN))
                        .append(Component.space())
                        .append(MessageCache.getInstance().LABEL_BLOCKS.color(NamedTextColor.WHITE))
                        .build();
                Component claimSpawn = null;
                // The spawn line appears only when the viewer may teleport to the claim and a
                // spawn position is set. The color call applies white to the builder, while the
                // position text keeps its own gray.
                if (player != null && PermissionUtil.getInstance().canPlayerTeleport(player, claim)) {
                    final Vector3i spawnPos = claim.getData().getSpawnPos();
                    if (spawnPos !=null) {
                        claimSpawn = Component.text()
                                    .append(MessageCache.getInstance().LABEL_SPAWN)
                                    .color(NamedTextColor.WHITE)
                                    .append(TextHelper.SEPARATOR)
                                    .append(Component.text(spawnPos.toString()).color(NamedTextColor.GRAY))
                                    .build();
                    }
                }
                Component claimGroupComponent = null;
                // The group line is present only for claims that belong to a claim group.
                if (claim.getClaimGroup() != null) {
                    claimGroupComponent = Component.text()
                        .append(MessageCache.getInstance().LABEL_CLAIM_GROUP.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(claim.getClaimGroup().getName()).color(NamedTextColor.GRAY))
                        .build();
                }

                Component buyClaim = Component.empty();
                if (player != null && claim.getEconomyData() != null && claim.getEconomyData().isForSale() && claim.getEconomyData().getSalePrice() > -1) {
                    final Component buyInfo = Component.text()
                        .append(MessageCache.getInstance().LABEL_PRICE.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(String.valueOf(claim.getEconomyData().getSalePrice()), NamedTextColor.GREEN))
                        .append(Component.newline())
                        .append(MessageCache.getInstance().CLAIMLIST_UI_CLICK_PURCHASE)
                        .build();
                    buyClaim = Component.text()
                            .append(TextHelper.whiteOpenBracket)
                            .append(MessageCache.getInstance().TITLE_BUY.color(NamedTextColor.GREEN).hoverEvent(HoverEvent.showText(player.getUniqueId().equals(claim.getOwnerUniqueId()) ? MessageCache.getInstance().CLAIM_OWNER_ALREADY : buyInfo)))
                            .append(TextHelper.whiteCloseBracket)
                            .build();
                } 
                Component rentClaim = Component.empty();
                if (player != null && claim.getEconomyData() != null && claim.getEconomyData().isForRent() && player.hasPermission("ralrolix.user.claim.economy.rent.base")) {
                    final Component rentInfo = Component.text()
                        .append(MessageCache.getInstance().LABEL_PRICE.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(String.valueOf(claim.getEconomyData().getRentRate() + " per " + (claim.getEconomyData().getPaymentType() == PaymentType.DAILY ? "day" : "hour")), NamedTextColor.GREEN))
                        .append(Component.newline())
                        .append(MessageCache.getInstance().CLAIMLIST_UI_CLICK_RENT)
                        .build();

                    rentClaim = Component.text()
                            .append(TextHelper.whiteOpenBracket)
                            .append(MessageCache.getInstance().TITLE_RENT.color(NamedTextColor.GREEN).hoverEvent(HoverEvent.showText(player.getUniqueId().equals(claim.getOwnerUniqueId()) ? MessageCache.getInstance().CLAIM_OWNER_ALREADY : rentInfo)))
                            .append(TextHelper.whiteCloseBracket)
                            .build();
                }

                // Lore order is fixed: ID if present, owner, type, area, world, spawn if present,
                // group if present, then the two click hints.
                if (claimId != null) {
                    loreComponents.add(claimId);
                }
                loreComponents.add(ownerLine);
                loreComponents.add(claimTypeInfo);
                loreComponents.add(areaInfo);
                loreComponents.add(Component.text()
                        .append(MessageCache.getInstance().LABEL_WORLD.color(NamedTextColor.WHITE))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(claim.getWorld().getName()).color(NamedTextColor.GRAY))
                        .build());
                if (claimSpawn != null) {
                    loreComponents.add(claimSpawn);
                }
                if (claimGroupComponent != null) {
                    loreComponents.add(claimGroupComponent);
                }
                loreComponents.add(MessageCache.getInstance().CLAIMLIST_UI_CLICK_INFO);
                loreComponents.add(MessageCache.getInstance().CLAIMLIST_UI_SHIFT_LEFT_CHILDREN);

                // The stack size comes from the listing icon's configured quantity, not from
                // anything about the claim.
                GUI_CLAIM_LIST.addItem(ItemBuilder.from(listingMaterial)
                        .name(claimDisplayName)
                        .flags(((GDIcon) listingIcon).getItemFlags())
                        .glow(listingIcon.isEnchanted())
                        .amount(listingIcon.getQuantity())
                        .lore(loreComponents)
                        .asGuiItem(event -> {
                            // The handler does nothing for a shift-right click by a viewer who can
                            // edit. Every other click falls through to the checks below.
                            if (!canEdit || !event.isShiftClick() || !event.isRightClick()) {
                                // View child claims 
                                if (event.isShiftClick() && event.isLeftClick() && !listChildren) {
                                    // Opens a new child list with listChildren true, which
                                    // disables further drilling. The return stops the shift-left
                                    // click, which is also a left click, from opening the info
                                    // menu as well.
                                    loadMenu(player, claim.getChildren(true), user, true, false, false);
                                    return;
                                }

                                // Display claim info
                                if (event.isLeftClick()) {
                                    // A plain left click, or a shift-left click inside a child
                                    // list, opens the info menu for this claim with the viewer's
                                    // player data.
                                    playerData.getInventoryGui().INVENTORY_GUI_CLAIMINFO.loadMenu(player, claim, playerData);
                                }
                            }
                        }));
            }
        }

        // Open menu
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            // Same deferred open as the empty-list path, done only after every listing has been
            // added.
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_LIST.open(player), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_LIST.open(player));
        }
    }
}
