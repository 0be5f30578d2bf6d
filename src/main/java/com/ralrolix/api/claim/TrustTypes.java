/*
 * Six trust levels as shared constants, each a local GDCatalogType subclass with id "ralrolix:"
 * plus its name. of() is private and equality is identity, so these fields are the only TrustType
 * values this class yields, and == compares them reliably.
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class TrustTypes {

    public static final TrustType ACCESSOR = of("accessor");
    public static final TrustType RESIDENT = of("resident");
    public static final TrustType BUILDER = of("builder");
    public static final TrustType CONTAINER = of("container");
    public static final TrustType MANAGER = of("manager");
    public static final TrustType NONE = of("none");

    private TrustTypes() {
    }

    private static TrustType of(String name) {
        class Type extends GDCatalogType implements TrustType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
