/*
 * Interface for a stored copy of a claim. It holds the claim data, the permission and option
 * values, and snapshots of child claims. Instances come from builder(), which always hands out
 * GDClaimSnapshot's SnapshotBuilder. The apply overloads take a claim, optionally with
 * SnapshotApplySettings that pick an ApplyType per part, and report the outcome as a boolean.
 */
package com.ralrolix.api.claim;

import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.permission.Context;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.claim.GDClaimSnapshot;
import com.ralrolix.lib.kyori.adventure.text.Component;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface ClaimSnapshot {

    static Builder builder() {
        return new GDClaimSnapshot.SnapshotBuilder();
    }

    String getName();

    Component getDescription();

    Instant getDateCreated();

    UUID getCreatorUniqueId();

    ClaimDataGetter getClaimData();

    /**
     * Permission values by holder identifier, then by exact context set.
     */
    Map<String, Map<Set<Context>, Map<String, Boolean>>> getPermissions();

    /**
     * Option values by holder identifier, then by exact context set.
     */
    Map<String, Map<Set<Context>, Map<String, List<String>>>> getOptions();

    /**
     * Each value is itself a ClaimSnapshot with its own children map, so a claim tree nests to any
     * depth.
     */
    Map<UUID, ClaimSnapshot> getChildrenSnapshots();

    boolean apply(Claim claim);

    boolean apply(GDClaim claim);

    boolean apply(GDClaim claim, SnapshotApplySettings settings);

    boolean applyToCreator();

    interface Builder {

        Builder name(String name);

        Builder description(Component description);

        Builder dateCreated(Instant dateCreated);

        Builder creatorClaimUniqueId(UUID creatorClaimUniqueId);

        Builder claimData(ClaimDataGetter claimData);

        Builder permissions(Map<String, Map<Set<Context>, Map<String, Boolean>>> permissions);

        Builder options(Map<String, Map<Set<Context>, Map<String, List<String>>>> options);

        ClaimSnapshot build();
    }
}
