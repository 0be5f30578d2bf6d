/*
 * Keeps one shared registry, reached through getInstance, of the ClaimGroupType constants declared
 * in ClaimGroupTypes, for lookup by id or by name.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.api.claim.ClaimGroupTypes;

public class ClaimGroupTypeRegistryModule extends CatalogRegistryModule<ClaimGroupType> {

    private static final ClaimGroupTypeRegistryModule INSTANCE = new ClaimGroupTypeRegistryModule();

    private ClaimGroupTypeRegistryModule() {
        super(ClaimGroupType.class, ClaimGroupTypes.class);
    }

    public static ClaimGroupTypeRegistryModule getInstance() {
        return INSTANCE;
    }
}
