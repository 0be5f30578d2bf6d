package com.ralrolix.gui;

import com.ralrolix.GDCatalogType;
import com.ralrolix.api.gui.IconFlag;

public class GDIconFlag extends GDCatalogType implements IconFlag {

    public GDIconFlag(String id, String name) {
        super(id, name);
    }

    public GDIconFlag(String name) {
        // A bare name is namespaced under "ralrolix", e.g. "hide_enchants" gets id
        // "ralrolix:hide_enchants".
        super("ralrolix:" + name, name);
    }

}
