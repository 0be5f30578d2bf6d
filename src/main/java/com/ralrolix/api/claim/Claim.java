/*
 * Read-only view of a claim: ids, world, owner, type, admin and wilderness flags, children and
 * group.
 */
package com.ralrolix.api.claim;

import java.util.Set;
import java.util.UUID;

public interface Claim {

    UUID getUniqueId();

    UUID getWorldUniqueId();

    UUID getOwnerUniqueId();

    ClaimType getType();

    boolean isAdminClaim();

    boolean isWilderness();

    Set<Claim> getChildren(boolean recursive);

    ClaimGroup getClaimGroup();
}
