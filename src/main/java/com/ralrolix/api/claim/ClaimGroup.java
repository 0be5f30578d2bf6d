/*
 * Interface for a claim group: a UUID, name, description, creation time, group type, sync mode and
 * user id. builder() always returns GDClaimGroup's GroupBuilder, so groups made through it are of
 * that class. Each Builder setter returns a Builder, so calls can be chained before build().
 */
package com.ralrolix.api.claim;

import com.ralrolix.claim.GDClaimGroup;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.time.Instant;
import java.util.UUID;

public interface ClaimGroup {

    static Builder builder() {
        return new GDClaimGroup.GroupBuilder();
    }

    UUID getUniqueId();

    String getName();

    Component getDescription();

    Instant getDateCreated();

    ClaimGroupType getType();

    ClaimGroupSyncMode getSyncMode();

    UUID getUserUniqueId();

    interface Builder {

        Builder uuid(UUID uuid);

        Builder name(String name);

        Builder description(Component description);

        Builder dateCreated(Instant dateCreated);

        Builder type(ClaimGroupType type);

        Builder syncMode(ClaimGroupSyncMode syncMode);

        Builder user(UUID user);

        /**
         * Builds the group and registers it in the store of its type, admin or the user's.
         */
        ClaimGroup build();
    }
}
