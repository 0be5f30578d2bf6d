/*
 * Constants for the player-gamemode option's values: the four game modes plus UNDEFINED, which
 * Options uses as the default.
 */
package com.ralrolix.api.permission.option.type;

import com.ralrolix.GDCatalogType;

public final class GameModeTypes {

    public static final GameModeType ADVENTURE = of("adventure");
    public static final GameModeType CREATIVE = of("creative");
    public static final GameModeType SPECTATOR = of("spectator");
    public static final GameModeType SURVIVAL = of("survival");
    public static final GameModeType UNDEFINED = of("undefined");

    private GameModeTypes() {
    }

    /**
     * Each name becomes a catalog type whose id is "ralrolix:" plus the name, so "creative" gives
     * "ralrolix:creative".
     */
    private static GameModeType of(String name) {
        class Type extends GDCatalogType implements GameModeType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
