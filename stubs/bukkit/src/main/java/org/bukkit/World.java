// Stand-in for the Bukkit server API: a world.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    UUID getUID();

    int getMaxHeight();

    int getMinHeight();

    Location getSpawnLocation();

    List<Player> getPlayers();
}
