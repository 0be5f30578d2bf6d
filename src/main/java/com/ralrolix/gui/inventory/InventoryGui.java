/*
 * Builds the chest-style claim menus a player opens from a command, and keeps a history of opened
 * menus per instance so back buttons can return to the one before. loadMainMenu checks the
 * player's access to the claim, stores that check in result and builds the main menu. The main
 * menu's buttons build the claim, command, flag, option and player menus when clicked, and each
 * menu is opened on a later server tick through the Bukkit scheduler. Each menu's open action runs
 * handleGuiOpenEvent, which pushes the menu to the head of GUI_QUEUE. prevMenu pops that head and
 * reopens the entry beneath it, with openingPrevious raised so the reopen is not recorded again.
 * Icons are read from the GUI config on each build, and getIconMaterial turns an icon id into an
 * ItemStack, falling back to a default material.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Queues;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.command.GDCommandResult;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.gui.GDGui;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.RegisteredCommand;
import com.ralrolix.lib.aikar.commands.RootCommand;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.text.TextHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.ChatPaginator;

/**
 * All menus built by one instance share one result and one GUI_QUEUE. loadMainMenu sets result, so
 * it must run before loadClaimMenu and before the flag and option buttons, which read it.
 */
public class InventoryGui {

    /**
     * Each GUI_* field holds the menu most recently built by its load method. A rebuild replaces
     * the object, and the lambdas on it read the field again each time they run.
     */
    public Gui GUI_MAIN;
    public Gui GUI_MAIN_CLAIM;
    public PaginatedGui GUI_MAIN_COMMAND;
    public Gui GUI_MAIN_OPTION;
    public Gui GUI_MAIN_TRUST;
    public Gui GUI_CONFIRM;
    public Gui GUI_ACTIVE;
    public Gui GUI_PREV;
    /**
     * Sub-menu builders, created once with this object and reused for every load of their menus.
     */
    public InventoryGuiClaimGroup INVENTORY_GUI_CLAIMGROUP = new InventoryGuiClaimGroup();
    public InventoryGuiClaimInfo INVENTORY_GUI_CLAIMINFO = new InventoryGuiClaimInfo();
    public InventoryGuiClaimList INVENTORY_GUI_CLAIMLIST = new InventoryGuiClaimList();
    public InventoryGuiClaimSnapshot INVENTORY_GUI_CLAIMSNAPSHOT = new InventoryGuiClaimSnapshot();
    public InventoryGuiPlayer INVENTORY_GUI_PLAYER = new InventoryGuiPlayer();
    public InventoryGuiFlag INVENTORY_GUI_FLAG = new InventoryGuiFlag();
    public InventoryGuiOption INVENTORY_GUI_OPTION = new InventoryGuiOption();
    public InventoryGuiTrust INVENTORY_GUI_TRUST = new InventoryGuiTrust();

    /**
     * True only while prevMenu reopens an older menu; it tells handleGuiOpenEvent not to record
     * that open.
     */
    public boolean openingPrevious = false;

    /**
     * Access check from the last loadMainMenu call. The main and claim menus use it to decide
     * which buttons exist, and the flag and option buttons check it again when clicked.
     */
    private GDCommandResult result;
    /**
     * Menu history with the newest menu at the head. handleGuiOpenEvent adds at the head and
     * prevMenu pops from it; titles in it are kept distinct, ignoring case.
     */
    private final ArrayDeque<GDGui> GUI_QUEUE = Queues.newArrayDeque();

