/*
 * Holds the registry of every Option constant in Options and answers whether a given option is one
 * of them.
 */
package com.ralrolix.permission.option;

import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.registry.CatalogRegistryModule;

public final class GDOptions {

    /**
     * Option.class is a raw class, so it is cast through Class<?> to give the registry its generic
     * element type.
     */
    @SuppressWarnings("unchecked")
    static final CatalogRegistryModule<Option<?>> OPTIONS = new CatalogRegistryModule<Option<?>>((Class<Option<?>>) (Class<?>) Option.class, Options.class) {};

    private GDOptions() {
    }

    /**
     * Whether this server applies the option: every option in {@link Options}.
     */
    public static boolean isOptionEnabled(Option<?> option) {
        return OPTIONS.getAll().contains(option);
    }
}
