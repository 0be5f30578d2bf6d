/*
 * Builds a chain of chest-style menus through which a player views and toggles claim flag
 * definitions. The chain runs from preset selection to group selection, then a public-or-owner
 * choice, then a paginated list of definitions. Each load method rebuilds its menu, stores it in a
 * public field and opens it on the server thread through the Bukkit scheduler; the preset and
 * definition lists are filled on the plugin executor first. The shared isOwnerMode field, set by
 * the public and owner buttons, decides which definitions are listed, which holder is read and
 * written, and which data type is queried. Clicking a definition resolves and flips its value
 * through a consumer that rebuilds the definition menu and returns to the saved page via
 * lastActivePage.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimContexts;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.api.permission.flag.Flag;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.api.permission.flag.Flags;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.event.GDCauseStackManager;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.permission.flag.GDActiveFlagData;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.provider.PermissionProvider;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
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
 * One instance keeps the last menu built at each step. The open, close and back lambdas read these
 * fields when they run rather than capturing a local, so they always act on whichever menu was
 * assigned most recently.
 */
public class InventoryGuiFlag {

    /**
     * Handed out instead of a toggle consumer when the player may not edit a definition. Clicking
     * such an item then does nothing beyond cancelling the click.
     */
    private static final Consumer<CommandSender> DUMMY_CONSUMER = (x) -> {};

    /**
     * Each load method replaces the matching field with a freshly built menu. The fields therefore
     * hold at most one live menu of each kind per instance.
     */
    public Gui GUI_FLAG_PRESET;
    public PaginatedGui GUI_FLAG_DEFINITION;
    public Gui GUI_FLAG_GROUP;
    public Gui GUI_FLAG_GROUP_TYPE;
    /**
     * False lists public definitions. True lists only owner-capable ones, makes getClaimOwner
     * resolve the claim's owner holder, and switches the owner-override lookup to USER_PERSISTENT
     * data. It is set only by the two buttons in the group type menu, so it persists across later
     * menu rebuilds.
     */
    private boolean isOwnerMode = false; 
    /**
     * A 1-based page number taken from the previous definition menu just before it is replaced.
     * The open task counts it down to 1 while paging forward, so it is back at 1 once the page has
     * been restored.
     */
    private int lastActivePage = 1;

