/*
 * Root of the GUI settings, holding general, inventory and wiki sections, each starting from its
 * own defaults.
 */
package com.ralrolix.configuration.type;

import com.ralrolix.configuration.category.GeneralGuiCategory;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.configuration.category.WikiCategory;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;

@ConfigSerializable
public class GuiConfig {

    @Setting("general")
    public GeneralGuiCategory general = new GeneralGuiCategory();

    @Setting("inventory")
    public InventoryGuiCategory inventory = new InventoryGuiCategory();

    @Setting("wiki")
    public WikiCategory wiki = new WikiCategory();
}
