/*
 * Result kinds carried by a permission result; successful() treats only SUCCESS as success, so
 * ALREADY_EXISTS counts as not successful.
 */
package com.ralrolix.api.permission;

public enum ResultTypes {
    SUCCESS,
    ALREADY_EXISTS,
    FAILURE
}
