/*
 * Declares claim data that can be read through the getter interface, along with a fluent builder
 * that assembles it. The static factory hands out the plugin's own builder implementation. Each
 * setter returns the builder so calls chain, and build() yields the finished data.
 */
package com.ralrolix.api.data;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.claim.GDClaimData;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

public interface ClaimData extends ClaimDataGetter {

    /**
     * Returns a fresh builder on each call, so separate builds never share builder state.
     */
    static Builder builder() {
        return new GDClaimData.DataBuilder();
    }

    interface Builder {

        Builder claimType(ClaimType type);

        Builder displayName(Component displayName);

        Builder greeting(Component greeting);

        Builder farewell(Component farewell);

        Builder enterActionBar(Component actionBar);

        Builder exitActionBar(Component actionBar);

        Builder enterTitle(Title title);

        Builder exitTitle(Title title);

        Builder dateCreated(Instant date);

        Builder dateLastActive(Instant date);

        Builder attributes(Set<ClaimAttribute> attributes);

        /**
         * Each trust level takes a set of player ids here and a parallel set of group names in the
         * group setters below.
         */
        Builder accessors(Set<UUID> accessors);

        Builder residents(Set<UUID> residents);

        Builder builders(Set<UUID> builders);

        Builder containers(Set<UUID> containers);

        Builder managers(Set<UUID> managers);

        Builder accessorGroups(Set<String> groups);

        Builder residentGroups(Set<String> groups);

        Builder builderGroups(Set<String> groups);

        Builder containerGroups(Set<String> groups);

        Builder managerGroups(Set<String> groups);

        Builder denyMessages(boolean allow);

        Builder allowExpiration(boolean allow);

        Builder inherit(boolean inherit);

        Builder sizeRestrictions(boolean restrictions);

        Builder cuboid(boolean cuboid);

        Builder isExpired(boolean expired);

        Builder resizable(boolean resizable);

        Builder claimBlocks(boolean requiresClaimBlocks);

        /**
         * Sale and rent settings are passed as a getter view, which exposes only read methods.
         */
        Builder economyData(EconomyDataGetter economyData);

        ClaimData build();
    }
}
