// Stand-in for the Bukkit server API: who has a declared permission by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case FALSE:
                return false;
            case OP:
                return op;
            default:
                return !op;
        }
    }

    /** Accepts "true", "false", "op", "not op" and the usual aliases; null when unknown. */
    public static PermissionDefault getByName(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        for (PermissionDefault value : values()) {
            for (String n : value.names) {
                if (n.equals(key)) {
                    return value;
                }
            }
        }
        return null;
    }
}
