/*
 * Holds one claim's display texts, spawn, attributes, flags, dates, economy data and ten trust
 * sets (five of player ids and five of group names). Objects come from DataBuilder, whose build
 * copies the builder's values and the elements of its sets into sets this object owns. They also
 * come from copy, which starts from a default build and then pulls settings, dates and, if asked,
 * trust from the original. applySettings and applyTrust read any ClaimDataGetter and either
 * replace this data's values or merge into them, using the shared helpers pick, replaceOrAdd and
 * addAll.
 */
package com.ralrolix.claim;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.data.ClaimData;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.data.EconomyDataGetter;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * The settings and trust of one claim, or the copy of them that a snapshot keeps.
 */
public class GDClaimData implements ClaimData {

    /**
     * Set at build time or by setType; neither applySettings nor applyTrust touches it.
     */
    private ClaimType type;
    private Component displayName;
    private Component greeting;
    private Component farewell;
    private Component enterActionBar;
    private Component exitActionBar;
    private Title enterTitle;
    private Title exitTitle;
    private Instant dateCreated;
    private Instant dateLastActive;
    /**
     * The builder has no spawn value, so this stays null after a build until applySettings sets
     * it.
     */
    private Vector3i spawnPos;
    /**
     * The set fields are final and belong to this object: builds and applies fill them element by
     * element, and the getters hand out these same sets, so a caller that changes a returned set
     * changes this data.
     */
    private final Set<ClaimAttribute> attributes = new HashSet<>();
    private final Set<UUID> accessors = new HashSet<>();
    private final Set<UUID> residents = new HashSet<>();
    private final Set<UUID> builders = new HashSet<>();
    private final Set<UUID> containers = new HashSet<>();
    private final Set<UUID> managers = new HashSet<>();
    private final Set<String> accessorGroups = new HashSet<>();
    private final Set<String> residentGroups = new HashSet<>();
    private final Set<String> builderGroups = new HashSet<>();
    private final Set<String> containerGroups = new HashSet<>();
    private final Set<String> managerGroups = new HashSet<>();
    private boolean denyMessages;
    private boolean allowExpiration;
    private boolean inheritParent;
    private boolean sizeRestrictions;
    private boolean cuboid;
    private boolean expired;
    private boolean resizable;
    private boolean requiresClaimBlocks;
    /**
     * Always the result of GDEconomyData.copyOf on the builder's or source's economy getter, so
     * its type is GDEconomyData even when the getter given is another EconomyDataGetter.
     */
    private GDEconomyData economyData;

    /**
     * Only build calls this. The builder's sets may be null, which addAll turns into empty sets
     * here, and since elements are copied, later changes to a set passed to the builder do not
     * reach this data.
     */
    private GDClaimData(DataBuilder builder) {
        this.type = builder.type;
        this.displayName = builder.displayName;
        this.greeting = builder.greeting;
        this.farewell = builder.farewell;
        this.enterActionBar = builder.enterActionBar;
        this.exitActionBar = builder.exitActionBar;
        this.enterTitle = builder.enterTitle;
        this.exitTitle = builder.exitTitle;
        this.dateCreated = builder.dateCreated;
        this.dateLastActive = builder.dateLastActive;
        addAll(this.attributes, builder.attributes);
        addAll(this.accessors, builder.accessors);
        addAll(this.residents, builder.residents);
        addAll(this.builders, builder.builders);
        addAll(this.containers, builder.containers);
        addAll(this.managers, builder.managers);
        addAll(this.accessorGroups, builder.accessorGroups);
        addAll(this.residentGroups, builder.residentGroups);
        addAll(this.builderGroups, builder.builderGroups);
        addAll(this.containerGroups, builder.containerGroups);
        addAll(this.managerGroups, builder.managerGroups);
        this.denyMessages = builder.denyMessages;
        this.allowExpiration = builder.allowExpiration;
        this.inheritParent = builder.inheritParent;
        this.sizeRestrictions = builder.sizeRestrictions;
        this.cuboid = builder.cuboid;
        this.expired = builder.expired;
        this.resizable = builder.resizable;
        this.requiresClaimBlocks = builder.requiresClaimBlocks;
        this.economyData = GDEconomyData.copyOf(builder.economyData);
    }

    /**
     * A null source adds nothing, so unset builder fields and null getter results leave the target
     * as it was, or empty after a clear.
     */
    private static <T> void addAll(Set<T> target, Collection<T> source) {
        if (source != null) {
            target.addAll(source);
        }
    }

