/*
 * Holds a saved copy of a claim's settings, trust, permissions and options, and writes it back
 * onto a claim. The nested builder collects the parts, and build passes itself to the constructor,
 * which fills a missing date with the current time and missing permission or option maps with
 * empty ones. Each apply overload ends in the one taking settings, and applyToCreator finds the
 * claim named by the creator id and goes the same way. applyParts writes this snapshot's parts and
 * then recurses into childrenSnapshots matched to the claim's direct children by UUID. applyValues
 * does the per-holder copying into the shared persistent permission and option stores.
 */
package com.ralrolix.claim;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.permission.Context;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.util.PermissionUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GDClaimSnapshot implements ClaimSnapshot {

    private final String name;
    private final Component description;
    private final Instant dateCreated;
    private final UUID creatorUniqueId;
    private final ClaimDataGetter claimData;
    /**
     * Keyed by holder, then by the set of contexts the values hold under, then by permission name;
     * options use the same layering with a list of values per key.
     */
    private final Map<String, Map<Set<Context>, Map<String, Boolean>>> permissions;
    private final Map<String, Map<Set<Context>, Map<String, List<String>>>> options;
    /**
     * Public and mutable, so it can be filled after build; keyed by the child claim's UUID and
     * kept in insertion order, and getChildrenSnapshots turns null into an empty map.
     */
    public Map<UUID, ClaimSnapshot> childrenSnapshots = new LinkedHashMap<>();

    public GDClaimSnapshot(ClaimSnapshot.Builder builder) {
        // Only a SnapshotBuilder can be passed; any other Builder implementation throws
        // ClassCastException here.
        final SnapshotBuilder snapshotBuilder = (SnapshotBuilder) builder;
        this.name = snapshotBuilder.name;
        this.description = snapshotBuilder.description;
        // Without a date from the builder, the creation time is the moment build ran.
        this.dateCreated = snapshotBuilder.dateCreated == null ? Instant.now() : snapshotBuilder.dateCreated;
        this.creatorUniqueId = snapshotBuilder.creatorClaimUniqueId;
        this.claimData = snapshotBuilder.claimData;
        this.permissions = snapshotBuilder.permissions == null ? new HashMap<>() : snapshotBuilder.permissions;
        this.options = snapshotBuilder.options == null ? new HashMap<>() : snapshotBuilder.options;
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
    public UUID getCreatorUniqueId() {
        return this.creatorUniqueId;
    }

    @Override
    public ClaimDataGetter getClaimData() {
        return this.claimData;
    }

    @Override
    public Map<String, Map<Set<Context>, Map<String, Boolean>>> getPermissions() {
        return this.permissions;
    }

    @Override
    public Map<String, Map<Set<Context>, Map<String, List<String>>>> getOptions() {
        return this.options;
    }

    @Override
    public Map<UUID, ClaimSnapshot> getChildrenSnapshots() {
        return this.childrenSnapshots == null ? Collections.emptyMap() : this.childrenSnapshots;
    }

    @Override
    public boolean apply(Claim claim) {
        // Only a GDClaim can be a target; any other Claim returns false with nothing changed.
        return claim instanceof GDClaim && this.apply((GDClaim) claim);
    }

    @Override
    public boolean apply(GDClaim claim) {
        // Uses whatever apply types the default SnapshotApplySettings builder holds.
        return this.apply(claim, SnapshotApplySettings.builder().build());
    }

    /**
     * Applies each part by its apply type: ignore leaves the claim's, merge writes the snapshot's
     * entries over the claim's, replace makes the claim's exactly the snapshot's. Children
     * snapshots go to the claim's children with the same id. The claim is then saved.
     */
    @Override
    public boolean apply(GDClaim claim, SnapshotApplySettings settings) {
        // A null claim returns false; every other call returns true, since the steps below report
        // no failure.
        if (claim == null) {
            return false;
        }
        this.applyParts(claim, settings);
        // Without a running plug-in instance the changes stay in memory and nothing is saved.
        if (RalroLixPlugin.getInstance() != null) {
            RalroLixPlugin.getInstance().dataStore.saveClaim(claim);
            // Permissions and options go into the shared stores rather than the claim, so they
            // need their own save.
            RalroLixPlugin.getInstance().dataStore.savePermissions();
        }
        return true;
    }

    private void applyParts(GDClaim claim, SnapshotApplySettings settings) {
        // With no claim data in the snapshot, neither the settings step nor the trust step runs,
        // whatever the apply types say.
        if (this.claimData != null) {
            if (settings.getClaimApplyType() != ApplyTypes.IGNORE) {
                // The flag is true only for MERGE; REPLACE, or any other type that isn't IGNORE,
                // passes false.
                claim.getData().applySettings(this.claimData, settings.getClaimApplyType() == ApplyTypes.MERGE);
            }
            if (settings.getTrustApplyType() != ApplyTypes.IGNORE) {
                claim.getData().applyTrust(this.claimData, settings.getTrustApplyType() == ApplyTypes.MERGE);
            }
        }
        // applyValues swaps this gd_claim context, built from the creator id, for the target
        // claim's context in every copied context set; with no creator id the sets are copied
        // unchanged.
        final Context creatorContext = this.creatorUniqueId == null ? null : new Context("gd_claim", this.creatorUniqueId.toString());
        applyValues(PermissionUtil.getInstance().getPermissions(PermissionDataType.PERSISTENT), this.permissions,
                settings.getPermissionApplyType(), creatorContext, claim.getContext());
        applyValues(PermissionUtil.getInstance().getOptions(PermissionDataType.PERSISTENT), this.options,
                settings.getOptionApplyType(), creatorContext, claim.getContext());
        // Each child snapshot is checked against every direct child, so the cost grows with both
        // counts. A snapshot whose UUID matches no child is skipped without notice, and a value
        // that isn't a GDClaimSnapshot is never applied. The recursion reaches grandchildren
        // through the child's own snapshots.
        for (Map.Entry<UUID, ClaimSnapshot> entry : this.getChildrenSnapshots().entrySet()) {
            for (Claim child : claim.getChildren(false)) {
                if (child.getUniqueId().equals(entry.getKey()) && entry.getValue() instanceof GDClaimSnapshot) {
                    ((GDClaimSnapshot) entry.getValue()).applyParts((GDClaim) child, settings);
                    if (RalroLixPlugin.getInstance() != null) {
                        // Each matched child is saved here, while savePermissions runs once, for
                        // the top claim, in apply.
                        RalroLixPlugin.getInstance().dataStore.saveClaim((GDClaim) child);
                    }
                }
            }
        }
    }

    /**
     * store is the live persistent map from PermissionUtil (holder, then context set, then
     * entries), and values is this snapshot's map in the same layout.
     */
    private static <V> void applyValues(Map<String, Map<Set<Context>, Map<String, V>>> store, Map<String, Map<Set<Context>, Map<String, V>>> values,
            ApplyType applyType, Context creatorContext, Context targetContext) {
        if (applyType == ApplyTypes.IGNORE) {
            return;
        }
        // REPLACE first drops, for every holder, each context set that holds the target claim's
        // context, so holders absent from the snapshot also lose their entries in this claim; sets
        // naming other claims stay.
        if (applyType == ApplyTypes.REPLACE) {
            for (Map<Set<Context>, Map<String, V>> holderData : store.values()) {
                holderData.keySet().removeIf(contexts -> contexts.contains(targetContext));
            }
        }
        for (Map.Entry<String, Map<Set<Context>, Map<String, V>>> holderEntry : values.entrySet()) {
            // New holders and context sets get concurrent maps; existing ones are written into in
            // place.
            final Map<Set<Context>, Map<String, V>> holderData = store.computeIfAbsent(holderEntry.getKey(), k -> new ConcurrentHashMap<>());
            for (Map.Entry<Set<Context>, Map<String, V>> contextEntry : holderEntry.getValue().entrySet()) {
                // Copied so the snapshot's own keys stay unchanged. Example: {creator context, X}
                // becomes {target claim context, X}, while a set without the creator context keeps
                // its contexts as they are.
                final Set<Context> contexts = new HashSet<>(contextEntry.getKey());
                if (creatorContext != null && contexts.remove(creatorContext)) {
                    contexts.add(targetContext);
                }
                // Stored as an unmodifiable set so the key can't change once placed in the map;
                // two snapshot sets that become equal after the swap share one entries map.
                final Map<String, V> entries = holderData.computeIfAbsent(Collections.unmodifiableSet(contexts), k -> new ConcurrentHashMap<>());
                for (Map.Entry<String, V> valueEntry : contextEntry.getValue().entrySet()) {
                    final V value = valueEntry.getValue();
                    // Lists are copied so later edits to the store don't reach the snapshot, or
                    // the other way round. Matching keys are overwritten and other keys in the
                    // same entries map are kept.
                    entries.put(valueEntry.getKey(), value instanceof List ? castList(value) : value);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> V castList(V value) {
        // The unchecked cast holds because the only caller passes values it has already found to
        // be a List.
        return (V) new ArrayList<>((List<?>) value);
    }

    @Override
    public boolean applyToCreator() {
        // Fails with false when there is no creator id or no running plug-in.
        if (this.creatorUniqueId == null || RalroLixPlugin.getInstance() == null) {
            return false;
        }
        // The creator id is looked up as a claim identifier, so the snapshot goes onto the claim
        // with that id when one still exists.
        final GDClaim claim = RalroLixPlugin.getInstance().dataStore.findClaim(this.creatorUniqueId.toString());
        return claim != null && this.apply(claim);
    }

    /**
     * Setters keep the references as given, without copying, and return the builder for chaining.
     * Unset date, permissions and options get defaults in the constructor, and the other parts
     * stay null.
     */
    public static class SnapshotBuilder implements ClaimSnapshot.Builder {

        private String name;
        private Component description;
        private Instant dateCreated;
        private UUID creatorClaimUniqueId;
        private ClaimDataGetter claimData;
        private Map<String, Map<Set<Context>, Map<String, Boolean>>> permissions;
        private Map<String, Map<Set<Context>, Map<String, List<String>>>> options;

        @Override
        public SnapshotBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public SnapshotBuilder description(Component description) {
            this.description = description;
            return this;
        }

        @Override
        public SnapshotBuilder dateCreated(Instant dateCreated) {
            this.dateCreated = dateCreated;
            return this;
        }

        @Override
        public SnapshotBuilder creatorClaimUniqueId(UUID creatorClaimUniqueId) {
            this.creatorClaimUniqueId = creatorClaimUniqueId;
            return this;
        }

        @Override
        public SnapshotBuilder claimData(ClaimDataGetter claimData) {
            this.claimData = claimData;
            return this;
        }

        @Override
        public SnapshotBuilder permissions(Map<String, Map<Set<Context>, Map<String, Boolean>>> permissions) {
            this.permissions = permissions;
            return this;
        }

        @Override
        public SnapshotBuilder options(Map<String, Map<Set<Context>, Map<String, List<String>>>> options) {
            this.options = options;
            return this;
        }

        @Override
        public GDClaimSnapshot build() {
            return new GDClaimSnapshot(this);
        }
    }
}
