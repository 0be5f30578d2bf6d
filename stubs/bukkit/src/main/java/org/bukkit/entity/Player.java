// Stand-in for the Bukkit server API: an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;

public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    boolean performCommand(String command);

    void chat(String msg);

    void updateInventory();

    void setPlayerWeather(WeatherType type);

    WeatherType getPlayerWeather();

    void resetPlayerWeather();

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
