/*
 * Holds one player's session state and works out claim figures when asked. The initial block
 * grant, the accrual rate, levels, limits, rates and costs are not stored. Each is read as an
 * option for the player's subject, scoped to the current claim or to a claim type. Owned claims
 * are found by scanning every world's claim manager, so counts, costs and limits are recomputed on
 * each call. Snapshots sit in a concurrent map sorted by group name, claim groups in a map kept by
 * storage, and deleting a snapshot saves the player data at once.
 */
package com.ralrolix;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimManager;
import com.ralrolix.gui.inventory.InventoryGui;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.storage.BaseStorage;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * What the plug-in keeps for one player: menu state, typed input, user snapshots, and the claim
 * block figures, which come from options set for the player.
 */
public class GDPlayerData {

    private final UUID playerUniqueId;
    /**
     * Sorted by group name and open to concurrent access; the inner maps are supplied by whoever
     * adds snapshots, and deleteSnapshot removes an inner map once it empties.
     */
    private final Map<String, Map<String, ClaimSnapshot>> claimSnapshots = new ConcurrentSkipListMap<>();
    /**
     * Accrued and bonus blocks are the only claim-block counts kept on this object; their setters
     * take any int, negatives included, and both feed getRemainingClaimBlocks.
     */
    private int accruedClaimBlocks;
    private int bonusClaimBlocks;
    /**
     * Created on first use by getInventoryGui and then reused, so the menu keeps its state between
     * calls.
     */
    private InventoryGui inventoryGui;

    public boolean inventoryGuiEnabled = true;
    /**
     * Read by canIgnoreClaim; for admin claims either this or canManageAdminClaims is enough.
     */
    public boolean ignoreClaims = false;
    public boolean canManageAdminClaims = false;
    public String commandInput;
    public Consumer<CommandSender> commandConsumer;
    public Instant commandInputTimestamp;
    /**
     * Written by getCachedClaim and read by getOptionClaim, so option lookups follow the claim of
     * the last cached location until the next lookup replaces it.
     */
    public GDClaim currentClaim;

    public GDPlayerData(UUID playerUniqueId) {
        this.playerUniqueId = playerUniqueId;
    }

    public UUID getUniqueId() {
        return this.playerUniqueId;
    }

    public GDPermissionUser getSubject() {
        // Resolved through the holder cache on every call, which creates the user if absent; the
        // subject is not kept in a field.
        return PermissionHolderCache.getInstance().getOrCreateUser(this.playerUniqueId);
    }

    public InventoryGui getInventoryGui() {
        if (this.inventoryGui == null) {
            this.inventoryGui = new InventoryGui();
        }
        return this.inventoryGui;
    }

    /**
     * The claim at the location, which also becomes the player's current claim.
     */
    public GDClaim getCachedClaim(Location location) {
        // The location must carry a world, since that world's id selects the claim manager.
        final GDClaimManager claimManager = RalroLixPlugin.getInstance().dataStore.getClaimWorldManager(location.getWorld().getUID());
        this.currentClaim = claimManager.getClaimAt(location);
        return this.currentClaim;
    }

    public boolean canIgnoreClaim(GDClaim claim) {
        // A null claim is treated as a non-admin claim. Example: with ignoreClaims false and
        // canManageAdminClaims true, an admin claim gives true and any other claim gives false.
        if (claim != null && claim.isAdminClaim()) {
            return this.ignoreClaims || this.canManageAdminClaims;
        }
        return this.ignoreClaims;
    }

    /**
     * User snapshots by group ("_root_" for none), then by name.
     */
    public Map<String, Map<String, ClaimSnapshot>> getClaimSnapshots() {
        return this.claimSnapshots;
    }

    public boolean deleteSnapshot(String group, String name) {
        // Null maps to the root key, so ungrouped snapshots can be deleted without a group name.
        final String snapshotGroup = group == null ? "_root_" : group;
        final Map<String, ClaimSnapshot> snapshots = this.claimSnapshots.get(snapshotGroup);
        // Returns false without saving when the group is missing or holds no snapshot of that
        // name.
        if (snapshots == null || snapshots.remove(name) == null) {
            return false;
        }
        // Dropping an emptied group keeps the outer map free of empty entries.
        if (snapshots.isEmpty()) {
            this.claimSnapshots.remove(snapshotGroup);
        }
        // The whole player data is written out once for each successful delete.
        RalroLixPlugin.getInstance().dataStore.savePlayerData(this);
        return true;
    }

