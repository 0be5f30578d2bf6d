/*
 * Checks the snapshot commands under both /claimsnapshot and /gd snapshot. It covers create, apply
 * and delete, and refusals for bad types, settings, values, reserved group names and missing
 * rights. It checks the limits set by the snapshot options, which only count when creating, and
 * how key=value words are parsed. It checks per-part apply settings, and that snapshots and the
 * chat menu choice survive a restart. Most tests act on HOME, where the test player is standing,
 * and read state directly from the data store and permission util.
 */
package com.ralrolix.command;

import java.util.Set;
import java.util.UUID;

import com.ralrolix.GDPlayerData;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.util.PermissionUtil;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotCommandTest extends PluginTestBase {

    private static final UUID STEVE = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
    /**
     * The two messages a successful create prints, in order.
     */
    private static final String CREATED = "Creating a snapshot...\nThe snapshot was created.";

    private GDClaim claim(String id) {
        return RalroLixPlugin.getInstance().dataStore.findClaim(id);
    }

    private GDClaim home() {
        return this.claim("bcf742f6-cd8a-310e-a10a-ac97e4070707");
    }

    private GDPlayerData data() {
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId());
    }

    /**
     * Stores MAX_SNAPSHOT_USER for the player under HOME's context, so a snapshot of HOME captures
     * it.
     */
    private void setUserLimit(String value) {
        PermissionUtil.getInstance().setOptionValue(PermissionHolderCache.getInstance().getOrCreateUser(this.player),
                Options.MAX_SNAPSHOT_USER.getPermission(), value, Set.of(this.home().getContext()), PermissionDataType.PERSISTENT);
    }

    /**
     * Reads the value of MAX_SNAPSHOT_USER that takes effect for the player in HOME.
     */
    private int userLimit() {
        return GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), this.player, Options.MAX_SNAPSHOT_USER, this.home());
    }

    @Test
    void createsAppliesAndDeletesUnderBothCommands() {
        // The name Home is stored as home, so creating home again is refused.
        assertEquals(CREATED, this.run("/claimsnapshot create Home"));
        this.home().getData().getBuilders().add(STEVE);
        assertEquals("A snapshot named home already exists.", this.run("/gd snapshot create home"));
        // Applying removes STEVE, who was added after the snapshot.
        assertEquals("Applying the snapshot home...\nThe snapshot home was applied.", this.run("/gd snapshot apply home"));
        assertFalse(this.home().getData().getBuilders().contains(STEVE));
        assertEquals("The snapshot home was deleted.", this.run("/claimsnapshot delete home"));
        // Once deleted, both delete and apply report that the snapshot was not found.
        assertEquals("No snapshot named home was found.", this.run("/gd snapshot delete home"));
        assertEquals("No snapshot named home was found.", this.run("/claimsnapshot apply home"));

        assertEquals(CREATED, this.run("/gd snapshot create base type=user group=g1"));
        // A user snapshot is a duplicate only within its own group.
        assertEquals("A snapshot named base already exists in the group g1.", this.run("/claimsnapshot create base type=user group=g1"));
        assertTrue(this.data().getClaimSnapshots().get("g1").containsKey("base"));
        assertEquals("The snapshot base was deleted.", this.run("/gd snapshot delete base type=user group=g1"));
        assertTrue(this.data().getClaimSnapshots().isEmpty());

        // a grouped claim snapshot is kept as "group:name" and deleted under that key
        assertEquals(CREATED, this.run("/claimsnapshot create yard group=g2"));
        // The group setting makes delete find the grouped key.
        assertEquals("The snapshot yard was deleted.", this.run("/claimsnapshot delete yard group=g2"));
        assertTrue(this.home().getSnapshots().isEmpty());
    }

    @Test
    void refusesBadInputAndMissingRights() {
        // Each of these is refused before anything is created, as the empty snapshot map below
        // shows.
        assertEquals("Unknown snapshot type bogus.", this.run("/claimsnapshot create a type=bogus"));
        assertEquals("You may not create admin snapshots.", this.run("/gd snapshot create a type=admin"));
        assertEquals("You may not create public snapshots.", this.run("/claimsnapshot create a type=public"));
        assertEquals("Unknown snapshot setting foo.", this.run("/claimsnapshot create a foo=bar"));
        assertEquals("Invalid snapshot setting value yes.", this.run("/claimsnapshot create a claim=yes"));
        assertEquals("The group name _root_ is reserved.", this.run("/claimsnapshot create a group=_root_"));
        assertTrue(this.home().getSnapshots().isEmpty());
        this.player.setOp(true);
        // An operator may create admin snapshots.
        assertEquals(CREATED, this.run("/gd snapshot create a type=admin"));

        // Alex is only an accessor in Steve's claim
        this.player.teleport(new Location(this.player.getWorld(), 120, 64, 120));
        // Every snapshot command, the bare menu included, is refused before it runs, and no
        // inventory opens.
        for (String command : new String[] {"/claimsnapshot", "/gd snapshot", "/claimsnapshot create a", "/gd snapshot apply a", "/claimsnapshot delete a"}) {
            assertTrue(this.run(command).startsWith("You need manager trust in "), command);
        }
        assertTrue(this.inventory().isEmpty());
        assertTrue(this.claim("821f0aad-69b1-3e51-a772-d8ccafcc4de5").getSnapshots().isEmpty());
    }

    @Test
    void limitsSnapshotsByTheirOptionsOnlyWhenCreating() {
        for (int i = 0; i < 5; i++) {
            // Five claim snapshots fit and the sixth is refused.
            assertEquals(CREATED, this.run("/claimsnapshot create c" + i));
        }
        assertEquals("You may not create claim snapshots.", this.run("/claimsnapshot create c5"));
        for (int i = 0; i < 5; i++) {
            // The user snapshots are spread over g0 and g1, and the limit counts across groups:
            // five fit and the sixth is refused.
            assertEquals(CREATED, this.run("/claimsnapshot create u" + i + " type=user group=g" + i % 2));
        }
        assertEquals("You may not create user snapshots.", this.run("/claimsnapshot create u5 type=user"));
        // at the limit a snapshot is still applied, and deleting one makes room
        assertEquals("Applying the snapshot c0...\nThe snapshot c0 was applied.", this.run("/claimsnapshot apply c0"));
        // Deleting one snapshot makes room for another.
        assertEquals("The snapshot u4 was deleted.", this.run("/claimsnapshot delete u4 type=user group=g0"));
        assertEquals(CREATED, this.run("/claimsnapshot create u4 type=user group=g0"));
        this.setUserLimit("6");
        assertEquals(CREATED, this.run("/claimsnapshot create u5 type=user"));
        this.setUserLimit("0");
        // With the limit at 0 another snapshot is still allowed.
        assertEquals(CREATED, this.run("/claimsnapshot create u6 type=user"));
        this.setUserLimit("-1");
        // With the limit at -1 creating is refused.
        assertEquals("You may not create user snapshots.", this.run("/claimsnapshot create u7 type=user"));
        // u0 to u4, u5 and u6 make seven snapshots.
        assertEquals(7, this.data().getClaimSnapshots().values().stream().mapToInt(m -> m.size()).sum());
    }

    @Test
    void parsesContexts() {
        // words that are no key=value are dropped; the type and group settings take effect
        assertEquals(CREATED, this.run("/claimsnapshot create a please type=user keep group=g1"));
        assertTrue(this.data().getClaimSnapshots().get("g1").containsKey("a"));
        assertEquals(CREATED, this.run("/claimsnapshot create b type=user"));
        // "group=" names no group: ignored when looking up, refused as a create setting
        assertEquals("The snapshot b was deleted.", this.run("/claimsnapshot delete b type=user group="));
        assertEquals("A setting needs a name and a value, as name=value.", this.run("/claimsnapshot create c group="));
        assertTrue(this.home().getSnapshots().isEmpty());
    }

    @Test
    void appliesEachPartByItsSetting() {
        final GDClaim child = this.claim("d6603539-afe6-3394-88a4-21ae1cf6c28c");
        // Setting the limit to 3 before the snapshots means both capture an option value of 3.
        this.setUserLimit("3");
        assertEquals(CREATED, this.run("/claimsnapshot create home"));
        // children=false leaves the child claim out of this snapshot.
        assertEquals(CREATED, this.run("/claimsnapshot create alone children=false"));
        // change trust and a setting of the claim and its child, and an option in the claim
        this.home().getData().getBuilders().add(STEVE);
        this.home().getData().setDenyMessages(false);
        child.getData().getBuilders().add(STEVE);
        this.setUserLimit("4");

        // A bad value is reported after the applying message.
        assertEquals("Applying the snapshot home...\nInvalid snapshot setting value maybe.", this.run("/claimsnapshot apply home trust=maybe"));
        assertEquals("Applying the snapshot home...\nA setting needs a name and a value, as name=value.", this.run("/claimsnapshot apply home option="));
        // a bad value stops before anything is applied; ignore and merge keep what changed
        this.run("/claimsnapshot apply home trust=merge option=ignore claim=ignore type=claim");
        // trust=merge keeps STEVE in both the claim and the child, claim=ignore keeps deny
        // messages off, and option=ignore keeps the limit at 4.
        assertTrue(this.home().getData().getBuilders().contains(STEVE) && child.getData().getBuilders().contains(STEVE));
        assertFalse(this.home().getData().allowDenyMessages());
        assertEquals(4, this.userLimit());

        // without settings each part is replaced, the child only when the snapshot holds it
        assertEquals("Applying the snapshot alone...\nThe snapshot alone was applied.", this.run("/claimsnapshot apply alone"));
        assertFalse(this.home().getData().getBuilders().contains(STEVE));
        assertTrue(this.home().getData().allowDenyMessages());
        // The option is replaced back to 3.
        assertEquals(3, this.userLimit());
        // The child is untouched, because alone does not hold it.
        assertTrue(child.getData().getBuilders().contains(STEVE));
        this.run("/claimsnapshot apply home permission=merge");
        // permission=merge does not touch trust, which is replaced, and the child is restored
        // because home holds it.
        assertFalse(child.getData().getBuilders().contains(STEVE));
    }

    @Test
    void keepsSnapshotsAndTheMenuChoiceAcrossRestart() {
        this.player.setOp(true);
        this.setUserLimit("3");
        // An operator creates one snapshot of each type, then deletes gone before the restart.
        for (String name : new String[] {"home group=g", "mine type=user group=g1", "adm type=admin", "pub type=public group=p", "gone group=x"}) {
            assertEquals(CREATED, this.run("/claimsnapshot create " + name));
        }
        this.run("/claimsnapshot delete gone group=x");
        this.run("/gd menu toggle");
        this.restart();

        this.player.setOp(true);
        // Each snapshot is still there after the restart, in its group.
        assertEquals("A snapshot named home already exists in the group g.", this.run("/claimsnapshot create home group=g"));
        assertEquals("A snapshot named mine already exists in the group g1.", this.run("/claimsnapshot create mine type=user group=g1"));
        assertEquals("A snapshot named adm already exists.", this.run("/claimsnapshot create adm type=admin"));
        assertEquals("A snapshot named pub already exists in the group p.", this.run("/claimsnapshot create pub type=public group=p"));
        assertEquals("No snapshot named gone was found.", this.run("/claimsnapshot apply gone group=x"));
        // The chat menu choice survives, so the bare command lists g:home in chat.
        assertTrue(this.run("/claimsnapshot").contains("\ng:home "));

        final GDClaim child = this.claim("d6603539-afe6-3394-88a4-21ae1cf6c28c");
        child.getData().getBuilders().add(STEVE);
        this.setUserLimit("4");
        // A snapshot loaded after the restart still restores the child's trust and the option.
        this.run("/claimsnapshot apply home group=g");
        assertFalse(child.getData().getBuilders().contains(STEVE));
        assertEquals(3, this.userLimit());
    }
}
