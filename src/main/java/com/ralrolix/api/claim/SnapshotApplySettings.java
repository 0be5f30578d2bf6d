/*
 * Immutable choice of how each of four snapshot parts is combined with a claim on apply: claim
 * settings, options, permissions and trust, with one ApplyType per part. Objects come only from
 * Builder, whose build() copies the current choices into a new object. Changing a builder
 * afterwards therefore leaves earlier results untouched, and one builder can produce several
 * settings.
 */
package com.ralrolix.api.claim;

public final class SnapshotApplySettings {

    private final ApplyType claimApplyType;
    private final ApplyType optionApplyType;
    private final ApplyType permissionApplyType;
    private final ApplyType trustApplyType;

    private SnapshotApplySettings(Builder builder) {
        this.claimApplyType = builder.claimApplyType;
        this.optionApplyType = builder.optionApplyType;
        this.permissionApplyType = builder.permissionApplyType;
        this.trustApplyType = builder.trustApplyType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ApplyType getClaimApplyType() {
        return this.claimApplyType;
    }

    public ApplyType getOptionApplyType() {
        return this.optionApplyType;
    }

    public ApplyType getPermissionApplyType() {
        return this.permissionApplyType;
    }

    public ApplyType getTrustApplyType() {
        return this.trustApplyType;
    }

    /**
     * A part not named in the command is replaced, as a snapshot applied without settings is.
     */
    public static final class Builder {

        /**
         * All four start as REPLACE, so builder().build() with no setter calls yields REPLACE for
         * every part.
         */
        private ApplyType claimApplyType = ApplyTypes.REPLACE;
        private ApplyType optionApplyType = ApplyTypes.REPLACE;
        private ApplyType permissionApplyType = ApplyTypes.REPLACE;
        private ApplyType trustApplyType = ApplyTypes.REPLACE;

        /**
         * The setters accept null without a check and return the same builder for chaining.
         */
        public Builder claimApplyType(ApplyType type) {
            this.claimApplyType = type;
            return this;
        }

        public Builder optionApplyType(ApplyType type) {
            this.optionApplyType = type;
            return this;
        }

        public Builder permissionApplyType(ApplyType type) {
            this.permissionApplyType = type;
            return this;
        }

        public Builder trustApplyType(ApplyType type) {
            this.trustApplyType = type;
            return this;
        }

        public SnapshotApplySettings build() {
            return new SnapshotApplySettings(this);
        }
    }
}
