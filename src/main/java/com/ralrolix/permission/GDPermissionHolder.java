package com.ralrolix.permission;

/**
 * Anything that permission and option values are kept for: a player, or a group such as the default
 * holder of flag definitions.
 */
public class GDPermissionHolder {

    private final String identifier;

    public GDPermissionHolder(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getFriendlyName() {
        return this.identifier;
    }

    @Override
    public String toString() {
        return this.identifier;
    }
}
