/*
 * Drives the snapshot menu through commands and clicks. It opens as an inventory under both
 * command forms, then /gd menu toggle switches it to a chat listing. In the chat listing, clicking
 * a name asks for confirmation and then restores that snapshot, and [-] asks for confirmation and
 * then deletes it. The User tab lists groups that open their snapshots, and Return to parent leads
 * back. A second toggle brings the inventory menu back.
 */
package com.ralrolix.command;

import java.util.Set;
import java.util.UUID;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.claim.GDClaim;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SnapshotChatListingTest extends PluginTestBase {

    @Test
    void listsRestoresAndRemovesSnapshotsInChat() {
        final GDClaim home = RalroLixPlugin.getInstance().dataStore.findClaim("bcf742f6-cd8a-310e-a10a-ac97e4070707");
        final Set<UUID> builders = home.getData().getBuilders();
        final UUID steve = UUID.fromString("5627dd98-e6be-3c21-b8a8-e92344183641");
        // Both command forms open the same inventory menu.
        for (String command : new String[] {"/claimsnapshot", "/gd snapshot"}) {
            assertTrue(this.run(command).isEmpty());
            assertEquals("Snapshot", this.inventory().get(0));
            this.player.closeInventory();
        }
        // Creates a claim snapshot home, a grouped claim snapshot yard in g, and user snapshots a
        // and b in g1.
        for (String name : new String[] {"home", "yard group=g", "a type=user group=g1", "b type=user group=g1"}) {
            this.run("/claimsnapshot create " + name);
        }
        // STEVE is added after the snapshots were taken, so a restore must remove him.
        builders.add(steve);
        assertEquals("Menus now open in chat. Use /gd menu toggle to switch back.", this.run("/gd menu toggle"));

        String chat = this.run("/gd snapshot");
        assertTrue(this.inventory().isEmpty());
        // Chat lines begin with the snapshot name; the grouped claim snapshot is listed as g:yard.
        assertTrue(chat.contains("[Claim]") && chat.contains("\nhome ") && chat.contains("\ng:yard "), chat);
        String confirm = this.clickText(chat, "\nhome ");
        // Clicking the name only opens a confirmation, and nothing is applied until Confirm is
        // clicked.
        assertTrue(builders.contains(steve));
        assertEquals("The snapshot home was restored.", this.clickText(confirm, "Confirm"));
        assertFalse(builders.contains(steve));
        // The pattern reaches the [-] on the g:yard line, which asks to delete.
        confirm = this.clickText(chat, "\ng:yard [^\n]*\\[-\\]");
        assertTrue(confirm.startsWith("Delete the CLAIM snapshot g:yard?"), confirm);
        assertEquals("The snapshot g:yard was deleted.", this.clickText(confirm, "Confirm"));
        assertEquals(Set.of("home"), home.getSnapshots().keySet());

        // The User tab is clicked in the first listing.
        chat = this.clickText(chat, "User");
        assertTrue(chat.contains("[User]") && chat.contains("\ng1 "), chat);
        final String group = this.clickText(chat, "\ng1 ");
        assertTrue(group.contains("\na ") && group.contains("\nb "), group);
        builders.add(steve);
        assertEquals("The snapshot a was restored.", this.clickText(this.clickText(group, "\na "), "Confirm"));
        assertFalse(builders.contains(steve));
        confirm = this.clickText(group, "\nb [^\n]*\\[-\\]");
        assertTrue(confirm.startsWith("Delete the USER snapshot b?"), confirm);
        assertEquals("The snapshot b was deleted.", this.clickText(confirm, "Confirm"));
        // Return to parent rebuilds the user listing; the callback ids differ on each render, so
        // they are stripped before comparing.
        assertEquals(chat.replaceAll("callback [-0-9a-f]+", ""), this.clickText(group, "Return to parent").replaceAll("callback [-0-9a-f]+", ""));

        assertEquals("Menus now open as inventories. Use /gd menu toggle to switch back.", this.run("/gd menu toggle"));
        assertTrue(this.run("/claimsnapshot").isEmpty());
        assertEquals("Snapshot", this.inventory().get(0));
    }
}
