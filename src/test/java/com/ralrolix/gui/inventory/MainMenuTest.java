package com.ralrolix.gui.inventory;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.configuration.HoconConfig;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainMenuTest extends PluginTestBase {

    /**
     * Id of the claim at 120, 64, 120, passed as the '/gd menu' argument.
     */
    private static final String STEVE = "821f0aad-69b1-3e51-a772-d8ccafcc4de5";

    private String menu() {
        return String.join("\n", this.inventory());
    }

    private void click(String... buttons) {
        for (String button : buttons) {
            this.clickSlot(this.slotOf(button));
        }
    }

    private String settled(int slot, ClickType type) {
        // Clicks a slot and returns that slot's line, which is at index 1 + slot because index 0
        // is the menu title.
        return this.clickSlot(slot, type).get(1 + slot);
    }

    @Test
    void mainMenuOpensEachMenu() {
        // The live config map is changed without a restart, so the Hub icon appears at once and
        // runs 'gd menu toggle' when clicked.
        final Map<String, String> serverIcon = RalroLixPlugin.getGuiConfig().getData().inventory.serverIconMap;
        serverIcon.put("id", "minecraft:stone");
        serverIcon.put("title", "Hub");
        serverIcon.put("command", "gd menu toggle");
        // Opening the menu sends no chat reply.
        assertTrue(this.run("/gd menu").isEmpty());
        assertEquals("Main menu", this.inventory().get(0));
        assertFalse(this.menu().contains("Options"), "option button without the admin permission");
        this.click("Claim");
        // Each pair is a Claim sub-button and a text its menu must show. After each one, Back must
        // return to the Claim menu.
        for (String[] button : new String[][] {{"Claim group", "User"}, {"Info", "Owner: Alex"}, {"List", "Alex's Home"}, {"Snapshot", "Public"}}) {
            this.click(button[0]);
            assertTrue(this.menu().contains(button[1]), this.menu());
            this.click("Back");
            assertEquals("Claim", this.inventory().get(0));
        }
        this.click("Back", "Command");
        // '/gd menu |', with the separator, tells the menu command apart from '/gd menu toggle'.
        for (String command : new String[] {"/gd menu |", "/gd menu toggle", "/gd snapshot create", "/gd snapshot apply", "/gd snapshot delete"}) {
            assertTrue(this.menu().contains(command), command);
        }
        this.click("Back", "Player");
        assertTrue(this.menu().contains("Initial blocks: 2000"), this.menu());
        this.click("Trust");
        assertTrue(this.menu().contains("Accessors"), this.menu());
        // Two Backs return to the main menu. The Hub icon then runs its command, which switches
        // menus to chat.
        this.click("Back", "Back", "Hub");
        assertTrue(this.player.getMessages().get(0).contains("Menus now open in chat"));
        // Wiki closes the inventory and sends a chat message instead.
        this.click("Wiki");
        assertTrue(this.inventory().isEmpty());
        assertTrue(this.player.getMessages().get(0).contains("Open the wiki"));
    }

    @Test
    void commandMenuHidesCommandsWithoutPermission() {
        // Denying the snapshot permission hides every '/gd snapshot' entry but keeps the menu
        // commands.
        this.player.addAttachment(RalroLixPlugin.getInstance().getPlugin()).setPermission("ralrolix.advanced.user.claim.command.snapshot", false);
        this.run("/gd menu");
        this.click("Command");
        assertTrue(this.menu().contains("/gd menu toggle"));
        assertFalse(this.menu().contains("/gd snapshot"), this.menu());
    }

    @Test
    void adminRightsShowPermissionLinesAndDebugUntilDeop() {
        // Runs the same checks with op on and then off in one session. The permission lines and
        // the Debug button show only while op is set and disappear after deop.
        for (boolean op : new boolean[] {true, false}) {
            this.player.setOp(op);
            this.run("/gd menu");
            this.click("Command");
            assertEquals(op, this.menu().contains("Permission: ralrolix.user.claim.command.info.base"), this.menu());
            this.run("/gd menu");
            this.click("Claim");
            assertEquals(op, this.menu().contains("Debug"), this.menu());
        }
    }

    @Test
    void menuNeedsAClaimTheSenderMayUse() {
        // Outside any claim the menu is refused with a wilderness message, and an unknown claim id
        // is echoed back. Neither case opens an inventory.
        this.player.teleport(new Location(this.player.getWorld(), 500, 64, 500));
        assertTrue(this.run("/gd menu").contains("wilderness"));
        assertTrue(this.run("/gd menu nowhere").contains("nowhere"));
        assertTrue(this.inventory().isEmpty());
        // An accessor of Steve's claim sees its flag menu, but a click changes nothing.
        this.run("/gd menu " + STEVE);
        this.click("Flag", "User", "Public");
        final String before = this.menu();
        // The menu must render the same after the click, which shows the accessor's click changed
        // nothing.
        this.clickSlot(0);
        assertEquals(before, this.menu());
        // Without trust only the permission to view others' claims lets him in, and no flag button.
        RalroLixPlugin.getInstance().dataStore.findClaim(STEVE).getData().getAccessors().clear();
        // With the accessors cleared, the player is refused for lacking accessor trust until the
        // info.others permission is granted.
        assertTrue(this.run("/gd menu " + STEVE).contains("accessor trust"));
        this.player.addAttachment(RalroLixPlugin.getInstance().getPlugin()).setPermission("ralrolix.user.claim.command.info.others", true);
        this.run("/gd menu " + STEVE);
        assertEquals("Main menu", this.inventory().get(0));
        assertFalse(this.menu().contains("Flag"), this.menu());
    }

    @Test
    void flagClickTogglesTheDefinition() {
        this.run("/gd menu");
        this.click("Flag", "User", "Public");
        // An unset flag reads undefined. One click makes it true and the next makes it false.
        assertTrue(this.inventory().get(1).contains("Status: undefined"), this.menu());
        assertTrue(this.clickSlot(0).get(1).contains("Status: true"));
        assertTrue(this.clickSlot(0).get(1).contains("Status: false"));
        this.click("Back");
        assertTrue(this.menu().contains("Owner"), this.menu());
    }

    @Test
    void optionNumbersGoUpDownTypedAndReset() throws Exception {
        // Adds an admin definition for max-size-y, with its own icon, to the preset file. The
        // restart makes the Options menu list it.
        final HoconConfigurationLoader loader = HoconConfig.loader(this.dataFolder().resolve("presets/minecraft.conf"));
        final CommentedConfigurationNode preset = loader.load();
        final CommentedConfigurationNode height = preset.node("groups", "admin", "definitions", "max-size-y");
        height.node("option").set("max-size-y");
        height.node("icon", "id").set("minecraft:ladder");
        height.node("icon", "title").set("Height");
        loader.save(preset);
        this.restart();
        this.player.setOp(true);
        this.run("/gd menu");
        this.click("Options", "Admin", "Public");
        // The first option starts at 1.0. Right click adds 0.1 and left click takes 0.1 away, so
        // it goes 1.0, 1.1, 1.0, 0.9.
        assertTrue(this.inventory().get(1).contains("Abandon return | Status: 1.0"), this.menu());
        assertTrue(this.settled(0, ClickType.RIGHT).contains("Status: 1.1"));
        assertTrue(this.settled(0, ClickType.LEFT).contains("Status: 1.0"));
        assertTrue(this.settled(0, ClickType.LEFT).contains("Status: 0.9"));
        // Shift-left closes the inventory to ask for a typed value. '0.5' is taken as input rather
        // than chat, and the menu reopens showing it.
        this.clickSlot(0, ClickType.SHIFT_LEFT);
        assertTrue(this.inventory().isEmpty());
        assertTrue(this.chat("0.5").isEmpty());
        assertTrue(this.inventory().get(1).contains("Status: 0.5"), this.menu());
        // Shift-right resets the value to 1.0.
        assertTrue(this.settled(0, ClickType.SHIFT_RIGHT).contains("Status: 1.0"));
        final int gameMode = this.slotOf("Game mode");
        // Left clicks on Game mode step through its choices: adventure, then creative.
        assertTrue(this.settled(gameMode, ClickType.LEFT).contains("Status: adventure"));
        assertTrue(this.settled(gameMode, ClickType.LEFT).contains("Status: creative"));
        final int tallest = this.slotOf("max-size-y");
        // After the typed 5, one right click gives 6, a step of 1 on this option rather than 0.1.
        this.clickSlot(tallest, ClickType.SHIFT_LEFT);
        this.chat("5");
        assertTrue(this.settled(tallest, ClickType.RIGHT).contains("Status: 6"), this.menu());
    }

    @Test
    void backReturnsThroughTheHistoryAndMainBackCloses() {
        this.run("/gd menu");
        this.click("Claim", "List");
        this.clickSlot(0, ClickType.SHIFT_LEFT);
        this.clickSlot(0);
        this.click("Teleports");
        // Each Back steps out one level in the reverse of the opening order, down to Main menu.
        // One more Back closes the inventory.
        for (String title : new String[] {"Info", "Child claims", "Claims", "Claim", "Main menu"}) {
            this.click("Back");
            assertEquals(title, this.inventory().get(0));
        }
        this.click("Back");
        assertTrue(this.inventory().isEmpty());
        // A new main menu starts a new history: its back closes at once.
        this.run("/gd menu");
        this.click("Claim");
        // Running '/gd menu' again part way along clears the history, so Back from the new main
        // menu closes it.
        this.run("/gd menu");
        this.click("Back");
        assertTrue(this.inventory().isEmpty());
    }

    @Test
    void typedInputAfterTheIdleTimeoutIsChat() {
        // With the idle timeout at 0, the name prompt has lapsed before the reply. 'Bob' is sent
        // as normal chat and the accessor count stays 0.
        RalroLixPlugin.getGuiConfig().getData().general.commandInputIdleTimeout = 0;
        this.run("/gd menu");
        this.click("Player", "Trust", "Accessors");
        this.clickSlot(26);
        assertEquals("<Alex> Bob", this.chat("Bob"));
        this.run("/gd menu");
        this.click("Player", "Trust");
        assertTrue(this.menu().contains("Accessors | 0"), this.menu());
    }
}
