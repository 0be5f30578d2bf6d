/*
 * Base for the catalog constants: it holds a fixed id and display name, toString gives the id, and
 * equality stays by object identity.
 */
package com.ralrolix;

import com.ralrolix.api.CatalogType;

public class GDCatalogType implements CatalogType {

    private final String id;
    private final String name;

    public GDCatalogType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