    /**
     * The player's claim groups by name: the map the storage keeps for the player.
     */
    public Map<String, ClaimGroup> getClaimGroupsByName() {
        // Created on the first call and kept in the storage's shared map, so later calls return
        // the same live map and edits to it are what storage sees.
        return BaseStorage.PLAYER_CLAIMGROUPS_BY_NAME.computeIfAbsent(this.playerUniqueId, k -> new ConcurrentSkipListMap<>());
    }

    /**
     * Every claim the player owns, children included.
     */
    /**
     * The claims the player owns, without their subdivisions.
     */
    public Set<Claim> getClaims() {
        final Set<Claim> claims = new LinkedHashSet<>();
        for (GDClaim claim : this.getInternalClaims()) {
            // A claim counts as top-level when its parent is empty; the LinkedHashSet keeps the
            // scan order.
            if (!claim.getParent().isPresent()) {
                claims.add(claim);
            }
        }
        return claims;
    }

    public Set<GDClaim> getInternalClaims() {
        final Set<GDClaim> claims = new LinkedHashSet<>();
        // Scans every claim in every world on each call; getClaims, getTotalClaimsCost,
        // getTotalTax and canCreateClaim each repeat this scan.
        for (GDClaimManager claimManager : RalroLixPlugin.getInstance().dataStore.getClaimWorldManagers()) {
            for (GDClaim claim : claimManager.getAllClaims()) {
                // The player's id is the receiver, so a claim with a null owner simply fails to
                // match.
                if (this.playerUniqueId.equals(claim.getOwnerUniqueId())) {
                    claims.add(claim);
                }
            }
        }
        return claims;
    }

    private GDClaim getOptionClaim() {
        // Scope for option lookups: the current claim first, then the wilderness of the online
        // player's world, then the wilderness of the first manager the store yields, and null when
        // there are no managers.
        if (this.currentClaim != null) {
            return this.currentClaim;
        }
        final Player player = this.getSubject().getOnlinePlayer();
        if (player != null) {
            return RalroLixPlugin.getInstance().dataStore.getClaimWorldManager(player.getWorld().getUID()).getWildernessClaim();
        }
        // The loop returns on its first pass; it only serves an offline player with no current
        // claim.
        for (GDClaimManager claimManager : RalroLixPlugin.getInstance().dataStore.getClaimWorldManagers()) {
            return claimManager.getWildernessClaim();
        }
        return null;
    }

