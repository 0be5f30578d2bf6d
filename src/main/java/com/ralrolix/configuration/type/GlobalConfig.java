/*
 * Root of the global settings, holding a message section and an economy section, each starting
 * from its own defaults.
 */
package com.ralrolix.configuration.type;

import com.ralrolix.configuration.category.EconomyCategory;
import com.ralrolix.configuration.category.MessageCategory;
import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;
import com.ralrolix.lib.configurate.objectmapping.meta.Setting;

@ConfigSerializable
public class GlobalConfig {

    @Setting("message")
    public MessageCategory message = new MessageCategory();

    @Setting("economy")
    public EconomyCategory economy = new EconomyCategory();
}
