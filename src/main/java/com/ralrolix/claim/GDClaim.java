/*
 * Models one claim: a box between two corners in a world, with a type, an optional owner, a
 * settings object and a place in a tree of parents and children. Trust checks walk from the claim
 * up through its parents for as long as each claim inherits. Option lookups and snapshots go to
 * the permission utility and the plugin's data store. setParent keeps the parent link in step with
 * the parent's child set, and because the constructor calls it, creating a claim with a parent
 * registers it as a child at once. Equality and hashing use only the claim id.
 */
package com.ralrolix.claim;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.CatalogType;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class GDClaim implements Claim {

    /**
     * Trust levels from lowest to highest. isUserTrusted scans from the asked level upward, so
     * being in a higher set grants every lower level, and reordering this list changes who is
     * trusted.
     */
    private static final List<TrustType> TRUST_LEVELS = List.of(TrustTypes.ACCESSOR, TrustTypes.RESIDENT, TrustTypes.CONTAINER, TrustTypes.BUILDER, TrustTypes.MANAGER);

    /**
     * The constructor stores the corners as per-axis min and max; contains and getClaimBlocks rely
     * on lesser being at or below greater on each axis.
     */
    public Vector3i lesserBoundaryCorner;
    public Vector3i greaterBoundaryCorner;
    private final UUID uniqueId;
    private final UUID worldUniqueId;
    private final UUID ownerUniqueId;
    private final ClaimType type;
    private final GDClaimData claimData;
    private final Context context;
    private final String friendlyIdentifier;
    /**
     * A concurrent sorted map, so snapshots list in key order and can be changed while being read
     * elsewhere.
     */
    private final Map<String, ClaimSnapshot> snapshots = new ConcurrentSkipListMap<>();
    /**
     * Insertion-ordered and not synchronized; only setParent changes it.
     */
    private final Set<GDClaim> children = new LinkedHashSet<>();
    private GDClaim parent;
    private ClaimGroup claimGroup;

    /**
     * Starts with fresh settings built from the type alone and with no friendly identifier.
     */
    public GDClaim(UUID worldUniqueId, Vector3i lesserBoundaryCorner, Vector3i greaterBoundaryCorner, UUID uniqueId, ClaimType type, UUID ownerUniqueId, GDClaim parent) {
        this(worldUniqueId, lesserBoundaryCorner, greaterBoundaryCorner, uniqueId, type, ownerUniqueId, parent,
                new GDClaimData.DataBuilder().claimType(type).build(), null);
    }

    public GDClaim(UUID worldUniqueId, Vector3i lesserBoundaryCorner, Vector3i greaterBoundaryCorner, UUID uniqueId, ClaimType type, UUID ownerUniqueId, GDClaim parent,
            GDClaimData claimData, String friendlyIdentifier) {
        this.worldUniqueId = worldUniqueId;
        // min and max work per axis, so corners given in any order form a proper box: (5,70,-3)
        // and (1,60,8) become lesser (1,60,-3) and greater (5,70,8).
        this.lesserBoundaryCorner = lesserBoundaryCorner.min(greaterBoundaryCorner);
        this.greaterBoundaryCorner = lesserBoundaryCorner.max(greaterBoundaryCorner);
        this.uniqueId = uniqueId;
        this.type = type;
        // Admin and wilderness claims never keep an owner id, whatever was passed in.
        this.ownerUniqueId = type == ClaimTypes.ADMIN || type == ClaimTypes.WILDERNESS ? null : ownerUniqueId;
        this.claimData = claimData;
        // The settings take the claim's type, so both agree even when the settings were built
        // elsewhere.
        this.claimData.setType(type);
        this.friendlyIdentifier = friendlyIdentifier;
        // A context keyed "gd_claim" with the claim id, which getOptionValue adds to its lookups
        // for this claim.
        this.context = new Context("gd_claim", uniqueId.toString());
        // Runs last, after every field is set, because it adds this object to the parent's child
        // set, which hashes by the id.
        this.setParent(parent);
    }

    /**
     * Moves the claim between parents: it is first taken out of the old parent's children and then
     * added to the new parent's; passing null detaches it. The method is package-private, so only
     * code in this package can rewire the tree.
     */
    void setParent(GDClaim parent) {
        if (this.parent != null) {
            this.parent.children.remove(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public UUID getWorldUniqueId() {
        return this.worldUniqueId;
    }

    @Override
    public UUID getOwnerUniqueId() {
        return this.ownerUniqueId;
    }

    @Override
    public ClaimType getType() {
        return this.type;
    }

    public GDClaimData getData() {
        return this.claimData;
    }

    public World getWorld() {
        return Bukkit.getWorld(this.worldUniqueId);
    }

    /**
     * The identifier a claim may be given besides its id, or null when it has none.
     */
    public String getFriendlyIdentifier() {
        return this.friendlyIdentifier;
    }

    @Override
    public boolean isAdminClaim() {
        return this.type == ClaimTypes.ADMIN;
    }

    @Override
    public boolean isWilderness() {
        return this.type == ClaimTypes.WILDERNESS;
    }

    public boolean isSubdivision() {
        return this.type == ClaimTypes.SUBDIVISION;
    }

    public boolean isCuboid() {
        return this.claimData.isCuboid();
    }

    public Context getContext() {
        return this.context;
    }

    public Context getPermissionContext() {
        return this.context;
    }

    public Context getDefaultTypeContext() {
        return new Context("gd_claim_default", this.type.getName());
    }

    public Context getOverrideTypeContext() {
        return new Context("gd_claim_override", this.type.getName());
    }

    /**
     * Uses the world's name when Bukkit has that world and falls back to the world id text when it
     * does not.
     */
    public Context getWorldContext() {
        final World world = this.getWorld();
        return new Context("world", world == null ? this.worldUniqueId.toString() : world.getName());
    }

    public Optional<Component> getDisplayNameComponent() {
        return this.claimData.getDisplayNameComponent();
    }

    public Component getFriendlyNameType() {
        return this.getFriendlyNameType(false);
    }

    /**
     * Picks the title for the claim type, with the basic title for any other type. With upper set,
     * the title is serialized to plain text, upper-cased and given the root style again, so any
     * separate styles on children are lost: a title "Admin" becomes "ADMIN" in the root's style.
     */
    public Component getFriendlyNameType(boolean upper) {
        final MessageCache cache = MessageCache.getInstance();
        final Component name;
        if (this.type == ClaimTypes.ADMIN) {
            name = cache.TITLE_ADMIN;
        } else if (this.type == ClaimTypes.SUBDIVISION) {
            name = cache.TITLE_SUBDIVISION;
        } else if (this.type == ClaimTypes.TOWN) {
            name = cache.TITLE_TOWN;
        } else if (this.type == ClaimTypes.WILDERNESS) {
            name = cache.TITLE_WILDERNESS;
        } else {
            name = cache.TITLE_BASIC;
        }
        if (!upper) {
            return name;
        }
        return Component.text(PlainTextComponentSerializer.plainText().serialize(name).toUpperCase(Locale.ROOT)).style(name.style());
    }

    /**
     * Admin claims show the admin label, and other claims without an owner id show the wilderness
     * title; otherwise the owner's name comes from the holder cache.
     */
    public Component getOwnerDisplayName() {
        if (this.isAdminClaim()) {
            return MessageCache.getInstance().LABEL_ADMIN;
        }
        if (this.ownerUniqueId == null) {
            return MessageCache.getInstance().TITLE_WILDERNESS;
        }
        return Component.text(PermissionHolderCache.getInstance().getOrCreateUser(this.ownerUniqueId).getName());
    }

    /**
     * Null when the claim has no owner id; otherwise the data store returns the owner's data,
     * creating it if needed.
     */
    public GDPlayerData getOwnerPlayerData() {
        if (this.ownerUniqueId == null) {
            return null;
        }
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.ownerUniqueId);
    }

    /**
     * Asks the permission manager for the MIN_LEVEL option for the owner, or for the admin or
     * world user when there is no owner.
     */
    public int getOwnerMinClaimLevel() {
        final GDPermissionHolder holder = this.ownerUniqueId != null ? PermissionHolderCache.getInstance().getOrCreateUser(this.ownerUniqueId)
                : this.isAdminClaim() ? RalroLixPlugin.ADMIN_USER : RalroLixPlugin.WORLD_USER;
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), holder, Options.MIN_LEVEL, this);
    }

    /**
     * The blocks the claim counts against its owner: its area, or its volume when claim blocks are
     * counted by volume.
     */
    public int getClaimBlocks() {
        // Both edge blocks count, hence the +1. Corners at x 0 and 9 and z 0 and 4 give 10 by 5,
        // or 50 blocks; with a y span of 60 to 69 in volume mode they give 500.
        final int width = this.greaterBoundaryCorner.getX() - this.lesserBoundaryCorner.getX() + 1;
        final int length = this.greaterBoundaryCorner.getZ() - this.lesserBoundaryCorner.getZ() + 1;
        if (RalroLixPlugin.CLAIM_BLOCK_SYSTEM == ClaimBlockSystem.VOLUME) {
            return width * length * (this.greaterBoundaryCorner.getY() - this.lesserBoundaryCorner.getY() + 1);
        }
        return width * length;
    }

    /**
     * All bounds are inclusive. y is checked only for cuboid claims, so a claim that is not cuboid
     * contains every height within its x and z range.
     */
    public boolean contains(int x, int y, int z) {
        return x >= this.lesserBoundaryCorner.getX() && x <= this.greaterBoundaryCorner.getX()
                && z >= this.lesserBoundaryCorner.getZ() && z <= this.greaterBoundaryCorner.getZ()
                && (!this.isCuboid() || y >= this.lesserBoundaryCorner.getY() && y <= this.greaterBoundaryCorner.getY());
    }

    public GDEconomyData getEconomyData() {
        return this.claimData.getEconomyData();
    }

    @Override
    public ClaimGroup getClaimGroup() {
        return this.claimGroup;
    }

    public void setClaimGroup(ClaimGroup claimGroup) {
        this.claimGroup = claimGroup;
    }

    /**
     * Empty for a top-level claim.
     */
    public Optional<Claim> getParent() {
        return Optional.ofNullable(this.parent);
    }

    /**
     * The parents whose settings this claim takes, nearest first: each one as long as the claim
     * below it inherits from its parent.
     */
    public List<Claim> getInheritedParents() {
        // Stops at the first claim that does not inherit, even if claims above it do: when a child
        // inherits but its parent does not, only that parent is listed.
        final List<Claim> parents = new ArrayList<>();
        GDClaim current = this;
        while (current.parent != null && current.claimData.doesInheritParent()) {
            parents.add(current.parent);
            current = current.parent;
        }
        return parents;
    }

    @Override
    public Set<Claim> getChildren(boolean recursive) {
        // Depth first and in insertion order, so each child comes before its own descendants. A
        // new set is returned each time, so adding to it does not change the tree.
        final Set<Claim> result = new LinkedHashSet<>();
        for (GDClaim child : this.children) {
            result.add(child);
            if (recursive) {
                result.addAll(child.getChildren(true));
            }
        }
        return result;
    }

    public Claim getRentedClaim() {
        return null;
    }

    public void invalidateAllCache() {
    }

    public boolean isUserTrusted(Player player, TrustType type) {
        return this.isUserTrusted(player.getUniqueId(), type);
    }

    /**
     * The owner and players who ignore claims have every trust. Others need their id in the set of
     * the asked level or of a higher one (accessor, resident, container, builder, manager), here or
     * in a parent this claim inherits from.
     */
    public boolean isUserTrusted(UUID uniqueId, TrustType type) {
        // The owner passes at once, as does any request for NONE trust.
        if (uniqueId.equals(this.ownerUniqueId) || type == TrustTypes.NONE) {
            return true;
        }
        // The ignore-claims check is skipped when no plugin instance exists, so the trust sets
        // alone decide.
        if (RalroLixPlugin.getInstance() != null) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(uniqueId);
            if (playerData.canIgnoreClaim(this)) {
                return true;
            }
        }
        GDClaim current = this;
        while (current != null) {
            // indexOf gives -1 for a type not in the list, which skips the loop, and the size
            // bound ends the scan after the manager level. Asking for BUILDER checks the builder
            // set and then the manager set.
            for (int level = TRUST_LEVELS.indexOf(type); level >= 0 && level < TRUST_LEVELS.size(); level++) {
                if (current.getTrustSet(TRUST_LEVELS.get(level)).contains(uniqueId)) {
                    return true;
                }
            }
            // Moves to the parent only when the current claim inherits, and the owner of that
            // parent is then trusted in the child.
            current = current.claimData.doesInheritParent() ? current.parent : null;
            if (current != null && uniqueId.equals(current.ownerUniqueId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any type other than the first four maps to the manager set.
     */
    private Set<UUID> getTrustSet(TrustType type) {
        if (type == TrustTypes.ACCESSOR) {
            return this.claimData.getAccessors();
        }
        if (type == TrustTypes.RESIDENT) {
            return this.claimData.getResidents();
        }
        if (type == TrustTypes.CONTAINER) {
            return this.claimData.getContainers();
        }
        if (type == TrustTypes.BUILDER) {
            return this.claimData.getBuilders();
        }
        return this.claimData.getManagers();
    }

    /**
     * Null when the player may edit the claim: its owner, a manager, a player who ignores claims,
     * or for an admin claim a holder of the admin claim permission. Otherwise the reason.
     */
    public Component allowEdit(Player player) {
        // Manager trust covers owners and players who ignore claims, because isUserTrusted grants
        // them every level.
        if (this.isUserTrusted(player, TrustTypes.MANAGER)) {
            return null;
        }
        if (this.isAdminClaim() && player.hasPermission("ralrolix.admin.claim.command.admin")) {
            return null;
        }
        return MessageCache.getInstance().PERMISSION_EDIT_CLAIM;
    }

    /**
     * The option's value stored for the holder under the contexts, with the claim's context in
     * place of any default type context; else the option's default. Catalog values are given by
     * name.
     */
    public Object getOptionValue(Option<?> option, GDPermissionHolder holder, Set<Context> contexts) {
        // Works on a copy, so the caller's set is left unchanged. Dropping the default type
        // context and adding this claim's context ties the lookup to this claim: {world=x,
        // gd_claim_default=basic} becomes {world=x, gd_claim=<id>}.
        final Set<Context> optionContexts = new HashSet<>(contexts);
        optionContexts.removeIf(context -> context.getKey().equals("gd_claim_default"));
        optionContexts.add(this.context);
        // Reads persistent permission data only.
        final String value = PermissionUtil.getInstance().getOptionValue(holder, option.getPermission(), optionContexts, PermissionDataType.PERSISTENT);
        if (value != null) {
            return value;
        }
        final Object defaultValue = option.getDefaultValue();
        // A catalog default is given by its getName and any other default by its string form, so
        // TAX_RATE with nothing stored gives "1.0"; the result is a String either way.
        return defaultValue instanceof CatalogType ? ((CatalogType) defaultValue).getName() : String.valueOf(defaultValue);
    }

    /**
     * Snapshot names map to snapshots; a snapshot in a group is kept as "group:name".
     */
    public Map<String, ClaimSnapshot> getSnapshots() {
        return this.snapshots;
    }

    /**
     * Takes a snapshot of what the settings ask for and keeps it in the store of its type: this
     * claim's, the user's, or the admin or public one. Null when it has no store to go to.
     */
    public ClaimSnapshot createSnapshot(String name, Component description, SnapshotCreateSettings settings) {
        // The snapshot is built before its store is chosen, so it is made even when a user
        // snapshot has no user and null is returned.
        final GDClaimSnapshot snapshot = this.takeSnapshot(name, description, settings);
        final String group = settings.getGroup();
        final BaseStorage storage = RalroLixPlugin.getInstance().dataStore;
        if (settings.getType() == ClaimSnapshotTypes.USER) {
            if (settings.getUser() == null) {
                return null;
            }
            final GDPlayerData playerData = storage.getOrCreatePlayerData(settings.getUser());
            // The user, admin and public stores nest snapshots in maps under the group name, or
            // under "_root_" when there is no group, and each change is saved right away.
            playerData.getClaimSnapshots().computeIfAbsent(group == null ? "_root_" : group, k -> new ConcurrentSkipListMap<>()).put(name, snapshot);
            storage.savePlayerData(playerData);
        } else if (settings.getType() == ClaimSnapshotTypes.ADMIN) {
            BaseStorage.ADMIN_SNAPSHOTS.computeIfAbsent(group == null ? "_root_" : group, k -> new ConcurrentSkipListMap<>()).put(name, snapshot);
            storage.saveAdminSnapshots();
        } else if (settings.getType() == ClaimSnapshotTypes.PUBLIC) {
            BaseStorage.PUBLIC_SNAPSHOTS.computeIfAbsent(group == null ? "_root_" : group, k -> new ConcurrentSkipListMap<>()).put(name, snapshot);
            storage.savePublicSnapshots();
        } else {
            // Claim snapshots use one flat map instead, keyed "group:name" or just the name; a
            // snapshot with the same key is replaced.
            this.snapshots.put(group == null ? name : group + ":" + name, snapshot);
            storage.saveClaim(this);
        }
        return snapshot;
    }

    /**
     * Copies only what the settings ask for: the claim settings (with trust only if asked),
     * permissions and options. When children is set, it recurses into each direct child with the
     * same name and settings, so the whole subtree is captured, keyed by child id.
     */
    private GDClaimSnapshot takeSnapshot(String name, Component description, SnapshotCreateSettings settings) {
        final GDClaimSnapshot.SnapshotBuilder builder = new GDClaimSnapshot.SnapshotBuilder()
                .name(name)
                .description(description)
                .creatorClaimUniqueId(this.uniqueId);
        if (settings.copyClaimSettings()) {
            builder.claimData(this.claimData.copy(settings.copyTrust()));
        }
        if (settings.copyPermissions()) {
            builder.permissions(PermissionUtil.getInstance().getClaimPermissions(this));
        }
        if (settings.copyOptions()) {
            builder.options(PermissionUtil.getInstance().getClaimOptions(this));
        }
        final GDClaimSnapshot snapshot = builder.build();
        if (settings.children()) {
            final Map<UUID, ClaimSnapshot> childrenSnapshots = new LinkedHashMap<>();
            for (GDClaim child : this.children) {
                childrenSnapshots.put(child.uniqueId, child.takeSnapshot(name, description, settings));
            }
            snapshot.childrenSnapshots = childrenSnapshots;
        }
        return snapshot;
    }

    /**
     * Takes the full key as stored in the claim's map, so a grouped snapshot needs "group:name".
     * The claim is saved only when something was removed.
     */
    public boolean deleteSnapshot(String name) {
        final boolean removed = this.snapshots.remove(name) != null;
        if (removed) {
            RalroLixPlugin.getInstance().dataStore.saveClaim(this);
        }
        return removed;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity rests on the claim id alone, so two objects for the same id count as one in the
        // child set.
        return obj instanceof GDClaim && ((GDClaim) obj).uniqueId.equals(this.uniqueId);
    }

    @Override
    public int hashCode() {
        return this.uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return this.type.getName() + " claim " + this.uniqueId;
    }
}
