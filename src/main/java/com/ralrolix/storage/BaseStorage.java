/*
 * Loads all stored data into memory and writes it back one file at a time. load clears every
 * cache, then reads saved permissions, admin claim groups, the two snapshot files, each player
 * file and the claims of each loaded world. A world that is loaded later is read on first use
 * through getClaimWorldManager. The claims of a world are built parent-first from their files, so
 * each child links to a parent that already exists. Each save method rebuilds one whole file from
 * memory and returns without writing while the loading flag is set.
 */
package com.ralrolix.storage;

import com.ralrolix.GDPlayerData;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.permission.Context;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimData;
import com.ralrolix.claim.GDClaimManager;
import com.ralrolix.configuration.HoconConfig;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.ConfigurateException;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.util.PermissionUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Keeps the plug-in's data in HOCON files under {@code <dataFolder>/data}: claims per world,
 * player data, admin and public snapshots, admin claim groups and the saved permissions and
 * options. Everything is read at load, and each change is written when it is made.
 */
public class BaseStorage implements RalroLix.Core {

    /**
     * Admin snapshots by group name, then by snapshot name. The skip-list keeps group names
     * sorted, and a snapshot without a group sits under "_root_".
     */
    public static final Map<String, Map<String, ClaimSnapshot>> ADMIN_SNAPSHOTS = new ConcurrentSkipListMap<>();
    public static final Map<String, Map<String, ClaimSnapshot>> PUBLIC_SNAPSHOTS = new ConcurrentSkipListMap<>();
    /**
     * Admin claim groups by name. They are read from claimgroups-admin.conf and used by
     * createClaim to reconnect claims to their group.
     */
    public static final Map<String, ClaimGroup> ADMIN_CLAIMGROUPS_BY_NAME = new ConcurrentSkipListMap<>();
    /**
     * Per-player claim groups by name. createClaim and deletePlayerClaimGroup look groups up here
     * by the owning player's UUID.
     */
    public static final Map<UUID, Map<String, ClaimGroup>> PLAYER_CLAIMGROUPS_BY_NAME = new ConcurrentHashMap<>();
    /**
     * Preset descriptions, refilled by load from the presets folder.
     */
    public static final Map<String, PresetDescriptionConfig> PRESET_LANG = new ConcurrentHashMap<>();
    public static boolean USE_GLOBAL_PLAYER_STORAGE = true;

    /**
     * The anonymous TypeToken subclasses keep the full generic type, so the configuration library
     * can read and write nested maps.
     */
    @SuppressWarnings("serial")
    private static final TypeToken<Map<String, Map<String, ClaimSnapshot>>> GROUPED_SNAPSHOTS = new TypeToken<Map<String, Map<String, ClaimSnapshot>>>(){};
    @SuppressWarnings("serial")
    private static final TypeToken<Map<String, ClaimSnapshot>> SNAPSHOTS = new TypeToken<Map<String, ClaimSnapshot>>(){};
    @SuppressWarnings("serial")
    private static final TypeToken<Map<String, ClaimGroup>> CLAIM_GROUPS = new TypeToken<Map<String, ClaimGroup>>(){};
    /**
     * Saved permissions by holder, then by context set, then by permission name to value.
     */
    @SuppressWarnings("serial")
    private static final TypeToken<Map<String, Map<Set<Context>, Map<String, Boolean>>>> PERMISSIONS = new TypeToken<Map<String, Map<Set<Context>, Map<String, Boolean>>>>(){};
    /**
     * Saved options with the same nesting, each option's values held as a list of strings.
     */
    @SuppressWarnings("serial")
    private static final TypeToken<Map<String, Map<Set<Context>, Map<String, List<String>>>>> OPTIONS = new TypeToken<Map<String, Map<Set<Context>, Map<String, List<String>>>>>(){};

    private final Path dataFolder;
    private final Path dataPath;
    /**
     * One claim manager per world UUID, filled by loadWorld.
     */
    private final Map<UUID, GDClaimManager> claimWorldManagers = new ConcurrentHashMap<>();
    /**
     * Player data by player UUID, created on demand by getOrCreatePlayerData.
     */
    private final Map<UUID, GDPlayerData> playerDataMap = new ConcurrentHashMap<>();
    private Map<String, PresetConfig> presets = new LinkedHashMap<>();
    /**
     * True while files are being read. Every save method returns at once while it is set, so
     * objects built during a load do not write back to the files they came from.
     */
    private boolean loading;

