/*
 * Marker type for icon flags; it adds nothing to the catalog type it extends.
 */
package com.ralrolix.api.gui;

import com.ralrolix.api.CatalogType;

public interface IconFlag extends CatalogType {
}
