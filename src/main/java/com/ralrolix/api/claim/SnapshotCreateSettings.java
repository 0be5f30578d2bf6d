/*
 * Immutable options for taking a snapshot: a group name, a user id and the snapshot type. Four
 * flags choose which parts of the claim are copied, and two more decide on children and on a
 * schematic. It is made only through Builder, whose build() copies every field into a new object.
 * A builder can be changed and built again without altering earlier results.
 */
package com.ralrolix.api.claim;

import java.util.UUID;

public final class SnapshotCreateSettings {

    private final String group;
    private final UUID user;
    private final ClaimSnapshotType type;
    private final boolean copyClaimSettings;
    private final boolean copyOptions;
    private final boolean copyPermissions;
    private final boolean copyTrust;
    private final boolean children;
    private final boolean createSchematic;

    private SnapshotCreateSettings(Builder builder) {
        this.group = builder.group;
        this.user = builder.user;
        this.type = builder.type;
        this.copyClaimSettings = builder.copyClaimSettings;
        this.copyOptions = builder.copyOptions;
        this.copyPermissions = builder.copyPermissions;
        this.copyTrust = builder.copyTrust;
        this.children = builder.children;
        this.createSchematic = builder.createSchematic;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getGroup() {
        return this.group;
    }

    public UUID getUser() {
        return this.user;
    }

    public ClaimSnapshotType getType() {
        return this.type;
    }

    public boolean copyClaimSettings() {
        return this.copyClaimSettings;
    }

    public boolean copyOptions() {
        return this.copyOptions;
    }

    public boolean copyPermissions() {
        return this.copyPermissions;
    }

    public boolean copyTrust() {
        return this.copyTrust;
    }

    public boolean children() {
        return this.children;
    }

    public boolean createSchematic() {
        return this.createSchematic;
    }

    public static final class Builder {

        /**
         * Group and user start null and nothing here checks them, so settings built without them
         * carry null.
         */
        private String group;
        private UUID user;
        /**
         * Stays the claim snapshot type unless type() is called.
         */
        private ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        /**
         * By default everything is copied and children are included. Example:
         * builder().copyTrust(false).build() gives type CLAIM, copies claim settings, options and
         * permissions, includes children, leaves out trust and makes no schematic.
         */
        private boolean copyClaimSettings = true;
        private boolean copyOptions = true;
        private boolean copyPermissions = true;
        private boolean copyTrust = true;
        private boolean children = true;
        /**
         * The only flag that starts false, so a schematic is made only on request.
         */
        private boolean createSchematic = false;

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder user(UUID user) {
            this.user = user;
            return this;
        }

        public Builder type(ClaimSnapshotType type) {
            this.type = type;
            return this;
        }

        public Builder copyClaimSettings(boolean value) {
            this.copyClaimSettings = value;
            return this;
        }

        public Builder copyOptions(boolean value) {
            this.copyOptions = value;
            return this;
        }

        public Builder copyPermissions(boolean value) {
            this.copyPermissions = value;
            return this;
        }

        public Builder copyTrust(boolean value) {
            this.copyTrust = value;
            return this;
        }

        public Builder children(boolean value) {
            this.children = value;
            return this;
        }

        public Builder createSchematic(boolean value) {
            this.createSchematic = value;
            return this;
        }

        public SnapshotCreateSettings build() {
            return new SnapshotCreateSettings(this);
        }
    }
}
