/*
 * Builds a lookup table once, in the constructor, from the public static fields of a constants
 * class. It resolves ids against that table, adding a default namespace when none is given.
 */
package com.ralrolix.registry;

import com.ralrolix.api.CatalogType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Finds the catalog constants of one type by id ("ralrolix:basic") or by name ("basic"), ignoring case.
 */
public abstract class CatalogRegistryModule<T extends CatalogType> {

    private final Map<String, T> registryMap = new LinkedHashMap<>();

    protected CatalogRegistryModule(Class<T> type, Class<?> constants) {
        // getFields sees only public fields, inherited ones included. Only static fields whose
        // declared type fits T are taken.
        for (Field field : constants.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                try {
                    final T value = type.cast(field.get(null));
                    // Keys are lower-cased ids. If two constants share an id, the later one stays
                    // under that key.
                    this.registryMap.put(value.getId().toLowerCase(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public Optional<T> getById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        final String key = id.toLowerCase();
        // A key without a colon gets the ralrolix namespace. "Basic" looks up "ralrolix:basic",
        // while "other:Basic" is looked up as "other:basic".
        return Optional.ofNullable(this.registryMap.get(key.contains(":") ? key : "ralrolix:" + key));
    }

    public Collection<T> getAll() {
        // A live view in the order the fields were read, not a copy.
        return this.registryMap.values();
    }
}