    public void loadMainMenu(Player sender, String identifier, Consumer<CommandSender> returnConsumer) {
        // Opening the main menu starts a fresh history, so going back from here cannot reach menus
        // left from an earlier opening.
        this.GUI_QUEUE.clear();
        // Checks ACCESSOR trust on the claim named by identifier. A failed check still lets the
        // menu open if the sender may view other players' claims; it then only hides the buttons
        // that need trust.
        this.result = CommandHelper.canSenderUseClaimCommand(sender, TrustTypes.ACCESSOR, identifier, false);
        final boolean isTrusted = this.result.successful();
        if (!isTrusted && !sender.hasPermission("ralrolix.user.claim.command.info.others")) {
            // A failing result may carry no message, in which case the sender is told nothing.
            if (this.result.getMessage().isPresent()) {
                RalroLixPlugin.sendMessage(sender, this.result.getMessage().get());
            }
            return;
        }

        // Viewers let in by permission alone also reach this point, so the claim lookup is checked
        // on its own. A null identifier gets the generic not-found message, while a given
        // identifier is echoed back in gold.
        if (this.result.getClaim() == null) {
            if (identifier == null) {
                RalroLixPlugin.sendMessage(sender, MessageCache.getInstance().CLAIM_NOT_FOUND);
            } else {
                RalroLixPlugin.sendMessage(sender, MessageConfig.MESSAGE_DATA.getMessage("claim-identifier-not-found", ImmutableMap.of(
                        "identifier", Component.text(identifier).color(NamedTextColor.GOLD))));
            }
            return;
        }

        final GDPermissionUser user = this.result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // The player and claim are taken from the result, typed through its generic getters,
        // instead of from the parameters.
        final Player player = this.result.<Player>getPlayerSource();
        final GDClaim claim = this.result.<GDClaim>getClaim();
        this.initMainMenu(player, claim, playerData);
        // Before version 17 the open is delayed by one tick explicitly. Later versions use
        // runTask, which also runs the open on a later tick rather than inside this call.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            // delay menu open by 1
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN.open(sender), 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN.open(sender));
        }
    }

    private void initMainMenu(Player player, GDClaim claim, GDPlayerData playerData) {
        // This menu's icons come from the main icon map, keyed claim, command, flag, option,
        // player and wiki; back comes from the common map.
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("main");
        // Two rows of nine, addressed as row then column from 1. Feature buttons sit in row 1,
        // columns 2 to 7, the back button at row 2 column 1 and the optional server button at row
        // 2 column 9.
        this.GUI_MAIN = Gui.gui().title(MessageCache.getInstance().TITLE_MAIN_MENU).rows(2).create();
        // Clicks inside the menu are cancelled so items cannot be taken out, while clicks in the
        // player's own inventory below pass through. A click with no clicked inventory, such as
        // one outside the window, is left alone.
        this.GUI_MAIN.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Each open records this menu under the title main; each close calls handleGuiCloseEvent.
        this.GUI_MAIN.setOpenGuiAction(event -> handleGuiOpenEvent(player, this.GUI_MAIN, "main"));
        this.GUI_MAIN.setCloseGuiAction(event -> handleGuiCloseEvent(player, this.GUI_MAIN));
        Icon icon = getBackIcon();
        // A missing icon, or an icon id that resolves to no material, falls back to stone, as
        // getIconMaterial does.
        ItemStack material = getIconMaterial(icon, Material.STONE);
        this.GUI_MAIN.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // The back button on the main menu clears the history before closing, since no
                    // menu lies behind it.
                    event.setCancelled(true);
                    this.GUI_QUEUE.clear();
                    this.GUI_MAIN.close(player);
                }));
        icon = iconMap.get("claim");
        material = getIconMaterial(icon, Material.STONE);
        this.GUI_MAIN.setItem(1, 2, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    // Each button builds its target menu anew on click, so that menu reflects the
                    // claim and permissions at that moment.
                    this.loadClaimMenu(player, claim, playerData);
                }));
        icon = iconMap.get("command");
        material = getIconMaterial(icon, Material.STONE);
        this.GUI_MAIN.setItem(1, 3, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    this.loadCommandMenu(player, claim, playerData);
                }));
        // The flag and option buttons need both trust (result.successful()) and a permission node.
        // A viewer let in only by the info.others permission never sees them.
        if (this.result.successful() && player.hasPermission("ralrolix.user.claim.command.flag.base")) {
            icon = iconMap.get("flag");
            material = getIconMaterial(icon, Material.STONE);
            this.GUI_MAIN.setItem(1, 4, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // result is read again at click time, because a later loadMainMenu call
                        // may have replaced it.
                        if (this.result.successful()) {
                            this.INVENTORY_GUI_FLAG.loadMenu(player, claim);
                        }
                    }));
        }
        if (this.result.successful() && player.hasPermission("ralrolix.admin.claim.command.option.base")) {
            icon = iconMap.get("option");
            material = getIconMaterial(icon, Material.STONE);
            this.GUI_MAIN.setItem(1, 5, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        if (this.result.successful()) {
                            this.INVENTORY_GUI_OPTION.loadMenu(player, claim);
                        }
                    }));
        }
        icon = iconMap.get("player");
        // The head material is looked up by name because version 12 calls it SKULL and later
        // versions call it PLAYER_HEAD, so neither enum constant is referenced directly.
        material = getIconMaterial(icon, RalroLixPlugin.getMajorMinecraftVersion() == 12 ? Material.getMaterial("SKULL") : Material.getMaterial("PLAYER_HEAD"));
        this.GUI_MAIN.setItem(1, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    this.INVENTORY_GUI_PLAYER.loadMenu(player, claim, playerData);
                }));
        icon = iconMap.get("wiki");
        material = getIconMaterial(icon, Material.BEACON);
        this.GUI_MAIN.setItem(1, 7, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    event.setCancelled(true);
                    // The menu is closed first, then the wiki link is sent to chat, where its
                    // hover text and click-to-open URL work.
                    this.GUI_MAIN.close(player);
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getGlobalConfig().getData().message.gdPrefix
                            .append(RalroLixPlugin.getGuiConfig().getData().wiki.message
                                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getGuiConfig().getData().wiki.hoverMessage))
                                    .clickEvent(ClickEvent.openUrl(RalroLixPlugin.getGuiConfig().getData().wiki.url))));
                }));
        icon = GUI_CONFIG.getServerIcon();
        // The server button is optional; with no server icon configured, row 2 column 9 stays
        // empty.
        if (icon != null) {
            material = getIconMaterial(icon, Material.MYCELIUM);
            this.GUI_MAIN.setItem(2, 9, ItemBuilder.from(material)
              .name(icon.getTitle())
              .flags(((GDIcon) icon).getItemFlags())
              .lore(icon.getLore())
              .glow(icon.isEnchanted())
              .amount(icon.getQuantity())
              .asGuiItem(event -> {
                  event.setCancelled(true);
                  final String serverCommand = GUI_CONFIG.getServerCommand();
                  // The command is read when the button is clicked. A null command makes the click
                  // do nothing beyond being cancelled.
                  if (serverCommand != null) {
                      CommandHelper.executeCommand(player, serverCommand, "");
                  }
              }));
        }
    }

    // Claim Menu

    public void loadClaimMenu(Player sender, GDClaim claim, GDPlayerData playerData) {
        // The user is resolved here so the back button can reach the InventoryGui held in this
        // player's data.
        GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(sender);
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("claim");
        // Buttons after the back button are placed with addItem into the next free slot. The order
        // of the blocks below is therefore the order on screen, and a button skipped for lack of
        // permission leaves no gap.
        this.GUI_MAIN_CLAIM = Gui.gui().title(MessageCache.getInstance().LABEL_CLAIM).rows(2).create();
        this.GUI_MAIN_CLAIM.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Recorded as main_claim. Rebuilding this menu and reopening it replaces that history
        // entry rather than adding a second one.
        this.GUI_MAIN_CLAIM.setOpenGuiAction(event -> handleGuiOpenEvent(sender, this.GUI_MAIN_CLAIM, "main_claim"));
        this.GUI_MAIN_CLAIM.setCloseGuiAction(event -> handleGuiCloseEvent(sender, this.GUI_MAIN_CLAIM));
        Icon icon = getBackIcon();
        ItemStack material = getIconMaterial(icon, Material.STONE);
        this.GUI_MAIN_CLAIM.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> user.getInternalPlayerData().getInventoryGui().prevMenu(sender, this.GUI_MAIN_CLAIM)));
        // Abandon is offered only when the viewer is trusted on the claim.
        if (this.result.successful()) {
            icon = iconMap.get("abandon");
            material = getIconMaterial(icon, Material.STRUCTURE_VOID);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // The claim's friendly identifier is passed as the command argument when
                        // the claim has one; otherwise the command runs with an empty argument.
                        if (claim.getFriendlyIdentifier() != null) {
                            CommandHelper.createCommandConsumer(sender, "gd abandon claim", claim.getFriendlyIdentifier()).accept(sender);
                        } else {
                            CommandHelper.createCommandConsumer(sender, "gd abandon claim", "").accept(sender);
                        }
                    }));
        }

        // Shown only when canCreateClaim allows it for this player.
        if (playerData.canCreateClaim(sender, false)) {
            icon = iconMap.get("create");
            material = getIconMaterial(icon, Material.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // Runs the chunk-claim command, then goes back one menu.
                        CommandHelper.createCommandConsumer(sender, "gd claim create chunk", "").accept(sender);
                        prevMenu(sender, this.GUI_MAIN_CLAIM);
                    }));
        }
        // Claim groups, info and list each need their own permission node and are independent of
        // trust.
        if (sender.hasPermission("ralrolix.advanced.user.claim.command.player")) {
            icon = iconMap.get("claimgroup");
            material = getIconMaterial(icon, Material.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        this.INVENTORY_GUI_CLAIMGROUP.loadMenu(sender, claim, playerData);
                    }));
        }
        if (sender.hasPermission("ralrolix.user.claim.command.info.base")) {
            icon = iconMap.get("info");
            material = getIconMaterial(icon, Material.BOOK);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        this.INVENTORY_GUI_CLAIMINFO.loadMenu(sender, claim, playerData);
                    }));
        }
        if (sender.hasPermission("ralrolix.user.claim.command.list.base")) {
            icon = iconMap.get("list");
            material = getIconMaterial(icon, Material.STONE);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // Lists the viewer's own claims from player data, not the claim this menu
                        // was opened for.
                        this.INVENTORY_GUI_CLAIMLIST.loadMenu(sender, playerData.getClaims(), user, false, false, false);
                    }));
        }
        if (this.result.successful() && sender.hasPermission("ralrolix.advanced.user.claim.command.snapshot")) {
            icon = iconMap.get("snapshot");
            material = getIconMaterial(icon, Material.STRUCTURE_BLOCK);
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        this.INVENTORY_GUI_CLAIMSNAPSHOT.loadMenu(sender, claim, playerData);
                    }));
        }
        // Debug tools need both trust and an admin result.
        if (this.result.successful() && this.result.isAdmin()) {
            icon = iconMap.get("debug");
            material = getIconMaterial(icon, Material.END_CRYSTAL);
            // The lore shows the current debug state: Status: true in green while debug is active,
            // and Status: false in red otherwise.
            Component lore = Component.text().append(Component.text("Status: ").color(NamedTextColor.GRAY))
                    .append(Component.text(String.valueOf(RalroLixPlugin.debugActive)).color(RalroLixPlugin.debugActive ? NamedTextColor.GREEN : NamedTextColor.RED)).build();
            this.GUI_MAIN_CLAIM.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .lore(lore)
                    .asGuiItem(event -> {
                        event.setCancelled(true);
                        // The same button starts a claim recording when debug is off and pastes
                        // the recording when it is on.
                        if (!RalroLixPlugin.debugActive) {
                            CommandHelper.createCommandConsumer(sender, "gd debug record claim", "").accept(sender);
                        } else {
                            CommandHelper.createCommandConsumer(sender, "gd debug paste", "").accept(sender);
                        }
                        // The menu is rebuilt so its lore shows the new debug state. Reopening
                        // records main_claim again, and handleGuiOpenEvent drops the older entry
                        // with that title, so the history still holds one claim menu.
                        this.loadClaimMenu(sender, claim, playerData);
                    }));
        }
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN_CLAIM.open(sender), 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN_CLAIM.open(sender));
        }
    }

    // Command Menu

    public void loadCommandMenu(Player sender, GDClaim claim, GDPlayerData playerData) {
        // Three rows with a page size of 18. Rows 1 and 2 hold one item per command, and row 3
        // holds back at column 1, previous at 4, the page counter at 5 and next at 6.
        this.GUI_MAIN_COMMAND = Gui.paginated().title(MessageCache.getInstance().LABEL_COMMAND).rows(3).pageSize(18).create();
        this.GUI_MAIN_COMMAND.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Recorded as main_command.
        this.GUI_MAIN_COMMAND.setOpenGuiAction(event -> handleGuiOpenEvent(sender, this.GUI_MAIN_COMMAND, "main_command"));
        this.GUI_MAIN_COMMAND.setCloseGuiAction(event -> handleGuiCloseEvent(sender, this.GUI_MAIN_COMMAND));
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("command");
        Icon icon = getBackIcon();
        ItemStack material = getIconMaterial(icon, Material.STONE);
        this.GUI_MAIN_COMMAND.setItem(3, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> prevMenu(sender, this.GUI_MAIN_COMMAND)));
        icon = getCurrentPageIcon();
        material = getIconMaterial(icon, Material.PAPER);
        // The counter shows the page number as its stack size, for example 2 items on page 2. Both
        // arrows change this same GuiItem.
        final GuiItem pageItem = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .amount(this.GUI_MAIN_COMMAND.getCurrentPageNum())
                .asGuiItem();
        icon = getPrevIcon();
        material = getIconMaterial(icon, Material.ARROW);
        this.GUI_MAIN_COMMAND.setItem(3, 4, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    // The amount is set to the target page before the page turns, and update()
                    // redraws the menu so the new amount shows.
                    pageItem.getItemStack().setAmount(this.GUI_MAIN_COMMAND.getPrevPageNum());
                    this.GUI_MAIN_COMMAND.previous();
                    this.GUI_MAIN_COMMAND.update();
                }));
        this.GUI_MAIN_COMMAND.setItem(3, 5, pageItem);
        icon = getNextIcon();
        material = getIconMaterial(icon, Material.ARROW);
        this.GUI_MAIN_COMMAND.setItem(3, 6, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    pageItem.getItemStack().setAmount(this.GUI_MAIN_COMMAND.getNextPageNum());
                    this.GUI_MAIN_COMMAND.next();
                    this.GUI_MAIN_COMMAND.update();
                }));
        // Keyed by preferred subcommand regardless of case, and used only to tell whether a
        // subcommand is already listed.
        final Map<String, Component> helpMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final RootCommand rootCommand = RalroLixPlugin.getInstance().getCommandManager().getRootCommand("gd");
        for (BaseCommand child : rootCommand.getChildren()) {
            for (RegisteredCommand registeredCommand : child.getRegisteredCommands()) {
                // A subcommand already listed by an earlier command is skipped, so the first one
                // found wins.
                if (helpMap.get(registeredCommand.getPrefSubCommand()) != null) {
                    continue;
                }

                boolean hasPermission = true;
                // The command is hidden if the sender lacks any String permission it requires.
                // Null entries and entries that are not Strings are not checked.
                for (Object perm : registeredCommand.getRequiredPermissions()) {
                    if (perm == null) {
                        continue;
                    }
                    if (perm instanceof String) {
                        if (!sender.hasPermission((String) perm)) {
                            hasPermission = false;
                            break;
                        }
                    }
                }
                if (!hasPermission) {
                    continue;
                }
                // Builds the permission line: the joined permission names, or the none label when
                // the command reports null.
                Component permissionText = Component.empty();
                if (registeredCommand.getRequiredPermissions() == null) {
                    permissionText = Component.text()
                            .append(MessageCache.getInstance().LABEL_PERMISSION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(MessageCache.getInstance().LABEL_NONE.color(NamedTextColor.GRAY)).build();
                } else {
                    permissionText = Component.text()
                            .append(MessageCache.getInstance().LABEL_PERMISSION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(Component.text(String.join(",", registeredCommand.getRequiredPermissions()), NamedTextColor.GRAY)).build();
                }
                Component argumentsText = Component.empty();
                // Builds the arguments line: the syntax text, or the none label when the command
                // has no syntax text.
                if (registeredCommand.getSyntaxText() == null){
                    argumentsText = Component.text()
                            .append(MessageCache.getInstance().LABEL_COMMAND.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(MessageCache.getInstance().LABEL_NONE.color(MessageCache.getInstance().COLOR_COMMAND_HELP_DESCRIPTION.color())).build();
                } else {
                    argumentsText = Component.text()
                            .append(Component.text(registeredCommand.getSyntaxText(), MessageCache.getInstance().COLOR_COMMAND_HELP_DESCRIPTION.color())).build();
                }

                List<Component> loreComponents = new ArrayList<>();
                Component command = Component.text()
                        .append(MessageCache.getInstance().LABEL_COMMAND.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                        .append(TextHelper.SEPARATOR)
                        .append(Component.text(registeredCommand.getPrefSubCommand())).build();
                loreComponents.add(command);
                Component description = null;
                // Help text is wrapped to 30 characters per line. If it wraps into three lines,
                // the lore gets the first line after the description label, then two plain lines.
                final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(registeredCommand.getHelpText(), 30));
                // When the help text fits on one wrapped line, the unwrapped help text follows the
                // label instead.
                if (!descriptions.isEmpty() && descriptions.size() > 1) {
                    description = Component.text()
                            .append(MessageCache.getInstance().LABEL_DESCRIPTION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(Component.text(descriptions.get(0)))
                            .build();
                    loreComponents.add(description);
                    for (int i = 1; i < descriptions.size(); i++) {
                        loreComponents.add(Component.text(descriptions.get(i)));
                    }
                } else {
                    description = Component.text()
                            .append(MessageCache.getInstance().LABEL_DESCRIPTION.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                            .append(TextHelper.SEPARATOR)
                            .append(Component.text(registeredCommand.getHelpText()))
                            .build();
                    loreComponents.add(description);
                }

                Component arguments = Component.text()
                        .append(MessageCache.getInstance().LABEL_ARGUMENTS.color(MessageCache.getInstance().COLOR_COMMAND_HELP_LABEL.color()))
                        .append(TextHelper.SEPARATOR)
                        .append(argumentsText).build();
                loreComponents.add(arguments);
                // Only players who can manage admin claims see the permission line.
                if (playerData.canManageAdminClaims) {
                    loreComponents.add(permissionText);
                }
                // The item name is a white slash followed by gd and the subcommand in green.
                final TextComponent commandTitle = Component.text()
                        .append(Component.text("/").color(NamedTextColor.WHITE))
                        .append(Component.text("gd " + registeredCommand.getPrefSubCommand(), NamedTextColor.GREEN))
                        .clickEvent(ClickEvent.suggestCommand("/gd " + registeredCommand.getPrefSubCommand())).build();
                helpMap.put(registeredCommand.getPrefSubCommand(), commandTitle);
                // Every command item takes its material from the listing icon. The icon's title
                // and lore are not used; the command's own title and lore replace them.
                icon = iconMap.get("listing");
                material = getIconMaterial(icon, Material.STONE);
                this.GUI_MAIN_COMMAND.addItem(ItemBuilder.from(material)
                        .name(commandTitle)
                        .lore(loreComponents)
                        .asGuiItem(event -> {
                            if (event.isLeftClick() && !event.isShiftClick()) {
                            }
                        }));
            }
        }
        // Opened on a later tick, with the same version split as the main menu.
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN_COMMAND.open(sender), 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_MAIN_COMMAND.open(sender));
        }
    }

    // Common

    public void sendConfirmMenu(Player sender, Component message) {
        final InventoryGuiCategory GUI_CONFIG = RalroLixPlugin.getGuiConfig().getData().inventory;
        final Map<String, Icon> iconMap = GUI_CONFIG.getIconMap("common");
        // One row with all interactions disabled; accept sits in column 3 and cancel in column 7.
        this.GUI_CONFIRM = Gui.gui().title(MessageCache.getInstance().INVENTORY_CONFIRM_TITLE).rows(1).disableAllInteractions().create();
        this.GUI_CONFIRM.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Recorded as confirm, so accept and cancel can both go back to the menu that asked for
        // confirmation.
        this.GUI_CONFIRM.setOpenGuiAction(event -> handleGuiOpenEvent(sender, this.GUI_CONFIRM, "confirm"));
        this.GUI_CONFIRM.setCloseGuiAction(event -> handleGuiCloseEvent(sender, this.GUI_CONFIRM));

        // The message is turned into legacy color codes so it can be word-wrapped as plain
        // strings. It is serialized with hex colors, & codes become section-sign codes, and the
        // result is wrapped to 30 characters per lore line of the accept button.
        final String legacyMessage = LegacyHexSerializer.serialize(message);
        final List<String> lore = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
        Icon icon = iconMap.get("confirm_accept");
        ItemStack material = getIconMaterial(icon, Material.GRASS);
        this.GUI_CONFIRM.setItem(1, 3, ItemBuilder.from(material)
                .name(MessageCache.getInstance().LABEL_CONFIRM)
                .addLore(lore)
                .asGuiItem(event -> {
                    // Accept runs the confirm command and then returns to the menu beneath the
                    // confirmation; cancel only returns.
                    CommandHelper.createCommandConsumer(sender, "gd confirm", "").accept(sender);
                    prevMenu(sender, this.GUI_CONFIRM);
                }));
        icon = iconMap.get("confirm_cancel");
        material = getIconMaterial(icon, Material.BRICK);
        this.GUI_CONFIRM.setItem(1, 7, ItemBuilder.from(material)
                .name(MessageCache.getInstance().LABEL_CANCEL)
                .asGuiItem(event -> {
                    prevMenu(sender, this.GUI_CONFIRM);
                }));

        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_CONFIRM.open(sender), 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> this.GUI_CONFIRM.open(sender));
        }
    }

    public void handleGuiCloseEvent(Player sender, BaseGui gui) {
    }

    /**
     * Sets up a menu of the given rows: clicks in it are cancelled, its open and close go through
     * the history, and the first slot of its last row is a back button that runs back.
     */
    public void initMenu(Player player, BaseGui gui, String historyTitle, int rows, Runnable back) {
        gui.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Opens are recorded under historyTitle. It must differ from other menus' titles, ignoring
        // case, or opening one of them evicts the other from the history.
        gui.setOpenGuiAction(event -> this.handleGuiOpenEvent(player, gui, historyTitle));
        gui.setCloseGuiAction(event -> this.handleGuiCloseEvent(player, gui));
        final Icon icon = this.getBackIcon();
        gui.setItem(rows, 1, ItemBuilder.from(this.getIconMaterial(icon, Material.STONE))
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> back.run()));
    }

    public void handleGuiOpenEvent(Player sender, BaseGui gui, String title) {
        // Skipped while prevMenu reopens an older menu, so going back neither adds that menu again
        // nor moves it.
        if (!this.openingPrevious) {
            // Any entry with the same title, ignoring case, is removed before the new one goes to
            // the head. For example, opening main, then main_claim, then main again gives [main],
            // then [main_claim, main], then [main, main_claim].
            final Iterator<GDGui> iterator = this.GUI_QUEUE.iterator();
            while (iterator.hasNext()) {
                final GDGui gdGui = iterator.next();
                if (gdGui.title.equalsIgnoreCase(title)) {
                    iterator.remove();
                }
            }

            // The GUI object itself is stored, so going back reopens the same instance with its
            // current state instead of building it again.
            this.GUI_QUEUE.addFirst(new GDGui(gui, title));
        }
    }

    public void prevMenu(Player sender, BaseGui active) {
        // With zero or one entry there is nothing to go back to. The recorded head, if there is
        // one, is closed; the active argument plays no part in this.
        if (this.GUI_QUEUE.isEmpty() || this.GUI_QUEUE.size() == 1) {
            final GDGui activeGui = getActiveGuiMenu();
            if (activeGui != null) {
                activeGui.gui.close(sender);
            }
            return;
        }

        // Drops the current menu and reopens the one now at the head; for example, [main_claim,
        // main] becomes [main] and main is opened.
        this.GUI_QUEUE.pop();
        final GDGui prev = this.GUI_QUEUE.peek();
        if (prev != null) {
            // The flag is raised around open() because Bukkit fires the inventory open event
            // during that call. handleGuiOpenEvent therefore sees the flag and leaves the history
            // as it is.
            this.openingPrevious = true;
            prev.gui.open(sender);
            this.openingPrevious = false;
        } else {
            final GDGui activeGui = getActiveGuiMenu();
            if (activeGui != null) {
                activeGui.gui.close(sender);
            }
        }
    }

    public BaseGui getLastGuiMenu() {
        // Looks one entry past the head without changing the history: the head is popped, the next
        // entry peeked, and the head pushed back. With one entry it returns null; with none,
        // ArrayDeque.pop throws NoSuchElementException.
        final GDGui active = this.GUI_QUEUE.pop();
        final GDGui prev = this.GUI_QUEUE.peek();
        this.GUI_QUEUE.addFirst(active);
        if (prev == null) {
            return null;
        }
        return prev.gui;
    }

    public GDGui getActiveGuiMenu() {
        // The most recently opened recorded menu, or null when the history is empty.
        return this.GUI_QUEUE.peek();
    }

    public static List<Component> getComponentList(Component component) {
        final Component text = Component.text()
                .color(NamedTextColor.RED)
                .append(Component.text("Hello"))
                .append(Component.newline())
                .append(Component.text("world")).build();

        final String legacyMessage = GsonComponentSerializer.gson().serialize(text);
        final List<Component> list = new ArrayList<>();
        return list;
    }

    public ItemStack getIconMaterial(Icon icon, Material defaultMaterial) {
        if (icon == null) {
            return new ItemStack(defaultMaterial);
        }
        Material material = null;
        // An id of the form material:<name> is looked up by its upper-cased Bukkit name, so
        // material:diamond_sword gives DIAMOND_SWORD. Any other id is passed whole to NMSUtil. A
        // null icon, or a name or id that resolves to no material, yields one item of
        // defaultMaterial.
        final String[] parts = icon.getId().split(":");
        if (parts[0].equalsIgnoreCase("material")) {
            final Material iconMaterial = Material.getMaterial(parts[1].toUpperCase());
            if (iconMaterial != null) {
                material = iconMaterial;
            }
        } else {
            final Material iconMaterial = NMSUtil.getInstance().getMaterialById(icon.getId());
            if (iconMaterial != null) {
                material = iconMaterial;
            }
        }

        if (material == null) {
            return new ItemStack(defaultMaterial);
        }

        // A material that is found gets the icon's quantity, and the icon's meta is passed as the
        // short damage value.
        return new ItemStack(material, icon.getQuantity(), (short) icon.getMeta());
    }

    public void popPrevMenu() {
        // The guard leaves an empty history alone instead of letting pop throw.
        if (getActiveGuiMenu() != null) {
            this.GUI_QUEUE.pop();
        }
    }

    public void prevPage(PaginatedGui gui, Component title) {
        // The target number is read before previous() moves the page. The title changes only if
        // previous() reports a turn, to the plain-text title plus the number in brackets, for
        // example Claims (2).
        int prevPage = gui.getPrevPageNum();
        if (gui.previous()) {
            gui.updateTitle(PlainTextComponentSerializer.plainText().serialize(title) + " (" + prevPage + ")");

        }
    }

    public void nextPage(PaginatedGui gui, Component title) {
        // Same as prevPage, in the other direction: the number is read first, and the title
        // changes only if next() turns the page.
        final int nextPage = gui.getNextPageNum();
        if (gui.next()) {
            gui.updateTitle(PlainTextComponentSerializer.plainText().serialize(title) + " (" + nextPage + ")");
        }
    }

    public void clearGuiCache() {
        // Empties the history; afterwards getActiveGuiMenu returns null and prevMenu does nothing
        // until another menu opens.
        this.GUI_QUEUE.clear();
    }

    private GDCommandResult getCommandResult() {
        return this.result;
    }

    public InventoryGuiCategory getConfig() {
        // Read from the GUI config on each call, so the icon getters below see whichever config is
        // currently loaded.
        return RalroLixPlugin.getGuiConfig().getData().inventory;
    }

    public Icon getCurrentPageIcon() {
        // Each of these getters looks up one key in the common icon map and returns null when that
        // key is absent.
        return getConfig().getIconMap("common").get("current");
    }

    public Icon getAddNewIcon() {
        return getConfig().getIconMap("common").get("add");
    }

    public Icon getBackIcon() {
        return getConfig().getIconMap("common").get("back");
    }

    public Icon getPrevIcon() {
        return getConfig().getIconMap("common").get("previous");
    }

    public Icon getNextIcon() {
        return getConfig().getIconMap("common").get("next");
    }
}
