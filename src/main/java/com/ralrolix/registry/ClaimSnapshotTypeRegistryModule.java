/*
 * Keeps one shared registry, reached through getInstance, of the ClaimSnapshotType constants
 * declared in ClaimSnapshotTypes, so snapshot types can be looked up by id or name.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;

public class ClaimSnapshotTypeRegistryModule extends CatalogRegistryModule<ClaimSnapshotType> {

    private static final ClaimSnapshotTypeRegistryModule INSTANCE = new ClaimSnapshotTypeRegistryModule();

    private ClaimSnapshotTypeRegistryModule() {
        super(ClaimSnapshotType.class, ClaimSnapshotTypes.class);
    }

    public static ClaimSnapshotTypeRegistryModule getInstance() {
        return INSTANCE;
    }
}
