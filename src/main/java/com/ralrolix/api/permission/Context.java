/*
 * Immutable key and value pair used as a permission context; two contexts are equal only when both
 * parts match.
 */
package com.ralrolix.api.permission;

import java.util.Objects;

public final class Context {

    private final String key;
    private final String value;

    public Context(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares both key and value, so two contexts built from the same strings match
        // in hash sets and maps.
        return obj instanceof Context && ((Context) obj).key.equals(this.key) && ((Context) obj).value.equals(this.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.value);
    }

    @Override
    public String toString() {
        // Renders as key=value, so new Context("world", "nether") prints world=nether.
        return this.key + "=" + this.value;
    }
}
