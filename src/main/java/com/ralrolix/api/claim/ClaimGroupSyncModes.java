/*
 * Two sync modes, all and none, as shared constants; each is a local GDCatalogType subclass whose
 * id prefixes the name with "ralrolix:".
 */
package com.ralrolix.api.claim;

import com.ralrolix.GDCatalogType;

public final class ClaimGroupSyncModes {

    public static final ClaimGroupSyncMode ALL = of("all");
    public static final ClaimGroupSyncMode NONE = of("none");

    private ClaimGroupSyncModes() {
    }

    private static ClaimGroupSyncMode of(String name) {
        class Type extends GDCatalogType implements ClaimGroupSyncMode {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
