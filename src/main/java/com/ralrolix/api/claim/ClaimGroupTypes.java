/*
 * Admin and user group types as shared constants with ids "ralrolix:admin" and "ralrolix:user",
 * compared by identity since GDCatalogType keeps the default equals.
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class ClaimGroupTypes {

    public static final ClaimGroupType ADMIN = of("admin");
    public static final ClaimGroupType USER = of("user");

    private ClaimGroupTypes() {
    }

    private static ClaimGroupType of(String name) {
        class Type extends GDCatalogType implements ClaimGroupType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
