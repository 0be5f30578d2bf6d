/*
 * Three ways to apply a snapshot part, ignore, merge and replace, as shared constants with ids
 * prefixed by "ralrolix:"; SnapshotApplySettings.Builder starts every part at REPLACE.
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class ApplyTypes {

    public static final ApplyType IGNORE = of("ignore");
    public static final ApplyType MERGE = of("merge");
    public static final ApplyType REPLACE = of("replace");

    private ApplyTypes() {
    }

    private static ApplyType of(String name) {
        class Type extends GDCatalogType implements ApplyType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
