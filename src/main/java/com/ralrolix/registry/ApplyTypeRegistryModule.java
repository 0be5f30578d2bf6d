/*
 * Keeps one shared registry, reached through getInstance, of the ApplyType constants declared in
 * ApplyTypes, for lookup by id or name.
 */
package com.ralrolix.registry;

import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;

public class ApplyTypeRegistryModule extends CatalogRegistryModule<ApplyType> {

    private static final ApplyTypeRegistryModule INSTANCE = new ApplyTypeRegistryModule();

    private ApplyTypeRegistryModule() {
        super(ApplyType.class, ApplyTypes.class);
    }

    public static ApplyTypeRegistryModule getInstance() {
        return INSTANCE;
    }
}
