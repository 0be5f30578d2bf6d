/*
 * Contract for named constants: a stable id plus a display name.
 */
package com.ralrolix.api;

public interface CatalogType {

    String getId();

    String getName();
}
