/*
 * Builds and opens a two-row chest menu that summarizes a player's claim blocks, limits, taxes and
 * economy values. The menu frame, its click and open/close hooks and the back button are set up on
 * the calling thread. The claim list and lore lines are then assembled on the plugin executor,
 * where the info icon and, if a claim was given, a trust icon are added. Only after those items
 * are in place is opening handed back to the Bukkit scheduler. Until that scheduled task runs, the
 * player sees nothing.
 */
package com.ralrolix.gui.inventory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.gui.GDIcon;
import com.ralrolix.internal.util.NMSUtil;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.lib.triumphteam.gui.builder.item.ItemBuilder;
import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;
import com.ralrolix.lib.triumphteam.gui.guis.Gui;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.TextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public class InventoryGuiPlayer {

    /**
     * The claim may be null; it is checked before the current tax rate is looked up and before the
     * trust icon is added. The method returns before the menu is shown, because the real work is
     * queued on the executor.
     */
    public void loadMenu(Player player, GDClaim claim, GDPlayerData playerData) {
        final BaseGui GUI_MAIN_PLAYER = Gui.gui()
                .title(MessageCache.getInstance().LABEL_PLAYER)
                .rows(2)
                .create();
        final Map<String, Icon> iconMap = playerData.getInventoryGui().getConfig().getIconMap("playerinfo");
        // Cancels clicks in the menu's own inventory so icons cannot be taken out. Clicks in the
        // player's inventory, and events whose clicked inventory is null, are left alone.
        GUI_MAIN_PLAYER.setDefaultClickAction(event -> {
            if (event.getClickedInventory() != null && event.getClickedInventory().getType() != InventoryType.PLAYER) {
                event.setCancelled(true);
            }
        });
        // The key "main_player" is passed to the shared open handler; the close handler receives
        // only the player and the menu.
        GUI_MAIN_PLAYER.setOpenGuiAction(event -> {
            playerData.getInventoryGui().handleGuiOpenEvent(player, GUI_MAIN_PLAYER, "main_player");
        });
        GUI_MAIN_PLAYER.setCloseGuiAction(event -> {
            playerData.getInventoryGui().handleGuiCloseEvent(player, GUI_MAIN_PLAYER);
        });

        // The back icon falls back to STONE when no material is resolved, and it goes to row 2,
        // column 1. That slot is set explicitly, so later addItem calls fill the free slots around
        // it.
        final Icon backIcon = playerData.getInventoryGui().getBackIcon();
        final ItemStack backMaterial = playerData.getInventoryGui().getIconMaterial(backIcon, Material.STONE);
        GUI_MAIN_PLAYER.setItem(2, 1, ItemBuilder.from(backMaterial)
            .name(backIcon.getTitle())
            .flags(((GDIcon) backIcon).getItemFlags())
            .lore(backIcon.getLore())
            .glow(backIcon.isEnchanted())
            .asGuiItem(action -> {
                playerData.getInventoryGui().prevMenu(player, GUI_MAIN_PLAYER);
            })
        );

        // Everything below runs off the calling thread; only the final open call is scheduled back
        // through Bukkit.
        RalroLixPlugin.getInstance().executor.execute(() -> {
            boolean useGlobalData = BaseStorage.USE_GLOBAL_PLAYER_STORAGE;
            // get all claims for all worlds in a global storage.
            // if not global, get current world claims
            List<Claim> claimList = new ArrayList<>();
            // With global player storage, every internal claim is counted. Otherwise only claims
            // whose world UUID matches the player's current world are counted. The resulting size
            // feeds the claim total line only.
            for (Claim playerClaim : playerData.getInternalClaims()) {
                if (useGlobalData) {
                    claimList.add(playerClaim);
                    continue;
                }

                if (playerClaim.getWorldUniqueId().equals(player.getWorld().getUID())) {
                    claimList.add(playerClaim);
                }
            }

            int defaultMinWorldHeight = NMSUtil.getInstance().getDefaultWorldMinHeight();
            int defaultWorldHeight = NMSUtil.getInstance().getDefaultWorldMaxHeight();

            // Divides remaining claim blocks by 65536 in VOLUME mode and by 256 otherwise. For
            // example, 1000 remaining blocks in the non-volume mode gives 3.90625, which the
            // rounding below turns into 3.91.
            final double claimableChunks = RalroLixPlugin.CLAIM_BLOCK_SYSTEM == ClaimBlockSystem.VOLUME ? 
                    playerData.getRemainingClaimBlocks() / 65536.0 : playerData.getRemainingClaimBlocks() / 256.0;
            // The total adds initial, accrued and bonus blocks only; remaining blocks and the cost
            // of existing claims are not part of it.
            final Component totalBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-total", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getInitialClaimBlocks() + playerData.getAccruedClaimBlocks() + playerData.getBonusClaimBlocks())));
            final Component totalClaimableChunkText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-chunk-total", 
                    ImmutableMap.of("amount", String.valueOf(Math.round(claimableChunks * 100.0) / 100.0)));
            final Component totalClaimText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-total", 
                    ImmutableMap.of("amount", claimList.size(), "block_amount", playerData.getTotalClaimsCost()));
            final List<Component> loreComponents = Lists.newArrayList();
            final int townLimit = playerData.getCreateClaimLimit(ClaimTypes.TOWN);
            final int basicLimit = playerData.getCreateClaimLimit(ClaimTypes.BASIC);
            final int subLimit = playerData.getCreateClaimLimit(ClaimTypes.SUBDIVISION);
            // A negative limit is shown as the infinity sign; zero and positive limits are shown
            // as numbers.
            final String townLimitText = townLimit < 0 ? "\u221e" : String.valueOf(townLimit);
            final String basicLimitText = basicLimit < 0 ? "\u221e" : String.valueOf(basicLimit);
            final String subLimitText = subLimit < 0 ? "\u221e" : String.valueOf(subLimit);
            final Component claimCreateLimits = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-creation-limit", 
                    ImmutableMap.of("basic_limit", basicLimitText, 
                                    "sub_limit", subLimitText,
                                    "town_limit", townLimitText));
            // Italic is switched off on every lore line, because item lore is rendered italic by
            // default in Minecraft.
            loreComponents.add(claimCreateLimits.decoration(TextDecoration.ITALIC, false));
            int minClaimLevel = playerData.getMinClaimLevel();
            int maxClaimLevel = playerData.getMaxClaimLevel();
            // The level range line appears only when either bound differs from the default world
            // height range.
            if (minClaimLevel != defaultMinWorldHeight || maxClaimLevel != defaultWorldHeight) {
                final Component minMaxLevelText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-claim-level", 
                        ImmutableMap.of("level", playerData.getMinClaimLevel() + "-" + playerData.getMaxClaimLevel()));
                loreComponents.add(minMaxLevelText.decoration(TextDecoration.ITALIC, false));
            }
            double abandonReturnRatio = playerData.getAbandonedReturnRatio(ClaimTypes.BASIC);
            // The abandon return ratio is read for BASIC claims only, and the line is added only
            // when the ratio is not exactly 1.0.
            if (abandonReturnRatio != 1.0) {
                final Component abandonRatioText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-abandon-return-ratio", 
                        ImmutableMap.of("ratio", String.valueOf(playerData.getAbandonedReturnRatio(ClaimTypes.BASIC))));
                loreComponents.add(abandonRatioText.decoration(TextDecoration.ITALIC, false));
            }
            // The rent switch is read from the global config, while the tax switch below is read
            // from the config for the player's current world.
            if (RalroLixPlugin.getGlobalConfig().getData().economy.getRentCategory().rentSystem) {
                int rentalLimit = playerData.getRentalLimit();
                // A negative rental limit hides the line, while zero is still shown.
                if (rentalLimit >= 0) {
                    final Component rentalLimitText = MessageCache.getInstance().PLAYERINFO_UI_RENTAL_LIMIT
                            .color(NamedTextColor.WHITE)
                            .append(Component.text(": ")
                                    .append(Component.text(String.valueOf(playerData.getRentalLimit()))
                                    .color(NamedTextColor.GRAY)));
                    loreComponents.add(rentalLimitText.decoration(TextDecoration.ITALIC, false));
                }
            }
            loreComponents.add(totalClaimableChunkText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(totalClaimText.decoration(TextDecoration.ITALIC, false));
            if (RalroLixPlugin.getActiveConfig(player.getWorld().getUID()).getData().economy.taxSystem) {
                final Component townTaxRate = Component.text()
                    .append(MessageCache.getInstance().TITLE_TOWN.color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.TOWN)), NamedTextColor.GREEN)).build();
                final Component claimTaxRate = Component.text()
                    .append(MessageCache.getInstance().TITLE_BASIC.color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.BASIC)), NamedTextColor.GREEN))
                    .append(Component.space().append(MessageCache.getInstance().TITLE_SUBDIVISION).color(NamedTextColor.GRAY))
                    .append(TextHelper.SEPARATOR)
                    .append(Component.text(String.valueOf(playerData.getTaxRate(ClaimTypes.SUBDIVISION)), NamedTextColor.GREEN)).build();
                // The current tax rate is resolved through the permission option lookup only for a
                // non-null claim that is not wilderness. Otherwise taxRate stays null and that
                // line is skipped.
                String taxRate = null;
                if (claim != null && !claim.isWilderness()) {
                    double playerTaxRate = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), playerData.getSubject(), Options.TAX_RATE, claim);
                    taxRate = String.valueOf(playerTaxRate);
                }
                if (taxRate != null) {
                    final Component currentTaxRateText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-current-rate", 
                            ImmutableMap.of("rate", taxRate));
                    loreComponents.add(currentTaxRateText.decoration(TextDecoration.ITALIC, false));
                }
                final Component globalTownTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-global-town-rate", 
                        ImmutableMap.of("rate", townTaxRate));
                final Component globalClaimTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-global-claim-rate", 
                        ImmutableMap.of("rate", claimTaxRate.decoration(TextDecoration.ITALIC, false)));
                loreComponents.add(globalTownTaxText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(globalClaimTaxText.decoration(TextDecoration.ITALIC, false));
                double totalTax = playerData.getTotalTax();
                // The total tax line is skipped when the total is exactly zero. Otherwise it is
                // the currency symbol followed by two decimals, so 12.5 becomes the symbol plus
                // "12.50".
                if (totalTax != 0) {
                    final Component totalTaxText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-tax-total", 
                            ImmutableMap.of("amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", totalTax)));
                    loreComponents.add(totalTaxText.decoration(TextDecoration.ITALIC, false));
                }
            }
            // A bracketed blocks label separates the block figures from the lines above it.
            loreComponents.add(TextHelper.whiteOpenBracket.append(MessageCache.getInstance().LABEL_BLOCKS.color(NamedTextColor.AQUA)).append(TextHelper.whiteCloseBracket).decoration(TextDecoration.ITALIC, false));
            final Component initialBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-initial", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getInitialClaimBlocks())));
            final Component accruedBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-accrued", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getAccruedClaimBlocks()),
                    "block_amount", String.valueOf(playerData.getBlocksAccruedPerHour())));
            final Component maxAccruedBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-max-accrued", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getMaxAccruedClaimBlocks())));
            final Component bonusBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-bonus", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getBonusClaimBlocks())));
            final Component remainingBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-remaining", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getRemainingClaimBlocks())));
            // The purchase line takes its amount from the remaining claim blocks, the same value
            // as the remaining block line.
            final Component economyBlockAvailablePurchaseText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-available-purchase", 
                    ImmutableMap.of("amount", String.valueOf(playerData.getRemainingClaimBlocks())));
            final Component economyBlockCostText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-cost", 
                    ImmutableMap.of("amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", playerData.getInternalEconomyBlockCost())));
            final Component economyBlockSellReturnText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-economy-block-sell-return", 
                    ImmutableMap.of("amount", RalroLixPlugin.getGlobalConfig().getData().economy.currencySymbol + String.format("%.2f", playerData.getEconomyClaimBlockReturn())));
            // Lore order differs from construction order: accrued, max accrued, initial, bonus,
            // remaining, then total.
            loreComponents.add(accruedBlockText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(maxAccruedBlockText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(initialBlockText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(bonusBlockText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(remainingBlockText.decoration(TextDecoration.ITALIC, false));
            loreComponents.add(totalBlockText.decoration(TextDecoration.ITALIC, false));
            int maxClaimableBlocks = playerData.getMaxClaimableBlocks();
            // Only -1 suppresses the max claimable line; any other value, including other
            // negatives, is shown.
            if (maxClaimableBlocks != -1) {
                final Component maxClaimableBlockText = MessageConfig.MESSAGE_DATA.getMessage("playerinfo-ui-block-max-claimable", 
                        ImmutableMap.of("amount", String.valueOf(maxClaimableBlocks)));
                loreComponents.add(maxClaimableBlockText.decoration(TextDecoration.ITALIC, false));
            }
            // The three economy lines are always built above but appended only when economy mode
            // is enabled.
            if (RalroLixPlugin.getInstance().isEconomyModeEnabled()) {
                loreComponents.add(economyBlockCostText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(economyBlockSellReturnText.decoration(TextDecoration.ITALIC, false));
                loreComponents.add(economyBlockAvailablePurchaseText.decoration(TextDecoration.ITALIC, false));
            }

            // The info icon comes from the "playerinfo" icon map, with BOOK as the fallback
            // material. It uses the computed lore instead of the icon's own lore, and its click
            // action does nothing. addItem puts it in the first free slot.
            Icon icon = iconMap.get("info");
            ItemStack material = playerData.getInventoryGui().getIconMaterial(icon, Material.BOOK);
            GUI_MAIN_PLAYER.addItem(ItemBuilder.from(material)
                .name(icon.getTitle())
                .flags(((GDIcon) icon).getItemFlags())
                .glow(icon.isEnchanted())
                .amount(icon.getQuantity())
                .lore(loreComponents)
                .asGuiItem(action -> {})
            );

            // The trust icon is added only when a claim was passed in. Clicking it opens the trust
            // menu for that claim, with an empty string as the last argument.
            if (claim != null) {
                icon = iconMap.get("trust");
                material = playerData.getInventoryGui().getIconMaterial(icon, Material.STONE);
                GUI_MAIN_PLAYER.addItem(ItemBuilder.from(material)
                    .name(icon.getTitle())
                    .flags(((GDIcon) icon).getItemFlags())
                    .glow(icon.isEnchanted())
                    .lore(icon.getLore())
                    .amount(icon.getQuantity())
                    .asGuiItem(action -> {
                        playerData.getInventoryGui().INVENTORY_GUI_TRUST.loadMenu(player, claim, playerData, "");
                    })
                );
            }

            // For major versions below 17, opening is scheduled one tick later with runTaskLater.
            // Newer versions use runTask. Both paths open the menu on the server thread, not on
            // the executor.
            if (RalroLixPlugin.getMajorMinecraftVersion() < 17) {
                Bukkit.getScheduler().runTaskLater(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_MAIN_PLAYER.open(player), 1L);
            } else {
                Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> GUI_MAIN_PLAYER.open(player));
            }
        });
    }

}
