/*
 * Converts a claim snapshot to and from a configuration section holding its claim data,
 * description, creation date, permission and option maps, name, creator and child snapshots.
 * deserialize fills a ClaimSnapshot.Builder, wraps it in a GDClaimSnapshot and then attaches the
 * children; serialize writes the same keys, and both methods skip optional keys whose values are
 * absent.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.permission.Context;
import com.ralrolix.claim.GDClaimSnapshot;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ClaimSnapshotSerializer implements TypeSerializer<ClaimSnapshot> {
    @Override
    public ClaimSnapshot deserialize(Type type, ConfigurationNode node) throws SerializationException {
        try {
            final ClaimSnapshot.Builder builder = ClaimSnapshot.builder();
            // The claim data is read through the ClaimDataGetter serializer from its own nested
            // section.
            final ClaimDataGetter claimData = node.node("claim-data").get(ClaimDataGetter.class);
            builder.claimData(claimData);
            if (!node.node("description").virtual()) {
                builder.description(node.node("description").get(Component.class));
            }
            // A bad date string is ignored, so the snapshot still loads without a creation date.
            if (!node.node("date-created").virtual()) {
                String dateCreatedStr = node.node("date-created").getString();
                try {
                    builder.dateCreated(Instant.parse(dateCreatedStr));
                } catch (Throwable e) {
                    // ignore
                }
            }
            // Permissions are keyed by an outer string, then by a set of contexts, and then map a
            // permission string to true or false; options use the same layout but map each option
            // to a list of strings.
            builder.permissions(node.node("permissions").get(new TypeToken<Map<String, Map<Set<Context>, Map<String, Boolean>>>>(){}));
            builder.options(node.node("options").get(new TypeToken<Map<String, Map<Set<Context>, Map<String, List<String>>>>>(){}));
            builder.name(node.node("name").getString());
            if (!node.node("creator-uuid").virtual()) {
                builder.creatorClaimUniqueId(node.node("creator-uuid").get(UUID.class));
            }
            // The snapshot is built directly from the builder so that its children field can be
            // assigned afterwards, because the builder does not receive them.
            GDClaimSnapshot snapshot = new GDClaimSnapshot(builder);
            if (!node.node("children").virtual()) {
                // Children are read as a map from UUID to ClaimSnapshot, so each nested snapshot
                // goes through the ClaimSnapshot type again, which allows any depth. A missing key
                // leaves the field as GDClaimSnapshot set it.
                snapshot.childrenSnapshots = node.node("children").get(new TypeToken<Map<UUID, ClaimSnapshot>>(){});
            }
            return snapshot;
        } catch (Throwable t) {
            // Any failure, including one in a nested child or in the claim data, is rethrown as a
            // single SerializationException.
            throw new SerializationException(t);
        }
    }

    @Override
    public void serialize(final Type type, @Nullable final ClaimSnapshot snapshot, final ConfigurationNode node) throws SerializationException {
        final ClaimDataGetter claimData = snapshot.getClaimData();
        node.node("claim-data").set(ClaimDataGetter.class, claimData);
        if (snapshot.getDescription() != null) {
            node.node("description").set(TypeToken.get(Component.class), snapshot.getDescription());
        }
        if (snapshot.getDateCreated() != null) {
            node.node("date-created").set(snapshot.getDateCreated().toString());
        }
        node.node("permissions").set(new TypeToken<Map<String, Map<Set<Context>, Map<String, Boolean>>>>(){}, snapshot.getPermissions());
        node.node("options").set(new TypeToken<Map<String, Map<Set<Context>, Map<String, List<String>>>>>(){}, snapshot.getOptions());
        // Children are written only when there are any, which is why deserialize treats the key as
        // optional.
        if (!snapshot.getChildrenSnapshots().isEmpty()){
            node.node("children").set(new TypeToken<Map<UUID, ClaimSnapshot>>(){}, snapshot.getChildrenSnapshots());
        }
        node.node("name").set(snapshot.getName());
        // The creator is read back under "creator-uuid" into creatorClaimUniqueId.
        if (snapshot.getCreatorUniqueId() != null) {
            node.node("creator-uuid").set(snapshot.getCreatorUniqueId());
        }
    }
}
