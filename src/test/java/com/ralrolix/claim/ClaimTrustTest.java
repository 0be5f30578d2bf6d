/*
 * Checks how claims are found by location and how trust is worked out. Locations resolve to the
 * innermost claim, a cuboid claim is bounded in height, and anywhere outside a claim is the
 * wilderness. Trust tests show a higher level implying lower ones, trust from a parent reaching a
 * child only while the child inherits, and ignoreClaims overriding everything. The last test
 * checks allowEdit against manager trust and the admin permission. newClaim adds claims to the
 * world's manager so that location lookups and findClaim see them.
 */
package com.ralrolix.claim;

import com.ralrolix.GDPlayerData;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.claim.ClaimTypes;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.lib.flowpowered.math.vector.Vector3i;

import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static com.ralrolix.claim.ClaimSnapshotTest.HOME;
import static com.ralrolix.claim.ClaimSnapshotTest.STEVE;
import static com.ralrolix.claim.ClaimSnapshotTest.STEVES;
import static com.ralrolix.claim.ClaimSnapshotTest.SUB;
import static com.ralrolix.claim.ClaimSnapshotTest.claim;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClaimTrustTest extends PluginTestBase {

    /**
     * Claim manager for the world the test player is in.
     */
    private GDClaimManager manager() {
        return RalroLixPlugin.getInstance().dataStore.getClaimWorldManager(this.player.getWorld().getUID());
    }

    /**
     * Returns the claim's id string, or "wilderness", so the assertions can compare plain strings.
     */
    private String at(int x, int y, int z) {
        final GDClaim claim = this.manager().getClaimAt(new Location(this.player.getWorld(), x, y, z));
        return claim.isWilderness() ? "wilderness" : claim.getUniqueId().toString();
    }

    /**
     * Spans from..to on both x and z, with y from 10 to 20; the y bounds only count when cuboid is
     * true. The claim is named "box".
     */
    private GDClaim newClaim(ClaimType type, int from, int to, boolean cuboid, UUID owner, GDClaim parent) {
        final GDClaim claim = new GDClaim(this.player.getWorld().getUID(), new Vector3i(from, 10, from), new Vector3i(to, 20, to), UUID.randomUUID(),
                type, owner, parent, new GDClaimData.DataBuilder().cuboid(cuboid).build(), "box");
        this.manager().addClaim(claim);
        return claim;
    }

    @Test
    void theClaimAtALocationIsTheInnermostOneElseTheWilderness() {
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId());
        // The player starts inside HOME.
        assertEquals(HOME, playerData.getCachedClaim(this.player.getLocation()).getUniqueId().toString());
        this.player.teleport(new Location(this.player.getWorld(), 10, 64, 10));
        // After the teleport the cached claim is the same SUB object and currentClaim is updated
        // too.
        assertSame(claim(SUB), playerData.getCachedClaim(this.player.getLocation()));
        assertSame(claim(SUB), playerData.currentClaim);
        // Heights 0 and 255 still resolve to HOME and SUB, so neither claim is bounded in y.
        assertEquals(HOME, this.at(20, 0, -20));
        assertEquals(SUB, this.at(5, 255, 15));
        assertEquals(STEVES, this.at(100, 64, 140));
        // (20, -20) lies in HOME but x 21 is wilderness, so HOME's x range ends at 20.
        assertEquals("wilderness", this.at(21, 64, 0));
        assertEquals("wilderness", this.at(99, 64, 120));

        final GDClaim box = this.newClaim(ClaimTypes.BASIC, 30, 40, true, this.player.getUniqueId(), null);
        // The cuboid box holds y 20, its top, but not y 21.
        assertEquals(box.getUniqueId().toString(), this.at(35, 20, 35));
        assertEquals("wilderness", this.at(35, 21, 35));
        // findClaim also resolves a claim by its name, matching "box" from "BOX" despite the
        // different case.
        assertSame(box, RalroLixPlugin.getInstance().dataStore.findClaim("BOX"));
    }

    @Test
    void trustGoesUpTheLevelsAndIntoInheritingChildren() {
        final UUID alex = this.player.getUniqueId();
        final GDClaim steves = claim(STEVES);
        // Alex starts with accessor trust but no resident trust in STEVES.
        assertTrue(steves.isUserTrusted(alex, TrustTypes.ACCESSOR));
        assertFalse(steves.isUserTrusted(alex, TrustTypes.RESIDENT));
        steves.getData().getBuilders().add(alex);
        // Builder trust also passes the container check, but the manager check fails.
        assertTrue(steves.isUserTrusted(alex, TrustTypes.CONTAINER) && steves.isUserTrusted(alex, TrustTypes.BUILDER));
        assertFalse(steves.isUserTrusted(alex, TrustTypes.MANAGER));
        // The owner, STEVE, passes the manager check.
        assertTrue(steves.isUserTrusted(STEVE, TrustTypes.MANAGER));

        final GDClaim home = claim(HOME);
        final GDClaim sub = claim(SUB);
        assertFalse(sub.isUserTrusted(STEVE, TrustTypes.ACCESSOR));
        home.getData().getResidents().add(STEVE);
        // Resident trust added to the parent HOME reaches SUB while SUB inherits.
        assertTrue(sub.isUserTrusted(STEVE, TrustTypes.RESIDENT));
        sub.getData().setInheritParent(false);
        // Turning inheritance off removes the trust that came from the parent.
        assertFalse(sub.isUserTrusted(STEVE, TrustTypes.RESIDENT));

        // A subdivision of HOME owned by STEVE; while it inherits, alex gets manager trust through
        // HOME.
        final GDClaim stevesPart = this.newClaim(ClaimTypes.SUBDIVISION, 0, 2, false, STEVE, home);
        assertTrue(stevesPart.isUserTrusted(alex, TrustTypes.MANAGER));
        stevesPart.getData().setInheritParent(false);
        // Without inheritance alex lacks even accessor trust here.
        assertFalse(stevesPart.isUserTrusted(alex, TrustTypes.ACCESSOR));
        RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(alex).ignoreClaims = true;
        // The ignoreClaims flag on alex's player data grants manager trust despite that.
        assertTrue(stevesPart.isUserTrusted(alex, TrustTypes.MANAGER));
    }

    @Test
    void allowEditNeedsManagerTrustOrAdminRights() {
        // allowEdit returns null when editing is allowed.
        assertNull(claim(HOME).allowEdit(this.player));
        assertNull(claim(SUB).allowEdit(this.player));
        final GDClaim steves = claim(STEVES);
        // When editing is refused it returns the PERMISSION_EDIT_CLAIM message object.
        assertSame(MessageCache.getInstance().PERMISSION_EDIT_CLAIM, steves.allowEdit(this.player));
        steves.getData().getManagers().add(this.player.getUniqueId());
        assertNull(steves.allowEdit(this.player));

        // An admin claim reports no owner even though STEVE was passed as owner.
        final GDClaim admin = this.newClaim(ClaimTypes.ADMIN, 50, 60, false, STEVE, null);
        assertNull(admin.getOwnerUniqueId());
        assertSame(MessageCache.getInstance().PERMISSION_EDIT_CLAIM, admin.allowEdit(this.player));
        // The manager entry is removed first so that the last check shows the admin permission
        // alone does not open STEVES.
        steves.getData().getManagers().clear();
        this.player.addAttachment(RalroLixPlugin.getInstance().getPlugin()).setPermission("ralrolix.admin.claim.command.admin", true);
        // The admin claim command permission allows editing the admin claim.
        assertNull(admin.allowEdit(this.player));
        assertSame(MessageCache.getInstance().PERMISSION_EDIT_CLAIM, steves.allowEdit(this.player));
    }
}
