/*
 * Describes a named group of claims with an id, description, creation time, type, sync mode and,
 * for non-admin groups, an owning user. GroupBuilder gathers the values and the private
 * constructor fills in the defaults. build then registers the group in BaseStorage's static name
 * maps and saves through the plugin's data store when a plugin instance exists. Once built, a
 * group's fields never change.
 */
package com.ralrolix.claim;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncMode;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.storage.BaseStorage;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;

public class GDClaimGroup implements ClaimGroup {

    private final UUID uniqueId;
    private final String name;
    private final Component description;
    private final Instant dateCreated;
    private final ClaimGroupType type;
    private final ClaimGroupSyncMode syncMode;
    private final UUID userUniqueId;

    private GDClaimGroup(GroupBuilder builder) {
        // Missing values get defaults: a random id, the time of building, and sync mode ALL.
        this.uniqueId = builder.uuid == null ? UUID.randomUUID() : builder.uuid;
        this.name = builder.name;
        this.description = builder.description;
        this.dateCreated = builder.dateCreated == null ? Instant.now() : builder.dateCreated;
        // Without an explicit type, a given user makes it a USER group and no user makes it an
        // ADMIN group.
        this.type = builder.type != null ? builder.type : builder.user != null ? ClaimGroupTypes.USER : ClaimGroupTypes.ADMIN;
        this.syncMode = builder.syncMode == null ? ClaimGroupSyncModes.ALL : builder.syncMode;
        // Admin groups never keep a user: type ADMIN with a user given still gives a null owner.
        this.userUniqueId = this.type == ClaimGroupTypes.ADMIN ? null : builder.user;
    }

    @Override
    public UUID getUniqueId() {
        return this.uniqueId;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Component getDescription() {
        return this.description;
    }

    @Override
    public Instant getDateCreated() {
        return this.dateCreated;
    }

    @Override
    public ClaimGroupType getType() {
        return this.type;
    }

    @Override
    public ClaimGroupSyncMode getSyncMode() {
        return this.syncMode;
    }

    @Override
    public UUID getUserUniqueId() {
        return this.userUniqueId;
    }

    public static class GroupBuilder implements ClaimGroup.Builder {

        private UUID uuid;
        private String name;
        private Component description;
        private Instant dateCreated;
        private ClaimGroupType type;
        private ClaimGroupSyncMode syncMode;
        private UUID user;

        @Override
        public GroupBuilder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        @Override
        public GroupBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public GroupBuilder description(Component description) {
            this.description = description;
            return this;
        }

        @Override
        public GroupBuilder dateCreated(Instant dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }

        @Override
        public GroupBuilder type(ClaimGroupType type) {
            this.type = type;
            return this;
        }

        @Override
        public GroupBuilder syncMode(ClaimGroupSyncMode syncMode) {
            this.syncMode = syncMode;
            return this;
        }

        @Override
        public GroupBuilder user(UUID user) {
            this.user = user;
            return this;
        }

        /**
         * Builds the group and registers it under its name: an admin group with the admin groups, a
         * user group with its user's. The store is then saved.
         */
        @Override
        public ClaimGroup build() {
            final GDClaimGroup group = new GDClaimGroup(this);
            // Without a plugin instance, the group still goes into the static maps, but nothing is
            // saved.
            final BaseStorage storage = RalroLixPlugin.getInstance() == null ? null : RalroLixPlugin.getInstance().dataStore;
            if (group.type == ClaimGroupTypes.ADMIN) {
                // put replaces any earlier admin group of the same name.
                BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.put(group.name, group);
                if (storage != null) {
                    storage.saveAdminClaimGroups();
                }
            } else if (group.userUniqueId != null) {
                // Each user's map is made on first use and sorted by group name; a group whose
                // name is already there replaces the earlier one.
                BaseStorage.PLAYER_CLAIMGROUPS_BY_NAME.computeIfAbsent(group.userUniqueId, k -> new ConcurrentSkipListMap<>()).put(group.name, group);
                if (storage != null) {
                    storage.savePlayerData(storage.getOrCreatePlayerData(group.userUniqueId));
                }
            }
            return group;
        }
    }
}
