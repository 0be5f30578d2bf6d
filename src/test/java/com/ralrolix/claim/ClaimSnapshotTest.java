/*
 * Checks that a claim snapshot captures the claim's own data, its trust lists, its child claim's
 * data, and a holder's permissions and options under the claim's context, and how each apply type
 * restores them. The test builds a base state, snapshots it, then calls change to alter every part
 * and adds entries the base lacks. It applies the snapshot with IGNORE, then MERGE, then default
 * settings, checking all parts after each. A final apply onto another claim shows the values
 * moving into that claim's context. The ids and the claim helper are also imported by
 * ClaimTrustTest and StorageTest.
 */
package com.ralrolix.claim;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.ApplyTypes;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.util.PermissionUtil;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static com.ralrolix.provider.PermissionProvider.PermissionDataType.PERSISTENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClaimSnapshotTest extends PluginTestBase {

    /**
     * Ids of claims and a user that the tests expect to find when the plugin starts.
     */
    static final String HOME = "bcf742f6-cd8a-310e-a10a-ac97e4070707";
    static final String SUB = "d6603539-afe6-3394-88a4-21ae1cf6c28c";
    static final String STEVES = "821f0aad-69b1-3e51-a772-d8ccafcc4de5";
    static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    /**
     * BOB is added only by change and is never in the snapshot, so his presence tells replace
     * apart from merge.
     */
    private static final UUID BOB = UUID.fromString("00000000-0000-0000-0000-00000000b0b0");
    private static final String BREAK = "ralrolix.flag.block-break";
    private static final String PLACE = "ralrolix.flag.block-place";

    /**
     * Looks up a claim in the plugin's data store by its id string.
     */
    static GDClaim claim(String id) {
        return RalroLixPlugin.getInstance().dataStore.findClaim(id);
    }

    @Test
    void eachApplyTypeRestoresDataTrustPermissionsAndOptions() {
        final GDClaim home = claim(HOME);
        final GDClaim sub = claim(SUB);
        final GDPermissionHolder steve = PermissionHolderCache.getInstance().getOrCreateUser(STEVE);
        final Set<Context> contexts = Set.of(home.getContext());
        // Base state captured by the snapshot: deny messages off, STEVE a builder, SUB not
        // inheriting, block-break denied to STEVE and MAX_LEVEL 100.
        home.getData().setDenyMessages(false);
        home.getData().getBuilders().add(STEVE);
        sub.getData().setInheritParent(false);
        PermissionUtil.getInstance().setPermissionValue(steve, BREAK, Tristate.FALSE, contexts, PERSISTENT);
        PermissionUtil.getInstance().setOptionValue(steve, Options.MAX_LEVEL.getPermission(), "100", contexts, PERSISTENT);
        final ClaimSnapshot snapshot = home.createSnapshot("base", null, SnapshotCreateSettings.builder().build());
        // The snapshot is kept in the claim's map under its name.
        assertEquals(Set.of("base"), home.getSnapshots().keySet());

        this.change(home, sub, steve);
        // IGNORE keeps every changed value, yet apply still reports success.
        assertTrue(snapshot.apply(home, applyAll(ApplyTypes.IGNORE)));
        assertTrue(home.getData().allowDenyMessages());
        assertEquals(Set.of(BOB), home.getData().getBuilders());
        assertEquals(Tristate.TRUE, permission(home, steve, BREAK));
        assertEquals("50", option(home, steve, Options.MAX_LEVEL.getPermission()));

        // MERGE writes back each value the snapshot holds, including SUB's inherit setting, but
        // keeps entries only the changed state has: BOB stays beside STEVE, PLACE stays TRUE and
        // MIN_LEVEL stays 10.
        snapshot.apply(home, applyAll(ApplyTypes.MERGE));
        assertFalse(home.getData().allowDenyMessages());
        assertFalse(sub.getData().doesInheritParent());
        assertEquals(Set.of(STEVE, BOB), home.getData().getBuilders());
        assertEquals(Tristate.FALSE, permission(home, steve, BREAK));
        assertEquals(Tristate.TRUE, permission(home, steve, PLACE));
        assertEquals("100", option(home, steve, Options.MAX_LEVEL.getPermission()));
        assertEquals("10", option(home, steve, Options.MIN_LEVEL.getPermission()));

        this.change(home, sub, steve);
        // Default settings replace each part, so after another change the state matches the base
        // exactly: BOB is gone, PLACE is UNDEFINED and MIN_LEVEL is unset.
        snapshot.apply(home, SnapshotApplySettings.builder().build());
        assertFalse(home.getData().allowDenyMessages());
        assertFalse(sub.getData().doesInheritParent());
        assertEquals(Set.of(STEVE), home.getData().getBuilders());
        assertEquals(Tristate.FALSE, permission(home, steve, BREAK));
        assertEquals(Tristate.UNDEFINED, permission(home, steve, PLACE));
        assertEquals("100", option(home, steve, Options.MAX_LEVEL.getPermission()));
        assertNull(option(home, steve, Options.MIN_LEVEL.getPermission()));

        // Another claim takes the values under its own context.
        final GDClaim steves = claim(STEVES);
        // Here the trust list of STEVES ends up as exactly STEVE, so the builders are replaced and
        // not added to.
        assertTrue(snapshot.apply(steves));
        assertEquals(Tristate.FALSE, permission(steves, steve, BREAK));
        assertEquals(Set.of(STEVE), steves.getData().getBuilders());
    }

    /**
     * Sets every part to a value different from the base and adds BOB, PLACE and MIN_LEVEL, which
     * the base lacks.
     */
    private void change(GDClaim home, GDClaim sub, GDPermissionHolder steve) {
        final Set<Context> contexts = Set.of(home.getContext());
        home.getData().setDenyMessages(true);
        home.getData().getBuilders().clear();
        home.getData().getBuilders().add(BOB);
        sub.getData().setInheritParent(true);
        PermissionUtil.getInstance().setPermissionValue(steve, BREAK, Tristate.TRUE, contexts, PERSISTENT);
        PermissionUtil.getInstance().setPermissionValue(steve, PLACE, Tristate.TRUE, contexts, PERSISTENT);
        PermissionUtil.getInstance().setOptionValue(steve, Options.MAX_LEVEL.getPermission(), "50", contexts, PERSISTENT);
        PermissionUtil.getInstance().setOptionValue(steve, Options.MIN_LEVEL.getPermission(), "10", contexts, PERSISTENT);
    }

    /**
     * Uses one apply type for all four parts: claim data, trust, permissions and options.
     */
    private static SnapshotApplySettings applyAll(ApplyType type) {
        return SnapshotApplySettings.builder().claimApplyType(type).trustApplyType(type).permissionApplyType(type).optionApplyType(type).build();
    }

    /**
     * Reads the stored persistent value with only the claim's context, so a value set under other
     * contexts is not seen.
     */
    private static Tristate permission(GDClaim claim, GDPermissionHolder holder, String permission) {
        return PermissionUtil.getInstance().getPermissionValue(claim, holder, permission, Set.of(claim.getContext()), PERSISTENT);
    }

    /**
     * The claim only supplies the context; a key with no stored value yields null.
     */
    private static String option(GDClaim claim, GDPermissionHolder holder, String key) {
        return PermissionUtil.getInstance().getOptionValue(holder, key, Set.of(claim.getContext()), PERSISTENT);
    }
}
