/*
 * Builds the chest menus for claim groups and the chat prompts behind them. loadMenu opens a
 * two-button menu that leads to loadClaimGroupAdmin or loadClaimGroupUser. Each of those opens a
 * paginated listing with one item per group and a bottom row of back, page and add controls.
 * Adding a group is a chat round trip: createInputConsumer stores a pending consumer and a
 * timestamp on GDPlayerData, createAddConsumer later reads the typed name from commandInput, and
 * the cancel link clears both fields. Deleting goes from a confirmation message to
 * deleteConfirmedConsumer, which reopens the matching listing. The class has no fields, so every
 * call builds new GUI objects.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimManager;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;

import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class InventoryGuiClaimGroup {

    /**
     * Builds the two-row entry menu for the viewer's claim groups and schedules it to open; claim
     * and playerData are captured by the click handlers and passed on to whichever listing is
     * chosen.
     */
    public void loadMenu(Player sender, GDClaim claim, GDPlayerData playerData) {
        final Gui GUI_CLAIM_GROUP_MAIN = Gui.gui()
                .title(MessageCache.getInstance().LABEL_CLAIM_GROUP)
                .rows(2)
                .create();
        // The keys read from this icon map anywhere in the class are "admin", "user" and
        // "listing".
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimgroup");
        // Clicks outside any inventory (null) or in the player's own inventory fall through
        // untouched; every click inside the menu is cancelled so its icons cannot be taken out.
        GUI_CLAIM_GROUP_MAIN.setDefaultClickAction(event -> {
            if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) {
                return;
            }
            event.setCancelled(true);
        });
        // The open and close hooks report this menu to the player's inventory GUI state under the
        // key "main_claimgroup", and the back button hands the same menu object to prevMenu.
        GUI_CLAIM_GROUP_MAIN.setOpenGuiAction(event -> {
            playerData.getInventoryGui().handleGuiOpenEvent(sender, GUI_CLAIM_GROUP_MAIN, "main_claimgroup");
        });
        GUI_CLAIM_GROUP_MAIN.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(sender, GUI_CLAIM_GROUP_MAIN);
        });

        // Admin Group
        Icon adminIcon = iconMap.get("admin");
        // The Material argument differs per button: golden apple for the admin entry, apple for
        // the user entry and stone for the back button.
        ItemStack material = playerData.getInventoryGui().getIconMaterial(adminIcon, Material.GOLDEN_APPLE);
        // Items are placed by row and column, so admin sits at row 1 column 1, user at row 1
        // column 2, and back at row 2 column 1.
        GUI_CLAIM_GROUP_MAIN.setItem(1, 1, ItemBuilder.from(material)
                        .lore(adminIcon.getLore())
                        .glow(adminIcon.isEnchanted())
                        .name(adminIcon.getTitle())
                        .asGuiItem(event -> {
                            // Builds a fresh admin listing on every click, so group counts and
                            // names are recomputed from current storage each time.
                            loadClaimGroupAdmin(sender, claim, playerData);
                        }));

        // User Group
        Icon userIcon = iconMap.get("user");
        material = playerData.getInventoryGui().getIconMaterial(userIcon, Material.APPLE);
        GUI_CLAIM_GROUP_MAIN.setItem(1, 2, ItemBuilder.from(material)
                        .lore(userIcon.getLore())
                        .glow(userIcon.isEnchanted())
                        .name(userIcon.getTitle())
                        .asGuiItem(event -> {
                            loadClaimGroupUser(sender, claim, playerData);
                        }));

        // Back button
        Icon backIcon = playerData.getInventoryGui().getBackIcon();
        material = playerData.getInventoryGui().getIconMaterial(backIcon, Material.STONE);
        GUI_CLAIM_GROUP_MAIN.setItem(2, 1, ItemBuilder.from(material)
                .lore(backIcon.getLore())
                .glow(backIcon.isEnchanted())
                .name(backIcon.getTitle())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(sender, GUI_CLAIM_GROUP_MAIN);
                }));

        // Opening always goes through the Bukkit scheduler instead of happening inline; below
        // major version 17 it is given an explicit one-tick delay, otherwise it is queued with
        // runTask.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_MAIN.open(sender), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_MAIN.open(sender));
        }
    }

    /**
     * Builds the paginated listing of admin claim groups. Each group item shows its name and, on
     * shift-click, either starts deletion or shows its claims.
     */
    public void loadClaimGroupAdmin(Player sender, GDClaim claim, GDPlayerData playerData) {
        // With three rows and a page size of 18, group items fill rows 1 and 2 (9 slots each), and
        // row 3 holds the fixed controls at columns 1, 4, 5, 6 and 9.
        final PaginatedGui GUI_CLAIM_GROUP_ADMIN = Gui.paginated()
                .title(MessageCache.getInstance().LABEL_CLAIM_GROUP)
                .rows(3)
                .disableAllInteractions()
                .pageSize(18)
                .create();
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimgroup");

        // Same rule as the main menu: only clicks inside this inventory are cancelled.
        GUI_CLAIM_GROUP_ADMIN.setDefaultClickAction(event -> {
            if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) {
                return;
            }
            event.setCancelled(true);
        });

        GUI_CLAIM_GROUP_ADMIN.setOpenGuiAction(event -> {
            playerData.getInventoryGui().handleGuiOpenEvent(sender, GUI_CLAIM_GROUP_ADMIN, "claimgroupadmin");
        });
        GUI_CLAIM_GROUP_ADMIN.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(sender, GUI_CLAIM_GROUP_ADMIN);
        });
        GUI_CLAIM_GROUP_ADMIN.setDragAction(null);

        // Back button
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        // Back at row 3 column 1 asks prevMenu to return from this listing.
        GUI_CLAIM_GROUP_ADMIN.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(sender, GUI_CLAIM_GROUP_ADMIN);
                }));

        // Page item
        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        // The page indicator has no click action; its stack size shows the page number. It is
        // created with the current page number, so a fresh listing shows 1, and the prev and next
        // buttons rewrite that amount in place.
        GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(GUI_CLAIM_GROUP_ADMIN.getCurrentPageNum()).asGuiItem();

        // Prev page
        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_GROUP_ADMIN.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The amount is set to the target page number before previous() moves the
                    // page, and update() then redraws so the new count is visible; for example,
                    // going back from page 3 sets the stack to 2.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_GROUP_ADMIN.getPrevPageNum());
                    GUI_CLAIM_GROUP_ADMIN.previous();
                    GUI_CLAIM_GROUP_ADMIN.update();
                }));

        // The same pageItem instance is placed here that the arrow handlers mutate, which is why
        // they can change its stack directly.
        GUI_CLAIM_GROUP_ADMIN.setItem(3, 5, pageItem);

        // Next page item
        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_GROUP_ADMIN.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // Mirrors the prev handler: on page 1 of 3 the indicator becomes 2 before
                    // next() and update().
                    pageItem.getItemStack().setAmount(GUI_CLAIM_GROUP_ADMIN.getNextPageNum());
                    GUI_CLAIM_GROUP_ADMIN.next();
                    GUI_CLAIM_GROUP_ADMIN.update();
                }));

        // Add new item
        icon = playerData.getInventoryGui().getAddNewIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_GROUP_ADMIN.setItem(3, 9, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The menu is closed first so the player can type the group name in chat; the
                    // prompt then waits for the consumer stored by createInputConsumer.
                    GUI_CLAIM_GROUP_ADMIN.close(sender);
                    createInputConsumer(sender, claim, playerData, ClaimGroupTypes.ADMIN).accept(sender);
                }));

        // One listing item per entry in the global admin group map, keyed by group name.
        for (Map.Entry<String, ClaimGroup> mapEntry : BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.entrySet()) {
            final String groupName = mapEntry.getKey();
            final ClaimGroup claimGroup = mapEntry.getValue();
            // count is the number of claims, top-level and children, across every claim the core
            // returns, whose group has the same unique id as this one; for example, a group set on
            // one top-level claim and two of its children gives 3. The work grows with groups
            // times claims.
            int count = 0;
            for (Claim worldClaim : RalroLix.getCore().getAllClaims()) {
                // Groups are matched by unique id, not by name, and claims without a group are
                // skipped.
                if (worldClaim.getClaimGroup() != null && worldClaim.getClaimGroup().getUniqueId().equals(claimGroup.getUniqueId())) {
                    count++;
                }
                for (Claim childClaim : worldClaim.getChildren(true)) {
                    if (childClaim.getClaimGroup() != null && childClaim.getClaimGroup().getUniqueId().equals(claimGroup.getUniqueId())) {
                        count++;
                    }
                }
            }
            // Copied into a final local so the click lambda can capture the count that was
            // computed for this group.
            final int currentCount = count;
            icon = iconMap.get("listing");
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
            // addItem puts the entry into the next free slot of the paged area, so items appear in
            // the map's iteration order.
            GUI_CLAIM_GROUP_ADMIN.addItem(ItemBuilder.from(material)
                        .name(Component.text(groupName, NamedTextColor.AQUA))
                        .flags(((GDIcon) icon).getItemFlags())
                        .glow(icon.isEnchanted())
                        .lore(MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE)
                        .asGuiItem(event -> {
                            // Only shift-clicks act: shift+right sends a delete confirmation
                            // carrying the count, and shift+left opens the claim list. Plain
                            // clicks do nothing.
                            if (event.isShiftClick() && event.isRightClick()) {
                                deleteConfirmationConsumer(sender, claim, playerData.getSubject(), claimGroup, currentCount).accept(sender);
                            }
                            if (event.isShiftClick() && event.isLeftClick()) {
                                showClaimList(sender, playerData.getSubject(), claimGroup).accept(sender);
                            }
                        }));
        }

        // Scheduled open, same version split as in loadMenu.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_ADMIN.open(sender), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_ADMIN.open(sender));
        }
    }

    /**
     * Builds the same paginated layout as the admin listing for the viewer's own groups. Counts
     * only cover the player's claims, and each lore line carries a join or unjoin tag for the
     * current claim.
     */
    public void loadClaimGroupUser(Player sender, GDClaim claim, GDPlayerData playerData) {
        final PaginatedGui GUI_CLAIM_GROUP_USER = Gui.paginated()
                .title(MessageCache.getInstance().LABEL_CLAIM_GROUP)
                .rows(3)
                .disableAllInteractions()
                .pageSize(18)
                .create();
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("claimgroup");

        // Only clicks inside this inventory are cancelled; clicks in the player inventory pass.
        GUI_CLAIM_GROUP_USER.setDefaultClickAction(event -> {
            if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) {
                return;
            }
            event.setCancelled(true);
        });

        GUI_CLAIM_GROUP_USER.setOpenGuiAction(event -> {
            playerData.getInventoryGui().handleGuiOpenEvent(sender, GUI_CLAIM_GROUP_USER, "claimgroupuser");
        });
        GUI_CLAIM_GROUP_USER.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(sender, GUI_CLAIM_GROUP_USER);
        });
        GUI_CLAIM_GROUP_USER.setDragAction(null);

        // Back button
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_GROUP_USER.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(sender, GUI_CLAIM_GROUP_USER);
                }));

        // Page item
        icon = playerData.getInventoryGui().getCurrentPageIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.PAPER);
        // Page indicator whose stack size tracks the page number, updated by the arrow handlers
        // below.
        GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(GUI_CLAIM_GROUP_USER.getCurrentPageNum()).asGuiItem();

        // Prev page
        icon = playerData.getInventoryGui().getPrevIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_GROUP_USER.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The target page number is written before moving and redrawing, so the
                    // indicator matches the page that is shown next.
                    pageItem.getItemStack().setAmount(GUI_CLAIM_GROUP_USER.getPrevPageNum());
                    GUI_CLAIM_GROUP_USER.previous();
                    GUI_CLAIM_GROUP_USER.update();
                }));

        GUI_CLAIM_GROUP_USER.setItem(3, 5, pageItem);

        // Next page item
        icon = playerData.getInventoryGui().getNextIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
        GUI_CLAIM_GROUP_USER.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    pageItem.getItemStack().setAmount(GUI_CLAIM_GROUP_USER.getNextPageNum());
                    GUI_CLAIM_GROUP_USER.next();
                    GUI_CLAIM_GROUP_USER.update();
                }));

        // Add new item
        icon = playerData.getInventoryGui().getAddNewIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GUI_CLAIM_GROUP_USER.setItem(3, 9, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    GUI_CLAIM_GROUP_USER.close(sender);
                    // Starts the chat prompt for a USER-typed group after closing this menu.
                    createInputConsumer(sender, claim, playerData, ClaimGroupTypes.USER).accept(sender);
                }));

        // Entries come from the player's own name-to-group map, not from the global admin map.
        for (Map.Entry<String, ClaimGroup> mapEntry : playerData.getClaimGroupsByName().entrySet()) {
            final String groupName = mapEntry.getKey();
            final ClaimGroup claimGroup = mapEntry.getValue();
            int count = 0;
            // Counting walks only playerData.getClaims() and their children, matching by group
            // unique id, so claims of other players in the same group are not counted.
            for (Claim playerClaim : playerData.getClaims()) {
                if (playerClaim.getClaimGroup() != null && playerClaim.getClaimGroup().getUniqueId().equals(claimGroup.getUniqueId())) {
                    count++;
                }
                for (Claim childClaim : playerClaim.getChildren(true)) {
                    if (childClaim.getClaimGroup() != null && childClaim.getClaimGroup().getUniqueId().equals(claimGroup.getUniqueId())) {
                        count++;
                    }
                }
            }

            // The join and unjoin tags carry hover text with the group name filled in; neither has
            // a click event here.
            Component claimGroupJoinComponent = Component.text()
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().TITLE_JOIN.color(NamedTextColor.GREEN)
                            .hoverEvent(HoverEvent.showText(
                                    MessageConfig.MESSAGE_DATA.getMessage("claimlist-ui-click-claimgroup-join", ImmutableMap.of("group", groupName)))))
                    .append(TextHelper.whiteCloseBracket)
                    .build();

            Component claimGroupUnjoinComponent = Component.text()
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().TITLE_UNJOIN.color(NamedTextColor.RED)
                            .hoverEvent(HoverEvent.showText(
                                    MessageConfig.MESSAGE_DATA.getMessage("claimlist-ui-click-claimgroup-unjoin", ImmutableMap.of("group", groupName)))))
                    .append(TextHelper.whiteCloseBracket)
                    .build();

            // Bracketed red minus placed before the group name as a removal marker.
            Component removeComponent = Component.text()
                    .append(TextHelper.whiteOpenBracket)
                    .append(Component.text("-", NamedTextColor.RED))
                    .append(TextHelper.whiteCloseBracket)
                    .build();

            // The lore line is built as the removal marker, a space and the group name, with a
            // hover showing the creation date and a hint to view the claims.
            TextComponent.Builder builder = Component.text()
                    .append(removeComponent)
                    .append(Component.space())
                    .append((Component.text(groupName, NamedTextColor.AQUA)))
                    .hoverEvent(HoverEvent.showText(Component.text()
                            .append(MessageCache.getInstance().LABEL_CREATED.color(NamedTextColor.GREEN))
                            .append(Component.text(": " + Date.from(claimGroup.getDateCreated()).toString()).color(NamedTextColor.AQUA)
                                .append(Component.newline()))
                            .append(Component.text()
                                .append(MessageCache.getInstance().CLAIMGROUP_UI_CLICK_VIEW_CLAIMS)
                                .color(NamedTextColor.WHITE)
                                .decorate(TextDecoration.ITALIC))
                            .build()));
            // No join or unjoin tag is added when the current claim is wilderness. Otherwise, if
            // the claim has no group or a group of another name it shows join; if the names match
            // it shows unjoin. For example, a claim in group "farm" shows unjoin on "farm" and
            // join on every other group.
            if (!claim.isWilderness()) {
                // Apply primary claim group status
                if (claim.getClaimGroup() != null) {
                    // This compares group names, while the counts above compare unique ids.
                    if (!claim.getClaimGroup().getName().equals(groupName)) {
                        builder.append(Component.space())
                            .append(claimGroupJoinComponent);
                    } else {
                        builder.append(Component.space())
                            .append(claimGroupUnjoinComponent);
                    }
                } else {
                    builder.append(Component.space())
                        .append(claimGroupJoinComponent);
                }
            }

            // The shift-right removal hint is appended to the end of the same lore line.
            builder.append(MessageCache.getInstance().INVENTORY_UI_SHIFT_RIGHT_REMOVE);

            final int currentCount = count;
            icon = iconMap.get("listing");
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
            GUI_CLAIM_GROUP_USER.addItem(ItemBuilder.from(material)
                        .name(Component.text(groupName, NamedTextColor.AQUA))
                        .flags(((GDIcon) icon).getItemFlags())
                        .glow(icon.isEnchanted())
                        .lore(builder.build())
                        .asGuiItem(event -> {
                            // Shift+right leads to the delete confirmation and shift+left to the
                            // claim list; unshifted clicks are ignored.
                            if (event.isShiftClick() && event.isRightClick()) {
                                deleteConfirmationConsumer(sender, claim, playerData.getSubject(), claimGroup, currentCount).accept(sender);
                            }
                            if (event.isShiftClick() && event.isLeftClick()) {
                                showClaimList(sender, playerData.getSubject(), claimGroup).accept(sender);
                            }
                        }));
        }

        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_USER.open(sender), 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_CLAIM_GROUP_USER.open(sender));
        }
    }

    /**
     * Returns a consumer that arms chat input. When run, it records the time, stores the add
     * handler as the player's pending command consumer, and sends a prompt with a clickable cancel
     * link.
     */
    public Consumer<CommandSender> createInputConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimGroupType type) {
        return consumer -> {
            // The timestamp and consumer are set together, and every exit path in this class
            // clears both together.
            playerData.commandInputTimestamp = Instant.now();
            playerData.commandConsumer = createAddConsumer(src, claim, playerData, type);
            // The cancel link is a callback command registered with GDCallbackHolder that runs
            // createCancelConsumer, which clears the pending input and reopens the main menu.
            RalroLixPlugin.sendMessage(src, Component.text()
                    .append(Component.text().append(MessageCache.getInstance().CLAIMGROUP_UI_ENTER_NAME.color(NamedTextColor.GOLD)).build())
                    .append(Component.space()).append(TextHelper.whiteOpenBracket).append(Component.text().append(MessageCache.getInstance().LABEL_CANCEL.color(NamedTextColor.RED)).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createCancelConsumer(src, claim, playerData, type)))).build()).append(TextHelper.whiteCloseBracket)
                    .build());
      };
    }

    /**
     * Returns the handler that runs once a name has been entered. It expects the name to already
     * be in playerData.commandInput, rejects names already used within the same scope, and then
     * reopens the listing for the given type.
     */
    private Consumer<CommandSender> createAddConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimGroupType type) {
        return consumer -> {
            final String name = playerData.commandInput;
            if (type == ClaimGroupTypes.USER) {
                // Player groups are stored per player unique id; if no map exists yet, an empty
                // HashMap is created and stored so that later lookups find it.
                Map<String, ClaimGroup> claimGroupMap = BaseStorage.PLAYER_CLAIMGROUPS_BY_NAME.get(src.getUniqueId());
                if (claimGroupMap == null) {
                    claimGroupMap = new HashMap<>();
                    BaseStorage.PLAYER_CLAIMGROUPS_BY_NAME.put(src.getUniqueId(), claimGroupMap);
                }
                // The duplicate check is an exact key lookup in that player's map. On a hit the
                // player is told, the prompt is armed again through createInputConsumer, and the
                // method returns without reopening any menu.
                if (claimGroupMap.get(name) != null) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-already-exists", ImmutableMap.of(
                            "group", name)));
                    createInputConsumer(src, claim, playerData, type).accept(src);
                    return;
                }
                // The group is built with the entered name, USER type, sync mode ALL and the
                // prompting player as its user.
                ClaimGroup.builder()
                    .name(playerData.commandInput)
                    .type(ClaimGroupTypes.USER)
                    .syncMode(ClaimGroupSyncModes.ALL)
                    .user(src.getUniqueId())
                    .build();
                playerData.commandInputTimestamp = null;
                playerData.commandConsumer = null;
            } else {
                // Admin names are checked against the single global admin map, so one admin name
                // can exist only once for all players.
                if (BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get(name) != null) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("claim-group-already-exists", ImmutableMap.of(
                            "group", name)));
                    createInputConsumer(src, claim, playerData, type).accept(src);
                    return;
                }
                // Built the same way as a user group except for the ADMIN type; the prompting
                // player's id is still passed as the user.
                ClaimGroup.builder()
                    .name(playerData.commandInput)
                    .type(ClaimGroupTypes.ADMIN)
                    .syncMode(ClaimGroupSyncModes.ALL)
                    .user(src.getUniqueId())
                    .build();
                playerData.commandInputTimestamp = null;
                playerData.commandConsumer = null;
            }
            playerData.commandInputTimestamp = null;
            playerData.commandConsumer = null;
            // After a successful add, the listing for the same type is rebuilt so that it reads
            // the current storage.
            if (type == ClaimGroupTypes.ADMIN) {
                loadClaimGroupAdmin(src, claim, playerData);
            } else {
                loadClaimGroupUser(src, claim, playerData);
            }
        };
    }

    /**
     * Returns a consumer that reopens the main claim group menu using the player data held by the
     * given permission user; the type argument is not read.
     */
    private Consumer<CommandSender> createClaimGroupConsumer(Player src, GDClaim claim, GDPermissionUser user, ClaimGroupType type) {
        return consumer -> {
            loadMenu(src, claim, user.getInternalPlayerData());
        };
    }

    /**
     * Clears the pending chat input so that later chat is no longer taken as a group name, then
     * reopens the main menu.
     */
    private Consumer<CommandSender> createCancelConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimGroupType type) {
        return consumer -> {
            playerData.commandInputTimestamp = null;
            playerData.commandConsumer = null;
            loadMenu(src, claim, playerData);
        };
    }

    /**
     * Returns a consumer that sends a chat message asking to confirm deletion, with the group name
     * and claim count filled into the message template.
     */
    private Consumer<CommandSender> deleteConfirmationConsumer(Player player, GDClaim claim, GDPermissionUser user, ClaimGroup claimGroup, int count) {
        return confirm -> {
            // count is the value captured when the listing was built, so claims assigned after
            // that are not reflected in the message.
            final Component confirmationText = Component.text()
                    .append(RalroLixPlugin.getInstance().messageData.getMessage("claim-group-delete-confirm", ImmutableMap.of("group", claimGroup.getName(), "claim-count", count)))
                    .append(Component.text()
                        .append(Component.newline()).append(TextHelper.whiteOpenBracket).append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN)).append(TextHelper.whiteCloseBracket)
                        .append(Component.newline())
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(player, deleteConfirmedConsumer(user, claim, claimGroup), true)))
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM))
                        .build())
                    .build();
            RalroLixPlugin.sendMessage(player, confirmationText);
        };
    }

    /**
     * Deletes the group by its type, tells the user, and reopens the listing of that type for the
     * user's online player.
     */
    private Consumer<CommandSender> deleteConfirmedConsumer(GDPermissionUser user, GDClaim claim, ClaimGroup group) {
        return confirm -> {
            // Admin groups are deleted by name alone; player groups by owner unique id plus name,
            // so only the user's own group of that name is removed.
            if (group.getType() == ClaimGroupTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimGroup(group.getName());
            } else {
                RalroLix.getCore().deletePlayerClaimGroup(user.getUniqueId(), group.getName());
            }
            // The success message key is chosen by group type, and the group name is filled into
            // it.
            RalroLixPlugin.sendMessage(user.getOnlinePlayer(), RalroLixPlugin.getInstance().messageData.getMessage(group.getType() == ClaimGroupTypes.ADMIN ? "claim-group-delete-admin-group-success" : "claim-group-delete-player-group-success", ImmutableMap.of("group", group.getName())));
            // Reopening builds a fresh listing, so the deleted group no longer shows if the delete
            // call removed it from the map that the listing reads.
            if (group.getType() == ClaimGroupTypes.ADMIN) {
                loadClaimGroupAdmin(user.getOnlinePlayer(), claim, user.getInternalPlayerData());
            } else {
                loadClaimGroupUser(user.getOnlinePlayer(), claim, user.getInternalPlayerData());
            }
        };
    }

    /**
     * Returns a consumer that collects every claim in the player's current world whose group has
     * the clicked group's unique id, then hands that set to the shared claim list menu.
     */
    private Consumer<CommandSender> showClaimList(Player sender, GDPermissionUser user, ClaimGroup clickedGroup) {
        return consumer -> {
            final GDPlayerData playerData = user.getInternalPlayerData();
            // This menu is set up and its hooks registered, but the claim list menu called at the
            // end is what gets opened.
            final Gui GUI_CLAIM_GROUP_LIST = Gui.gui()
                    .title(MessageCache.getInstance().LABEL_CLAIM_GROUP)
                    .rows(3)
                    .create();
            GUI_CLAIM_GROUP_LIST.setDefaultClickAction(event -> {
                if (event.getClickedInventory() == null || event.getClickedInventory().getType() == InventoryType.PLAYER) {
                    return;
                }
                event.setCancelled(true);
            });
            GUI_CLAIM_GROUP_LIST.setOpenGuiAction(event -> {
                playerData.getInventoryGui().handleGuiOpenEvent(user.getOnlinePlayer(), GUI_CLAIM_GROUP_LIST, "claimgrouplist");
            });
            GUI_CLAIM_GROUP_LIST.setCloseGuiAction(event -> {
                playerData.getInventoryGui().handleGuiCloseEvent(user.getOnlinePlayer(), GUI_CLAIM_GROUP_LIST);
            });
            GUI_CLAIM_GROUP_LIST.setDragAction(null);

            // The online player both supplies the world being searched and receives the open and
            // close events.
            Player player = user.getOnlinePlayer();
            Set<Claim> claimList = new HashSet<>();
            // Only the claim manager for the player's current world is searched, so group members
            // in other worlds are left out.
            final GDClaimManager claimManager = RalroLixPlugin.getInstance().dataStore.getClaimWorldManager(player.getWorld().getUID());
            for (Claim worldClaim : claimManager.getWorldClaims()) {
                // Wilderness is skipped before its children are examined, so nothing under it is
                // ever added.
                if (worldClaim.isWilderness()) {
                    continue;
                }
                if (worldClaim.getClaimGroup() != null && worldClaim.getClaimGroup().getUniqueId().equals(clickedGroup.getUniqueId())) {
                    claimList.add(worldClaim);
                }
                // Children are tested by the same unique id match as their parents; the HashSet
                // keeps each claim only once.
                for (Claim child : worldClaim.getChildren(true)) {
                    if (child.getClaimGroup() != null && child.getClaimGroup().getUniqueId().equals(clickedGroup.getUniqueId())) {
                        claimList.add(child);
                    }
                }
            }
            // The collected set is passed to the claim list menu along with the viewer and the
            // user, with all three boolean flags false.
            playerData.getInventoryGui().INVENTORY_GUI_CLAIMLIST.loadMenu(sender, claimList, user, false, false, false);
        };
    }
}
