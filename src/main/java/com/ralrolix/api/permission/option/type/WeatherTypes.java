/*
 * Constants for the player-weather option's values: clear and downfall, plus UNDEFINED as the
 * default. Each is a catalog type whose id is the name under the "ralrolix:" prefix.
 */
package com.ralrolix.api.permission.option.type;

import com.ralrolix.GDCatalogType;

public final class WeatherTypes {

    public static final WeatherType CLEAR = of("clear");
    public static final WeatherType DOWNFALL = of("downfall");
    public static final WeatherType UNDEFINED = of("undefined");

    private WeatherTypes() {
    }

    private static WeatherType of(String name) {
        class Type extends GDCatalogType implements WeatherType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