    public BaseStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
        this.dataPath = dataFolder.resolve("data");
    }

    public void load() {
        // Set first so that anything the reading triggers writes no files. The finally block
        // clears it even when reading fails.
        this.loading = true;
        try {
            // Every cache is emptied first, so a reload drops entries whose files were removed.
            ADMIN_SNAPSHOTS.clear();
            PUBLIC_SNAPSHOTS.clear();
            ADMIN_CLAIMGROUPS_BY_NAME.clear();
            PLAYER_CLAIMGROUPS_BY_NAME.clear();
            PRESET_LANG.clear();
            this.claimWorldManagers.clear();
            this.playerDataMap.clear();

            // Permissions are read first, before any claims or player data are built.
            this.loadPermissions();
            final ConfigurationNode adminGroups = this.read(this.dataPath.resolve("claimgroups-admin.conf"));
            if (adminGroups != null) {
                // A missing file yields null and is skipped. Groups are keyed by their own names.
                this.putClaimGroups(ADMIN_CLAIMGROUPS_BY_NAME, adminGroups.get(CLAIM_GROUPS));
            }
            this.readGroupedSnapshots(this.dataPath.resolve("snapshots-admin.conf"), ADMIN_SNAPSHOTS);
            this.readGroupedSnapshots(this.dataPath.resolve("snapshots-public.conf"), PUBLIC_SNAPSHOTS);
            // Each player file is named by the player's UUID plus .conf. A name that is not a UUID
            // makes UUID.fromString throw, and that is not caught here.
            for (Path file : list(this.dataPath.resolve("players"))) {
                final String fileName = file.getFileName().toString();
                this.loadPlayerData(UUID.fromString(fileName.substring(0, fileName.length() - ".conf".length())), file);
            }
            // Only the worlds loaded now are read. Others are read when getClaimWorldManager first
            // asks for them.
            for (World world : Bukkit.getWorlds()) {
                this.loadWorld(world);
            }

            final Path presetFolder = this.dataFolder.resolve("presets");
            // The preset map is replaced as a whole rather than merged.
            this.presets = PresetConfig.loadAll(presetFolder);
            PRESET_LANG.putAll(PresetDescriptionConfig.loadAll(presetFolder));
        } catch (ConfigurateException e) {
            // Read failures are rethrown unchecked, carrying the data folder path.
            throw new IllegalStateException("Could not load the data in " + this.dataPath, e);
        } finally {
            this.loading = false;
        }
    }

    public synchronized void save() {
        // Rewrites every file from memory: permissions, admin groups, both snapshot files, each
        // player's file, then each world's wilderness and claims. Nothing is written during a
        // load, because each save method checks the loading flag.
        this.savePermissions();
        this.saveAdminClaimGroups();
        this.saveAdminSnapshots();
        this.savePublicSnapshots();
        for (GDPlayerData playerData : this.playerDataMap.values()) {
            this.savePlayerData(playerData);
        }
        for (GDClaimManager claimManager : this.claimWorldManagers.values()) {
            this.saveClaim(claimManager.getWildernessClaim());
            for (GDClaim claim : claimManager.getAllClaims()) {
                this.saveClaim(claim);
            }
        }
    }

    public GDPlayerData getOrCreatePlayerData(World world, UUID playerUniqueId) {
        // The world is not used: a player has one data object across all worlds.
        return this.getOrCreatePlayerData(playerUniqueId);
    }

    public GDPlayerData getOrCreatePlayerData(UUID playerUniqueId) {
        // Created once per UUID and kept in the map, so later calls return the same object.
        final GDPlayerData playerData = this.playerDataMap.computeIfAbsent(playerUniqueId, GDPlayerData::new);
        final Player player = Bukkit.getPlayer(playerUniqueId);
        // The admin-claim permission is refreshed on each call while the player is online. For an
        // offline player the last value stays.
        if (player != null) {
            playerData.canManageAdminClaims = player.hasPermission("ralrolix.admin.claim.command.admin");
        }
        return playerData;
    }

    /**
     * The claims of the world, read from its folder when the world is first asked for.
     */
    public synchronized GDClaimManager getClaimWorldManager(UUID worldUniqueId) {
        // Synchronized so that two callers asking for the same unloaded world do not read it
        // twice.
        GDClaimManager claimManager = this.claimWorldManagers.get(worldUniqueId);
        if (claimManager == null) {
            final World world = Bukkit.getWorld(worldUniqueId);
            // If no loaded world has that UUID, the result is null rather than an empty manager.
            if (world == null) {
                return null;
            }
            // The previous flag is restored afterwards rather than cleared. A call made during
            // load therefore does not switch saving back on early.
            final boolean wasLoading = this.loading;
            this.loading = true;
            try {
                claimManager = this.loadWorld(world);
            } catch (ConfigurateException e) {
                throw new IllegalStateException("Could not load the claims of " + world.getName(), e);
            } finally {
                this.loading = wasLoading;
            }
        }
        return claimManager;
    }

    public Collection<GDClaimManager> getClaimWorldManagers() {
        return this.claimWorldManagers.values();
    }

    public Map<String, PresetConfig> getActiveFlagPresetMap(World world) {
        // The world is not used: every world gets the same live preset map from the last load.
        return this.presets;
    }

    /**
     * The claim whose id or friendly identifier is the identifier, ignoring case, in any world.
     */
    public GDClaim findClaim(String identifier) {
        for (GDClaimManager claimManager : this.claimWorldManagers.values()) {
            for (GDClaim claim : claimManager.getAllClaims()) {
                // The UUID text is compared ignoring case. The friendly identifier is compared
                // through identifier.equalsIgnoreCase, so a claim without one simply does not
                // match. Only loaded worlds are searched, the first match is returned, and no
                // match gives null.
                if (claim.getUniqueId().toString().equalsIgnoreCase(identifier) || identifier.equalsIgnoreCase(claim.getFriendlyIdentifier())) {
                    return claim;
                }
            }
        }
        return null;
    }

    @Override
    public List<Claim> getAllClaims() {
        // A new list on each call, filled from each loaded world's claims.
        final List<Claim> claims = new ArrayList<>();
        for (GDClaimManager claimManager : this.claimWorldManagers.values()) {
            claims.addAll(claimManager.getWorldClaims());
        }
        return claims;
    }

    @Override
    public boolean deleteAdminClaimSnapshot(String group, String name) {
        // The snapshot file is rewritten only when something was actually removed.
        final boolean removed = removeSnapshot(ADMIN_SNAPSHOTS, group, name);
        if (removed) {
            this.saveAdminSnapshots();
        }
        return removed;
    }

    @Override
    public boolean deletePublicClaimSnapshot(String group, String name) {
        final boolean removed = removeSnapshot(PUBLIC_SNAPSHOTS, group, name);
        if (removed) {
            this.savePublicSnapshots();
        }
        return removed;
    }

    private static boolean removeSnapshot(Map<String, Map<String, ClaimSnapshot>> store, String group, String name) {
        // A null group means the snapshot has no group, so it is kept under "_root_".
        final String snapshotGroup = group == null ? "_root_" : group;
        final Map<String, ClaimSnapshot> snapshots = store.get(snapshotGroup);
        if (snapshots == null || snapshots.remove(name) == null) {
            return false;
        }
        // A group left empty is dropped so it is not saved as an empty entry. For example,
        // deleting the last snapshot of group g removes g.
        if (snapshots.isEmpty()) {
            store.remove(snapshotGroup);
        }
        return true;
    }

    @Override
    public boolean deleteAdminClaimGroup(String name) {
        // After the group is removed, claims pointing to it are cleared and saved, and then the
        // admin group file is rewritten.
        final ClaimGroup group = ADMIN_CLAIMGROUPS_BY_NAME.remove(name);
        if (group == null) {
            return false;
        }
        this.removeFromClaims(group);
        this.saveAdminClaimGroups();
        return true;
    }

    @Override
    public boolean deletePlayerClaimGroup(UUID playerUniqueId, String name) {
        final Map<String, ClaimGroup> groups = PLAYER_CLAIMGROUPS_BY_NAME.get(playerUniqueId);
        // If the player has no groups or no group of that name, the method returns false without
        // saving anything.
        final ClaimGroup group = groups == null ? null : groups.remove(name);
        if (group == null) {
            return false;
        }
        this.removeFromClaims(group);
        // Creates player data if none exists, then rewrites that player's file.
        this.savePlayerData(this.getOrCreatePlayerData(playerUniqueId));
        return true;
    }

    private void removeFromClaims(ClaimGroup group) {
        for (GDClaimManager claimManager : this.claimWorldManagers.values()) {
            for (GDClaim claim : claimManager.getAllClaims()) {
                // Claims match by group UUID, not by name. Each changed claim is saved at once.
                if (claim.getClaimGroup() != null && claim.getClaimGroup().getUniqueId().equals(group.getUniqueId())) {
                    claim.setClaimGroup(null);
                    this.saveClaim(claim);
                }
            }
        }
    }

    private GDClaimManager loadWorld(World world) throws ConfigurateException {
        final GDClaimManager claimManager = new GDClaimManager(world);
        // The manager is registered before its claims are read, so later lookups of this world
        // find it.
        this.claimWorldManagers.put(world.getUID(), claimManager);
        // All nodes of the world are read before any claim is built, so a child claim can build
        // its parent whatever the file order.
        final Map<UUID, ConfigurationNode> nodes = new LinkedHashMap<>();
        for (Path file : list(this.dataPath.resolve("worlds").resolve(world.getName()))) {
            final ConfigurationNode node = this.read(file);
            final String fileName = file.getFileName().toString();
            nodes.put(UUID.fromString(fileName.substring(0, fileName.length() - ".conf".length())), node);
        }
        final Map<UUID, GDClaim> claims = new HashMap<>();
        for (UUID uniqueId : nodes.keySet()) {
            // createClaim is memoized through claims, so a parent already built for an earlier
            // child is not built twice.
            this.createClaim(claimManager, uniqueId, nodes, claims);
        }
        for (GDClaim claim : claims.values()) {
            // The wilderness already belongs to the manager and is not added as a claim.
            if (claim != claimManager.getWildernessClaim()) {
                claimManager.addClaim(claim);
            }
        }
        return claimManager;
    }

    private GDClaim createClaim(GDClaimManager claimManager, UUID uniqueId, Map<UUID, ConfigurationNode> nodes, Map<UUID, GDClaim> claims) throws ConfigurateException {
        // Builds parents before children by recursing on the parent's id. The claims map returns a
        // claim that has already been built.
        final GDClaim existing = claims.get(uniqueId);
        if (existing != null) {
            return existing;
        }
        final ConfigurationNode node = nodes.get(uniqueId);
        final ClaimType type = node.node("type").get(ClaimType.class);
        final GDClaim claim;
        // A wilderness node reuses the manager's own wilderness claim and only takes its
        // snapshots.
        if (type == ClaimTypes.WILDERNESS) {
            claim = claimManager.getWildernessClaim();
        } else {
            final UUID parentUniqueId = node.node("parent").get(UUID.class);
            // A parent id with no file in this world leaves the claim without a parent.
            final GDClaim parent = parentUniqueId == null || !nodes.containsKey(parentUniqueId) ? null : this.createClaim(claimManager, parentUniqueId, nodes, claims);
            // Claim data that does not read as GDClaimData is replaced by fresh data for the
            // claim's type.
            final ClaimDataGetter data = node.node("claim-data").get(ClaimDataGetter.class);
            claim = new GDClaim(claimManager.getWorldUniqueId(),
                    parseVector(node.node("lesser-corner").getString()),
                    parseVector(node.node("greater-corner").getString()),
                    uniqueId, type, node.node("owner").get(UUID.class), parent,
                    data instanceof GDClaimData ? (GDClaimData) data : new GDClaimData.DataBuilder().claimType(type).build(),
                    node.node("identifier").getString());
            final ConfigurationNode groupNode = node.node("claim-group");
            // virtual is true when the file has no claim-group section, in which case the claim
            // gets no group.
            if (!groupNode.virtual()) {
                final String groupName = groupNode.node("name").getString();
                // A type matching the admin group type name, ignoring case, looks in the admin
                // groups. Any other type, or none, looks in the groups of the player named by
                // user. An unknown name or player leaves the claim without a group.
                final Map<String, ClaimGroup> groups = groupNode.node("type").getString("").equalsIgnoreCase(ClaimGroupTypes.ADMIN.getName())
                        ? ADMIN_CLAIMGROUPS_BY_NAME : PLAYER_CLAIMGROUPS_BY_NAME.get(groupNode.node("user").get(UUID.class));
                claim.setClaimGroup(groups == null || groupName == null ? null : groups.get(groupName));
            }
        }
        final Map<String, ClaimSnapshot> snapshots = node.node("snapshots").get(SNAPSHOTS);
        if (snapshots != null) {
            // Null entries are dropped before the snapshots are merged into the claim.
            snapshots.values().removeIf(snapshot -> snapshot == null);
            claim.getSnapshots().putAll(snapshots);
        }
        // Stored before returning, so other children of the same parent reuse it.
        claims.put(uniqueId, claim);
        return claim;
    }

    private void loadPlayerData(UUID playerUniqueId, Path file) throws ConfigurateException {
        final ConfigurationNode node = this.read(file);
        final GDPlayerData playerData = this.getOrCreatePlayerData(playerUniqueId);
        // Missing keys fall back to the GUI enabled and to zero accrued and bonus blocks.
        playerData.inventoryGuiEnabled = node.node("inventory-gui-enabled").getBoolean(true);
        playerData.setAccruedClaimBlocks(node.node("accrued-blocks").getInt(0));
        playerData.setBonusClaimBlocks(node.node("bonus-blocks").getInt(0));
        final Map<String, Map<String, ClaimSnapshot>> snapshots = node.node("snapshots").get(GROUPED_SNAPSHOTS);
        putGroupedSnapshots(playerData.getClaimSnapshots(), snapshots);
        // Groups from the player file go into the player data's own map.
        this.putClaimGroups(playerData.getClaimGroupsByName(), node.node("claim-groups").get(CLAIM_GROUPS));
    }

    private void putClaimGroups(Map<String, ClaimGroup> target, Map<String, ClaimGroup> groups) {
        if (groups != null) {
            for (ClaimGroup group : groups.values()) {
                // Groups are keyed by their own name, not by the key in the file. Null or nameless
                // groups are skipped.
                if (group != null && group.getName() != null) {
                    target.put(group.getName(), group);
                }
            }
        }
    }

    private void readGroupedSnapshots(Path file, Map<String, Map<String, ClaimSnapshot>> target) throws ConfigurateException {
        final ConfigurationNode node = this.read(file);
        if (node != null) {
            putGroupedSnapshots(target, node.get(GROUPED_SNAPSHOTS));
        }
    }

    private static void putGroupedSnapshots(Map<String, Map<String, ClaimSnapshot>> target, Map<String, Map<String, ClaimSnapshot>> snapshots) {
        if (snapshots == null) {
            return;
        }
        for (Map.Entry<String, Map<String, ClaimSnapshot>> groupEntry : snapshots.entrySet()) {
            // Merged into what target already holds. Each new group gets a sorted concurrent map,
            // and null snapshots are skipped.
            final Map<String, ClaimSnapshot> group = target.computeIfAbsent(groupEntry.getKey(), k -> new ConcurrentSkipListMap<>());
            for (Map.Entry<String, ClaimSnapshot> entry : groupEntry.getValue().entrySet()) {
                if (entry.getValue() != null) {
                    group.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private void loadPermissions() throws ConfigurateException {
        // The live persistent maps are fetched and cleared in place, so code already holding them
        // sees the reloaded values.
        final Map<String, Map<Set<Context>, Map<String, Boolean>>> permissions = PermissionUtil.getInstance().getPermissions(PermissionDataType.PERSISTENT);
        final Map<String, Map<Set<Context>, Map<String, List<String>>>> options = PermissionUtil.getInstance().getOptions(PermissionDataType.PERSISTENT);
        permissions.clear();
        options.clear();
        final ConfigurationNode node = this.read(this.dataPath.resolve("permissions.conf"));
        if (node != null) {
            putValues(permissions, node.node("permissions").get(PERMISSIONS));
            putValues(options, node.node("options").get(OPTIONS));
        }
    }

    private static <V> void putValues(Map<String, Map<Set<Context>, Map<String, V>>> target, Map<String, Map<Set<Context>, Map<String, V>>> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Map<Set<Context>, Map<String, V>>> holderEntry : values.entrySet()) {
            // Merges rather than replaces. Each context set is copied into an unmodifiable HashSet
            // before it is used as a key, so equal sets from separate entries share one inner map
            // and a key cannot change after insertion.
            final Map<Set<Context>, Map<String, V>> holderData = target.computeIfAbsent(holderEntry.getKey(), k -> new ConcurrentHashMap<>());
            for (Map.Entry<Set<Context>, Map<String, V>> contextEntry : holderEntry.getValue().entrySet()) {
                holderData.computeIfAbsent(Collections.unmodifiableSet(new HashSet<>(contextEntry.getKey())), k -> new ConcurrentHashMap<>())
                        .putAll(contextEntry.getValue());
            }
        }
    }

    public synchronized void savePermissions() {
        // Each save builds a new root from memory, so keys present only in the file are dropped
        // when it is rewritten. Nothing is written during a load.
        if (this.loading) {
            return;
        }
        final Path file = this.dataPath.resolve("permissions.conf");
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        final CommentedConfigurationNode root = loader.createNode();
        try {
            root.node("permissions").set(PERMISSIONS, PermissionUtil.getInstance().getPermissions(PermissionDataType.PERSISTENT));
            root.node("options").set(OPTIONS, PermissionUtil.getInstance().getOptions(PermissionDataType.PERSISTENT));
        } catch (ConfigurateException e) {
            throw new IllegalStateException("Could not save the permissions", e);
        }
        this.write(file, loader, root);
    }

    public synchronized void saveAdminClaimGroups() {
        if (this.loading) {
            return;
        }
        final Path file = this.dataPath.resolve("claimgroups-admin.conf");
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        final CommentedConfigurationNode root = loader.createNode();
        try {
            // The whole admin group map is written as the file's root.
            root.set(CLAIM_GROUPS, ADMIN_CLAIMGROUPS_BY_NAME);
        } catch (ConfigurateException e) {
            throw new IllegalStateException("Could not save the admin claim groups", e);
        }
        this.write(file, loader, root);
    }

    public synchronized void saveAdminSnapshots() {
        this.saveGroupedSnapshots(this.dataPath.resolve("snapshots-admin.conf"), ADMIN_SNAPSHOTS);
    }

    public synchronized void savePublicSnapshots() {
        this.saveGroupedSnapshots(this.dataPath.resolve("snapshots-public.conf"), PUBLIC_SNAPSHOTS);
    }

    private void saveGroupedSnapshots(Path file, Map<String, Map<String, ClaimSnapshot>> snapshots) {
        // Shared by both snapshot files. The whole group map becomes the file's root.
        if (this.loading) {
            return;
        }
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        final CommentedConfigurationNode root = loader.createNode();
        try {
            root.set(GROUPED_SNAPSHOTS, snapshots);
        } catch (ConfigurateException e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
        this.write(file, loader, root);
    }

    public synchronized void savePlayerData(GDPlayerData playerData) {
        if (this.loading) {
            return;
        }
        // The file name is the player's UUID plus .conf, the form load expects when it reads the
        // players folder.
        final Path file = this.dataPath.resolve("players").resolve(playerData.getUniqueId() + ".conf");
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        final CommentedConfigurationNode root = loader.createNode();
        try {
            root.node("inventory-gui-enabled").set(playerData.inventoryGuiEnabled);
            root.node("accrued-blocks").set(playerData.getAccruedClaimBlocks());
            root.node("bonus-blocks").set(playerData.getBonusClaimBlocks());
            root.node("snapshots").set(GROUPED_SNAPSHOTS, playerData.getClaimSnapshots());
            root.node("claim-groups").set(CLAIM_GROUPS, playerData.getClaimGroupsByName());
        } catch (ConfigurateException e) {
            throw new IllegalStateException("Could not save the data of player " + playerData.getUniqueId(), e);
        }
        this.write(file, loader, root);
    }

    /**
     * Writes the claim's file. The wilderness has a file only while it holds snapshots.
     */
    public synchronized void saveClaim(GDClaim claim) {
        if (this.loading) {
            return;
        }
        final GDClaimManager claimManager = this.claimWorldManagers.get(claim.getWorldUniqueId());
        // The world name comes from the manager when one exists, otherwise from the claim's world.
        final String worldName = claimManager != null ? claimManager.getWorldName() : claim.getWorld().getName();
        final Path file = this.dataPath.resolve("worlds").resolve(worldName).resolve(claim.getUniqueId() + ".conf");
        final HoconConfigurationLoader loader = HoconConfig.loader(file);
        final CommentedConfigurationNode root = loader.createNode();
        try {
            if (claim.isWilderness()) {
                // The wilderness has no file while it has no snapshots, and an existing one is
                // deleted. Otherwise only its type and snapshots are stored, which is all
                // createClaim reads for it.
                if (claim.getSnapshots().isEmpty()) {
                    Files.deleteIfExists(file);
                    return;
                }
                root.node("type").set(ClaimType.class, claim.getType());
                root.node("snapshots").set(SNAPSHOTS, claim.getSnapshots());
                this.write(file, loader, root);
                return;
            }
            // The owner and friendly identifier are left out when null, and createClaim then reads
            // them back as null.
            if (claim.getOwnerUniqueId() != null) {
                root.node("owner").set(claim.getOwnerUniqueId());
            }
            root.node("type").set(ClaimType.class, claim.getType());
            // Corners are stored as x,y,z text, e.g. 10,64,-5, which parseVector reads back.
            root.node("lesser-corner").set(formatVector(claim.lesserBoundaryCorner));
            root.node("greater-corner").set(formatVector(claim.greaterBoundaryCorner));
            // Only the parent's UUID is stored, and createClaim rebuilds the link from it.
            if (claim.getParent().isPresent()) {
                root.node("parent").set(claim.getParent().get().getUniqueId());
            }
            if (claim.getFriendlyIdentifier() != null) {
                root.node("identifier").set(claim.getFriendlyIdentifier());
            }
            root.node("claim-data").set(ClaimDataGetter.class, claim.getData());
            if (!claim.getSnapshots().isEmpty()) {
                root.node("snapshots").set(SNAPSHOTS, claim.getSnapshots());
            }
            final ClaimGroup group = claim.getClaimGroup();
            // The group is stored by type name, name and the owner's UUID when it has one. These
            // are the keys createClaim uses to find it again.
            if (group != null) {
                root.node("claim-group", "type").set(group.getType().getName());
                root.node("claim-group", "name").set(group.getName());
                if (group.getUserUniqueId() != null) {
                    root.node("claim-group", "user").set(group.getUserUniqueId());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not save claim " + claim.getUniqueId(), e);
        }
        this.write(file, loader, root);
    }

    private void write(Path file, HoconConfigurationLoader loader, CommentedConfigurationNode root) {
        try {
            // Parent folders are created first, so the first claim of a new world can be saved.
            Files.createDirectories(file.getParent());
            loader.save(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ConfigurationNode read(Path file) throws ConfigurateException {
        // A missing file gives null, which callers treat as nothing saved yet.
        if (Files.notExists(file)) {
            return null;
        }
        return HoconConfig.loader(file).load();
    }

    private static List<Path> list(Path folder) {
        // A missing folder means no files. Otherwise only .conf files are listed, sorted by path
        // so the load order is stable.
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> file.getFileName().toString().endsWith(".conf")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String formatVector(Vector3i vector) {
        // Joins x, y and z with commas, so (10, 64, -5) gives 10,64,-5.
        return vector.getX() + "," + vector.getY() + "," + vector.getZ();
    }

    private static Vector3i parseVector(String text) {
        // Splits on commas and trims each part, so "10, 64, -5" reads the same as "10,64,-5".
        final String[] parts = text.split(",");
        return new Vector3i(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }
}
