/*
 * Five claim types as shared constants with ids of "ralrolix:" plus the name; equality is
 * identity, so code compares against these fields, as GDPlayerData.canCreateClaim does with ==.
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class ClaimTypes {

    public static final ClaimType ADMIN = of("admin");
    public static final ClaimType BASIC = of("basic");
    public static final ClaimType SUBDIVISION = of("subdivision");
    public static final ClaimType TOWN = of("town");
    public static final ClaimType WILDERNESS = of("wilderness");

    private ClaimTypes() {
    }

    private static ClaimType of(String name) {
        class Type extends GDCatalogType implements ClaimType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
