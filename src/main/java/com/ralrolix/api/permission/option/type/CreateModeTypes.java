/*
 * Constants for the create-mode option's values, each made by a factory that wraps the name in a
 * catalog type with the "ralrolix:" id prefix; UNDEFINED is the option's default.
 */
package com.ralrolix.api.permission.option.type;

import com.ralrolix.GDCatalogType;

public final class CreateModeTypes {

    public static final CreateModeType AREA = of("area");
    public static final CreateModeType VOLUME = of("volume");
    public static final CreateModeType UNDEFINED = of("undefined");

    private CreateModeTypes() {
    }

    private static CreateModeType of(String name) {
        class Type extends GDCatalogType implements CreateModeType {
            Type() {
                super("ralrolix:" + name, name);
            }
        }
        return new Type();
    }
}
