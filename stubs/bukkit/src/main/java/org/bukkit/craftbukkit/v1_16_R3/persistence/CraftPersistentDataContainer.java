// Stand-in for the Bukkit server API: the values of a persistent data container, in memory.
package org.bukkit.craftbukkit.v1_16_R3.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CraftPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        // The value is kept as the complex type given. CraftBukkit stores type.toPrimitive(value)
        // and get() applies fromPrimitive, so custom data types are never converted here.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <T, Z> boolean has(NamespacedKey key, PersistentDataType<T, Z> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public CraftPersistentDataContainer copy() {
        CraftPersistentDataContainer copy = new CraftPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftPersistentDataContainer && values.equals(((CraftPersistentDataContainer) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