    /**
     * A copy of the data: every setting, and the trust sets only when copyTrust is true.
     */
    public GDClaimData copy(boolean copyTrust) {
        // The fresh build has default flags, dates of now and empty trust sets. All of these
        // except the type are overwritten below, apart from trust when copyTrust is false, which
        // stays empty.
        final GDClaimData copy = new DataBuilder().claimType(this.type).build();
        // With merge false, each setting, spawn included, becomes an exact copy even where the
        // original has none, so absent values end up null rather than keeping the builder
        // defaults.
        copy.applySettings(this, false);
        // applySettings leaves the dates alone, so without these two lines the copy would carry
        // the time of copying instead of the original's dates.
        copy.dateCreated = this.dateCreated;
        copy.dateLastActive = this.dateLastActive;
        if (copyTrust) {
            copy.applyTrust(this, false);
        }
        return copy;
    }

    /**
     * Takes every setting but trust, type and dates from the source. Merging keeps a setting the
     * source does not have and unites the attributes; otherwise this data becomes the source's.
     */
    void applySettings(ClaimDataGetter source, boolean merge) {
        // Example: with merge true and a source that has no greeting, pick keeps this greeting;
        // with merge false the same call sets it to null.
        this.displayName = pick(source.getDisplayNameComponent(), this.displayName, merge);
        this.greeting = pick(source.getGreeting(), this.greeting, merge);
        this.farewell = pick(source.getFarewell(), this.farewell, merge);
        this.enterActionBar = pick(source.getEnterActionBar(), this.enterActionBar, merge);
        this.exitActionBar = pick(source.getExitActionBar(), this.exitActionBar, merge);
        this.enterTitle = pick(source.getEnterTitle(), this.enterTitle, merge);
        this.exitTitle = pick(source.getExitTitle(), this.exitTitle, merge);
        // The spawn is a plain nullable value, so the pick rule is written out by hand: a null
        // spawn clears this one only when not merging.
        if (source.getSpawnPos() != null || !merge) {
            this.spawnPos = source.getSpawnPos();
        }
        replaceOrAdd(this.attributes, source.getAttributes(), merge);
        // The flags have no absent state, so they are always taken from the source whatever merge
        // says.
        this.denyMessages = source.allowDenyMessages();
        this.allowExpiration = source.allowExpiration();
        this.inheritParent = source.doesInheritParent();
        this.sizeRestrictions = source.hasSizeRestrictions();
        this.cuboid = source.isCuboid();
        this.expired = source.isExpired();
        this.resizable = source.isResizable();
        this.requiresClaimBlocks = source.requiresClaimBlocks();
        // Economy data is likewise always replaced, even when merging.
        this.economyData = GDEconomyData.copyOf(source.getEconomyData());
    }

    /**
     * Takes the trust sets from the source: united with these when merging, else in their place.
     */
    void applyTrust(ClaimDataGetter source, boolean merge) {
        // Example with merge true: builders {A} and source builders {B} give {A, B}; with merge
        // false they give {B}, and a null source set gives an empty set.
        replaceOrAdd(this.accessors, source.getAccessors(), merge);
        replaceOrAdd(this.residents, source.getResidents(), merge);
        replaceOrAdd(this.builders, source.getBuilders(), merge);
        replaceOrAdd(this.containers, source.getContainers(), merge);
        replaceOrAdd(this.managers, source.getManagers(), merge);
        replaceOrAdd(this.accessorGroups, source.getAccessorGroups(), merge);
        replaceOrAdd(this.residentGroups, source.getResidentGroups(), merge);
        replaceOrAdd(this.builderGroups, source.getBuilderGroups(), merge);
        replaceOrAdd(this.containerGroups, source.getContainerGroups(), merge);
        replaceOrAdd(this.managerGroups, source.getManagerGroups(), merge);
    }

    /**
     * Returns the source value, or null when it is absent; the one exception is merging with an
     * absent value, where the current value stays.
     */
    private static <T> T pick(Optional<T> value, T current, boolean merge) {
        return value.isPresent() || !merge ? value.orElse(null) : current;
    }

    /**
     * The clear runs before the add so that without merging only the source's elements remain;
     * addAll then copies the elements, never the source set itself.
     */
    private static <T> void replaceOrAdd(Set<T> target, Set<T> source, boolean merge) {
        if (!merge) {
            target.clear();
        }
        addAll(target, source);
    }

    @Override
    public ClaimType getType() {
        return this.type;
    }

    /**
     * Package-private, and the only way to change the type after build.
     */
    void setType(ClaimType type) {
        this.type = type;
    }

