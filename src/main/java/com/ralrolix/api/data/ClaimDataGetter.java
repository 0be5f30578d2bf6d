/*
 * Read view of a claim's stored settings: its type, the texts and titles shown on entry and exit,
 * timestamps, spawn position, attributes, trust sets and boolean switches. Text and title settings
 * come back as Optional, so an unset value needs no null check.
 */
package com.ralrolix.api.data;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface ClaimDataGetter {

    ClaimType getType();

    Optional<Component> getDisplayNameComponent();

    Optional<Component> getGreeting();

    Optional<Component> getFarewell();

    Optional<Component> getEnterActionBar();

    Optional<Component> getExitActionBar();

    Optional<Title> getEnterTitle();

    Optional<Title> getExitTitle();

    Instant getDateCreated();

    Instant getDateLastActive();

    Vector3i getSpawnPos();

    Set<ClaimAttribute> getAttributes();

    /**
     * Trust is split into five levels, each with a set of player ids and, further down, a matching
     * set of group names.
     */
    Set<UUID> getAccessors();

    Set<UUID> getResidents();

    Set<UUID> getBuilders();

    Set<UUID> getContainers();

    Set<UUID> getManagers();

    Set<String> getAccessorGroups();

    Set<String> getResidentGroups();

    Set<String> getBuilderGroups();

    Set<String> getContainerGroups();

    Set<String> getManagerGroups();

    boolean allowDenyMessages();

    boolean allowExpiration();

    boolean doesInheritParent();

    boolean hasSizeRestrictions();

    boolean isCuboid();

    boolean isExpired();

    boolean isResizable();

    boolean requiresClaimBlocks();

    /**
     * Sale and rent settings are reached through a separate getter interface.
     */
    EconomyDataGetter getEconomyData();
}
