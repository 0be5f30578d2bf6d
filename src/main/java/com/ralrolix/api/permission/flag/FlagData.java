/*
 * Pairs a flag with the set of contexts it is tied to.
 */
package com.ralrolix.api.permission.flag;

import com.ralrolix.api.permission.Context;

import java.util.Set;

public interface FlagData {

    Flag getFlag();

    Set<Context> getContexts();
}
