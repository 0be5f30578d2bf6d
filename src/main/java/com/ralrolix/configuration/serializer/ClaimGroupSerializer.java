/*
 * Converts a ClaimGroup to and from a configuration section. deserialize fills a
 * ClaimGroup.Builder, takes the sync mode from a registry lookup and decides the group type from
 * whether a user UUID is stored; serialize writes the fields that deserialize reads.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncMode;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.registry.ClaimGroupSyncModeRegistryModule;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ClaimGroupSerializer implements TypeSerializer<ClaimGroup> {
    @Override
    public ClaimGroup deserialize(Type type, ConfigurationNode node) throws SerializationException {
        try {
            final ClaimGroup.Builder builder = ClaimGroup.builder();
            builder.name(node.node("name").getString());
            final String syncMode = node.node("sync-mode").getString();
            // A sync-mode string with no registry match falls back to ClaimGroupSyncModes.ALL
            // rather than failing, so a group with a missing or unknown mode still loads.
            final ClaimGroupSyncMode mode = ClaimGroupSyncModeRegistryModule.getInstance().getById(syncMode).orElse(ClaimGroupSyncModes.ALL);
            builder.syncMode(mode);
            builder.uuid(node.node("uuid").get(UUID.class));
            // The group type is never stored; it is inferred. A section with "user-uuid" becomes a
            // USER group tied to that player, and one without it becomes an ADMIN group.
            if (!node.node("user-uuid").virtual()) {
                builder.user(node.node("user-uuid").get(UUID.class));
                builder.type(ClaimGroupTypes.USER);
            } else {
                builder.type(ClaimGroupTypes.ADMIN);
            }
            if (!node.node("description").virtual()) {
                builder.description(node.node("description").get(Component.class));
            }
            // An unparsable creation date is silently skipped, leaving the builder's default,
            // instead of failing the group.
            if (!node.node("date-created").virtual()) {
                String dateCreatedStr = node.node("date-created").getString();
                try {
                    builder.dateCreated(Instant.parse(dateCreatedStr));
                } catch (Throwable e) {
                    // ignore
                }
            }
            return builder.build();
        } catch (Throwable t) {
            // Any other failure while reading is wrapped in a single SerializationException.
            throw new SerializationException(t);
        }
    }

    @Override
    public void serialize(final Type type, @Nullable final ClaimGroup claimGroup, final ConfigurationNode node) throws SerializationException {
        if (claimGroup.getDescription() != null) {
            node.node("description").set(TypeToken.get(Component.class), claimGroup.getDescription());
        }
        if (claimGroup.getDateCreated() != null) {
            node.node("date-created").set(claimGroup.getDateCreated().toString());
        }
        // The sync mode is stored as its lowercased name, the form deserialize passes to the
        // registry.
        node.node("sync-mode").set(claimGroup.getSyncMode().getName().toLowerCase());
        node.node("name").set(claimGroup.getName());
        node.node("uuid").set(claimGroup.getUniqueId());
        // "user-uuid" is written only for groups that have a user, which keeps the USER or ADMIN
        // inference in deserialize consistent on the next load.
        if (claimGroup.getUserUniqueId() != null) {
            node.node("user-uuid").set(claimGroup.getUserUniqueId());
        }
    }
}
