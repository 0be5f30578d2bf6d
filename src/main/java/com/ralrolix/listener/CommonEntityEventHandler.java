/*
 * Applies the player-weather option to a player. checkPlayerWeather reads the option for the
 * destination claim through GDPermissionManager, then either sets the player's own weather or
 * resets it to the world's weather.
 */
package com.ralrolix.listener;

import com.ralrolix.api.permission.option.Options;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;

import org.bukkit.entity.Player;

public class CommonEntityEventHandler {

    private static final CommonEntityEventHandler INSTANCE = new CommonEntityEventHandler();

    public static CommonEntityEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the player's own weather from the player-weather option of the claim entered; an undefined
     * value gives back the world's weather.
     */
    public void checkPlayerWeather(GDPermissionUser user, GDClaim fromClaim, GDClaim toClaim, boolean force) {
        final Player player = user.getOnlinePlayer();
        // It returns early when the player is offline, or when the claim is unchanged unless force
        // is set.
        if (player == null || (!force && fromClaim == toClaim)) {
            return;
        }

        final WeatherType weatherType = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(WeatherType.class), user, Options.PLAYER_WEATHER, toClaim);
        if (weatherType == null || weatherType == WeatherTypes.UNDEFINED) {
            player.resetPlayerWeather();
        } else {
            // Any value other than undefined and downfall becomes clear weather.
            player.setPlayerWeather(weatherType == WeatherTypes.DOWNFALL ? org.bukkit.WeatherType.DOWNFALL : org.bukkit.WeatherType.CLEAR);
        }
    }
}
