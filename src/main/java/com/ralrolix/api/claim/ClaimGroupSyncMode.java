/*
 * Catalog type for how a claim group is synchronised.
 */
package com.ralrolix.api.claim;

import com.ralrolix.api.CatalogType;

public interface ClaimGroupSyncMode extends CatalogType {
}
