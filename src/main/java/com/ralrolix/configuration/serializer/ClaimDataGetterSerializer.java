/*
 * Maps a claim's data to and from a configuration section, with one child key per field.
 * deserialize reads each key into a ClaimData.Builder and builds it, and serialize reads the same
 * values from a ClaimDataGetter and writes them under the same keys, so renaming a key in one
 * method means renaming it in the other. Nested values such as the claim type, attribute sets,
 * components, titles and economy data go to whatever serializers the configuration has for those
 * types.
 */
package com.ralrolix.configuration.serializer;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.data.ClaimData;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.data.EconomyDataGetter;
import com.ralrolix.lib.configurate.ConfigurationNode;
import com.ralrolix.lib.configurate.serialize.SerializationException;
import com.ralrolix.lib.configurate.serialize.TypeSerializer;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ClaimDataGetterSerializer implements TypeSerializer<ClaimDataGetter> {

    /**
     * Every generic collection is read through an anonymous TypeToken subclass, which keeps the
     * element type, such as Set<UUID>, available to the configuration library; the warning
     * suppression covers those anonymous classes.
     */
    @SuppressWarnings("serial")
    @Override
    public ClaimDataGetter deserialize(Type type, ConfigurationNode node) throws SerializationException {
        try {
            ClaimData.Builder builder = ClaimData.builder();
            // Access lists come in pairs, a set of group names and a set of player UUIDs, for
            // accessors, residents, builders, containers and managers.
            builder.accessorGroups(node.node("accessor-groups").get(new TypeToken<Set<String>>(){}));
            builder.accessors(node.node("accessors").get(new TypeToken<Set<UUID>>(){}));
            builder.residentGroups(node.node("resident-groups").get(new TypeToken<Set<String>>(){}));
            builder.residents(node.node("residents").get(new TypeToken<Set<UUID>>(){}));
            builder.builderGroups(node.node("builder-groups").get(new TypeToken<Set<String>>(){}));
            builder.builders(node.node("builders").get(new TypeToken<Set<UUID>>(){}));
            // A missing boolean key reads as false, so a section without "allow-expiration" builds
            // claim data that does not allow expiration.
            builder.allowExpiration(node.node("allow-expiration").getBoolean());
            builder.claimType(node.node("claim-type").get(TypeToken.get(ClaimType.class)));
            builder.containerGroups(node.node("container-groups").get(new TypeToken<Set<String>>(){}));
            builder.containers(node.node("containers").get(new TypeToken<Set<UUID>>(){}));
            builder.cuboid(node.node("cuboid").getBoolean());
            // The "tags" key holds the claim's attributes, and each element goes through the
            // ClaimAttribute serializer, which rejects unknown ids.
            builder.attributes(node.node("tags").get(new TypeToken<Set<ClaimAttribute>>(){}));
            // Dates are parsed only when the key exists. A value that Instant.parse cannot read is
            // skipped without an error, so the builder keeps whatever date it already had instead
            // of failing the whole claim.
            if (!node.node("date-created").virtual()) {
                String dateCreatedStr = node.node("date-created").getString();
                try {
                    builder.dateCreated(Instant.parse(dateCreatedStr));
                } catch (Throwable e) {
                    // ignore
                }
            }
            if (!node.node("date-last-active").virtual()) {
                String dateLastActiveStr = node.node("date-last-active").getString();
                try {
                    builder.dateLastActive(Instant.parse(dateLastActiveStr));
                } catch (Throwable e) {
                    // ignore
                }
            }
            // "deny-messages" is the key that serialize fills from allowDenyMessages().
            builder.denyMessages(node.node("deny-messages").getBoolean());
            // Message and title keys are set only when present, because serialize writes them only
            // when the matching Optional holds a value; a missing key leaves that builder field
            // unset.
            if (!node.node("display-name").virtual()) {
                builder.displayName(node.node("display-name").get(Component.class));
            }
            if (!node.node("greeting").virtual()) {
                builder.greeting(node.node("greeting").get(Component.class));
            }
            if (!node.node("farewell").virtual()) {
                builder.farewell(node.node("farewell").get(Component.class));
            }
            if (!node.node("enter-actionbar").virtual()) {
                builder.enterActionBar(node.node("enter-actionbar").get(Component.class));
            }
            if (!node.node("exit-actionbar").virtual()) {
                builder.exitActionBar(node.node("exit-actionbar").get(Component.class));
            }
            if (!node.node("enter-title").virtual()) {
                builder.enterTitle(node.node("enter-title").get(Title.class));
            }
            if (!node.node("exit-title").virtual()) {
                builder.exitTitle(node.node("exit-title").get(Title.class));
            }
            // Some keys differ from the builder method names: "inherit-parent" goes to inherit,
            // "requires-claim-blocks" goes to claimBlocks and "size-restrictions" goes to
            // sizeRestrictions.
            builder.inherit(node.node("inherit-parent").getBoolean());
            builder.isExpired(node.node("is-expired").getBoolean());
            builder.managerGroups(node.node("manager-groups").get(new TypeToken<Set<String>>(){}));
            builder.managers(node.node("managers").get(new TypeToken<Set<UUID>>(){}));
            builder.resizable(node.node("resizable").getBoolean());
            builder.claimBlocks(node.node("requires-claim-blocks").getBoolean());
            builder.sizeRestrictions(node.node("size-restrictions").getBoolean());
            builder.economyData(node.node("economy-data").get(EconomyDataGetter.class));
            return builder.build();
        } catch (Throwable t) {
            throw new SerializationException(t);
        }
    }

    /**
     * Writes the same keys that deserialize reads, getter by getter.
     */
    @SuppressWarnings("serial")
    @Override
    public void serialize(Type type, @Nullable ClaimDataGetter claimData, ConfigurationNode node) throws SerializationException {
        node.node("accessor-groups").set(new TypeToken<Set<String>>(){}, claimData.getAccessorGroups());
        node.node("accessors").set(new TypeToken<Set<UUID>>(){}, claimData.getAccessors());
        node.node("resident-groups").set(new TypeToken<Set<String>>(){}, claimData.getResidentGroups());
        node.node("residents").set(new TypeToken<Set<UUID>>(){}, claimData.getResidents());
        node.node("builder-groups").set(new TypeToken<Set<String>>(){}, claimData.getBuilderGroups());
        node.node("builders").set(new TypeToken<Set<UUID>>(){}, claimData.getBuilders());
        // Boolean fields are always written, so a saved section has explicit true or false values
        // rather than relying on the false default used when reading.
        node.node("allow-expiration").set(claimData.allowExpiration());
        node.node("claim-type").set(TypeToken.get(ClaimType.class), claimData.getType());
        node.node("container-groups").set(new TypeToken<Set<String>>(){}, claimData.getContainerGroups());
        node.node("containers").set(new TypeToken<Set<UUID>>(){}, claimData.getContainers());
        node.node("cuboid").set(claimData.isCuboid());
        node.node("tags").set(new TypeToken<Set<ClaimAttribute>>(){}, claimData.getAttributes());
        // Instant.toString gives an ISO-8601 form such as 2000-01-01T00:00:00Z, which
        // Instant.parse reads back in deserialize; a null date writes no key.
        if (claimData.getDateCreated() != null) {
            node.node("date-created").set(claimData.getDateCreated().toString());
        }
        if (claimData.getDateLastActive() != null) {
            node.node("date-last-active").set(claimData.getDateLastActive().toString());
        }
        node.node("deny-messages").set(claimData.allowDenyMessages());

        // Optional message fields are written only when present, which is what lets deserialize
        // use key presence to decide whether to set them.
        if (claimData.getDisplayNameComponent().isPresent()) {
            node.node("display-name").set(claimData.getDisplayNameComponent().get());
        }
        if (claimData.getGreeting().isPresent()) {
            node.node("greeting").set(TypeToken.get(Component.class), claimData.getGreeting().get());
        }
        if (claimData.getFarewell().isPresent()) {
           node.node("farewell").set(TypeToken.get(Component.class), claimData.getFarewell().get());
        }
        if (claimData.getEnterActionBar().isPresent()) {
            node.node("enter-actionbar").set(TypeToken.get(Component.class), claimData.getEnterActionBar().get());
        }
        if (claimData.getExitActionBar().isPresent()) {
            node.node("exit-actionbar").set(TypeToken.get(Component.class), claimData.getExitActionBar().get());
        }
        if (claimData.getEnterTitle().isPresent()) {
            node.node("enter-title").set(TypeToken.get(Title.class), claimData.getEnterTitle().get());
        }
        if (claimData.getExitTitle().isPresent()) {
            node.node("exit-title").set(TypeToken.get(Title.class), claimData.getExitTitle().get());
        }
        node.node("inherit-parent").set(claimData.doesInheritParent());
        node.node("is-expired").set(claimData.isExpired());
        node.node("manager-groups").set(new TypeToken<Set<String>>(){}, claimData.getManagerGroups());
        node.node("managers").set(new TypeToken<Set<UUID>>(){}, claimData.getManagers());
        node.node("resizable").set(claimData.isResizable());
        node.node("requires-claim-blocks").set(claimData.requiresClaimBlocks());
        node.node("size-restrictions").set(claimData.hasSizeRestrictions());
        // Economy data is written through the EconomyDataGetter serializer, which matches the type
        // deserialize asks for under the same key.
        node.node("economy-data").set(EconomyDataGetter.class, claimData.getEconomyData());
    }
}
