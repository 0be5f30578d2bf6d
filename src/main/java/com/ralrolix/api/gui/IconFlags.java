/*
 * Holds the predefined icon flag constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.ralrolix.api.gui;

import com.ralrolix.gui.GDIconFlag;

public final class IconFlags {

    public static final IconFlag HIDE_ATTRIBUTES = new GDIconFlag("hide_attributes");

    private IconFlags() {
    }
}
