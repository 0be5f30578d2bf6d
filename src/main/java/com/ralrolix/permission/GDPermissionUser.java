/*
 * Wraps one player as a permission holder whose identifier is the text of their UUID. It reaches
 * the server's player records and the plug-in's per-player data through that same UUID.
 */
package com.ralrolix.permission;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class GDPermissionUser extends GDPermissionHolder {

    private final UUID uniqueId;
    private String userName;

    public GDPermissionUser(UUID uniqueId, String userName) {
        super(uniqueId.toString());
        this.uniqueId = uniqueId;
        this.userName = userName;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        // A name that is found is kept for later calls. If the lookup gives no name, the field
        // stays null and the next call asks the server again.
        if (this.userName == null) {
            final OfflinePlayer player = Bukkit.getOfflinePlayer(this.uniqueId);
            this.userName = player == null ? null : player.getName();
        }
        // Falls back to the UUID text, so a player with no known name still gets something
        // printable.
        return this.userName == null ? this.uniqueId.toString() : this.userName;
    }

    @Override
    public String getFriendlyName() {
        return this.getName();
    }

    public Player getOnlinePlayer() {
        // Null when the player is not online.
        return Bukkit.getPlayer(this.uniqueId);
    }

    public GDPlayerData getInternalPlayerData() {
        return RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.uniqueId);
    }
}
