package com.ralrolix.api.permission.flag;

import com.ralrolix.api.CatalogType;

public interface Flag extends CatalogType {

    /**
     * The permission node that holds this flag's value, such as "ralrolix.flag.block-break".
     */
    String getPermission();
}
