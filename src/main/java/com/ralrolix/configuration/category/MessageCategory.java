/*
 * Message settings section holding the chat prefix, which by default is a green "[Claims] " text
 * component that includes its trailing space.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

@ConfigSerializable
public class MessageCategory extends ConfigCategory {

    @Setting("gd-prefix")
    public Component gdPrefix = Component.text("[Claims] ", NamedTextColor.GREEN);
}
