/*
 * Settings for the wiki button: the link's text, its hover text and an address string, each with a
 * default used when the key is absent.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

@ConfigSerializable
public class WikiCategory extends ConfigCategory {

    @Setting("message")
    @Comment("The text of the wiki button's chat link.")
    public Component message = Component.text("Open the wiki", NamedTextColor.AQUA);

    @Setting("hover-message")
    public Component hoverMessage = Component.text("Click to open the wiki in your browser.");

    /**
     * Kept as a plain string, unlike the two component messages above.
     */
    @Setting("url")
    public String url = "https://example.org/wiki";
}
