/*
 * Keeps one shared registry, reached through getInstance, of the ClaimGroupSyncMode constants
 * declared in ClaimGroupSyncModes, so code can look a sync mode up by id or by name.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimGroupSyncMode;
import com.ralrolix.api.claim.ClaimGroupSyncModes;

public class ClaimGroupSyncModeRegistryModule extends CatalogRegistryModule<ClaimGroupSyncMode> {

    private static final ClaimGroupSyncModeRegistryModule INSTANCE = new ClaimGroupSyncModeRegistryModule();

    private ClaimGroupSyncModeRegistryModule() {
        super(ClaimGroupSyncMode.class, ClaimGroupSyncModes.class);
    }

    public static ClaimGroupSyncModeRegistryModule getInstance() {
        return INSTANCE;
    }
}
