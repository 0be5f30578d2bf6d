/*
 * Builds the chest menus through which a player reads and changes claim option values: an optional
 * preset picker, a group picker, a public-or-owner picker, then a paginated list of option
 * definitions. Each load method replaces one Gui field, cancels clicks in the menu's own
 * inventory, reports open and close to the player's inventory GUI handler, adds a back icon and
 * queues the open on the server thread. Longer list building runs on the plugin executor. Clicking
 * an option runs a consumer from newOptionValueConsumer that computes the next value, writes it
 * through PermissionUtil for the holder picked by getClaimOwner and reloads the definition menu.
 * The isOwnerMode and lastActivePage fields carry state between these calls on one instance.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDBootstrap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.permission.option.type.CreateModeType;
import com.ralrolix.api.permission.option.type.CreateModeTypes;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.GameModeTypes;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.geantyref.GenericTypeReflector;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.lib.triumphteam.gui.guis.GuiItem;
import com.ralrolix.lib.triumphteam.gui.guis.PaginatedGui;
import com.ralrolix.listener.CommonEntityEventHandler;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.permission.option.GDOptions;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.ChatPaginator;

public class InventoryGuiOption {

    /**
     * Bundles the chosen preset configuration with a definition type string and a group name. It
     * is created once per preset choice and handed unchanged down through the group, group-type
     * and definition menus and into their click lambdas.
     */
    private class OptionPresetData {
        public PresetConfig config;
        public String optionDefinitionType;
        public String lastActiveGroup;

        public OptionPresetData(PresetConfig optionPresetConfig, String optionDefinitionType, String lastActiveGroup) {
            this.config = optionPresetConfig;
            this.optionDefinitionType = optionDefinitionType;
            this.lastActiveGroup = lastActiveGroup;
        }
    }

    /**
     * Holds the most recently built menu of each kind. Every load method overwrites its field, and
     * the click and open lambdas read the field when they run, so they act on whichever menu is
     * current at that moment.
     */
    public Gui GUI_OPTION_PRESET;
    public PaginatedGui GUI_OPTION_DEFINITION;
    public Gui GUI_OPTION_GROUP;
    public Gui GUI_OPTION_GROUP_TYPE;
    public Gui GUI_OPTION_NUMBER;
    /**
     * Selects whose option values are read and written. False targets the claim group holder or
     * the definition holder; true targets the claim's admin, world or owner subject, as chosen in
     * getClaimOwner. It is set only by the two icons in the group-type menu and persists across
     * later menu loads.
     */
    private boolean isOwnerMode = false;
    /**
     * Page of the definition menu to restore after that menu is rebuilt. It is captured from the
     * old menu at the start of loadOptionDefinitionMenu and counted back down to 1 while the new
     * menu is paged forward.
     */
    private int lastActivePage = 1;
    /**
     * No-op consumer handed out in place of an edit consumer when an option item carries no edit
     * permission.
     */
    private static final Consumer<CommandSender> DUMMY_CONSUMER = x -> {};

    /**
     * Resolves the cached permission user for the player, creating it if needed, and continues
     * with the user-based overload.
     */
    public void loadMenu(Player player, GDClaim claim) {
        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(player);
        loadMenu(user, claim);
    }

    /**
     * Entry point of the menu chain. With exactly one active preset for the claim's world it skips
     * the preset picker and goes straight to the group menu. Otherwise it builds a two-row preset
     * menu whose items each open the group menu for their preset, passing that preset's first
     * permitted group.
     */
    public void loadMenu(final GDPermissionUser src, GDClaim claim) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        // Reflects the mode left over from an earlier group-type choice on this instance; a fresh
        // instance starts in public mode.
        final String optionDefinitionType = this.isOwnerMode ? "owner" : "public";
        // The single-preset shortcut looks the preset up by the key "minecraft". If the lone
        // preset is stored under any other key, the lookup yields null.
        if (RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).size() == 1) {
            PresetConfig optionPreset = RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).get("minecraft");
            final String defaultGroup = getOptionPresetDefaultGroup(optionDefinitionType, optionPreset, claim, src);
            loadOptionGroupMenu(src, claim, new OptionPresetData(optionPreset, optionDefinitionType, defaultGroup));
            return;
        }

        // Rebuilt on every call. disableAllInteractions and the default click action below keep
        // items from being taken out of the menu.
        GUI_OPTION_PRESET = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_PRESET)
                .rows(2)
                .disableAllInteractions()
                .create();

        // Cancels clicks in the menu's top inventory. Clicks in the player's own inventory pass
        // through, as do clicks outside any inventory, where getClickedInventory is null.
        GUI_OPTION_PRESET.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        // Reports the opening and closing of this menu to the player's inventory GUI handler,
        // tagged "option_preset"; the other menus do the same with their own tags.
        GUI_OPTION_PRESET.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_PRESET, "option_preset");
        });
        GUI_OPTION_PRESET.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_PRESET);
        });

        // Add back icon
        Icon backIcon = playerData.getInventoryGui().getBackIcon();
        // The configured back icon supplies the item; stone is the fallback material passed to
        // getIconMaterial.
        ItemStack material = playerData.getInventoryGui().getIconMaterial(backIcon, Material.STONE);
        GuiItem item = ItemBuilder.from(material)
                .name(backIcon.getTitle())
                .flags(((GDIcon) backIcon).getItemFlags())
                .lore(backIcon.getLore())
                .glow(backIcon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_PRESET);
                });
        // Row 2, column 1 is the bottom-left slot of the two-row menu. Preset items fill the first
        // free slots through addItem.
        GUI_OPTION_PRESET.setItem(2, 1, item);

        // Preset entries, including their permission checks, are built on the plugin executor. The
        // open is queued back to the server thread at the end, so the menu appears only after all
        // items are added.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final List<Component> textComponents = new ArrayList<>();
            for (Map.Entry<String, PresetConfig> mapEntry : RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(claim.getWorld()).entrySet()) {
                final String defaultGroup = getOptionPresetDefaultGroup(optionDefinitionType, mapEntry.getValue(), claim, src);
                // A preset is listed only if it is enabled and the player can reach at least one
                // of its groups. The first such group becomes the default group passed along.
                if (defaultGroup == null || !mapEntry.getValue().getData().isEnabled()) {
                    continue;
                }
                // For example, a preset named minecraft requires the node
                // ralrolix.user.definition.option.minecraft.
                if (!player.hasPermission("ralrolix.user.definition.option." + mapEntry.getValue().getName())) {
                    continue;
                }
                textComponents.add(Component.text()
                        .append(Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(
                        createCustomOptionConsumer(src, claim, new OptionPresetData(mapEntry.getValue(), mapEntry.getKey(), defaultGroup), defaultGroup))))
                        .build());
                final Component title = Component.text(mapEntry.getKey()).color(NamedTextColor.LIGHT_PURPLE);
                final Icon icon = mapEntry.getValue().getData().getIcon();
                // Presets without a configured icon fall back to a plain stone item. With an icon,
                // its material, lore, stack size and glow are copied, but the title is always the
                // preset key.
                if (icon == null) {
                    GUI_OPTION_PRESET.addItem(ItemBuilder.from(Material.STONE)
                            .name(title).asGuiItem(event -> {
                        this.loadOptionGroupMenu(src, claim, new OptionPresetData(mapEntry.getValue(), optionDefinitionType, defaultGroup));
                    }));
                } else {
                    final ItemStack stack = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
                    GUI_OPTION_PRESET.addItem(ItemBuilder.from(stack)
                            .lore(icon.getLore())
                            .name(title)
                            .amount(icon.getQuantity())
                            .glow(icon.isEnchanted())
                            .asGuiItem(event -> {
                        this.loadOptionGroupMenu(src, claim, new OptionPresetData(mapEntry.getValue(), optionDefinitionType, defaultGroup));
                    }));
                }
            }
            // Servers before 1.17 open the menu one tick later
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    GUI_OPTION_PRESET.open(player);
                }, 1);
            } else {
                // Bukkit inventories must be opened on the server thread, and this block runs on
                // the executor, so the open is scheduled rather than called directly.
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    GUI_OPTION_PRESET.open(player);
                });
            }
        });
    }

    /**
     * Lists the enabled groups of the chosen preset that the player may use; each item opens the
     * group-type menu for its group. Group names and descriptions come from the preset's entry in
     * BaseStorage.PRESET_LANG, which must exist for the preset's name because it is dereferenced
     * directly.
     */
    public void loadOptionGroupMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionDefinitionData) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();

        GUI_OPTION_GROUP = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();

        GUI_OPTION_GROUP.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        GUI_OPTION_GROUP.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_GROUP, "option_group");
        });
        GUI_OPTION_GROUP.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_GROUP);
        });

        final PresetConfig optionPresetConfig = optionDefinitionData.config;
        final Map<String, DefinitionGroupCategory> optionGroups = optionPresetConfig.getData().getGroups();
        PresetDescriptionConfig presetDescriptionConfig = BaseStorage.PRESET_LANG.get(optionDefinitionData.config.getName());
        // The TreeMap orders the menu alphabetically by group key, regardless of the preset's own
        // group order.
        final Map<String, Component> groups = new TreeMap<>();
        for (Map.Entry<String, DefinitionGroupCategory> optionGroupEntry : optionGroups.entrySet()) {
            final DefinitionGroupCategory optionGroupCat = optionGroupEntry.getValue();
            if (!optionGroupCat.isEnabled()) {
                continue;
            }

            final String groupName = optionGroupEntry.getKey();
            // Admin groups need the admin node and other groups the user node, for example
            // ralrolix.user.definition.option.minecraft.<group>. Players who can ignore this claim
            // see every enabled group.
            boolean isAdminGroup = optionPresetConfig.getData().getGroups().get(groupName).isAdminGroup();
            final String permission = isAdminGroup ? "ralrolix.admin.definition.option" : "ralrolix.user.definition.option";
            if (!player.hasPermission(permission + "." + optionPresetConfig.getName() + "." + groupName) && !src.getInternalPlayerData().canIgnoreClaim(claim)) {
                continue;
            }

            // The group's description component is stored here and later becomes the item's lore.
            groups.put(groupName, presetDescriptionConfig.getData().getGroupDescription(groupName));
        }

        for (Map.Entry<String, Component> mapEntry : groups.entrySet()) {
            final String group = mapEntry.getKey();
            // The group key decides the item order, while the translated name from the description
            // config is what the player sees.
            final String translatedGroup = presetDescriptionConfig.getData().getGroupName(mapEntry.getKey());
            final DefinitionGroupCategory groupCat = optionGroups.get(group);
            final Component title = Component.text(translatedGroup).color(NamedTextColor.LIGHT_PURPLE);
            final Component lore = mapEntry.getValue();
            final Icon icon = groupCat.getIcon();
            if (icon == null) {
                GUI_OPTION_GROUP.addItem(ItemBuilder.from(Material.STONE)
                        .lore(lore)
                        .name(title).asGuiItem(event -> {
                    // Each lambda captures its own group key, so clicking an item opens the
                    // group-type menu for exactly that group.
                    this.loadOptionGroupTypeMenu(src, claim, optionDefinitionData, group);
                }));
            } else {
                ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
                GUI_OPTION_GROUP.addItem(ItemBuilder.from(material)
                        .lore(lore)
                        .name(title).asGuiItem(event -> {
                    this.loadOptionGroupTypeMenu(src, claim, optionDefinitionData, group);
                }));
            }
        }

        // Add back icon
        Icon icon = playerData.getInventoryGui().getBackIcon();
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GuiItem item = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_GROUP);
                });
        // The back icon sits bottom-left. This menu is built on the calling thread, and only the
        // open is deferred to a scheduled task.
        GUI_OPTION_GROUP.setItem(2, 1, item);

        // Servers before 1.17 open the menu one tick later
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_OPTION_GROUP.open(player);
            }, 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_OPTION_GROUP.open(player);
            });
        }
    }

    /**
     * Offers two items, public and owner, taken from the "option" icon map. The choice sets
     * isOwnerMode before the definition menu is loaded, and that flag decides whose values
     * getCustomClickableText reads and newOptionValueConsumer writes.
     */
    public void loadOptionGroupTypeMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionDefinitionData, String optionGroup) {
        final Player player = src.getOnlinePlayer();
        final GDPlayerData playerData = src.getInternalPlayerData();
        GUI_OPTION_GROUP_TYPE = Gui.gui()
                .title(MessageCache.getInstance().INVENTORY_UI_SELECT_OPTION_GROUP)
                .rows(2)
                .disableAllInteractions()
                .create();

        // Both the "public" and "owner" entries must be present in this map, because their icons
        // are used without a null check.
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("option");

        GUI_OPTION_GROUP_TYPE.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        GUI_OPTION_GROUP_TYPE.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_GROUP_TYPE, "option_group_type");
        });
        GUI_OPTION_GROUP_TYPE.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_GROUP_TYPE);
        });

        Icon icon = iconMap.get("public");
        ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        GuiItem item = ItemBuilder.from(material)
                .lore(icon.getLore())
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // The mode must be set before loadOptionDefinitionMenu runs, because the
                    // definition items read their current values through getClaimOwner while they
                    // are being built.
                    this.isOwnerMode = false;
                    loadOptionDefinitionMenu(src, claim, optionDefinitionData, optionGroup);
                });

        GUI_OPTION_GROUP_TYPE.addItem(item);

        icon = iconMap.get("owner");
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        item = ItemBuilder.from(material)
                .lore(icon.getLore())
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .asGuiItem(event -> {
                    // Switches to owner mode, so values are read from and written to the admin,
                    // world or owner holder.
                    this.isOwnerMode = true;
                    loadOptionDefinitionMenu(src, claim, optionDefinitionData, optionGroup);
                });

        GUI_OPTION_GROUP_TYPE.addItem(item);

        // Add back icon
        icon = playerData.getInventoryGui().getBackIcon();
        material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
        item = ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .lore(icon.getLore())
                .glow(icon.isEnchanted())
                .asGuiItem(event -> {
                    playerData.getInventoryGui().prevMenu(player, GUI_OPTION_GROUP_TYPE);
                });
        GUI_OPTION_GROUP_TYPE.setItem(2, 1, item);

        // Servers before 1.17 open the menu one tick later
        if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
            Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_OPTION_GROUP_TYPE.open(player);
            }, 1);
        } else {
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                GUI_OPTION_GROUP_TYPE.open(player);
            });
        }
    }

    /**
     * Builds the paginated list of option definitions in the chosen group. Each page holds 18
     * definitions in two rows, and the bottom row holds back, previous, page and next controls. It
     * is also the reload target after every value change, so it first records the page the old
     * menu was on and restores that page after opening.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void loadOptionDefinitionMenu(GDPermissionUser src, GDClaim claim, OptionPresetData optionDefinitionData, String optionGroup) {
        // The field is null only before the first build on this instance. After that, the page of
        // the menu being replaced is saved so a value change does not send the player back to page
        // 1.
        if (GUI_OPTION_DEFINITION != null) {
            lastActivePage = GUI_OPTION_DEFINITION.getCurrentPageNum();
        }
        final Player player = src.getOnlinePlayer();

        // Capitalises the first letter of the group for the title, so "claim" becomes "Claim". An
        // empty group name would make substring(0,1) throw.
        final Component menuTitle = RalroLixPlugin.getInstance().messageData.getMessage("inventory-ui-group-option-definitions", ImmutableMap.of(
                "group", optionGroup.substring(0,1).toUpperCase() + optionGroup.substring(1)));
        GUI_OPTION_DEFINITION = Gui.paginated()
                .title(menuTitle)
                .rows(3)
                .pageSize(18)
                .create();

        GUI_OPTION_DEFINITION.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });

        GUI_OPTION_DEFINITION.setOpenGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiOpenEvent(player, GUI_OPTION_DEFINITION, "option_definition");
        });
        GUI_OPTION_DEFINITION.setCloseGuiAction(event -> {
            src.getInternalPlayerData().getInventoryGui().handleGuiCloseEvent(player, GUI_OPTION_DEFINITION);
        });

        // Set page icon
        final GDPlayerData playerData = src.getInternalPlayerData();
        final Icon pageIcon = playerData.getInventoryGui().getCurrentPageIcon();
        final ItemStack pageMaterial = playerData.getInventoryGui().getIconMaterial(pageIcon, Material.PAPER);
        // Built before the executor task so that the prev/next lambdas and the restore loop can
        // share it. Its stack amount shows the current page number, which is 1 for a fresh menu.
        final GuiItem pageItem = ItemBuilder.from(pageMaterial)
        .name(pageIcon.getTitle())
        .flags(((GDIcon) pageIcon).getItemFlags())
        .lore(pageIcon.getLore())
        .glow(pageIcon.isEnchanted())
        .amount(GUI_OPTION_DEFINITION.getCurrentPageNum())
        .asGuiItem();

        // Filtering, sorting and item creation run off the server thread.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final PresetConfig optionPresetConfig = optionDefinitionData.config;
            final Map<String, DefinitionGroupCategory> optionGroups = optionPresetConfig.getData().getGroups();
            final DefinitionGroupCategory optionGroupCat = optionGroups.get(optionGroup);
            // For a missing or empty group the player gets a not-found message and no menu opens.
            if (optionGroupCat == null || optionGroupCat.getOptionDefinitions().isEmpty()) {
                RalroLixPlugin.sendMessage(player, MessageConfig.MESSAGE_DATA.getMessage("option-ui-definitions-not-found",
                        ImmutableMap.of("group", optionGroup)));
                return;
            }

            // Iterates over a copy of the group's definitions; the TreeMap then orders the listed
            // options by name.
            final Map<String, GDOptionDefinition> definitions = new HashMap<>(optionGroupCat.getOptionDefinitions());
            final Map<String, GDOptionDefinition> sortedOptionMap = new TreeMap<>();
            for (GDOptionDefinition customOption : definitions.values()) {
                // Only add valid options
                if (!customOption.isEnabled() || !customOption.getPresetName().equalsIgnoreCase(optionPresetConfig.getName()) 
                        || !GDOptions.isOptionEnabled(customOption.getOptionData().getOption())) {
                    continue;
                }

                // Players who ignore claims skip both node checks. Otherwise the node is built
                // from the preset, the lowercased group and the lowercased option name. For
                // example, admin option "Max-Level" in group "General" of preset minecraft needs
                // ralrolix.admin.definition.option.minecraft.general.max-level.
                if (customOption.isAdmin() && !playerData.ignoreClaims) {
                    String adminOptionPermission = "ralrolix.admin.definition.option";
                    if (!player.hasPermission(adminOptionPermission + "." + customOption.getPresetName() + "." + optionGroup.toLowerCase() + "." + customOption.getName().toLowerCase())) {
                        continue;
                    }
                }

                // Non-admin definitions need the matching user node, so exactly one of the two
                // checks applies to each definition.
                if (!customOption.isAdmin() && !playerData.ignoreClaims) {
                    String userOptionPermission = "ralrolix.user.definition.option";
                    if (!player.hasPermission(userOptionPermission + "." + customOption.getPresetName() + "." + optionGroup.toLowerCase() + "." + customOption.getName().toLowerCase())) {
                        continue;
                    }
                }

                if (this.isOwnerMode) {
                    boolean ignoreOwnerOption = false;
                    if (ignoreOwnerOption) {
                        continue;
                    }
                }

                // Entries are keyed by definition name, so of two definitions with the same name
                // only the one iterated later is kept.
                sortedOptionMap.put(customOption.getName(), customOption);
            }

            // For each listed definition, getCustomClickableText reads the current value once and
            // builds the status line, hint lines and default click consumer. These snapshots stay
            // fixed until the menu is rebuilt.
            for (GDOptionDefinition customOption : sortedOptionMap.values()) {
                final InventoryOptionData optionData = getCustomClickableText(src, claim, customOption, optionDefinitionData, optionGroup);
                final Option<?> option = customOption.getOptionData().getOption();
                final Component title = Component.text(customOption.getTranslatedName()).color(NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false);
                final Component lore = customOption.getDescription();
                final Icon icon = customOption.getIcon();
                // Without an icon, the item shows only the description, and any click runs the
                // default consumer. For numbers, that consumer steps the value up, or sets it to 1
                // when it is undefined.
                if (icon == null) {
                    GUI_OPTION_DEFINITION.addItem(ItemBuilder.from(Material.STONE)
                            .lore(lore)
                            .name(title).asGuiItem(event -> {
                        event.setCancelled(true);
                        optionData.getConsumer().accept(player);
                    }));
                } else {
                    final ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
                    // The description is flattened to legacy colour codes and wrapped to lines of
                    // at most 30 characters. Each wrapped line becomes its own non-italic lore
                    // component.
                    final String legacyMessage = LegacyHexSerializer.serialize(customOption.getDescription());
                    final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
                    final List<Component> descriptionComponents = new ArrayList<>();
                    for (String desc : descriptions) {
                        descriptionComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
                    }

                    // Lore order is the status line, then the wrapped description, then the click
                    // hints; the hints are empty for non-numeric options.
                    List<Component> components = new ArrayList<>();
                    components.add(optionData.getValue());
                    components.addAll(descriptionComponents);
                    components.addAll(optionData.getLore());
                    GUI_OPTION_DEFINITION.addItem(ItemBuilder.from(material)
                            .lore(components)
                            .name(title)
                            .glow(icon.isEnchanted())
                            .amount(icon.getQuantity())
                            .asGuiItem(event -> {
                        event.setCancelled(true);
                        // For Integer and Double options, left click decreases the value and right
                        // click increases it. Shift-left asks for a typed value in chat, and
                        // shift-right writes the definition's default value in adjust mode, so no
                        // step is applied. Other click types do nothing.
                        if (option.getAllowedType().isAssignableFrom(Integer.class) || option.getAllowedType().isAssignableFrom(Double.class)) {
                            if (event.getClick() == ClickType.LEFT) {
                                newOptionValueConsumer(src, claim, customOption, optionDefinitionData, optionData.getCurrentValue(), optionGroup, true, false).accept(player);
                            } else if (event.getClick() == ClickType.RIGHT) {
                                newOptionValueConsumer(src, claim, customOption, optionDefinitionData, optionData.getCurrentValue(), optionGroup, false, false).accept(player);
                            } else if (event.getClick() == ClickType.SHIFT_LEFT) {
                                // The menu is closed first so the player can type in chat.
                                GUI_OPTION_DEFINITION.close(player);
                                createInputConsumer(src, claim, optionDefinitionData, customOption, optionGroup).accept(player);
                            } else if (event.getClick() == ClickType.SHIFT_RIGHT) {
                                newOptionValueConsumer(src, claim, customOption, optionDefinitionData, customOption.getDefaultValue(), optionGroup, false, true).accept(player);
                            }
                        } else {
                            // Non-numeric options run the default consumer on any click, which
                            // advances the value one step in its cycle.
                            optionData.getConsumer().accept(player);
                        }
                    }));
                }
            }

            // Add back icon
            Icon icon = playerData.getInventoryGui().getBackIcon();
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
            GuiItem item = ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        playerData.getInventoryGui().prevMenu(player, GUI_OPTION_DEFINITION);
                    });
            // Row 3 is the control row: back at column 1, previous at 4, the page indicator at 5
            // and next at 6.
            GUI_OPTION_DEFINITION.setItem(3, 1, item);

            // Add prev page icon
            icon = playerData.getInventoryGui().getPrevIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
            item = ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        // The page icon's stack amount is set to the target page before switching,
                        // so its count matches the page shown after update(); moving from page 3
                        // back to page 2 sets it to 2.
                        pageItem.getItemStack().setAmount(GUI_OPTION_DEFINITION.getPrevPageNum());
                        GUI_OPTION_DEFINITION.previous();
                        GUI_OPTION_DEFINITION.update();
                    });
            GUI_OPTION_DEFINITION.setItem(3, 4, item);

            // Set page icon
            GUI_OPTION_DEFINITION.setItem(3, 5, pageItem);

            // Add next page icon
            icon = playerData.getInventoryGui().getNextIcon();
            material = playerData.getInventoryGui().getIconMaterial(icon, Material.ARROW);
            item = ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .lore(icon.getLore())
                    .glow(icon.isEnchanted())
                    .asGuiItem(event -> {
                        pageItem.getItemStack().setAmount(GUI_OPTION_DEFINITION.getNextPageNum());
                        GUI_OPTION_DEFINITION.next();
                        GUI_OPTION_DEFINITION.update();
                    });
            GUI_OPTION_DEFINITION.setItem(3, 6, item);

            // Servers before 1.17 open the menu one tick later
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    GUI_OPTION_DEFINITION.open(player);
                    // Replays the saved page by calling next() once for each page beyond the
                    // first. With lastActivePage at 3 it advances twice, ending on page 3 with the
                    // counter back at 1 for the next rebuild.
                    while (lastActivePage > 1) {
                        lastActivePage--;
                        GUI_OPTION_DEFINITION.next();
                        pageItem.getItemStack().setAmount(GUI_OPTION_DEFINITION.getCurrentPageNum());
                        GUI_OPTION_DEFINITION.update();
                    }
                }, 1);
            } else {
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                    GUI_OPTION_DEFINITION.open(player);
                    // Same page replay as above, scheduled without the one-tick delay.
                    while (lastActivePage > 1) {
                        lastActivePage--;
                        GUI_OPTION_DEFINITION.next();
                        pageItem.getItemStack().setAmount(GUI_OPTION_DEFINITION.getCurrentPageNum());
                        GUI_OPTION_DEFINITION.update();
                    }
                });
            }
        });
    }

    /**
     * Returns a consumer that arms chat input. It stamps the time, stores the result of
     * createAddConsumer in playerData.commandConsumer and sends the enter-value prompt. Clicking
     * the prompt suggests an empty command line.
     */
    private Consumer<CommandSender> createInputConsumer(GDPermissionUser src, GDClaim claim, OptionPresetData optionDefinitionData, GDOptionDefinition definition, String optionGroup) {
        final GDPlayerData playerData = src.getInternalPlayerData();
        final Player player = src.getOnlinePlayer();
        return consumer -> {
            playerData.commandInputTimestamp = Instant.now();
            playerData.commandConsumer = createAddConsumer(src, claim, playerData, optionDefinitionData, definition, optionGroup);
            RalroLixPlugin.sendMessage(player, Component.text()
                    .append(Component.text()
                    .append(MessageCache.getInstance().INPUT_ENTER_VALUE)
                    .clickEvent(ClickEvent.suggestCommand("")))
                    .build());
        };
    }

    /**
     * Writes the text in playerData.commandInput in adjust mode, so numeric values skip the step.
     * For an Integer option, typed "7" is written as "7", while unparseable "abc" is written as
     * "1" because it parses to null. Enum-like types still advance one step from the typed value.
     */
    private Consumer<CommandSender> createAddConsumer(GDPermissionUser src, GDClaim claim, GDPlayerData playerData, OptionPresetData optionDefinitionData, GDOptionDefinition definition, String optionGroup) {
        final Player player = src.getOnlinePlayer();
        return consumer -> {
            String value = playerData.commandInput;
            newOptionValueConsumer(src, claim, definition, optionDefinitionData, value, optionGroup, false, true).accept(player);
            // Clears the pending input state once the write has been started.
            playerData.commandInputTimestamp = null;
            playerData.commandConsumer = null;
            // Navigation back is run on the server thread. Null is passed as the current menu
            // because the definition menu was closed before the input was requested.
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> {
                playerData.getInventoryGui().prevMenu(player, null);
            });
        };
    }

    /**
     * Builds the display data for one option. It holds the current value read from the claim for
     * the holder chosen by getClaimOwner, a green status line, click-hint lines for numeric
     * options and a default consumer that steps or cycles from that value.
     */
    private InventoryOptionData getCustomClickableText(GDPermissionUser src, GDClaim claim, GDOptionDefinition customOption, OptionPresetData optionDefinitionData, String optionGroup) {
        final boolean hasEditPermission = true;
        Component value = Component.empty();
        final Option<?> option = customOption.getOptionData().getOption();
        final Set<Context> contexts = new HashSet<>(customOption.getOptionData().getContexts());
        // The option's own contexts are passed to the lookup unchanged. The result is treated as a
        // String and lowercased for display.
        String currentValue = (String) claim.getOptionValue(
                option, 
                this.getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), 
                contexts);
        TextColor color = NamedTextColor.GREEN;
        boolean isNumber = false;
        // isAssignableFrom matches when the option's allowed type is Integer or Double, or a
        // supertype of either, so those options get the numeric click hints.
        if (option.getAllowedType().isAssignableFrom(Integer.class) || option.getAllowedType().isAssignableFrom(Double.class)) {
            isNumber = true;
        }
        List<Component> valueComponents = new ArrayList<>();
        value = Component.text()
                .append(MessageCache.getInstance().LABEL_STATUS.color(NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false))
                .append(Component.text(": "))
                .append(Component.text(currentValue.toLowerCase(), color).decoration(TextDecoration.ITALIC, false)).build();
        if (isNumber && hasEditPermission) {
            final Component valueHover = Component.text()
                    .append(MessageCache.getInstance().INVENTORY_UI_OPTION_LEFT_CLICK_DECREASE)
                    .append(Component.newline())
                    .append(MessageCache.getInstance().INVENTORY_UI_OPTION_RIGHT_CLICK_INCREASE)
                    .append(Component.newline())
                    .append(MessageCache.getInstance().INVENTORY_UI_OPTION_SHIFT_LEFT_CLICK_SET)
                    .append(Component.newline())
                    .append(MessageCache.getInstance().INVENTORY_UI_OPTION_SHIFT_RIGHT_CLICK_RESET)
                    .build();
            // The hint component is converted to a legacy string and colour codes are applied. It
            // is then wrapped at 30 characters, and each line becomes a separate non-italic lore
            // entry.
            final String legacyMessage = LegacyHexSerializer.serialize(valueHover);
            final List<String> descriptions = Arrays.asList(ChatPaginator.wordWrap(ChatColor.translateAlternateColorCodes('&', legacyMessage), 30));
            valueComponents = new ArrayList<>();
            for (String desc : descriptions) {
                valueComponents.add(Component.text(desc).decoration(TextDecoration.ITALIC, false));
            }
        }
        // The returned consumer uses leftArrow false and adjust false, so a plain click increases
        // numbers and advances enum-like values to their next state.
        return new InventoryOptionData(currentValue, value, valueComponents,
                hasEditPermission ? newOptionValueConsumer(src, claim, customOption, optionDefinitionData, currentValue, optionGroup, false, false) : DUMMY_CONSUMER);
    }

    /**
     * Returns a consumer that opens the definition menu for the given preset data and group; it is
     * registered as a chat click callback.
     */
    private Consumer<CommandSender> createCustomOptionConsumer(GDPermissionUser src, GDClaim claim, OptionPresetData optionDefinitionData, String optionGroup) {
        return consumer -> {
            this.loadOptionDefinitionMenu(src, claim, optionDefinitionData, optionGroup);
        };
    }

    /**
     * Returns the key of the first group, in the preset's map iteration order, for which the
     * player holds the matching node or may ignore the claim. An example node for a public user
     * group is ralrolix.user.custom.flag.minecraft.public.<group>. A null result means no group is
     * reachable, and the preset menu then hides the preset.
     */
    private String getOptionPresetDefaultGroup(String optionDefinitionType, PresetConfig optionPresetConfig, GDClaim claim, GDPermissionUser user) {
        for (Map.Entry<String, DefinitionGroupCategory> groupEntry : optionPresetConfig.getData().getGroups().entrySet()) {
            final String permission = groupEntry.getValue().isAdminGroup() ? "ralrolix.admin.custom.flag" : "ralrolix.user.custom.flag";
            if (user.getOnlinePlayer().hasPermission(permission + "." + optionPresetConfig.getName() + "." + optionDefinitionType + "." + groupEntry.getKey()) || user.getInternalPlayerData().canIgnoreClaim(claim)) {
                return groupEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Chooses the permission holder whose option values are read and written. In owner mode it is
     * the admin user for admin claims, the world user for wilderness and the owner's subject
     * otherwise. In public mode it is the claim group holder when the claim belongs to a group,
     * and the supplied fallback otherwise.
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
     * Returns a consumer that computes one option's next value from currentValue and writes it.
     * Enum-like types advance one step in a fixed cycle, while Integer and Double step down when
     * leftArrow is set and up otherwise; adjust suppresses the step. The write uses the
     * definition's contexts without any gd_claim_default key, plus the claim context and a server
     * context. On failure it retries once without the server context, and on success it reloads
     * the definition menu on the server thread.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Consumer<CommandSender> newOptionValueConsumer(GDPermissionUser src, GDClaim claim, GDOptionDefinition definition, OptionPresetData optionDefinitionData, String currentValue, String group, boolean leftArrow, boolean adjust) {
        final Option<?> option = definition.getOptionData().getOption(); 
        final Set<Context> contexts = definition.getOptionData().getContexts();
        return consumer -> {
            String newValue = "";
            // The type checks run one after another without else, so only a branch matching the
            // allowed type sets newValue; if none matches, newValue stays empty. The Tristate
            // cycle is true to false to undefined to true, with numeric strings mapped as in
            // getMenuTypeValue.
            if (option.getAllowedType().isAssignableFrom(Tristate.class)) {
                Tristate value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(Tristate.class), currentValue);
                if (value == Tristate.TRUE) {
                    newValue = "false";
                } else if (value == Tristate.FALSE) {
                    newValue = "undefined";
                } else {
                    newValue = "true";
                }
            }
            // Flips the parsed boolean; the new value is the lowercased text of the Tristate made
            // from the flipped value.
            if (option.getAllowedType().isAssignableFrom(Boolean.class)) {
                final Boolean value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(Boolean.class), currentValue);
                final Tristate result = Tristate.fromBoolean(!value);
                newValue = result.toString().toLowerCase();
            }
            // Cycle: undefined or unrecognised, then adventure, creative, survival, spectator, and
            // back to undefined.
            if (option.getAllowedType().isAssignableFrom(GameModeType.class)) {
                final GameModeType value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(GameModeType.class), currentValue);
                if (value == null || value == GameModeTypes.UNDEFINED) {
                    newValue = "adventure";
                } else if (value == GameModeTypes.ADVENTURE) {
                    newValue = "creative";
                } else if (value == GameModeTypes.CREATIVE) {
                    newValue = "survival";
                } else if (value == GameModeTypes.SURVIVAL) {
                    newValue = "spectator";
                } else {
                    newValue = "undefined";
                }
            }
            // Cycle: undefined or unrecognised, then area, volume, and back to undefined.
            if (option.getAllowedType().isAssignableFrom(CreateModeType.class)) {
                final CreateModeType value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(CreateModeType.class), currentValue);
                if (value == null || value == CreateModeTypes.UNDEFINED) {
                    newValue = "area";
                } else if (value == CreateModeTypes.AREA) {
                    newValue = "volume";
                } else {
                    newValue = "undefined";
                }
            }
            // Cycle: undefined or unrecognised, then clear, downfall, and back to undefined.
            if (option.getAllowedType().isAssignableFrom(WeatherType.class)) {
                final WeatherType value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(WeatherType.class), currentValue);
                if (value == null || value == WeatherTypes.UNDEFINED) {
                    newValue = "clear";
                } else if (value == WeatherTypes.CLEAR) {
                    newValue = "downfall";
                } else {
                    newValue = "undefined";
                }
            }
            // Decreasing an undefined value, or one below 1, only warns and writes the value back
            // unchanged; undefined stays undefined. The four height and Y-size options go from 1
            // to undefined rather than 0. For example, MIN_LEVEL at 1 becomes "undefined" on left
            // click, and any option at 5 becomes "4".
            if (option.getAllowedType().isAssignableFrom(Integer.class)) {
                Integer value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(Integer.class), currentValue);
                if (leftArrow) {
                    if (value == null || value < 1) {
                        RalroLixPlugin.sendMessage(src.getOnlinePlayer(), MessageCache.getInstance().OPTION_UI_NOT_DEFINED.color(NamedTextColor.RED));
                    } else if ((option == Options.MIN_LEVEL || option == Options.MAX_LEVEL || option == Options.MIN_SIZE_Y || option == Options.MAX_SIZE_Y) && value == 1) {
                        value = null;
                    } else {
                        value--;
                        if (RalroLixPlugin.getMajorMinecraftVersion() > 16 && value <= 0 && option == Options.MAX_LEVEL) {
                            value = NMSUtil.getInstance().getWorldMaxHeight(claim.getWorld());
                        }
                    }
                } else {
                    // Increasing an undefined value starts it at 1 whatever adjust says. The range
                    // checks below turn a value already at the world's height limit back into
                    // undefined instead of stepping past it.
                    if (value == null) {
                        value = 1;
                    } else if ((option == Options.MIN_SIZE_Y && value == NMSUtil.getInstance().getWorldMaxHeight(claim.getWorld())) || (option == Options.MIN_LEVEL && value == NMSUtil.getInstance().getWorldMinHeight(claim.getWorld()) - 1)) {
                        // For MIN_SIZE_Y at the world's max height, or MIN_LEVEL at one below the
                        // world's min height, the next step clears the option.
                        value = null;
                    } else if ((option == Options.MAX_SIZE_Y || option == Options.MAX_LEVEL) && value == NMSUtil.getInstance().getWorldMaxHeight(claim.getWorld())) {
                        // MAX_SIZE_Y and MAX_LEVEL also go from the world's max height to
                        // undefined. If that height is 256, a right click at 256 writes
                        // "undefined".
                        value = null;
                    } else if (!adjust) {
                        value++;
                    }
                }
                // Null is written as the literal "undefined", which the other branches also use to
                // clear a value.
                newValue = value == null ? "undefined" : String.valueOf(value);
            }

            // Doubles step by 0.1. A decrease warns on undefined or negative values; otherwise it
            // subtracts 0.1 and clamps at 0, except that ABANDON_RETURN_RATIO becomes undefined at
            // or below 0. For example, ABANDON_RETURN_RATIO at 0.1 reaches 0.0 and becomes
            // "undefined", while another option at 0.1 becomes "0".
            if (option.getAllowedType().isAssignableFrom(Double.class)) {
                Double value = InventoryGuiOption.getMenuTypeValue(TypeToken.get(Double.class), currentValue);
                if (leftArrow) {
                    if (value == null || value < 0) {
                        RalroLixPlugin.sendMessage(src.getOnlinePlayer(), MessageCache.getInstance().OPTION_UI_NOT_DEFINED.color(NamedTextColor.RED));
                    } else {
                        if (!adjust) {
                            value = value - 0.1D;
                        }
                        if (option == Options.ABANDON_RETURN_RATIO && value <= 0) {
                            value = null;
                        } else if (value < 0) {
                            value = 0.0D;
                        }
                    }
                } else {
                    // An increase starts an undefined value at 1.0 and otherwise adds 0.1, unless
                    // adjust is set.
                    if (value == null) {
                        value = 1.0D;
                    } else if (!adjust) {
                        value += 0.1D;
                    }
                }
                // Zero is written as "0" and other values with one decimal, so 0.30000000000000004
                // from 0.2 + 0.1 becomes "0.3". String.format uses the default locale, which
                // decides the decimal separator.
                newValue = value == null ? "undefined" : value == 0D ? "0" : String.format("%.1f", value);
            }

            // Works on a copy, so the definition's own context set is left as it is. Contexts
            // keyed gd_claim_default are dropped, and the claim's permission context is added so
            // the value is stored against this claim.
            final Set<Context> newContexts = new HashSet<>(contexts);
            final Iterator<Context> iterator = newContexts.iterator();
            while (iterator.hasNext()) {
                final Context context = iterator.next();
                if (context.getKey().equals("gd_claim_default")) {
                    iterator.remove();
                }
            }

            newContexts.add(claim.getPermissionContext());
            Context serverContext = null;
            // A server context is added only when PermissionUtil reports a server name and the
            // definition's contexts do not already contain a server key.
            final String serverName = PermissionUtil.getInstance().getServerName();
            if (serverName != null) {
                serverContext = new Context("server", serverName);
            }

            final Iterator<Context> iterator2 = newContexts.iterator();
            boolean hasServerContext = false;
            while (iterator2.hasNext()) {
                final Context context = iterator2.next();
                if (context.getKey().equals("server")) {
                    hasServerContext = true;
                    break;
                }
            }

            if (!hasServerContext && serverContext != null) {
                newContexts.add(serverContext);
            }
            final Context permServerContext = serverContext;
            final String permValue = newValue;
            final CompletableFuture<PermissionResult> future = PermissionUtil.getInstance()
                    .setOptionDefinition(getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER), definition, newValue, newContexts, false);
            // The result is handled asynchronously, so UI work is posted back through the Bukkit
            // scheduler, since inventories and player state belong to the server thread.
            future.thenAcceptAsync(r -> {
                // Attempt to set value again without server context
                if (!r.successful()) {
                    // The retry drops the server context, which changes nothing if none was built,
                    // and writes the same value again. If this attempt also fails, nothing is
                    // reloaded and the open menu keeps its old lore.
                    newContexts.remove(permServerContext);
                    final CompletableFuture<PermissionResult> newFuture = PermissionUtil.getInstance().setOptionDefinition(getClaimOwner(claim, src, RalroLixPlugin.GD_DEFINITION_HOLDER),
                            definition, permValue, newContexts, false);
                    newFuture.thenAccept(r2 -> {
                        if (r2.successful()) {
                            Bukkit.getScheduler().runTask(GDBootstrap.getInstance().getLoader(), () -> {
                                // PLAYER_WEATHER changes are applied to the player at once. The
                                // menu is then rebuilt, which reads the new value and restores the
                                // saved page.
                                if (option == Options.PLAYER_WEATHER) {
                                    CommonEntityEventHandler.getInstance().checkPlayerWeather(src, claim, claim, true);
                                }
                                this.loadOptionDefinitionMenu(src, claim, optionDefinitionData, group);
                            });
                        }
                    });
                } else {
                    // Success on the first attempt takes the same path: a weather refresh if
                    // needed, then a rebuild.
                    Bukkit.getScheduler().runTask(GDBootstrap.getInstance().getLoader(), () -> {
                        if (option == Options.PLAYER_WEATHER) {
                            CommonEntityEventHandler.getInstance().checkPlayerWeather(src, claim, claim, true);
                        }
                        this.loadOptionDefinitionMenu(src, claim, optionDefinitionData, group);
                    });
                }
            });
        };
    }

    /**
     * Parses a stored string into the type named by the token, returning null for unparseable
     * numbers and unrecognised names. The checks run in order with isAssignableFrom, so a broad
     * token such as Object or Number would be handled by the Double branch first.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getMenuTypeValue(TypeToken<T> type, String value) {
        // Erasure turns the token's generic Type into its raw Class for the comparisons below.
        Class<?> typeClass = GenericTypeReflector.erase(type.getType());
        if (typeClass.isAssignableFrom(Double.class)) {
            Double newValue = null;
            try {
                newValue = Double.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }

            return (T) newValue;
        }

        if (typeClass.isAssignableFrom(Integer.class)) {
            Integer newValue = null;
            try {
                newValue = Integer.valueOf(value);
            } catch (NumberFormatException e) {
                return null;
            }

            return (T) newValue;
        }

        // Strings are returned unchanged.
        if (typeClass.isAssignableFrom(String.class)) {
            return (T) value;
        }

        // Only "true" or "false", in any case, parse here. Anything else falls through, and since
        // no later branch matches Boolean, it ends as null.
        if (typeClass.isAssignableFrom(Boolean.class)) {
            if (value.equalsIgnoreCase("false")) {
                return (T) Boolean.valueOf(value);
            } else if (value.equalsIgnoreCase("true")) {
                return (T) Boolean.valueOf(value);
            }
        }

        // Besides the three names, numeric strings are accepted: 0 or non-numeric text gives
        // UNDEFINED, 1 gives TRUE, and any other integer, such as -1 or 2, gives FALSE. This
        // branch never returns null.
        if (typeClass.isAssignableFrom(Tristate.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) Tristate.UNDEFINED;
            } else if (value.equalsIgnoreCase("true")) {
                return (T) Tristate.TRUE;
            } else if (value.equalsIgnoreCase("false")) {
                return (T) Tristate.FALSE;
            }

            int permValue = 0;
            try {
                permValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return (T) Tristate.UNDEFINED;
            }
            if (permValue == 0) {
                return (T) Tristate.UNDEFINED;
            }

            return permValue == 1 ? (T) Tristate.TRUE : (T) Tristate.FALSE;
        }

        // Names match ignoring case. An unknown game mode name returns null, which
        // newOptionValueConsumer treats like undefined.
        if (typeClass.isAssignableFrom(GameModeType.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) GameModeTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("adventure")) {
                return (T) GameModeTypes.ADVENTURE;
            } else if (value.equalsIgnoreCase("creative")) {
                return (T) GameModeTypes.CREATIVE;
            } else if (value.equalsIgnoreCase("survival")) {
                return (T) GameModeTypes.SURVIVAL;
            } else if (value.equalsIgnoreCase("spectator")) {
                return (T) GameModeTypes.SPECTATOR;
            }
        }

        if (typeClass.isAssignableFrom(WeatherType.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) WeatherTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("clear")) {
                return (T) WeatherTypes.CLEAR;
            } else if (value.equalsIgnoreCase("downfall")) {
                return (T) WeatherTypes.DOWNFALL;
            }
        }

        if (typeClass.isAssignableFrom(CreateModeType.class)) {
            if (value.equalsIgnoreCase("undefined")) {
                return (T) CreateModeTypes.UNDEFINED;
            } else if (value.equalsIgnoreCase("area")) {
                return (T) CreateModeTypes.AREA;
            } else if (value.equalsIgnoreCase("volume")) {
                return (T) CreateModeTypes.VOLUME;
            }
        }

        // Reached for types not covered above and for unmatched Boolean, game mode, weather and
        // create mode strings.
        return null;
    }
}
