/*
 * Defines the built-in options, each with a name, the Java type its value must have and a default
 * value. A shared factory wraps these in a local catalog class whose permission key is the name
 * under the "ralrolix.option." prefix.
 */
package com.ralrolix.api.permission.option;

import com.ralrolix.GDCatalogType;
import com.ralrolix.api.permission.option.type.CreateModeType;
import com.ralrolix.api.permission.option.type.CreateModeTypes;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.GameModeTypes;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;

public final class Options {

    public static final Option<Double> ABANDON_RETURN_RATIO = of("abandon-return-ratio", Double.class, 1.0);
    public static final Option<Integer> BLOCKS_ACCRUED_PER_HOUR = of("blocks-accrued-per-hour", Integer.class, 120);
    public static final Option<Integer> CREATE_LIMIT = of("create-limit", Integer.class, -1);
    /**
     * Catalog-typed options default to the UNDEFINED entry of their type rather than to null.
     */
    public static final Option<CreateModeType> CREATE_MODE = of("create-mode", CreateModeType.class, CreateModeTypes.UNDEFINED);
    public static final Option<Double> ECONOMY_BLOCK_COST = of("economy-block-cost", Double.class, 0.0);
    public static final Option<Double> ECONOMY_BLOCK_SELL_RETURN = of("economy-block-sell-return", Double.class, 0.0);
    public static final Option<Integer> INITIAL_BLOCKS = of("initial-blocks", Integer.class, 2000);
    public static final Option<Integer> MAX_ACCRUED_BLOCKS = of("max-accrued-blocks", Integer.class, 80000);
    /**
     * Level and height bounds share the range 0 to 256: MIN_LEVEL and MIN_SIZE_Y default to 0,
     * MAX_LEVEL and MAX_SIZE_Y to 256.
     */
    public static final Option<Integer> MAX_LEVEL = of("max-level", Integer.class, 256);
    public static final Option<Integer> MAX_SIZE_Y = of("max-size-y", Integer.class, 256);
    public static final Option<Integer> MAX_SNAPSHOT_CLAIM = of("max-snapshot-claim", Integer.class, 5);
    public static final Option<Integer> MAX_SNAPSHOT_USER = of("max-snapshot-user", Integer.class, 5);
    public static final Option<Integer> MIN_LEVEL = of("min-level", Integer.class, 0);
    public static final Option<Integer> MIN_SIZE_Y = of("min-size-y", Integer.class, 0);
    public static final Option<GameModeType> PLAYER_GAMEMODE = of("player-gamemode", GameModeType.class, GameModeTypes.UNDEFINED);
    public static final Option<WeatherType> PLAYER_WEATHER = of("player-weather", WeatherType.class, WeatherTypes.UNDEFINED);
    public static final Option<Integer> RENT_LIMIT = of("rent-limit", Integer.class, -1);
    public static final Option<Double> TAX_RATE = of("tax-rate", Double.class, 1.0);

    private Options() {
    }

    /**
     * The Class argument fixes T at the call site. ABANDON_RETURN_RATIO is therefore an
     * Option<Double> with allowed type Double.class and default 1.0, and "max-level" gives the id
     * "ralrolix:max-level" and the key "ralrolix.option.max-level".
     */
    private static <T> Option<T> of(String name, Class<T> allowedType, T defaultValue) {
        class Type extends GDCatalogType implements Option<T> {
            Type() {
                super("ralrolix:" + name, name);
            }

            @Override
            public String getPermission() {
                return "ralrolix.option." + name;
            }

            @Override
            public Class<T> getAllowedType() {
                // Both getters return the captured factory arguments, so each constant's type and
                // default stay fixed for its lifetime.
                return allowedType;
            }

            @Override
            public T getDefaultValue() {
                return defaultValue;
            }
        }
        return new Type();
    }
}
