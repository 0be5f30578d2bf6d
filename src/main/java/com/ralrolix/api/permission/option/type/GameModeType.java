/*
 * Marker type for the values of the player-gamemode option, adding nothing to the catalog type.
 */
package com.ralrolix.api.permission.option.type;

import com.ralrolix.api.CatalogType;

public interface GameModeType extends CatalogType {
}
