/*
 * Keeps one shared registry, reached through getInstance, of ClaimAttribute constants read from
 * the public static fields of ClaimAttribute itself.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ClaimAttribute;

public class ClaimAttributeRegistryModule extends CatalogRegistryModule<ClaimAttribute> {

    private static final ClaimAttributeRegistryModule INSTANCE = new ClaimAttributeRegistryModule();

    private ClaimAttributeRegistryModule() {
        super(ClaimAttribute.class, ClaimAttribute.class);
    }

    public static ClaimAttributeRegistryModule getInstance() {
        return INSTANCE;
    }
}
