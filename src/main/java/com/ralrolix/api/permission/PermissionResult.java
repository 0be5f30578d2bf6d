/*
 * Outcome of a permission request: a result type and an optional message, with successful() true
 * only for SUCCESS.
 */
package com.ralrolix.api.permission;

import com.ralrolix.lib.kyori.adventure.text.Component;

import java.util.Optional;

public interface PermissionResult {

    ResultTypes getResultType();

    Optional<Component> getMessage();

    default boolean successful() {
        return this.getResultType() == ResultTypes.SUCCESS;
    }
}
