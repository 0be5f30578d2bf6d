/*
 * Exercises the plugin's chat output: a message template with placeholders, the paged snapshot
 * list, callback commands, and the Record mode that holds back other players' chat. Every test
 * drives the plugin through run, chat and clickText from the test base. It then reads the plain
 * text that comes back, where clickable parts show as click markers.
 */
package com.ralrolix.text;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatMenuTest extends PluginTestBase {

    private static final String UNKNOWN = "This click action is no longer available.";

    @Test
    void placeholderValuesAreNotReplacedAgain() {
        // numbers: the page line below; components with their click: [Stop] below
        final Component group = MessageConfig.MESSAGE_DATA.getMessage("claim-group-delete-confirm", ImmutableMap.of("group", "{claim-count}", "claim-count", 3));
        // The group value is itself placeholder text, yet it appears literally while claim-count
        // becomes 3, so inserted values are not scanned a second time.
        assertEquals("Delete the claim group {claim-count} with 3 claims?", PlainTextComponentSerializer.plainText().serialize(group));
    }

    @Test
    void snapshotListPages() {
        this.run("/gd menu toggle");
        // With this option set to 0 in that claim's context, all sixteen creates below succeed.
        PermissionUtil.getInstance().setOptionValue(PermissionHolderCache.getInstance().getOrCreateUser(this.player), Options.MAX_SNAPSHOT_CLAIM.getPermission(), "0",
                Set.of(RalroLixPlugin.getInstance().dataStore.findClaim("bcf742f6-cd8a-310e-a10a-ac97e4070707").getContext()), PermissionDataType.PERSISTENT);
        // The names s10 to s25 all have two digits, so no name is a substring of another and the
        // contains checks stay exact. The sixteen entries fill two pages.
        for (int i = 10; i < 26; i++) {
            assertTrue(this.run("/gd snapshot create s" + i).contains("created"));
        }
        final String first = this.run("/claimsnapshot");
        assertTrue(first.contains("« Page 1/2 » <click: "), first);
        assertTrue(first.contains("s22") && !first.contains("s25"), first);
        final String second = this.clickText(first, "Page 1/2 »");
        // The last page offers only a back link, and it holds s25 but not s10.
        assertTrue(second.contains("« <click: ") && !second.contains("» <click"), second);
        assertTrue(second.contains("s25") && !second.contains("s10"), second);
        assertTrue(this.clickText(second, "«").contains("Page 1/2"));
    }

    @Test
    void callbacksRunWhenTyped() {
        final List<String> runs = new ArrayList<>();
        // Created with no player and no one-shot flag, this command runs every time it is typed.
        // The next one is bound to this.player and works once.
        final String always = GDCallbackHolder.getInstance().createCallbackRunCommand(src -> runs.add("always"));
        final String once = GDCallbackHolder.getInstance().createCallbackRunCommand(this.player, src -> runs.add("once"), true);
        this.run(always);
        this.run(always);
        final CraftPlayer steve = this.server.addPlayer("Steve");
        // performCommand takes the text without its slash. Steve's attempt gets the unknown text
        // and does not run the callback, as the runs list below confirms.
        steve.performCommand(once.substring(1));
        this.server.pump();
        assertEquals(List.of(UNKNOWN), steve.getMessages());
        // The owner's first run prints nothing, and the second finds the one-shot callback gone.
        assertEquals("", this.run(once));
        assertEquals(UNKNOWN, this.run(once));
        assertEquals(List.of("always", "always", "once"), runs);
        assertEquals(UNKNOWN, this.run("/gd callback nonsense"));
    }

    @Test
    void recordHoldsBackOtherPlayersChat() {
        this.run("/gd menu toggle");
        // The brackets are escaped because the label is given as a regular expression.
        final String started = this.clickText(this.run("/claimsnapshot"), "\\[Record\\]");
        assertTrue(started.startsWith("Other players' chat is held back until you click [Stop] <click: "), started);
        this.server.addPlayer("Steve").chat("hi Alex");
        this.server.pump();
        assertFalse(this.player.getMessages().toString().contains("hi Alex"));
        assertEquals("<Alex> my own", this.chat("my own"));
        final String stopped = this.clickText(started, "\\[Stop\\]");
        assertTrue(stopped.startsWith("Chat held back while recording (1 lines):\n<Steve> hi Alex"), stopped);
    }
}
