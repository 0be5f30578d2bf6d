/*
 * Pairs a built inventory GUI with its title string, both fixed at construction.
 */
package com.ralrolix.gui;

import com.ralrolix.lib.triumphteam.gui.guis.BaseGui;

public class GDGui {

    public final BaseGui gui;
    public final String title;

    public GDGui(BaseGui gui, String title) {
        this.gui = gui;
        this.title = title;
    }
}