    @Override
    public Optional<Component> getDisplayNameComponent() {
        // Absent texts are stored as null and handed out as empty Optionals, which is the form
        // pick reads back when another GDClaimData is the source.
        return Optional.ofNullable(this.displayName);
    }

    @Override
    public Optional<Component> getGreeting() {
        return Optional.ofNullable(this.greeting);
    }

    @Override
    public Optional<Component> getFarewell() {
        return Optional.ofNullable(this.farewell);
    }

    @Override
    public Optional<Component> getEnterActionBar() {
        return Optional.ofNullable(this.enterActionBar);
    }

    @Override
    public Optional<Component> getExitActionBar() {
        return Optional.ofNullable(this.exitActionBar);
    }

    @Override
    public Optional<Title> getEnterTitle() {
        return Optional.ofNullable(this.enterTitle);
    }

    @Override
    public Optional<Title> getExitTitle() {
        return Optional.ofNullable(this.exitTitle);
    }

    @Override
    public Instant getDateCreated() {
        return this.dateCreated;
    }

    @Override
    public Instant getDateLastActive() {
        return this.dateLastActive;
    }

    @Override
    public Vector3i getSpawnPos() {
        // May be null, unlike the texts, which come wrapped in Optional.
        return this.spawnPos;
    }

    @Override
    public Set<ClaimAttribute> getAttributes() {
        return this.attributes;
    }

    @Override
    public Set<UUID> getAccessors() {
        return this.accessors;
    }

    @Override
    public Set<UUID> getResidents() {
        return this.residents;
    }

    @Override
    public Set<UUID> getBuilders() {
        return this.builders;
    }

    @Override
    public Set<UUID> getContainers() {
        return this.containers;
    }

    @Override
    public Set<UUID> getManagers() {
        return this.managers;
    }

    @Override
    public Set<String> getAccessorGroups() {
        return this.accessorGroups;
    }

    @Override
    public Set<String> getResidentGroups() {
        return this.residentGroups;
    }

    @Override
    public Set<String> getBuilderGroups() {
        return this.builderGroups;
    }

    @Override
    public Set<String> getContainerGroups() {
        return this.containerGroups;
    }

    @Override
    public Set<String> getManagerGroups() {
        return this.managerGroups;
    }

    @Override
    public boolean allowDenyMessages() {
        return this.denyMessages;
    }

    /**
     * Only this flag and inheritParent have setters; every other flag changes only through
     * applySettings or a new build.
     */
    public void setDenyMessages(boolean denyMessages) {
        this.denyMessages = denyMessages;
    }

    @Override
    public boolean allowExpiration() {
        return this.allowExpiration;
    }

    @Override
    public boolean doesInheritParent() {
        return this.inheritParent;
    }

    public void setInheritParent(boolean inheritParent) {
        this.inheritParent = inheritParent;
    }

    @Override
    public boolean hasSizeRestrictions() {
        return this.sizeRestrictions;
    }

    @Override
    public boolean isCuboid() {
        return this.cuboid;
    }

    @Override
    public boolean isExpired() {
        return this.expired;
    }

    @Override
    public boolean isResizable() {
        return this.resizable;
    }

    @Override
    public boolean requiresClaimBlocks() {
        return this.requiresClaimBlocks;
    }

    @Override
    public GDEconomyData getEconomyData() {
        return this.economyData;
    }

    /**
     * Collects values for one GDClaimData. Every setter returns this for chaining, and build may
     * be called more than once, each time giving a new object with its own copies of the sets.
     */
    public static class DataBuilder implements ClaimData.Builder {

        /**
         * Defaults: basic type, both dates set to the builder's creation time, cuboid and expired
         * false, and the other six flags true.
         */
        private ClaimType type = ClaimTypes.BASIC;
        private Component displayName;
        private Component greeting;
        private Component farewell;
        private Component enterActionBar;
        private Component exitActionBar;
        private Title enterTitle;
        private Title exitTitle;
        private Instant dateCreated = Instant.now();
        private Instant dateLastActive = Instant.now();
        /**
         * The set fields stay null until given. The builder keeps the reference it was handed, and
         * only build copies the elements.
         */
        private Set<ClaimAttribute> attributes;
        private Set<UUID> accessors;
        private Set<UUID> residents;
        private Set<UUID> builders;
        private Set<UUID> containers;
        private Set<UUID> managers;
        private Set<String> accessorGroups;
        private Set<String> residentGroups;
        private Set<String> builderGroups;
        private Set<String> containerGroups;
        private Set<String> managerGroups;
        private boolean denyMessages = true;
        private boolean allowExpiration = true;
        private boolean inheritParent = true;
        private boolean sizeRestrictions = true;
        private boolean cuboid;
        private boolean expired;
        private boolean resizable = true;
        private boolean requiresClaimBlocks = true;
        /**
         * Null unless set; the constructor passes it to GDEconomyData.copyOf as it is.
         */
        private EconomyDataGetter economyData;

