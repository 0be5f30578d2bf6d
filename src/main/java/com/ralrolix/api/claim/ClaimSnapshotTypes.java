/*
 * Four snapshot types as shared constants, each a local GDCatalogType subclass with id "ralrolix:"
 * plus its name; SnapshotCreateSettings defaults to CLAIM.
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class ClaimSnapshotTypes {

    public static final ClaimSnapshotType ADMIN = of("admin");
    public static final ClaimSnapshotType CLAIM = of("claim");
    public static final ClaimSnapshotType PUBLIC = of("public");
    public static final ClaimSnapshotType USER = of("user");

    private ClaimSnapshotTypes() {
    }

    private static ClaimSnapshotType of(String name) {
        class Type extends GDCatalogType implements ClaimSnapshotType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