    @SuppressWarnings({ "unchecked", "deprecation" })
    public void loadMenu(Player player, GDClaim claim) {
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        loadMenu(user, claim);
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    public void loadMenu(GDPermissionUser src, GDClaim claim) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        // The mode string becomes a segment of the group permission node checked in
        // getFlagPresetDefaultGroup. For example, preset vanilla and group user in public mode
        // give ralrolix.user.definition.flag.vanilla.public.user.
        String flagDefinitionType = this.isOwnerMode ? "owner" : "public";
        // If only one preset is active, skip preset selection and go directly to the group menu
        if (RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).size() == 1) {
            // Takes the only value of the world's active preset map. The default group may be null
            // when no group is permitted, and it is passed on unchanged in that case.
            final PresetConfig flagPreset = RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).values().iterator().next();
            final String defaultGroup = getFlagPresetDefaultGroup(flagDefinitionType, flagPreset, claim, src);
            this.loadFlagGroupMenu(src, claim, new FlagPresetData(flagPreset, flagDefinitionType, defaultGroup));
            return;
        }

        // Two rows give 18 slots. Preset items fill free slots in order, and the back button is
        // pinned at row 2, column 1.
        this.GUI_FLAG_PRESET = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_PRESET)
                .rows(2)
                .disableAllInteractions()
                .create();
        // Cancels clicks only when they land in the menu's own inventory. Clicks in the player's
        // inventory, or outside any inventory (null), pass through untouched.
        this.GUI_FLAG_PRESET.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // Reports the opening and closing of this menu to the player's inventory GUI handler,
        // using the key flag_preset on open.
        this.GUI_FLAG_PRESET.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_FLAG_PRESET, "flag_preset");
        });
        this.GUI_FLAG_PRESET.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_FLAG_PRESET);
        });

        // The back icon comes from the player's GUI configuration, and getIconMaterial falls back
        // to stone when the icon gives no usable material. Pressing it hands this menu to
        // prevMenu.
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        this.GUI_FLAG_PRESET.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_PRESET);
                }));

        // The preset entries are computed on the plugin executor, because each one runs permission
        // checks over every group. The open is then scheduled back onto the server thread, as
        // Bukkit expects inventories to be opened from the main thread.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            List<Component> textComponents = new ArrayList<>();
            for (Map.Entry<String, PresetConfig> mapEntry : RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).entrySet()) {
                final String entryDefaultGroup = getFlagPresetDefaultGroup(flagDefinitionType, mapEntry.getValue(), claim, src);
                // A preset is shown only when at least one of its groups is permitted (the default
                // group is non-null) and its data is enabled.
                if (entryDefaultGroup == null || !mapEntry.getValue().getData().isEnabled()) {
                    continue;
                }
    
                // Preset-level node built from the preset name, for example
                // ralrolix.user.definition.flag.vanilla for a preset named vanilla. Unlike the
                // group check, this one has no ignore-claim bypass.
                if (!player.hasPermission("ralrolix.user.definition.flag." + mapEntry.getValue().getName())) {
                    continue;
                }
    
                textComponents.add(Component.text()
                        .append(Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createCustomFlagConsumer(src, claim, 
                                new FlagPresetData(mapEntry.getValue(), mapEntry.getKey(), entryDefaultGroup), entryDefaultGroup))))
                        .build());
    
                final Component title = Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE);
                final Icon presetIcon = mapEntry.getValue().getData().getIcon();
                // A preset without an icon gets a plain stone item titled with its map key.
                // Otherwise the icon supplies material, lore, stack amount and glow.
                if (presetIcon == null) {
                    this.GUI_FLAG_PRESET.addItem(ItemBuilder.from(Material.STONE)
                            .name(title)
                            .asGuiItem(event -> {
                                // The click carries the preset, the current mode string and the
                                // default group found above into the group menu.
                                this.loadFlagGroupMenu(src, claim, 
                                        new FlagPresetData(mapEntry.getValue(), flagDefinitionType, entryDefaultGroup));
                            }));
                    continue;
                }
                final ItemStack stack = playerData.getInventoryGui().getIconMaterial(presetIcon, Material.STONE);
                this.GUI_FLAG_PRESET.addItem(ItemBuilder.from(stack)
                    .lore(presetIcon.getLore())
                    .name(title)
                    .amount(presetIcon.getQuantity())
                    .glow(presetIcon.isEnchanted())
                    .asGuiItem(event -> {
                        this.loadFlagGroupMenu(src, claim, 
                                new FlagPresetData(mapEntry.getValue(), flagDefinitionType, entryDefaultGroup));
                    }));
            }
    
            // Below major version 17 the open is delayed by one tick; later versions run it on the
            // scheduler's next pass. The same branch appears in every load method.
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    this.GUI_FLAG_PRESET.open(player);
                }, 1L);
            } else {
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    this.GUI_FLAG_PRESET.open(player);
                });
            }
        });
    }

    /**
     * Lists the preset's enabled groups that the player may use, sorted by group key, and turns
     * each into an item that opens loadFlagGroupTypeMenu for that group. The menu is built and
     * opened without the executor step.
     */
    public void loadFlagGroupMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagDefinitionData) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        this.GUI_FLAG_GROUP = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();
        this.GUI_FLAG_GROUP.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        this.GUI_FLAG_GROUP.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_FLAG_GROUP, "flag_group");
        });
        this.GUI_FLAG_GROUP.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_FLAG_GROUP);
        });
        final PresetConfig flagPresetConfig = flagDefinitionData.config;
        final Map<String, DefinitionGroupCategory> flagGroups = flagPresetConfig.getData().getGroups();
        // Per-preset language data, looked up by preset name, supplies each group's translated
        // name and description.
        final PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get(flagDefinitionData.config.getName());
        // A TreeMap orders the groups alphabetically by key. This keeps slot order stable no
        // matter how the config map iterates.
        Map<String, Component> groups = new TreeMap<>();
        for (Map.Entry<String, DefinitionGroupCategory> flagGroupEntry : flagGroups.entrySet()) {
            DefinitionGroupCategory flagGroupCat = flagGroupEntry.getValue();
            if (!flagGroupCat.isEnabled()) {
                continue;
            }

            final String groupName = flagGroupEntry.getKey();
            // Admin groups require the admin node and others require the user node. For preset
            // vanilla and group user this gives ralrolix.user.definition.flag.vanilla.user.
            // Players who can ignore the claim skip the check.
            boolean isAdminGroup = flagPresetConfig.getData().getGroups().get(groupName).isAdminGroup();
            final String permission = isAdminGroup ? "ralrolix.admin.definition.flag" : "ralrolix.user.definition.flag";
            if (!player.hasPermission(permission + "." + flagPresetConfig.getName() + "." + groupName) && !src.getInternalPlayerData().canIgnoreClaim(claim)) {
                continue;
            }

            groups.put(groupName, presetDescriptionConfig.getData().getGroupDescription(groupName));
        }

        // The second pass walks the sorted map, so addItem places groups in alphabetical slot
        // order. The untranslated key stays in the click lambda for later lookups.
        for (Map.Entry<String, Component> mapEntry : groups.entrySet()) {
            final String group = mapEntry.getKey();
            final String translatedGroup = presetDescriptionConfig.getData().getGroupName(mapEntry.getKey());
            final DefinitionGroupCategory groupCat = flagGroups.get(group);
            final Component title = Component.text(translatedGroup).color(NamedTextColor.LIGHT_PURPLE);
            final Component lore = mapEntry.getValue();
            final Icon icon = groupCat.getIcon();
            // A group without an icon falls back to a stone item carrying the same title and
            // description lore.
            if (icon == null) {
                this.GUI_FLAG_GROUP.addItem(ItemBuilder.from(Material.STONE)
                        .lore(lore)
                        .name(title)
                        .asGuiItem(event -> {
                            loadFlagGroupTypeMenu(src, claim, flagDefinitionData, group);
                        }));
                continue;
            }
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
            this.GUI_FLAG_GROUP.addItem(ItemBuilder.from(material)
                .lore(lore)
                .name(title)
                .asGuiItem(event -> {
                    loadFlagGroupTypeMenu(src, claim, flagDefinitionData, group);
                }));
        }

        // Back button at row 2, column 1. It returns through prevMenu with this group menu as the
        // current one.
        final Icon icon = playerData.getInventoryGui().getBackIcon();
        final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        this.GUI_FLAG_GROUP.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_GROUP);
                }));

        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                this.GUI_FLAG_GROUP.open(player);
            }, 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                this.GUI_FLAG_GROUP.open(player);
            });
        }
    }

    /**
     * Offers two buttons, public and owner, taken from the flag icon map. Each sets isOwnerMode
     * before calling loadFlagDefinitionMenu. The order matters, because that method and
     * getActiveDefinitionResult read the mode while building.
     */
    public void loadFlagGroupTypeMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagDefinitionData, String flagGroup) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        this.GUI_FLAG_GROUP_TYPE = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_FLAG_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();
        // The flag icon map is read with the keys public and owner. Each icon provides lore,
        // title, item flags, glow and stack amount.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("flag");

        this.GUI_FLAG_GROUP_TYPE.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        this.GUI_FLAG_GROUP_TYPE.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_FLAG_GROUP_TYPE, "flag_group_type");
        });
        this.GUI_FLAG_GROUP_TYPE.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_FLAG_GROUP_TYPE);
        });

        Icon icon = iconMap.get("public");
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
                .lore(icon.getLore())
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // The mode is set first so the rebuilt definition list and its value lookups
                    // use public semantics.
                    this.isOwnerMode = false;
                    this.loadFlagDefinitionMenu(src, claim, flagDefinitionData, flagGroup);
                }));

        icon = iconMap.get("owner");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        this.GUI_FLAG_GROUP_TYPE.addItem(ItemBuilder.from(material)
                .lore(icon.getLore())
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // Owner mode limits the list to owner-capable definitions and resolves values
                    // against the claim owner's holder.
                    this.isOwnerMode = true;
                    this.loadFlagDefinitionMenu(src, claim, flagDefinitionData, flagGroup);
                }));

        // Back button at row 2, column 1, below the two choices placed by addItem.
        icon = playerData.getInventoryGui().getBackIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        this.GUI_FLAG_GROUP_TYPE.setItem(2, 1, ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_GROUP_TYPE);
                }));
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                this.GUI_FLAG_GROUP_TYPE.open(player);
            }, 1L);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                this.GUI_FLAG_GROUP_TYPE.open(player);
            });
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    protected void loadFlagDefinitionMenu(GDPermissionUser src, GDClaim claim, FlagPresetData flagDefinitionData, String flagGroup) {
        // save active page before refreshing menu
        if (this.GUI_FLAG_DEFINITION != null) {
            // Stores the old menu's page so a rebuild after a toggle reopens on the same page. On
            // the first call the field is null and lastActivePage keeps its previous value.
            this.lastActivePage = this.GUI_FLAG_DEFINITION.getCurrentPageNum();
        }
        final Player player = src.getOnlinePlayer();
        // Capitalises the first letter of the group key for the title, so user becomes User.
        final Component menuTitle = RalroLixPlugin.getInstance().messageData.getMessage("inventory-ui-group-flag-definitions", 
                ImmutableMap.of("group", flagGroup.substring(0, 1).toUpperCase() + flagGroup.substring(1)));
        // Eighteen items per page fill the top two rows. The third row holds back, previous, page
        // indicator and next.
        this.GUI_FLAG_DEFINITION = Gui.paginated()
                .title(menuTitle)
                .rows(3)
                .pageSize(18)
                .create();

        this.GUI_FLAG_DEFINITION.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        this.GUI_FLAG_DEFINITION.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_FLAG_DEFINITION, "flag_definition");
        });
        this.GUI_FLAG_DEFINITION.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_FLAG_DEFINITION);
        });

        final GDPlayerData playerData = src.getInternalPlayerData();
        Icon pageIcon = playerData.getInventoryGui().getCurrentPageIcon();
        ItemStack pageMaterial = playerData.getInventoryGui().getIconMaterial(pageIcon, Material.PAPER);
        // Page indicator whose stack amount shows the page number. It starts at the new menu's
        // current page, and the arrow handlers and the restore loop adjust the same stack later.
        GuiItem pageItem = ItemBuilder.from(pageMaterial)
                .name(pageIcon.getTitle())
                .flags(((GDIcon) pageIcon).getItemFlags())
                .lore(pageIcon.getLore())
                .glow(pageIcon.isEnchanted())
                .amount(this.GUI_FLAG_DEFINITION.getCurrentPageNum())
                .asGuiItem();

        // Filtering and item building run on the plugin executor, and only the final open goes
        // back to the server thread.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final PresetConfig flagPresetConfig = flagDefinitionData.config;
            final Map<String, DefinitionGroupCategory> flagGroups = flagPresetConfig.getData().getGroups();
            final DefinitionGroupCategory flagGroupCat = flagGroups.get(flagGroup);
            // With a missing group or an empty definition map, the player receives a not-found
            // message and no menu is opened.
            if (flagGroupCat == null || flagGroupCat.getFlagDefinitions().isEmpty()) {
                RalroLixPlugin.sendMessage(player, MessageConfig.MESSAGE_DATA.getMessage("flag-ui-definitions-not-found", ImmutableMap.of("group", flagGroup)));
                return;
            }
    
            // Iterates over a copy of the group's definition map rather than the config map
            // itself.
            final Map<String, GDFlagDefinition> definitions = new HashMap<>(flagGroupCat.getFlagDefinitions());
            // Keyed by definition name, so items appear in alphabetical order. A later definition
            // with the same name replaces the earlier one.
            Map<String, GDFlagDefinition> sortedFlagMap = new TreeMap<>();
            for (GDFlagDefinition customFlag : definitions.values()) {
                if (!customFlag.isEnabled()) {
                    continue;
                }
                // Keeps only definitions that belong to this preset, comparing names
                // case-insensitively.
                if (!customFlag.getPresetName().equalsIgnoreCase(flagPresetConfig.getName())) {
                    continue;
                }
                // Owner mode drops definitions without an owner mode, and also any definition that
                // contains one of the enter, exit, command-execute or teleport flags checked
                // below.
                if (this.isOwnerMode) {
                    if (!customFlag.hasOwnerMode()) {
                        continue;
                    }
    
                    boolean ignoreOwnerFlag = false;
                    for (Flag flag : customFlag.getFlags()) {
                        if (flag == Flags.ENTER_CLAIM || flag == Flags.EXIT_CLAIM || flag == Flags.COMMAND_EXECUTE
                                || flag == Flags.ENTITY_TELEPORT_FROM || flag == Flags.ENTITY_TELEPORT_TO) {
                            ignoreOwnerFlag = true;
                            break;
                        }
                    }
                    if (ignoreOwnerFlag) {
                        continue;
                    }
                }
    
                // Admin definitions need the admin node and the rest need the user node; group and
                // definition names are lowercased here. For example,
                // ralrolix.user.definition.flag.vanilla.user.block-break. Players with
                // ignoreClaims set skip both checks.
                if ((customFlag.isAdmin() && !playerData.ignoreClaims && !player.hasPermission("ralrolix.admin.definition.flag." + customFlag.getPresetName() + "." + flagGroup.toLowerCase() + "." + customFlag.getName().toLowerCase()))
                        || (!customFlag.isAdmin() && !playerData.ignoreClaims && !player.hasPermission("ralrolix.user.definition.flag." + customFlag.getPresetName() + "." + flagGroup.toLowerCase() + "." + customFlag.getName().toLowerCase()))) {
                    continue;
                }
                
                sortedFlagMap.put(customFlag.getName(), customFlag);
            }
    
            for (GDFlagDefinition customFlag : sortedFlagMap.values()) {
                // Resolves the definition's status line, hover text and click consumer in a single
                // call.
                final InventoryFlagData flagData = getCustomClickableText(src, claim, customFlag, flagDefinitionData, flagGroup);
                final Component title = Component.text(customFlag.getTranslatedName()).color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false);
                Component lore = customFlag.getDescription();
                final Icon icon = customFlag.getIcon();
                // Definitions without an icon get only their description as lore, with no status
                // line, on a stone item.
                if (icon == null) {
                    this.GUI_FLAG_DEFINITION.addItem(ItemBuilder.from(Material.STONE)
                            .lore(lore)
                            .name(title)
                            .asGuiItem(event -> {
                                event.setCancelled(true);
                                flagData.getConsumer().accept(player);
                            }));
                    continue;
                }
    
                final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
                // The description is serialised to legacy colour codes, translated, then
                // word-wrapped to 30 characters per line. Each wrapped line becomes a non-italic
                // component.
                final String legacyMessage = LegacyHexSerializer.serialize(customFlag.getDescription());
                final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
                List<Component> descriptionComponents = new ArrayList<>();
                for (String desc : descriptions) {
                    descriptionComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
                }
                // Lore order is the status line, then the wrapped description, then the
                // InventoryFlagData lore component.
                final List<Component> components = new ArrayList<>();
                components.add(flagData.getValue());
                components.addAll(descriptionComponents);
                components.add(flagData.getLore());
                this.GUI_FLAG_DEFINITION.addItem(ItemBuilder.from(material)
                    .lore(components)
                    .name(title)
                    .glow(icon.isEnchanted())
                    .amount(icon.getQuantity())
                    .asGuiItem(event -> {
                        // Cancels the click, then runs the toggle or no-op consumer with the
                        // player as sender.
                        event.setCancelled(true);
                        flagData.getConsumer().accept(player);
                    }));
            }

            Icon icon = playerData.getInventoryGui().getBackIcon();
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
            // Control row: back at column 1, previous at 4, page indicator at 5, next at 6, all in
            // row 3.
            this.GUI_FLAG_DEFINITION.setItem(3, 1, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        playerData.getInventoryGui().prevMenu(player, this.GUI_FLAG_DEFINITION);
                    }));
    
            // controls
            icon = playerData.getInventoryGui().getPrevIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
            this.GUI_FLAG_DEFINITION.setItem(3, 4, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        // The indicator amount is set to the target page before paging, and update
                        // then redraws it. For example, on page 2 the previous page number 1 is
                        // written, then the menu moves back.
                        pageItem.getItemStack().setAmount(GUI_FLAG_DEFINITION.getPrevPageNum());
                        GUI_FLAG_DEFINITION.previous();
                        GUI_FLAG_DEFINITION.update();
                    }));
            this.GUI_FLAG_DEFINITION.setItem(3, 5, pageItem);
            icon = playerData.getInventoryGui().getNextIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
            this.GUI_FLAG_DEFINITION.setItem(3, 6, ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        pageItem.getItemStack().setAmount(GUI_FLAG_DEFINITION.getNextPageNum());
                        GUI_FLAG_DEFINITION.next();
                        GUI_FLAG_DEFINITION.update();
                    }));
    
            // Open on the main thread and restore the previously active page
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    this.GUI_FLAG_DEFINITION.open(player);
                    // Pages forward once for each page beyond the first. With a saved page of 3,
                    // next runs twice, the indicator ends at 3 and lastActivePage ends at 1.
                    while (this.lastActivePage > 1) {
                        this.lastActivePage--;
                        this.GUI_FLAG_DEFINITION.next();
                        pageItem.getItemStack().setAmount(GUI_FLAG_DEFINITION.getCurrentPageNum());
                        this.GUI_FLAG_DEFINITION.update();
                    }
                }, 1L);
            } else {
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    this.GUI_FLAG_DEFINITION.open(player);
                    while (this.lastActivePage > 1) {
                        this.lastActivePage--;
                        this.GUI_FLAG_DEFINITION.next();
                        pageItem.getItemStack().setAmount(GUI_FLAG_DEFINITION.getCurrentPageNum());
                        this.GUI_FLAG_DEFINITION.update();
                    }
                });
            }
        });
    }

    /**
     * Works out whether the player may edit this definition and what the item shows. Every
     * FlagData entry is resolved; when all values agree the shared value is displayed, otherwise a
     * partial label is shown. The result bundles the status line, the hover text and either a
     * toggle consumer or the no-op consumer.
     */
    private InventoryFlagData getCustomClickableText(GDPermissionUser src, GDClaim claim, GDFlagDefinition customFlag, FlagPresetData flagDefinitionData, String flagGroup) {
        final TextComponent.Builder hoverBuilder = Component.text();
        final Player player = src.getOnlinePlayer();
        boolean canIgnoreClaim = src.getInternalPlayerData().canIgnoreClaim(claim);
        boolean hasEditPermission = true;
        Component denyReason = null;
        GDClaim rentedClaim = (GDClaim) claim.getRentedClaim();
        // Players renting the rented claim skip the allowEdit check and are checked against the
        // rent permission node instead.
        boolean isRenter = rentedClaim != null && rentedClaim.getEconomyData().isUserRenting(src); 
        if (!canIgnoreClaim && !isRenter) {
            // allowEdit returns a denial message when editing is refused. The message is kept so
            // it can be appended to the hover text later.
            denyReason = claim.allowEdit(player);
            if (denyReason != null) {
                hasEditPermission = false;
            }
        }

        boolean isAdminGroup = flagDefinitionData.config.getData().getGroups().get(flagGroup).isAdminGroup();
        // An admin group takes precedence over renting. A renter in a user group needs, for
        // example, ralrolix.user.rent.flag.vanilla.user.block-break; the definition name is not
        // lowercased here.
        final String permission = isAdminGroup ? "ralrolix.admin.definition.flag" : isRenter ? "ralrolix.user.rent.flag" : "ralrolix.user.definition.flag";
        if (!canIgnoreClaim && !player.hasPermission(permission + "." + flagDefinitionData.config.getName() + "." + flagGroup + "." + customFlag.getName())) {
            hoverBuilder.append(MessageCache.getInstance().PERMISSION_FLAG_USE).append(Component.newline());
            hasEditPermission = false;
        }

        List<GDActiveFlagData> definitionResults = new ArrayList<>();
        UUID parentInheritUniqueId = null;
        Component parentInheritFriendlyType = null;
        // Any value inherited from a parent claim makes the item read-only and records that parent
        // for the hover text. If several entries inherit, the last one recorded wins.
        for (FlagData flagData : customFlag.getFlagData()) {
            GDActiveFlagData activeData = getActiveDefinitionResult(src, claim, customFlag, flagData);
            definitionResults.add(activeData);
            if (activeData.getType() == GDActiveFlagData.Type.OWNER_OVERRIDE_PARENT_INHERIT || activeData.getType() == GDActiveFlagData.Type.CLAIM_PARENT_INHERIT) {
                hasEditPermission = false;
                parentInheritUniqueId = activeData.getInheritParentUniqueId();
                parentInheritFriendlyType = activeData.getInheritParentFriendlyType();
            }
        }

        // properResult stays true only if every resolved value matches the first. For example,
        // TRUE, TRUE, FALSE breaks out as mixed. An empty list leaves defaultResult null, which
        // later shows as undefined in grey.
        boolean properResult = true;
        Tristate defaultResult = null;
        for (GDActiveFlagData definitionFlagData : definitionResults) {
            Tristate result = definitionFlagData.getValue();
            if (defaultResult == null) {
                defaultResult = result;
                continue;
            }
            if (defaultResult != result) {
                properResult = false;
                break;
            }
        }

        TextComponent.Builder valueBuilder = Component.text();
        // Mixed values show the partial label; the individual results are listed in the hover only
        // for players who can edit. Resetting defaultResult to null makes a click set TRUE.
        if (!properResult) {
            if (hasEditPermission) {
                hoverBuilder.append(MessageCache.getInstance().UI_CONFLICT_DATA).append(TextHelper.SEPARATOR).append(Component.newline());
                for (GDActiveFlagData definitionFlagData : definitionResults) {
                    hoverBuilder.append(definitionFlagData.getComponent(flagGroup)).append(Component.newline());
                }
            }
            valueBuilder.append(MessageCache.getInstance().FLAG_UI_HOVER_PARTIAL);
            defaultResult = null;
        } else {
            TextColor valueColor = NamedTextColor.GRAY;
            if (defaultResult == Tristate.TRUE) {
                valueColor = NamedTextColor.GREEN;
            } else if (defaultResult == Tristate.FALSE) {
                valueColor = NamedTextColor.RED;
            }
            if (defaultResult == Tristate.TRUE) {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_TRUE.color(valueColor).decoration(TextDecoration.ITALIC, false));
            } else if (defaultResult == Tristate.FALSE) {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_FALSE.color(valueColor).decoration(TextDecoration.ITALIC, false));
            } else {
                valueBuilder.append(MessageCache.getInstance().PERMISSION_UNDEFINED.color(valueColor).decoration(TextDecoration.ITALIC, false));
            }
        }

        // The click hint matches what the consumer will write: TRUE flips to deny, and anything
        // else (FALSE, UNDEFINED or mixed) flips to allow.
        if (defaultResult == Tristate.TRUE) {
            hoverBuilder.append(MessageCache.getInstance().FLAG_UI_CLICK_DENY.color(NamedTextColor.RED));
        } else {
            hoverBuilder.append(MessageCache.getInstance().FLAG_UI_CLICK_ALLOW.color(NamedTextColor.GREEN));
        }

        // The parent-inheritance notice takes priority over the allowEdit denial message, so only
        // one of the two is appended.
        if (parentInheritUniqueId != null) {
            hoverBuilder.append(MessageConfig.MESSAGE_DATA.getMessage("flag-ui-inherit-parent", ImmutableMap.of(
                    "name", parentInheritFriendlyType)));
        } else if (denyReason != null) {
            hoverBuilder.append(denyReason);
        }

        final Component hover = hoverBuilder.build();
        TextComponent.Builder textBuilder = Component.text()
                .append(MessageCache.getInstance().LABEL_STATUS.color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(Component.text(": ").color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(valueBuilder.build());

        // The toggle consumer is built only when every check above left edit permission in place,
        // and it receives the value that was displayed.
        return new InventoryFlagData(textBuilder.build(), hover, hasEditPermission 
                ? createCustomFlagConsumer(src, claim, customFlag, defaultResult, flagDefinitionData, flagGroup) : DUMMY_CONSUMER);
    }

    /**
     * Resolves one FlagData value by trying context sets in a fixed order and returning the first
     * result that is not UNDEFINED. The order is owner override, persistent then transient
     * overrides, implicit owner TRUE in owner mode, parent claims, this claim, claim-type default,
     * global and user defaults, and finally transient defaults. The returned type records which
     * stage matched.
     */
    public GDActiveFlagData getActiveDefinitionResult(GDPermissionUser src, GDClaim claim, GDFlagDefinition flagDefinition, FlagData flagData) {
        final Set<Context> contexts = new HashSet<>(flagData.getContexts());
        contexts.addAll(flagDefinition.getContexts());
        // The union of definition and flag contexts is stripped of every gd_claim-prefixed key, so
        // each stage adds exactly the claim contexts it needs.
        Iterator<Context> iterator = contexts.iterator();
        Context claimContext = claim.getPermissionContext();
        while (iterator.hasNext()) {
            Context context = iterator.next();
            if (context.getKey().startsWith("gd_claim")) {
                iterator.remove();
            }
        }
        // This filtered base set is copied afresh by the later stages, so contexts added in one
        // stage do not leak into the next.
        final Set<Context> filteredContexts = new HashSet<>(contexts);
        final GDPlayerData playerData = src.getInternalPlayerData();
        final GDPermissionHolder permissionHolder = flagDefinition.getSubject();

        // Owner overrides
        Set<Context> permissionContexts = new HashSet<>();
        // The owner override reads the flag's own contexts plus this claim's context from the
        // holder chosen by getClaimOwner. Persistent data is used, or user-persistent data in
        // owner mode.
        permissionContexts.addAll(flagData.getContexts());
        permissionContexts.add(claim.getPermissionContext());
        Tristate result = PermissionUtil.getInstance().getPermissionValue(claim, getClaimOwner(claim, src, flagDefinition.getSubject()), 
                flagData.getFlag().getPermission(), permissionContexts, this.isOwnerMode ? PermissionProvider.PermissionDataType.USER_PERSISTENT : PermissionProvider.PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            // An owner override is returned with an empty context set.
            return new GDActiveFlagData(flagDefinition, flagData, result, new HashSet<>(), GDActiveFlagData.Type.OWNER_OVERRIDE);
        }

        // Overrides
        permissionContexts = new HashSet<>(filteredContexts);
        // Overrides combine the global override context, the user override context (outside the
        // wilderness only), the world context and the claim's override type context.
        permissionContexts.add(ClaimContexts.GLOBAL_OVERRIDE_CONTEXT);
        if (!claim.isWilderness()) {
            permissionContexts.add(ClaimContexts.USER_OVERRIDE_CONTEXT);
        }
        permissionContexts.add(claim.getWorldContext());
        permissionContexts.add(claim.getOverrideTypeContext());
        permissionContexts.addAll(flagData.getContexts());
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.OVERRIDE);
        }

        // A second pass over the same context set checks transient data before moving on.
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.TRANSIENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.OVERRIDE);
        }

        // Owner
        if (this.isOwnerMode) {
            // In owner mode, admin claims, wilderness and ordinary claims each grant an implicit
            // TRUE to the matching role: delete-admin permission, wilderness admin permission or
            // the claim owner. Players with ignoreClaims set always get it.
            if (claim.isAdminClaim()) {
                if (playerData.ignoreClaims || src.getOnlinePlayer().hasPermission("ralrolix.admin.claim.command.delete.admin")) {
                    return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.Type.OWNER);
                }
            } else {
                if (claim.isWilderness()) {
                    if (playerData.ignoreClaims || src.getOnlinePlayer().hasPermission("ralrolix.admin.claim.wilderness")) {
                        return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.Type.OWNER);
                    }
                } else if (playerData.ignoreClaims || src.getUniqueId().equals(claim.getOwnerUniqueId())) {
                    return new GDActiveFlagData(flagDefinition, flagData, Tristate.TRUE, permissionContexts, GDActiveFlagData.Type.OWNER);
                }
            }
        }

        // Parent claims
        List<Claim> inheritParents = claim.getInheritedParents();
        // Each inherited parent's context is added, queried and removed again, so the set holds
        // only one parent context at a time. The first parent with a defined value wins and is
        // returned with its id and friendly type.
        permissionContexts = new HashSet<>(filteredContexts);
        permissionContexts.addAll(flagData.getContexts());
        for (Claim parentClaim : inheritParents) {
            GDClaim parent = (GDClaim) parentClaim;
            permissionContexts.add(parent.getContext());
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, parent.getUniqueId(), parent.getFriendlyNameType(), GDActiveFlagData.Type.CLAIM_PARENT_INHERIT);
            }
            permissionContexts.remove(parent.getContext());
        }

        // Claim
        permissionContexts.add(claimContext);
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.CLAIM);
        }

        // Claim type defaults
        permissionContexts = new HashSet<>(filteredContexts);
        permissionContexts.addAll(flagData.getContexts());
        permissionContexts.remove(claimContext);
        permissionContexts.add(claim.getDefaultTypeContext());
        result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
        if (result != Tristate.UNDEFINED) {
            return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.DEFAULT);
        }

        // Defaults
        permissionContexts.remove(claim.getDefaultTypeContext());
        // Outside the wilderness both the global and user default contexts are tried, and the user
        // context is removed afterwards. The wilderness uses only the global default.
        if (!claim.isWilderness()) {
            permissionContexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
            permissionContexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.DEFAULT);
            }
            permissionContexts.remove(ClaimContexts.USER_DEFAULT_CONTEXT);
        } else {
            permissionContexts.add(ClaimContexts.GLOBAL_DEFAULT_CONTEXT);
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.PERSISTENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.DEFAULT);
            }
        }

        // Default transient
        if (!claim.isWilderness()) {
            permissionContexts.add(ClaimContexts.USER_DEFAULT_CONTEXT);
            permissionContexts.add(claim.getDefaultTypeContext());
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.TRANSIENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.DEFAULT);
            }
        } else {
            permissionContexts.remove(ClaimContexts.USER_DEFAULT_CONTEXT);
            permissionContexts.add(claim.getDefaultTypeContext());
            result = PermissionUtil.getInstance().getPermissionValue(claim, permissionHolder, flagData.getFlag().getPermission(), permissionContexts, PermissionProvider.PermissionDataType.TRANSIENT);
            if (result != Tristate.UNDEFINED) {
                return new GDActiveFlagData(flagDefinition, flagData, result, permissionContexts, GDActiveFlagData.Type.DEFAULT);
            }
        }

        // No stage produced a value, so the result carries UNDEFINED with the last context set
        // tried.
        return new GDActiveFlagData(flagDefinition, flagData, Tristate.UNDEFINED, permissionContexts, GDActiveFlagData.Type.UNDEFINED);
    }

    /**
     * Returns a consumer that flips one definition on this claim and ignores the sender it is
     * given. It pushes the player as the cause, writes the new value asynchronously, then pops the
     * cause; on success it rebuilds the menu.
     */
    private Consumer<CommandSender> createCustomFlagConsumer(GDPermissionUser src, GDClaim claim, GDFlagDefinition flagDefinition, Tristate currentValue, 
            FlagPresetData flagDefinitionData, String currentFlagGroup) {
        final Player player = src.getOnlinePlayer();
        return (consumer) -> {
            GDCauseStackManager.getInstance().pushCause(player);

            // Definition contexts lose every gd_claim-prefixed key and are then bound to this
            // claim's context, so the write applies only to this claim.
            Set<Context> definitionContexts = new HashSet<>(flagDefinition.getContexts());
            Iterator<Context> iterator = definitionContexts.iterator();
            while (iterator.hasNext()) {
                Context context = iterator.next();
                if (context.getKey().startsWith("gd_claim")) {
                    iterator.remove();
                }
            }
            definitionContexts.add(claim.getPermissionContext());

            // TRUE becomes FALSE; FALSE, UNDEFINED or null (the mixed case) becomes TRUE.
            Tristate newValue = Tristate.UNDEFINED;
            if (currentValue == Tristate.TRUE) {
                newValue = Tristate.FALSE;
            } else {
                newValue = Tristate.TRUE;
            }
            // definition permission
            PermissionUtil.getInstance().setFlagDefinition(getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), 
                    flagDefinition, newValue, definitionContexts, false).thenAccept(r -> {
                // ALREADY_EXISTS counts as success. Any other failure reports the result's
                // message, or a generic cancel message, and pops the cause right away.
                if (!r.successful() && r.getResultType() != ResultTypes.ALREADY_EXISTS) {
                    RalroLixPlugin.sendMessage(player, r.getMessage().orElse(MessageCache.getInstance().FLAG_UI_PLUGIN_CANCEL));
                    GDCauseStackManager.getInstance().popCause();
                } else {
                    // On success the cause is popped, the definition menu is rebuilt on the saved
                    // page, and the claim's caches are invalidated, all on the server thread.
                    Bukkit.getScheduler().runTask(GDBootstrap.getInstance().getLoader(), () -> {
                        GDCauseStackManager.getInstance().popCause();
                        // Reload menu
                        this.loadFlagDefinitionMenu(src, claim, flagDefinitionData, currentFlagGroup);
                        claim.invalidateAllCache();
                    });
                }
            });
        };
    }

    /**
     * Callback used from the preset list that simply opens the definition menu for the given
     * preset and group.
     */
    private Consumer<CommandSender> createCustomFlagConsumer(GDPermissionUser src, GDClaim claim, 
            FlagPresetData flagDefinitionData, String flagGroup) {
        return (consumer) -> {
            this.loadFlagDefinitionMenu(src, claim, flagDefinitionData, flagGroup);
        };
    }

    /**
     * Returns the key of the first group, in the preset map's iteration order, that the player
     * holds a node for. The node includes the mode segment, for example
     * ralrolix.user.definition.flag.vanilla.owner.admin. A player who can ignore the claim gets
     * the first group. Returns null if the preset has no permitted group.
     */
    private String getFlagPresetDefaultGroup(String flagDefinitionType, PresetConfig flagPresetConfig, GDClaim claim, GDPermissionUser user) {
        for (Map.Entry<String, DefinitionGroupCategory> groupEntry : flagPresetConfig.getData().getGroups().entrySet()) {
            final String permission = groupEntry.getValue().isAdminGroup() ? "ralrolix.admin.definition.flag" : "ralrolix.user.definition.flag";
            if (user.getOnlinePlayer().hasPermission(permission + "." + flagPresetConfig.getName() + "." + flagDefinitionType + "." 
                    + groupEntry.getKey()) || user.getInternalPlayerData().canIgnoreClaim(claim)) {
                return groupEntry.getKey();
            }
        }

        return null;
    }

    /**
     * In owner mode the holder is ADMIN_USER for admin claims, WORLD_USER for wilderness, and
     * otherwise the owner's subject. Outside owner mode, claims in a claim group use the claim
     * group holder and all others use the caller's fallback.
     */
    private GDPermissionHolder getClaimOwner(Claim claim, GDPermissionUser src, GDPermissionHolder fallbackHolder) {
        if (this.isOwnerMode) {
            if (claim.isAdminClaim()) {
                return RalroLixPlugin.ADMIN_USER;
            }
            if (claim.isWilderness()) {
                return RalroLixPlugin.WORLD_USER;
            }
            return ((GDClaim) claim).getOwnerPlayerData().getSubject();
        }
        if (claim.getClaimGroup() != null) {
            return RalroLixPlugin.GD_CLAIM_GROUP_HOLDER;
        }
        return fallbackHolder;
    }

    /**
     * Carries the chosen preset, the mode string and the default group from one menu step to the
     * next.
     */
    private class FlagPresetData {
        public PresetConfig config;
        public String flagDefinitionType;
        public String lastActiveGroup;

        public FlagPresetData(PresetConfig flagPresetConfig, String flagDefinitionType, String lastActiveGroup) {
            this.config = flagPresetConfig;
            this.flagDefinitionType = flagDefinitionType;
            this.lastActiveGroup = lastActiveGroup;
        }
    }

}