    private <T> T getOptionValue(Class<T> type, Option<T> option) {
        // Scoped through getOptionClaim, so the value can change with the claim the player was
        // last looked up in.
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(type), this.getSubject(), option, this.getOptionClaim());
    }

    private <T> T getOptionValue(Class<T> type, Option<T> option, ClaimType claimType) {
        // Scoped to a claim type instead of a claim, so the player's location plays no part.
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(type), this.getSubject(), option, claimType);
    }

    public int getInitialClaimBlocks() {
        // Unboxed to int, so the option lookup must yield a non-null value or this throws; the
        // same holds for the other int option getters.
        return this.getOptionValue(Integer.class, Options.INITIAL_BLOCKS);
    }

    public int getAccruedClaimBlocks() {
        return this.accruedClaimBlocks;
    }

    public void setAccruedClaimBlocks(int blocks) {
        this.accruedClaimBlocks = blocks;
    }

    public int getBonusClaimBlocks() {
        return this.bonusClaimBlocks;
    }

    public void setBonusClaimBlocks(int blocks) {
        this.bonusClaimBlocks = blocks;
    }

    public int getBlocksAccruedPerHour() {
        return this.getOptionValue(Integer.class, Options.BLOCKS_ACCRUED_PER_HOUR);
    }

    public int getMaxAccruedClaimBlocks() {
        return this.getOptionValue(Integer.class, Options.MAX_ACCRUED_BLOCKS);
    }

    /**
     * The claim blocks the player's claims use: the blocks of every owned claim that needs claim
     * blocks, subdivisions excluded.
     */
    public int getTotalClaimsCost() {
        int total = 0;
        for (GDClaim claim : this.getInternalClaims()) {
            // Subdivisions and claims whose data needs no claim blocks add nothing to the total.
            if (!claim.isSubdivision() && claim.getData().requiresClaimBlocks()) {
                total += claim.getClaimBlocks();
            }
        }
        return total;
    }

    public int getRemainingClaimBlocks() {
        // Example: initial 100, accrued 50 and bonus 20, with claims costing 120, leave 50; the
        // result goes negative when claims cost more than the player has.
        return this.getInitialClaimBlocks() + this.getAccruedClaimBlocks() + this.getBonusClaimBlocks() - this.getTotalClaimsCost();
    }

    /**
     * The most blocks the player may claim, or -1 when no option limits it.
     */
    public int getMaxClaimableBlocks() {
        return -1;
    }

    public int getMinClaimLevel() {
        return this.getOptionValue(Integer.class, Options.MIN_LEVEL);
    }

    public int getMaxClaimLevel() {
        return this.getOptionValue(Integer.class, Options.MAX_LEVEL);
    }

    /**
     * How many claims of the type the player may create; negative means no limit.
     */
    public int getCreateClaimLimit(ClaimType type) {
        return this.getOptionValue(Integer.class, Options.CREATE_LIMIT, type);
    }

    public double getAbandonedReturnRatio(ClaimType type) {
        return this.getOptionValue(Double.class, Options.ABANDON_RETURN_RATIO, type);
    }

    public double getTaxRate(ClaimType type) {
        return this.getOptionValue(Double.class, Options.TAX_RATE, type);
    }

    /**
     * The tax the player's claims owe: each claim's blocks at its tax rate, and nothing without an
     * economy.
     */
    public double getTotalTax() {
        // Returns before any option lookup or claim scan when economy mode is off.
        if (!RalroLixPlugin.getInstance().isEconomyModeEnabled()) {
            return 0;
        }
        double total = 0;
        for (GDClaim claim : this.getInternalClaims()) {
            total += claim.getClaimBlocks() * GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Double.class), this.getSubject(), Options.TAX_RATE, claim);
        }
        return total;
    }

    public int getRentalLimit() {
        return this.getOptionValue(Integer.class, Options.RENT_LIMIT);
    }

    public double getInternalEconomyBlockCost() {
        return this.getOptionValue(Double.class, Options.ECONOMY_BLOCK_COST);
    }

    public double getEconomyClaimBlockReturn() {
        return this.getOptionValue(Double.class, Options.ECONOMY_BLOCK_SELL_RETURN);
    }

    /**
     * Whether the player may create another basic claim: the create permission, and fewer basic
     * claims than the create limit when one is set. With sendMessage the player is told why not.
     */
    public boolean canCreateClaim(Player player, boolean sendMessage) {
        // The permission check comes first, so a player without it gets the permission message and
        // never the limit message.
        if (!player.hasPermission("ralrolix.user.claim.create.base")) {
            if (sendMessage) {
                RalroLixPlugin.sendMessage(player, MessageCache.getInstance().PERMISSION_CLAIM_CREATE);
            }
            return false;
        }
        final int limit = this.getCreateClaimLimit(ClaimTypes.BASIC);
        // A negative limit skips the count; a limit of 0 refuses every basic claim, because a
        // count of 0 already reaches it.
        if (limit < 0) {
            return true;
        }
        int count = 0;
        // Counts basic claims in all worlds; == works because ClaimTypes keeps one shared instance
        // per type.
        for (GDClaim claim : this.getInternalClaims()) {
            if (claim.getType() == ClaimTypes.BASIC) {
                count++;
            }
        }
        // Example: a limit of 3 refuses a player with 3 basic claims and allows one with 2.
        if (count >= limit) {
            if (sendMessage) {
                // The text comes from the claim-create-limit message, with the limit and the basic
                // type's name filled in.
                RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("claim-create-limit", ImmutableMap.of(
                        "limit", limit, "type", ClaimTypes.BASIC.getName())));
            }
            return false;
        }
        return true;
    }
}
