/*
 * Two ways of measuring claim blocks; RalroLixPlugin starts at AREA.
 */
package com.ralrolix.api.claim;

public enum ClaimBlockSystem {
    AREA,
    VOLUME
}
