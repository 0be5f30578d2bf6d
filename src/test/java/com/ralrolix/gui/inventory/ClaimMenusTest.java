/*
 * Drives the claim menus as the test player: each test opens '/gd menu' and clicks buttons found
 * by their text with slotOf. It then reads the rendered inventory lines and the player's chat
 * messages. The claim's state is checked through the data store, often after restart(), to prove
 * that a menu edit was saved. The test data holds a home claim with one subdivision, listed with
 * the player as owner, and a claim at 120, 64, 120 in which the player appears only as an
 * accessor.
 */
package com.ralrolix.gui.inventory;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.storage.BaseStorage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClaimMenusTest extends PluginTestBase {

    /**
     * Claim ids passed to findClaim: the player's home claim and its subdivision.
     */
    private static final String HOME = "bcf742f6-cd8a-310e-a10a-ac97e4070707";
    private static final String SUBDIVISION = "d6603539-afe6-3394-88a4-21ae1cf6c28c";

    /**
     * Joins the inventory lines so a test can search the whole menu with one contains() and print
     * it when an assertion fails.
     */
    private String menu() {
        return String.join("\n", this.inventory());
    }

    /**
     * Clicks each named button in turn. slotOf runs again for each button because each click can
     * open a different menu.
     */
    private void click(String... buttons) {
        for (String button : buttons) {
            this.clickSlot(this.slotOf(button));
        }
    }

    /**
     * Opens the main menu and then the Claim submenu before the given buttons. Most claim tests
     * start from this path.
     */
    private void claimMenu(String... buttons) {
        this.run("/gd menu");
        this.click("Claim");
        this.click(buttons);
    }

    private String messages() {
        return String.join("\n", this.player.getMessages());
    }

    /**
     * Looks the claim up in the data store on every call, so after restart() the test reads the
     * reloaded claim.
     */
    private static GDClaim claim(String id) {
        return RalroLixPlugin.getInstance().dataStore.findClaim(id);
    }

    @Test
    void claimListLeadsToChildrenAndInfoWhoseSwitchPersists() {
        this.claimMenu("List");
        assertTrue(this.menu().contains("Alex's Home | Owner: Alex | Type: BASIC"), this.menu());
        assertFalse(this.menu().contains("Subdivision"), "subdivisions stay off the main list");
        this.clickSlot(0, ClickType.SHIFT_LEFT);
        assertEquals("Child claims", this.inventory().get(0));
        assertTrue(this.inventory().get(1).contains("Type: SUBDIVISION"), this.menu());
        this.clickSlot(0);
        assertTrue(this.menu().contains(SUBDIVISION), this.menu());
        assertTrue(this.clickSlot(this.slotOf("Inherit")).get(4).contains("Status: false"), this.menu());
        // The 'SW' teleport button places the player at block x 5, z 15.
        this.click("Teleports", "SW");
        assertEquals(5, this.player.getLocation().getBlockX());
        assertEquals(15, this.player.getLocation().getBlockZ());
        // After restart the inherit setting is still false, so the click was saved and not only
        // shown.
        this.restart();
        assertFalse(claim(SUBDIVISION).getData().doesInheritParent());
        // In Steve's claim Alex only looks: the switch does not move.
        this.player.teleport(new Location(this.player.getWorld(), 120, 64, 120));
        this.claimMenu("Info");
        // In the other claim, the Deny messages line (index 5) still reads true after the click.
        assertTrue(this.clickSlot(this.slotOf("Deny messages")).get(5).contains("Status: true"), this.menu());
    }

    @Test
    void trustMenuAddsByTypedNameAndRemoves() {
        this.run("/gd menu");
        this.click("Player", "Trust", "Builders");
        // Slot 26 asks for a player name in chat. The typed name is taken as input, so chat()
        // returns nothing, which shows it was not broadcast.
        this.clickSlot(26);
        assertTrue(this.messages().contains("name of the player"));
        assertTrue(this.chat("Bob").isEmpty());
        // Slot 25 asks in the same way for a group name. The list then shows the player at slot 0
        // and the group at slot 1.
        this.clickSlot(25);
        this.chat("friends");
        assertTrue(this.menu().contains("0: Bob") && this.menu().contains("1: friends"), this.menu());
        this.clickSlot(0, ClickType.LEFT);
        // Shift-right removes the entry. Afterwards Bob is gone, one builder group remains and no
        // builder players are left.
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        assertFalse(this.menu().contains("Bob"), this.menu());
        assertEquals(1, claim(HOME).getData().getBuilderGroups().size());
        assertTrue(claim(HOME).getData().getBuilders().isEmpty());
        this.click("Back");
        // The Trust menu shows each list's size, so Builders reads 1 after the removal.
        assertTrue(this.menu().contains("Builders | 1"), this.menu());
        this.click("Back");
        assertEquals("Player", this.inventory().get(0));
        // No edits in Steve's claim: no add buttons, shift-right removes nothing.
        this.player.teleport(new Location(this.player.getWorld(), 120, 64, 120));
        this.run("/gd menu");
        this.click("Player", "Trust", "Accessors");
        assertFalse(this.menu().contains("Click to add"), this.menu());
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        assertTrue(this.menu().contains("0: Alex"), this.menu());
    }

    @Test
    void trustListTurnsPages() {
        // Adds 19 groups, g10 to g28. A page holds slots 0 to 17, so g10 to g27 fill the first
        // page and g28 moves to the next.
        for (int i = 10; i < 29; i++) {
            claim(HOME).getData().getBuilderGroups().add("g" + i);
        }
        this.run("/gd menu");
        this.click("Player", "Trust", "Builders");
        assertTrue(this.menu().contains("17: g27") && !this.menu().contains("g28"), this.menu());
        // Slot 23 goes to the next page, where g28 comes first. Slot 21 goes back to the first
        // page, starting at g10.
        assertTrue(this.clickSlot(23).get(1).startsWith("0: g28"), this.menu());
        assertTrue(this.clickSlot(21).get(1).startsWith("0: g10"), this.menu());
    }

    @Test
    void claimGroupMenuAddsListsAndDeletes() throws Exception {
        this.claimMenu("Claim group", "User");
        this.clickSlot(26);
        assertTrue(this.messages().contains("name for the claim group"));
        this.chat("farm");
        // A second 'farm' is refused as already existing, and the prompt stays open, so the next
        // message 'mine' is taken as the name.
        this.clickSlot(26);
        this.chat("farm");
        assertTrue(this.messages().contains("already exists"), this.messages());
        this.chat("mine");
        assertTrue(this.menu().contains("0: farm") && this.menu().contains("1: mine"), this.menu());
        // Shift-right asks for confirmation in chat. clickText runs the Confirm action from those
        // messages, after which only 'mine' remains.
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        this.clickText(this.messages(), "Confirm");
        assertTrue(this.menu().contains("0: mine") && !this.menu().contains("farm"), this.menu());
        // Cancelling a name prompt returns to the menu before it, whose first button is Admin.
        // After that, typing is plain chat again.
        this.clickSlot(26);
        this.clickText(this.messages(), "Cancel");
        assertTrue(this.menu().contains("0: Admin"), this.menu());
        assertEquals("<Alex> farm", this.chat("farm"));
        // An admin group holding the subdivision: its claims, and its count in the delete question.
        this.click("Admin");
        this.clickSlot(26);
        this.chat("town");
        // The subdivision is put into the new admin group directly through storage, so the group
        // has one claim to list and to count.
        claim(SUBDIVISION).setClaimGroup(BaseStorage.ADMIN_CLAIMGROUPS_BY_NAME.get("town"));
        // Going Back and then into Admin again draws the list anew, now including the group's
        // claim.
        this.click("Back", "Admin");
        this.clickSlot(0, ClickType.SHIFT_LEFT);
        assertTrue(this.inventory().get(1).contains("Subdivision"), this.menu());
        this.click("Back");
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        assertTrue(this.messages().contains("town with 1 claims"), this.messages());
        assertTrue(this.clickText(this.messages(), "Confirm").contains("The admin claim group town was deleted."));
        // Alex owns Steve's claim too: the subdivision in his group still counts once.
        this.server.shutdown();
        // The other claim's file is edited while the server is down, swapping a stored uuid for
        // the player's. start() then loads the changed file.
        final Path steve = this.dataFolder().resolve("data/worlds/world/821f0aad-69b1-3e51-a772-d8ccafcc4de5.conf");
        Files.writeString(steve, Files.readString(steve).replace("5627dd98-e6be-3c21-b8a8-e92344183641", this.player.getUniqueId().toString()));
        this.start();
        claim(SUBDIVISION).setClaimGroup(RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId()).getClaimGroupsByName().get("mine"));
        this.claimMenu("Claim group", "User");
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        // Only the subdivision was put into 'mine', so the delete question counts 1 claim.
        assertTrue(this.messages().contains("mine with 1 claims"), this.messages());
    }

    @Test
    void claimSnapshotMenuRestoresAndDeletes() {
        // Creates four snapshots: claim snapshots 'one' and 'two' (in group g2), and user
        // snapshots 'three' (group g) and 'four' (group trips).
        this.run("/claimsnapshot create one");
        this.run("/claimsnapshot create two group=g2");
        this.run("/claimsnapshot create three type=user group=g");
        this.run("/claimsnapshot create four type=user group=trips");
        // Deny messages is turned off before the restore, so the restore shows up as the value
        // going back to true.
        claim(HOME).getData().setDenyMessages(false);
        this.claimMenu("Snapshot", "Claim");
        // 'two' is listed before 'one', so slot 1 holds 'one'.
        assertTrue(this.menu().contains("0: two") && this.menu().contains("1: one"), this.menu());
        this.clickSlot(1);
        assertTrue(this.clickText(this.messages(), "Confirm").contains("one was restored"));
        assertTrue(claim(HOME).getData().allowDenyMessages());
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        // The delete message names a grouped snapshot as group:name. One claim snapshot is left
        // afterwards.
        assertTrue(this.clickText(this.messages(), "Confirm").contains("g2:two was deleted"));
        assertEquals(1, claim(HOME).getSnapshots().size());
        this.click("Back", "User");
        // Shift-right on a user group removes it at once, with no confirmation step, and the
        // removal still holds after restart.
        this.clickSlot(this.slotOf("trips"), ClickType.SHIFT_RIGHT);
        assertFalse(this.menu().contains("trips"), this.menu());
        this.restart();
        this.claimMenu("Snapshot", "User");
        assertFalse(this.menu().contains("trips"), this.menu());
        // The remaining group 'g' is opened and its snapshot deleted with confirmation. The
        // player's world data then has no snapshots left.
        this.clickSlot(this.slotOf("0: g"));
        this.clickSlot(0, ClickType.SHIFT_RIGHT);
        this.clickText(this.messages(), "Confirm");
        assertTrue(RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getWorld(), this.player.getUniqueId()).getClaimSnapshots().isEmpty());
    }
}
