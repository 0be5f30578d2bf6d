/*
 * Defines the built-in flags as constants, each made by a small factory that wraps the flag's name
 * in a local catalog class.
 */
package com.ralrolix.api.permission.flag;

import com.ralrolix.GDCatalogType;

public final class Flags {

    public static final Flag BLOCK_BREAK = of("block-break");
    public static final Flag BLOCK_PLACE = of("block-place");
    public static final Flag COMMAND_EXECUTE = of("command-execute");
    public static final Flag ENTER_CLAIM = of("enter-claim");
    public static final Flag ENTITY_DAMAGE = of("entity-damage");
    public static final Flag ENTITY_TELEPORT_FROM = of("entity-teleport-from");
    public static final Flag ENTITY_TELEPORT_TO = of("entity-teleport-to");
    public static final Flag EXIT_CLAIM = of("exit-claim");
    public static final Flag INTERACT_BLOCK_SECONDARY = of("interact-block-secondary");
    public static final Flag ITEM_DROP = of("item-drop");

    private Flags() {
    }

    /**
     * Each call creates a new instance of a local class that captures name, so "block-break"
     * yields the id "ralrolix:block-break" and the permission "ralrolix.flag.block-break".
     */
    private static Flag of(String name) {
        class Type extends GDCatalogType implements Flag {
            Type() {
                super("ralrolix:" + name, name);
            }

            @Override
            public String getPermission() {
                return "ralrolix.flag." + name;
            }
        }
        return new Type();
    }
}
