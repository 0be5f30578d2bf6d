package com.ralrolix.provider;

public interface PermissionProvider {

    /**
     * Where a value is kept: saved with the plug-in's data, or for this run only. USER_PERSISTENT is
     * the saved data a claim owner sets for the claim.
     */
    enum PermissionDataType {
        PERSISTENT,
        TRANSIENT,
        USER_PERSISTENT
    }
}
