/*
 * Checks what the plugin's storage writes and reads back across restarts. It covers claim data,
 * snapshots of every type and the store each one lands in, claim groups and their links to claims,
 * and permissions and options under their contexts. It also covers values hand-written into a
 * claim file, including a greeting, an enter title and economy data. Deletions are checked again
 * after a restart to show they reached disk. Unreadable claim data must make the start fail and
 * leave the file as it was.
 */
package com.ralrolix.claim;

import com.ralrolix.GDPlayerData;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupSyncModes;
import com.ralrolix.api.claim.ClaimGroupTypes;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.economy.PaymentType;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.lib.kyori.adventure.title.Title;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.util.PermissionUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static com.ralrolix.claim.ClaimSnapshotTest.HOME;
import static com.ralrolix.claim.ClaimSnapshotTest.STEVE;
import static com.ralrolix.claim.ClaimSnapshotTest.STEVES;
import static com.ralrolix.claim.ClaimSnapshotTest.SUB;
import static com.ralrolix.claim.ClaimSnapshotTest.claim;
import static com.ralrolix.provider.PermissionProvider.PermissionDataType.PERSISTENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest extends PluginTestBase {

    private GDPlayerData alex() {
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId());
    }

    private GDClaim wilderness() {
        return RalroLixPlugin.getInstance().dataStore.getClaimWorldManager(this.player.getWorld().getUID()).getWildernessClaim();
    }

    private static SnapshotCreateSettings settings(ClaimSnapshotType type, UUID user, String group) {
        return SnapshotCreateSettings.builder().type(type).user(user).group(group).build();
    }

    @Test
    void snapshotsAndClaimGroupsComeBackAfterARestart() throws IOException {
        final UUID alex = this.player.getUniqueId();
        final GDClaim home = claim(HOME);
        // These changes come before the snapshot, so the snapshot captures them.
        home.getData().getManagers().add(STEVE);
        home.getData().setDenyMessages(false);
        // A CLAIM snapshot with group g is stored on the claim under the key "g:base".
        home.createSnapshot("base", Component.text("Base"), settings(ClaimSnapshotTypes.CLAIM, alex, "g"));
        // A USER snapshot without a user is refused and returns null.
        assertNull(home.createSnapshot("u", null, settings(ClaimSnapshotTypes.USER, null, null)));
        // USER snapshots go to that user's player data, keyed by group and then by name.
        home.createSnapshot("u", null, settings(ClaimSnapshotTypes.USER, alex, "g1"));
        // An ADMIN snapshot without a group is filed under the group "_root_" in ADMIN_SNAPSHOTS.
        home.createSnapshot("a", null, settings(ClaimSnapshotTypes.ADMIN, alex, null));
        home.createSnapshot("p", null, settings(ClaimSnapshotTypes.PUBLIC, alex, "pg"));
        // The wilderness claim can hold snapshots too.
        this.wilderness().createSnapshot("w", null, settings(ClaimSnapshotTypes.CLAIM, alex, null));
        // Building a group without a user registers it at once as an admin group; with a user it
        // goes to that player's data.
        final ClaimGroup town = ClaimGroup.builder().name("town").description(Component.text("Town")).syncMode(ClaimGroupSyncModes.NONE).build();
        final ClaimGroup farms = ClaimGroup.builder().name("farms").user(alex).build();
        assertSame(town, BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get("town"));
        assertSame(farms, this.alex().getClaimGroupsByName().get("farms"));
        // HOME is saved explicitly after its group is set; STEVES is not, yet its group link is
        // checked after the restart as well.
        home.setClaimGroup(farms);
        RalroLixPlugin.getInstance().dataStore.saveClaim(home);
        claim(STEVES).setClaimGroup(town);
        this.restart();

        final GDClaim loaded = claim(HOME);
        assertEquals(Set.of(STEVE), loaded.getData().getManagers());
        assertFalse(loaded.getData().allowDenyMessages());
        final ClaimSnapshot base = loaded.getSnapshots().get("g:base");
        assertEquals(Component.text("Base"), base.getDescription());
        assertEquals(Set.of(STEVE), base.getClaimData().getManagers());
        // A claim snapshot also holds snapshots of the child claims, keyed by the child's UUID.
        assertEquals(Set.of(UUID.fromString(SUB)), base.getChildrenSnapshots().keySet());
        assertTrue(this.alex().getClaimSnapshots().get("g1").containsKey("u"));
        assertTrue(BaseStorage.ADMIN_SNAPSHOTS.get("_root_").containsKey("a"));
        assertTrue(BaseStorage.PUBLIC_SNAPSHOTS.get("pg").containsKey("p"));
        assertTrue(this.wilderness().getSnapshots().containsKey("w"));
        final ClaimGroup loadedTown = BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get("town");
        // The fields are compared as lists so that one failure shows them all; a group built
        // without a user loads as ADMIN.
        assertEquals(List.of(town.getUniqueId(), Component.text("Town"), ClaimGroupSyncModes.NONE, ClaimGroupTypes.ADMIN),
                List.of(loadedTown.getUniqueId(), loadedTown.getDescription(), loadedTown.getSyncMode(), loadedTown.getType()));
        // The claim holds the same group instance as the registry, not a separate copy.
        assertSame(loadedTown, claim(STEVES).getClaimGroup());
        final ClaimGroup loadedFarms = this.alex().getClaimGroupsByName().get("farms");
        assertEquals(List.of(ClaimGroupTypes.USER, alex), List.of(loadedFarms.getType(), loadedFarms.getUserUniqueId()));
        assertSame(loadedFarms, loaded.getClaimGroup());
        final Path data = this.dataFolder().resolve("data");
        // The claim file stores the snapshot under its grouped key, quoted.
        assertTrue(Files.readString(data.resolve("worlds/world/" + HOME + ".conf")).contains("\"g:base\" {"));

        assertTrue(RalroLix.getCore().deleteAdminClaimGroup("town"));
        // Deleting the same group again returns false.
        assertFalse(RalroLix.getCore().deleteAdminClaimGroup("town"));
        assertTrue(RalroLix.getCore().deletePlayerClaimGroup(alex, "farms"));
        // An admin snapshot is deleted with a null first argument; "a" was filed under "_root_".
        assertTrue(RalroLix.getCore().deleteAdminClaimSnapshot(null, "a"));
        assertTrue(RalroLix.getCore().deletePublicClaimSnapshot("pg", "p"));
        assertFalse(RalroLix.getCore().deletePublicClaimSnapshot("pg", "p"));
        assertTrue(this.alex().deleteSnapshot("g1", "u"));
        assertTrue(loaded.deleteSnapshot("g:base"));
        assertTrue(this.wilderness().deleteSnapshot("w"));
        // Deleting the groups clears the claims' references to them in memory.
        assertNull(claim(STEVES).getClaimGroup());
        assertNull(loaded.getClaimGroup());
        // The restart shows that the deletions reached disk.
        this.restart();

        assertTrue(claim(HOME).getSnapshots().isEmpty() && this.wilderness().getSnapshots().isEmpty());
        assertNull(claim(HOME).getClaimGroup());
        assertTrue(this.alex().getClaimSnapshots().isEmpty() && this.alex().getClaimGroupsByName().isEmpty());
        assertTrue(BaseStorage.ADMIN_SNAPSHOTS.isEmpty() && BaseStorage.PUBLIC_SNAPSHOTS.isEmpty() && BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.isEmpty());
        // With its only snapshot gone, no file remains for the wilderness claim.
        assertFalse(Files.exists(data.resolve("worlds/world/" + this.wilderness().getUniqueId() + ".conf")));
    }

    @Test
    void permissionsAndOptionsComeBackUnderTheirContexts() {
        final GDPermissionHolder steve = PermissionHolderCache.getInstance().getOrCreateUser(STEVE);
        // Definition values are stored on the plugin's shared holder, GD_DEFINITION_HOLDER.
        final GDPermissionHolder definitions = RalroLixPlugin.GD_DEFINITION_HOLDER;
        // Stored under two contexts, the claim and world=world.
        final Set<Context> home = Set.of(claim(HOME).getContext(), new Context("world", "world"));
        final PermissionUtil store = PermissionUtil.getInstance();
        store.setPermissionValue(steve, "ralrolix.flag.block-break", Tristate.FALSE, home, PERSISTENT);
        // Definition values use an empty context set or a gd_claim_default context.
        store.setPermissionValue(definitions, "ralrolix.flag.block-place", Tristate.TRUE, Set.of(), PERSISTENT);
        store.setOptionValue(steve, "ralrolix.max-level", "100", home, PERSISTENT);
        store.setOptionValue(definitions, "ralrolix.min-level", "5", Set.of(new Context("gd_claim_default", "basic")), PERSISTENT);
        this.restart();

        // The claim argument is passed as null.
        assertEquals(Tristate.FALSE, store.getPermissionValue(null, steve, "ralrolix.flag.block-break", home, PERSISTENT));
        // Asking with only the claim context gives UNDEFINED, so a value is found only under the
        // exact context set it was stored with.
        assertEquals(Tristate.UNDEFINED, store.getPermissionValue(null, steve, "ralrolix.flag.block-break", Set.of(claim(HOME).getContext()), PERSISTENT));
        assertEquals(Tristate.TRUE, store.getPermissionValue(null, definitions, "ralrolix.flag.block-place", Set.of(), PERSISTENT));
        assertEquals("100", store.getOptionValue(steve, "ralrolix.max-level", home, PERSISTENT));
        assertEquals("5", store.getOptionValue(definitions, "ralrolix.min-level", Set.of(new Context("gd_claim_default", "basic")), PERSISTENT));
    }

    @Test
    void claimDataReadsAndWritesBackThroughTheSerializers() throws IOException {
        final Path file = this.dataFolder().resolve("data/worlds/world/" + STEVES + ".conf");
        this.server.shutdown();
        // Hand-written values: a greeting in legacy colour codes, an enter title whose fade-in,
        // stay and fade-out are given in milliseconds, and the claim put up for sale at 12.5 per
        // day with STEVE as renter.
        Files.writeString(file, Files.readString(file).replace("deny-messages=true", "deny-messages=false\ngreeting=\"&aHi\"\n"
                + "enter-title { title=Welcome, subtitle=home, fade-in=100, stay=2000, fade-out=300 }")
                .replace("for-sale=false", "for-sale=true").replace("sale-price=0.0", "sale-price=12.5")
                .replace("payment-type=undefined", "payment-type=daily").replace("renters=[]", "renters=[\"" + STEVE + "\"]"));
        // Start reads the edited file and the restart writes and reads it again, so the values
        // must survive a full round trip.
        this.start();
        this.restart();

        final GDClaimData data = claim(STEVES).getData();
        assertFalse(data.allowDenyMessages());
        // The greeting serializes back to the same legacy text.
        assertEquals("&aHi", LegacyHexSerializer.serialize(data.getGreeting().get()));
        final Title title = data.getEnterTitle().get();
        assertEquals(List.of("Welcome", "home"), List.of(plain(title.title()), plain(title.subtitle())));
        // fade-in=100, stay=2000 and fade-out=300 become 100, 2000 and 300 milliseconds.
        assertEquals(Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(2000), Duration.ofMillis(300)), title.times());
        final GDEconomyData economy = data.getEconomyData();
        // The rent flag was not edited and stays false.
        assertEquals(List.of(true, false, 12.5, PaymentType.DAILY, Set.of(STEVE)),
                List.of(economy.isForSale(), economy.isForRent(), economy.getSalePrice(), economy.getPaymentType(), economy.getRenters()));
        assertEquals("Alex's Home", plain(claim(HOME).getDisplayNameComponent().get()));

        // claim data that can't be read stops the start instead of being replaced by empty data
        this.server.shutdown();
        // claim-type=bogus names no claim type.
        Files.writeString(file, Files.readString(file).replace("claim-type=basic", "claim-type=bogus"));
        final String broken = Files.readString(file);
        // The start fails with IllegalStateException, and the file keeps exactly the broken text.
        assertThrows(IllegalStateException.class, this::start);
        assertEquals(broken, Files.readString(file));
    }

    /**
     * Serializes a component as plain text without formatting.
     */
    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
