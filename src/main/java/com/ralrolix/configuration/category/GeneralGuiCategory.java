/*
 * Holds general GUI settings as a Configurate-serializable category; its one value limits how long
 * a command GUI waits for player input, and it defaults to 15.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Comment;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;

@ConfigSerializable
public class GeneralGuiCategory extends ConfigCategory {

    @Setting("command-input-idle-timeout")
    @Comment("The idle timeout in seconds when a command GUI will stop waiting for player input.")
    public int commandInputIdleTimeout = 15;
}
