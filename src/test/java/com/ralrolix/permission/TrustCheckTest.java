/*
 * Checks which trust level CommandHelper.canSenderUseClaimCommand demands, based on where the
 * player stands: first in the player's own claim, then in Steve's claim at 120,120, then in the
 * wilderness at 500,500. Each step reads the result's success flag, message and claim, and runs
 * /claimsnapshot to see the text sent when a manager check fails. The ignoreClaims flag and
 * operator status serve as bypasses. ignoreClaims is switched off again before moving on, while op
 * stays on for the identifier lookups at the end.
 */
package com.ralrolix.permission;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.command.GDCommandResult;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrustCheckTest extends PluginTestBase {

    /**
     * Gives the plain text of the result's message without formatting, so only call it on a result
     * that carries a message.
     */
    private String message(GDCommandResult result) {
        return PlainTextComponentSerializer.plainText().serialize(result.getMessage().get());
    }

    private void moveTo(int x, int z) {
        // The height is fixed at 64, so only x and z decide which claim the player is in.
        this.player.teleport(new Location(this.player.getWorld(), x, 64, z));
    }

    @Test
    void claimCommandNeedsTrustWhereThePlayerStands() {
        final GDCommandResult own = CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.MANAGER);
        assertTrue(own.successful());
        assertEquals(this.player.getUniqueId(), own.<GDClaim>getClaim().getOwnerUniqueId());

        this.server.addPlayer("Steve");
        this.moveTo(120, 120);
        assertEquals("You need manager trust in Steve's claim to do that.", this.run("/claimsnapshot"));
        final GDCommandResult accessor = CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.ACCESSOR);
        assertTrue(accessor.successful());
        final GDCommandResult builder = CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.BUILDER, null, false);
        assertEquals("You need builder trust in Steve's claim to do that.", this.message(builder));
        assertEquals(accessor.<GDClaim>getClaim(), builder.getClaim());
        // With ignoreClaims on, even a manager check passes in Steve's claim. It is switched back
        // so the wilderness checks below see the normal rules.
        RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId()).ignoreClaims = true;
        assertTrue(CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.MANAGER).successful());
        RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId()).ignoreClaims = false;

        this.moveTo(500, 500);
        assertEquals("Only administrators may do that in the wilderness.", this.run("/claimsnapshot"));
        this.player.setOp(true);
        assertTrue(CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.MANAGER).successful());

        final GDCommandResult unknown = CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.ACCESSOR, "nowhere", false);
        assertNull(unknown.getClaim());
        assertEquals("No claim has the identifier nowhere.", this.message(unknown));
        // Run from the wilderness, a lookup by the claim's UUID string still returns Steve's
        // claim, and with the last argument true no identifier message reaches the player.
        final GDCommandResult byId = CommandHelper.canSenderUseClaimCommand(this.player, TrustTypes.ACCESSOR, accessor.<GDClaim>getClaim().getUniqueId().toString(), true);
        assertEquals(accessor.<GDClaim>getClaim(), byId.getClaim());
        assertFalse(this.player.getMessages().toString().contains("identifier"));
    }
}
