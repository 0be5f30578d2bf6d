/*
 * Empty abstract base that the object-mapped configuration sections extend.
 */
package com.ralrolix.configuration.category;

import com.ralrolix.lib.configurate.objectmapping.ConfigSerializable;

@ConfigSerializable
public abstract class ConfigCategory {
}
