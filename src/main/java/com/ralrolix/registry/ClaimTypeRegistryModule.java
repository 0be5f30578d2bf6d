/*
 * Keeps one shared registry, reached through getInstance, of the ClaimType constants declared in
 * ClaimTypes, for lookup by id or name.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;

public class ClaimTypeRegistryModule extends CatalogRegistryModule<ClaimType> {

    private static final ClaimTypeRegistryModule INSTANCE = new ClaimTypeRegistryModule();

    private ClaimTypeRegistryModule() {
        super(ClaimType.class, ClaimTypes.class);
    }

    public static ClaimTypeRegistryModule getInstance() {
        return INSTANCE;
    }
}
