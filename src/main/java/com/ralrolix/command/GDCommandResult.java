/*
 * Built by the claim command check in CommandHelper and read by the commands: successful is true
 * exactly when no refusal message was set, and the typed getters cast the stored claim and player
 * to whatever type the caller assigns them to.
 */
package com.ralrolix.command;

import com.ralrolix.api.claim.Claim;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionUser;

import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The outcome of a claim command check: the claim it resolved (null when none was found), the
 * player and their user, and the refusal message when it failed.
 */
public class GDCommandResult {

    private final Player playerSource;
    private final GDPermissionUser user;
    private final GDClaim claim;
    private final Component message;
    /**
     * A copy of the player's canManageAdminClaims flag taken when the check ran, so later changes
     * to that flag aren't seen here.
     */
    private final boolean admin;

    public GDCommandResult(Player playerSource, GDPermissionUser user, GDClaim claim, Component message, boolean admin) {
        this.playerSource = playerSource;
        this.user = user;
        this.claim = claim;
        this.message = message;
        this.admin = admin;
    }

    public boolean successful() {
        return this.message == null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Claim> T getClaim() {
        return (T) this.claim;
    }

    public GDPermissionUser getUser() {
        return this.user;
    }

    @SuppressWarnings("unchecked")
    public <T extends CommandSender> T getPlayerSource() {
        return (T) this.playerSource;
    }

    public Optional<Component> getMessage() {
        return Optional.ofNullable(this.message);
    }

    public boolean isAdmin() {
        return this.admin;
    }
}
