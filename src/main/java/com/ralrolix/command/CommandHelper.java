package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustType;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHelper {

    /**
     * Checks the claim the player stands in and tells the player why when the check fails.
     */
    public static GDCommandResult canSenderUseClaimCommand(Player player, TrustType trustType) {
        return canSenderUseClaimCommand(player, trustType, null, true);
    }

    /**
     * Resolves the claim by identifier (a claim UUID or friendly identifier), or the claim the
     * player stands in when it is null, and checks that the player has the trust there: claim
     * owners and players who ignore claims always do, and in the wilderness only holders of the
     * wilderness admin permission. The result keeps the claim even when the check fails. The
     * refusal is sent to the player only when sendMessage is true, else the caller reads it from
     * the result.
     */
    public static GDCommandResult canSenderUseClaimCommand(Player player, TrustType trustType, String identifier, boolean sendMessage) {
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
        final GDClaim claim = identifier == null ? playerData.getCachedClaim(player.getLocation()) : RalroLixPlugin.getInstance().dataStore.findClaim(identifier);
        Component message = null;
        if (claim == null) {
            message = MessageConfig.MESSAGE_DATA.getMessage("claim-identifier-not-found", ImmutableMap.of(
                    "identifier", Component.text(identifier).color(NamedTextColor.GOLD)));
        } else if (claim.isWilderness()) {
            if (!playerData.canIgnoreClaim(claim) && !player.hasPermission("ralrolix.admin.claim.wilderness")) {
                message = MessageConfig.MESSAGE_DATA.getMessage("permission-claim-wilderness");
            }
        } else if (!playerData.canIgnoreClaim(claim) && !player.getUniqueId().equals(claim.getOwnerUniqueId()) && !claim.isUserTrusted(player, trustType)) {
            message = MessageConfig.MESSAGE_DATA.getMessage("permission-trust", ImmutableMap.of(
                    "type", trustType.getName(),
                    "owner", claim.getOwnerDisplayName()));
        }
        if (message != null && sendMessage) {
            RalroLixPlugin.sendMessage(player, message);
        }
        return new GDCommandResult(player, PermissionHolderCache.getInstance().getOrCreateUser(player), claim, message, playerData.canManageAdminClaims);
    }

    /**
     * A consumer that runs the command line as src, as if src had typed it. Lines of commands
     * this plug-in does not hold go to the server as they are.
     */
    public static Consumer<CommandSender> createCommandConsumer(CommandSender src, String command, String arguments) {
        return sender -> executeCommand(src, command, arguments);
    }

    public static void executeCommand(CommandSender src, String command, String arguments) {
        Bukkit.dispatchCommand(src, (command + " " + arguments).trim());
    }
}
