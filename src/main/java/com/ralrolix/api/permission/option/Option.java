package com.ralrolix.api.permission.option;

import com.ralrolix.api.CatalogType;

public interface Option<T> extends CatalogType {

    /**
     * The key that holds this option's value, such as "ralrolix.option.max-level".
     */
    String getPermission();

    Class<T> getAllowedType();

    T getDefaultValue();
}
