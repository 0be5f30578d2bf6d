/*
 * Four shared permission contexts that pair the keys gd_claim_default and gd_claim_override with
 * the values global and user.
 */
package com.ralrolix.api.claim;

import com.ralrolix.api.permission.Context;

public final class ClaimContexts {

    public static final Context GLOBAL_DEFAULT_CONTEXT = new Context("gd_claim_default", "global");
    public static final Context GLOBAL_OVERRIDE_CONTEXT = new Context("gd_claim_override", "global");
    public static final Context USER_DEFAULT_CONTEXT = new Context("gd_claim_default", "user");
    public static final Context USER_OVERRIDE_CONTEXT = new Context("gd_claim_override", "user");

    private ClaimContexts() {
    }
}