        @Override
        public DataBuilder claimType(ClaimType type) {
            // A null type is ignored and the earlier type, basic by default, stays, so this
            // builder's type is never null.
            if (type != null) {
                this.type = type;
            }
            return this;
        }

        @Override
        public DataBuilder displayName(Component displayName) {
            this.displayName = displayName;
            return this;
        }

        @Override
        public DataBuilder greeting(Component greeting) {
            this.greeting = greeting;
            return this;
        }

        @Override
        public DataBuilder farewell(Component farewell) {
            this.farewell = farewell;
            return this;
        }

        @Override
        public DataBuilder enterActionBar(Component actionBar) {
            this.enterActionBar = actionBar;
            return this;
        }

        @Override
        public DataBuilder exitActionBar(Component actionBar) {
            this.exitActionBar = actionBar;
            return this;
        }

        @Override
        public DataBuilder enterTitle(Title title) {
            this.enterTitle = title;
            return this;
        }

        @Override
        public DataBuilder exitTitle(Title title) {
            this.exitTitle = title;
            return this;
        }

        @Override
        public DataBuilder dateCreated(Instant date) {
            this.dateCreated = date;
            return this;
        }

        @Override
        public DataBuilder dateLastActive(Instant date) {
            this.dateLastActive = date;
            return this;
        }

        @Override
        public DataBuilder attributes(Set<ClaimAttribute> attributes) {
            this.attributes = attributes;
            return this;
        }

        @Override
        public DataBuilder accessors(Set<UUID> accessors) {
            this.accessors = accessors;
            return this;
        }

        @Override
        public DataBuilder residents(Set<UUID> residents) {
            this.residents = residents;
            return this;
        }

        @Override
        public DataBuilder builders(Set<UUID> builders) {
            this.builders = builders;
            return this;
        }

        @Override
        public DataBuilder containers(Set<UUID> containers) {
            this.containers = containers;
            return this;
        }

        @Override
        public DataBuilder managers(Set<UUID> managers) {
            this.managers = managers;
            return this;
        }

        @Override
        public DataBuilder accessorGroups(Set<String> groups) {
            this.accessorGroups = groups;
            return this;
        }

        @Override
        public DataBuilder residentGroups(Set<String> groups) {
            this.residentGroups = groups;
            return this;
        }

        @Override
        public DataBuilder builderGroups(Set<String> groups) {
            this.builderGroups = groups;
            return this;
        }

        @Override
        public DataBuilder containerGroups(Set<String> groups) {
            this.containerGroups = groups;
            return this;
        }

        @Override
        public DataBuilder managerGroups(Set<String> groups) {
            this.managerGroups = groups;
            return this;
        }

        /**
         * The value given here is the one allowDenyMessages later returns.
         */
        @Override
        public DataBuilder denyMessages(boolean allow) {
            this.denyMessages = allow;
            return this;
        }

        @Override
        public DataBuilder allowExpiration(boolean allow) {
            this.allowExpiration = allow;
            return this;
        }

        @Override
        public DataBuilder inherit(boolean inherit) {
            this.inheritParent = inherit;
            return this;
        }

        @Override
        public DataBuilder sizeRestrictions(boolean restrictions) {
            this.sizeRestrictions = restrictions;
            return this;
        }

        @Override
        public DataBuilder cuboid(boolean cuboid) {
            this.cuboid = cuboid;
            return this;
        }

        @Override
        public DataBuilder isExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        @Override
        public DataBuilder resizable(boolean resizable) {
            this.resizable = resizable;
            return this;
        }

        @Override
        public DataBuilder claimBlocks(boolean requiresClaimBlocks) {
            this.requiresClaimBlocks = requiresClaimBlocks;
            return this;
        }

        @Override
        public DataBuilder economyData(EconomyDataGetter economyData) {
            this.economyData = economyData;
            return this;
        }

        @Override
        public GDClaimData build() {
            // Each call makes a new object, and the sets given to the builder are copied by
            // element, so the builder can be reused.
            return new GDClaimData(this);
        }
    }
}
