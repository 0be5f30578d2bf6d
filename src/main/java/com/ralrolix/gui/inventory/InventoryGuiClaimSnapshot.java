/*
 * Builds chest-style menus that let a player browse claim snapshots in four scopes (admin, user,
 * claim and public), restore one, or delete a snapshot or a whole group. loadMenu shows the four
 * scope buttons, and each one calls loadSnapshots with its ClaimSnapshotType. For the claim scope,
 * loadSnapshots lists the claim's own snapshots; for the others it lists group names, and a group
 * entry leads to loadGroupSnapshots. Restoring and deleting a single snapshot take two steps: one
 * consumer sends a chat message, and its clickable confirm label runs a callback command that
 * wraps a second consumer, which does the work. Every menu gets its icons from the player's
 * "claimsnapshot" icon map and reports open and close to the player's shared inventory-GUI helper.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * Has no fields, so every call builds fresh Gui objects, and the lambdas in each menu capture only
 * that call's arguments and locals.
 */
public class InventoryGuiClaimSnapshot {

    /**
     * Builds the two-row top menu for one player and claim. The claim and playerData are passed
     * unchanged into whichever scope button is clicked.
     */
    public void loadMenu(Player sender, GDClaim claim, GDPlayerData playerData) {
        // Kept final because the click, open and close lambdas below capture it.
        final Gui GUI_CLAIM_SNAPSHOT_MAIN = Gui.gui().title(MessageCache.getInstance().LABEL_SNAPSHOT).rows(2).disableAllInteractions().create();
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");
        // Cancels clicks that land in the menu's own inventory but lets clicks in the player's
        // inventory through. When getClickedInventory is null, for example a click outside the
        // window, the event is not touched.
        GUI_CLAIM_SNAPSHOT_MAIN.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        // Open and close are forwarded to the shared helper along with this Gui. The open call
        // also passes the key "main_claimsnapshot", and each menu in this file uses a different
        // key.
        GUI_CLAIM_SNAPSHOT_MAIN.setOpenGuiAction(e -> {
            playerData.getInventoryGui().handleGuiOpenEvent(sender, GUI_CLAIM_SNAPSHOT_MAIN, "main_claimsnapshot");
        });
        GUI_CLAIM_SNAPSHOT_MAIN.setCloseGuiAction(e -> {
            playerData.getInventoryGui().handleGuiCloseEvent(sender, GUI_CLAIM_SNAPSHOT_MAIN);
        });

        // The back button goes at row 2, column 1 through setItem, so it stays there while addItem
        // fills the other slots. STONE is passed as the default material for the icon.
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        // The back button calls prevMenu with this Gui. It sets no amount, unlike the scope
        // buttons below, which take their stack size from getQuantity.
        GUI_CLAIM_SNAPSHOT_MAIN.setItem(2, 1, ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
            playerData.getInventoryGui().prevMenu(sender, GUI_CLAIM_SNAPSHOT_MAIN);
        }));

        // These four keys must be present in the icon map, because each looked-up icon is used at
        // once through getTitle and a cast to GDIcon. addItem places the buttons in free slots in
        // this order: admin, user, claim, public.
        icon = iconMap.get("admin");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.GOLDEN_APPLE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(
                ItemBuilder.from(material)
                .name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(e -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.ADMIN);
                })
        );
        icon = iconMap.get("user");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.APPLE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(
                ItemBuilder.from(material)
                .name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(e -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.USER);
                })
        );
        icon = iconMap.get("claim");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(
                ItemBuilder.from(material)
                .name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(e -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.CLAIM);
                })
        );
        icon = iconMap.get("public");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.GOLDEN_APPLE);
        GUI_CLAIM_SNAPSHOT_MAIN.addItem(
                ItemBuilder.from(material)
                .name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(icon.getQuantity()).asGuiItem(e -> {
                    loadSnapshots(sender, claim, playerData, ClaimSnapshotTypes.PUBLIC);
                })
        );

        // The menu is always opened from a scheduler task and never inline. Below major version 17
        // the task waits one tick (1L); otherwise it runs as the next scheduled task.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_CLAIM_SNAPSHOT_MAIN.open(sender);
            }, 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_CLAIM_SNAPSHOT_MAIN.open(sender);
            });
        }
    }

    /**
     * Builds a three-row paginated menu for one scope. The bottom row is fixed: back in column 1,
     * previous in 4, the page indicator in 5 and next in 6. Listing items added with addItem fill
     * the paged area above it.
     */
    private void loadSnapshots(Player player, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type) {
        final PaginatedGui GUI_CLAIM_SNAPSHOT_GROUP = Gui.paginated().title(MessageCache.getInstance().LABEL_SNAPSHOT).rows(3).disableAllInteractions().create();
        // The icon map is read here and then used inside the scheduled task, which only reads it.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");
        // Same click rule as the top menu: clicks in the menu are cancelled, while clicks in the
        // player's inventory and null inventories are left alone.
        GUI_CLAIM_SNAPSHOT_GROUP.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        // The key "claimsnapshotgroup" identifies this listing level to the shared helper.
        GUI_CLAIM_SNAPSHOT_GROUP.setOpenGuiAction(e -> {
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_CLAIM_SNAPSHOT_GROUP, "claimsnapshotgroup");
        });
        GUI_CLAIM_SNAPSHOT_GROUP.setCloseGuiAction(e -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_CLAIM_SNAPSHOT_GROUP);
        });

        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(
            3,
            1,
            ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                playerData.getInventoryGui().prevMenu(player, GUI_CLAIM_SNAPSHOT_GROUP);
            }));

        // The page indicator shows the page number as its stack size, for example one item on page
        // 1. It is built before the arrows so that their lambdas can capture it and change its
        // amount.
        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        final GuiItem pageItem = ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(GUI_CLAIM_SNAPSHOT_GROUP.getCurrentPageNum()).asGuiItem();

        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(
                3,
                4,
                ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                    // The amount is set from getPrevPageNum before previous() moves the page, so
                    // the indicator already holds the target number when update() redraws the
                    // menu.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_SNAPSHOT_GROUP.getPrevPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP.previous();
                    GUI_CLAIM_SNAPSHOT_GROUP.update();
                }));

        // The indicator is placed between the two arrows at column 5. Its stack is changed in
        // place, so the arrows never replace the item.
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(3, 5, pageItem);

        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP.setItem(
                3,
                6,
                ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                    // Same steps as the previous arrow: set the amount to the next page number,
                    // move, then redraw.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_SNAPSHOT_GROUP.getNextPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP.next();
                    GUI_CLAIM_SNAPSHOT_GROUP.update();
                }));

        // The remove hint is read outside the task so that the lambda captures a fixed Component.
        final Component remove = MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE;
        // The listing entries are filled in by a scheduler task that is queued before the task
        // that opens the menu at the end of this method.
        Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
            final Icon listingIcon = iconMap.get("listing");
            final ItemStack listingMaterial = playerData.getInventoryGui().getIconMaterial(listingIcon, Material.STONE);
            // One lore list is shared by every listing entry: the shift-right-click remove hint
            // first, then the icon's own lore if it has any.
            final List<Component> lore = new ArrayList<>();
            lore.add(remove);
            if (listingIcon.getLore() != null) {
                lore.add(listingIcon.getLore());
            }
            // For ADMIN, USER and PUBLIC, each entry is a group name, taken from the keys of the
            // matching nested map. Any other type falls to the last branch and lists single
            // snapshots.
            if (type == ClaimSnapshotTypes.ADMIN) {
                for (String group : BaseStorage.ADMIN_SNAPSHOTS.keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(
                        ItemBuilder.from(listingMaterial)
                        .name(Component.text(group, NamedTextColor.AQUA)).lore(lore).asGuiItem(event -> {
                            // A plain left click opens that group's snapshot list. A shift-right
                            // click removes the whole group at once, with no chat confirmation,
                            // and passes null as returnCommand. Other click combinations do
                            // nothing.
                            if (!event.isShiftClick() && event.isLeftClick()) {
                                 loadGroupSnapshots(player, claim, playerData, type, group);
                            }
                            if (event.isShiftClick() && event.isRightClick()) {
                                createRemoveGroupConsumer(player, claim, playerData, type, null, group).accept(player);
                            }
                        })
                    );
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                // User groups come from this player's own snapshot map, not from the shared static
                // maps used for admin and public.
                for (String group : playerData.getClaimSnapshots().keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(
                        ItemBuilder.from(listingMaterial)
                        .name(Component.text(group, NamedTextColor.AQUA)).lore(lore).asGuiItem(event -> {
                            if (!event.isShiftClick() && event.isLeftClick()) {
                                 loadGroupSnapshots(player, claim, playerData, type, group);
                            }
                            if (event.isShiftClick() && event.isRightClick()) {
                                createRemoveGroupConsumer(player, claim, playerData, type, null, group).accept(player);
                            }
                        })
                    );
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                // Public groups come from the shared static map in BaseStorage, the same as admin
                // groups.
                for (String group : BaseStorage.PUBLIC_SNAPSHOTS.keySet()) {
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(
                        ItemBuilder.from(listingMaterial)
                        .name(Component.text(group, NamedTextColor.AQUA)).lore(lore).asGuiItem(event -> {
                            if (!event.isShiftClick() && event.isLeftClick()) {
                                 loadGroupSnapshots(player, claim, playerData, type, group);
                            }
                            if (event.isShiftClick() && event.isRightClick()) {
                                createRemoveGroupConsumer(player, claim, playerData, type, null, group).accept(player);
                            }
                        })
                    );
                }
            } else {
                // Copying into a TreeMap lists the claim's snapshots in key order, so keys "b" and
                // "a" appear as "a" then "b". The claim's own map is not changed.
                final TreeMap<String, ClaimSnapshot> sortedSnapshots = new TreeMap<>(claim.getSnapshots());
                for (Map.Entry<String, ClaimSnapshot> mapEntry : sortedSnapshots.entrySet()) {
                    final ClaimSnapshot snapshot = mapEntry.getValue();
                    GUI_CLAIM_SNAPSHOT_GROUP.addItem(
                        ItemBuilder.from(listingMaterial)
                        .name(Component.text(snapshot.getName(), NamedTextColor.AQUA)).flags(((GDIcon) listingIcon).getItemFlags()).glow(listingIcon.isEnchanted()).amount(listingIcon.getQuantity()).lore(lore).asGuiItem(event -> {
                            // A left click sends the restore confirmation for this snapshot. A
                            // shift-right click sends the delete confirmation with a null group
                            // and the map key as the name.
                            if (!event.isShiftClick() && event.isLeftClick()) {
                                displayRestoreConfirmationConsumer(player, claim, mapEntry.getValue()).accept(player);
                            }
                            if (event.isShiftClick() && event.isRightClick()) {
                                displayDeleteConfirmationConsumer(player, claim, playerData, type, null, mapEntry.getKey()).accept(player);
                            }
                        })
                    );
                }
            }
        });

        Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
            GUI_CLAIM_SNAPSHOT_GROUP.open(player);
        });
    }

    /**
     * Lists the snapshots of one group, using the same bottom-row layout as loadSnapshots. Here
     * the items are added right away, and only the open runs in a scheduler task.
     */
    private void loadGroupSnapshots(Player player, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group) {
        final PaginatedGui GUI_CLAIM_SNAPSHOT_GROUP_LIST = Gui.paginated().title(MessageCache.getInstance().LABEL_SNAPSHOT).rows(3).disableAllInteractions().create();
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimsnapshot");
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        // Uses its own key, "claimsnapshotgrouplist", so the helper can tell this level from the
        // group listing.
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setOpenGuiAction(e -> {
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST, "claimsnapshotgrouplist");
        });
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setCloseGuiAction(e -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST);
        });

        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(
            3,
            1,
            ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                playerData.getInventoryGui().prevMenu(player, GUI_CLAIM_SNAPSHOT_GROUP_LIST);
            }));

        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        final GuiItem pageItem = ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).amount(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getCurrentPageNum()).asGuiItem();

        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(
                3,
                4,
                ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                    // The same page-indicator steps as in loadSnapshots: set the amount, move the
                    // page, redraw.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getPrevPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.previous();
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.update();
                }));

        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(3, 5, pageItem);

        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_SNAPSHOT_GROUP_LIST.setItem(
                3,
                6,
                ItemBuilder.from(material).name(icon.getTitle()).flags(((GDIcon) icon).getItemFlags()).lore(icon.getLore()).glow(icon.isEnchanted()).asGuiItem(e -> {
                    pageItem.getItemStack().setAmount(GUI_CLAIM_SNAPSHOT_GROUP_LIST.getNextPageNum());
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.next();
                    GUI_CLAIM_SNAPSHOT_GROUP_LIST.update();
                }));

        // Every branch below replaces this empty TreeMap, so the listing order is that of the
        // returned map, not sorted order. The group must exist in the chosen store, because the
        // result is iterated without a null check.
        Map<String, ClaimSnapshot> snapshots = new TreeMap<>();
        if (type == ClaimSnapshotTypes.ADMIN) {
            snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
        } else if (type == ClaimSnapshotTypes.USER) {
            snapshots = playerData.getClaimSnapshots().get(group);
        } else if (type == ClaimSnapshotTypes.PUBLIC) {
            snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
        } else {
            // This branch ignores group and lists all of the claim's snapshots.
            snapshots = claim.getSnapshots();
        }
        icon = iconMap.get("listing");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        // Built the same way as in loadSnapshots: the remove hint first, then the listing icon's
        // lore if it has any.
        final List<Component> lore = new ArrayList<>();
        lore.add(MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE);
        if (icon.getLore() != null) {
            lore.add(icon.getLore());
        }

        for (Map.Entry<String, ClaimSnapshot> mapEntry : snapshots.entrySet()) {
            final ClaimSnapshot snapshot = mapEntry.getValue();
            GUI_CLAIM_SNAPSHOT_GROUP_LIST.addItem(
                ItemBuilder.from(material)
                .name(Component.text(snapshot.getName(), NamedTextColor.AQUA)).flags(((GDIcon) icon).getItemFlags()).glow(icon.isEnchanted()).amount(icon.getQuantity()).lore(lore).asGuiItem(event -> {
                    // Restore uses the captured map value. Delete passes this group and the
                    // snapshot's own name rather than the map key.
                    if (!event.isShiftClick() && event.isLeftClick()) {
                        displayRestoreConfirmationConsumer(player, claim, mapEntry.getValue()).accept(player);
                    }
                    if (event.isShiftClick() && event.isRightClick()) {
                        displayDeleteConfirmationConsumer(player, claim, playerData, type, group, snapshot.getName()).accept(player);
                    }
                })
            );
        }

        Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
            GUI_CLAIM_SNAPSHOT_GROUP_LIST.open(player);
        });
    }

    /**
     * Returns a consumer that only sends a message: the restore prompt, a newline, and a green
     * confirm label in white brackets. Clicking that text runs a callback command registered for
     * src, which triggers createRestoreConfirmedConsumer. The consumer's own argument is ignored,
     * and the message always goes to src.
     */
    private Consumer<CommandSender> displayRestoreConfirmationConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text()
                    .append(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation"))
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createRestoreConfirmedConsumer(src, claim, snapshot), true))).build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Runs only after the player confirms. It applies the snapshot to the claim, then reports the
     * snapshot's name through the "name" placeholder.
     */
    private Consumer<CommandSender> createRestoreConfirmedConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            snapshot.apply(claim);
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed", ImmutableMap.of(
                            "name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Works like the restore prompt, except the message also fills a "type" placeholder with the
     * type's name in upper case and a "name" placeholder with snapshotName. The click wraps
     * createDeleteConfirmedConsumer with the same arguments.
     */
    private Consumer<CommandSender> displayDeleteConfirmationConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text()
                    .append(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-delete-confirmation", ImmutableMap.of(
                            "type", type.getName().toUpperCase(),
                            "name", snapshotName)))
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createDeleteConfirmedConsumer(src, claim, playerData, type, group, snapshotName), true))).build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * ADMIN and PUBLIC delete through the core API by group and name, and CLAIM deletes from the
     * claim by name alone. Any other type, which means USER among the four used here, deletes from
     * playerData by group and name.
     */
    private Consumer<CommandSender> createDeleteConfirmedConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return confirm -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
             } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            // The "snapshot-deleted" message is sent after every branch, without checking whether
            // a snapshot was actually found.
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted", ImmutableMap.of(
                            "name", snapshotName));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Removes a whole group and saves the store it came from. A null group is replaced by the key
     * "_root_". After saving, it calls loadSnapshots, which builds and opens a fresh listing, so
     * the removed entry is gone from view.
     */
    private Consumer<CommandSender> createRemoveGroupConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand, String group) {
        return consumer -> {
            String snapshotGroup = group;
            if (snapshotGroup == null) {
                snapshotGroup = "_root_";
            }

            final BaseStorage dataStore = RalroLixPlugin.getInstance().dataStore;
            // Each branch removes the key from the in-memory map first and then saves that store:
            // admin snapshots, the claim, public snapshots, or the player's data.
            if (type == ClaimSnapshotTypes.ADMIN) {
                BaseStorage.ADMIN_SNAPSHOTS.remove(snapshotGroup);
                dataStore.saveAdminSnapshots();
             } else if (type == ClaimSnapshotTypes.CLAIM) {
                // For CLAIM, the key is removed from the claim's snapshot map, whose keys are
                // snapshot names in the last branch of loadSnapshots.
                claim.getSnapshots().remove(snapshotGroup);
                dataStore.saveClaim(claim);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                BaseStorage.PUBLIC_SNAPSHOTS.remove(snapshotGroup);
                dataStore.savePublicSnapshots();
            } else {
                playerData.getClaimSnapshots().remove(snapshotGroup);
                dataStore.savePlayerData(playerData);
            }
            loadSnapshots(src, claim, playerData, type);
        };
    }

    /**
     * Uses the same per-type delete dispatch as createDeleteConfirmedConsumer. It sends no
     * message, and afterwards calls loadSnapshots to open a fresh listing for the type.
     */
    private Consumer<CommandSender> createRemoveSnapshotConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName) {
        return consumer -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
             } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            loadSnapshots(src, claim, playerData, type);
        };
    }

    /**
     * Returns true at once when playerData can ignore this claim. Otherwise each type requires its
     * own permission node, and CLAIM and USER must also stay within a numeric option limit.
     */
    private boolean checkSnapshotCreatePermission(GDClaim claim, Player player, GDPlayerData playerData, ClaimSnapshotType type) {
        boolean hasCreatePermission = true;
        if (!playerData.canIgnoreClaim(claim)) {
            // check retention type and whether or not Admin or User has permission to create
            int currentSnapshotCount = 0;
            // Counts the player's snapshots across all groups. For example, groups holding 2 and 3
            // snapshots give 5. Only the USER limit uses this total.
            for (Map.Entry<String, Map<String, ClaimSnapshot>> mapEntry : playerData.getClaimSnapshots().entrySet()) {
                currentSnapshotCount += mapEntry.getValue().size();
            }

            // ADMIN and PUBLIC need only their permission nodes and have no count limit.
            if (type == ClaimSnapshotTypes.ADMIN) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.admin")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.claim")) {
                    hasCreatePermission = false;
                } else {
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_CLAIM, claim);
                    // A negative limit always denies, and zero means no limit. A positive limit
                    // allows creation only while the count plus one stays within it: with a limit
                    // of 5, a claim holding 4 may create, but one holding 5 gives 6 > 5 and is
                    // denied.
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && claim.getSnapshots().size() + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.public")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.user")) {
                    hasCreatePermission = false;
                } else {
                    // Same rule as the CLAIM limit, read from the USER option and applied to the
                    // total across all groups, not to the claim's own count.
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_USER, claim);
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                        hasCreatePermission = false;
                    }
                }
            }
            // On denial, the player gets a message naming the type and the method returns false. A
            // type that matches no branch keeps the initial true.
            if (!hasCreatePermission) {
                final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-create-permission", ImmutableMap.of(
                        "type", type.getName()));
                RalroLixPlugin.sendMessage(player, message);
                return false;
            }
        }

        return true;
    }

}
