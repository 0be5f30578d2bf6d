// Stand-in for the Bukkit server API: a player known by UUID who is not online.
package org.bukkit.craftbukkit.v1_16_R3;

import java.util.UUID;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class CraftOfflinePlayer implements OfflinePlayer {
    private final CraftServer server;
    private final UUID id;
    private final String name;

    CraftOfflinePlayer(CraftServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        Player player = getPlayer();
        return player != null ? player.getName() : name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }
}
