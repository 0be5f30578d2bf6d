/*
 * Keeps one permission holder object per identity: users keyed by player id, other holders keyed
 * by string identifier. Both live in concurrent maps whose computeIfAbsent creates at most one
 * entry per key, even with lookups from several threads. clear() empties both maps, after which
 * new objects are made on demand.
 */
package com.ralrolix.cache;

import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PermissionHolderCache {

    private static final PermissionHolderCache INSTANCE = new PermissionHolderCache();

    private final Map<UUID, GDPermissionUser> userCache = new ConcurrentHashMap<>();
    private final Map<String, GDPermissionHolder> holderCache = new ConcurrentHashMap<>();

    public static PermissionHolderCache getInstance() {
        return INSTANCE;
    }

    public GDPermissionUser getOrCreateUser(Player player) {
        final GDPermissionUser user = this.getOrCreateUser(player.getUniqueId());
        return user;
    }

    public GDPermissionUser getOrCreateUser(UUID uniqueId) {
        return this.userCache.computeIfAbsent(uniqueId, uuid -> new GDPermissionUser(uuid, null));
    }

    /**
     * An identifier that parses as a UUID is treated as a user, so a player id string lands in the
     * user map; any other text goes to the holder map.
     */
    public GDPermissionHolder getOrCreateHolder(String identifier) {
        try {
            return this.getOrCreateUser(UUID.fromString(identifier));
        } catch (IllegalArgumentException e) {
            return this.holderCache.computeIfAbsent(identifier, GDPermissionHolder::new);
        }
    }

    public void clear() {
        this.userCache.clear();
        this.holderCache.clear();
    }
}
