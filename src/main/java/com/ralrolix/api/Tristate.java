/*
 * Three-valued flag; asBoolean treats UNDEFINED like FALSE.
 */
package com.ralrolix.api;

public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public static Tristate fromBoolean(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean asBoolean() {
        return this == TRUE;
    }
}
