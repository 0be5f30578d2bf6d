// Stand-in for the Bukkit server API: weather a player sees.
package org.bukkit;

public enum WeatherType {
    DOWNFALL, CLEAR
}
