// Stand-in for the Bukkit server API: the in-memory world (heights 0 to 256, spawn at 0.5, 64, 0.5).
package org.bukkit.craftbukkit.v1_16_R3;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class CraftWorld implements World {
    private final CraftServer server;
    private final String name;
    private final UUID uid;

    CraftWorld(CraftServer server, String name, UUID uid) {
        this.server = server;
        this.name = name;
        this.uid = uid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public int getMaxHeight() {
        return 256;
    }

    @Override
    public int getMinHeight() {
        return 0;
    }

    @Override
    public Location getSpawnLocation() {
        // Always this fixed point; CraftBukkit returns the world's stored spawn, which
        // setSpawnLocation changes.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + "}";
    }
}
