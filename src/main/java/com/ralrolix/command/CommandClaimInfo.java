/*
 * Builds a chat page of a claim's details for a sender. For players the claim comes from the trust
 * check in CommandHelper, either by identifier or by where they stand; other senders must give an
 * identifier, which is looked up straight in the data store. Each row is made by getLine from a
 * yellow label, the shared separator and a green value, and the rows go into a paginated list with
 * struck-through padding that is sent to the sender.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.text.GuiHelper;
import com.ralrolix.text.TextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandClaimInfo {

    /**
     * Shows the claim's info as a chat page. A player needs accessor trust in the claim or the
     * permission to see the info of others' claims.
     */
    public static void showGUI(CommandSender src, String identifier, Consumer<CommandSender> returnCommand) {
        // sendMessage is false so a failed check stays quiet here; the claim is still resolved,
        // and the refusal only shows if the permission check below also fails.
        final GDCommandResult result = src instanceof Player ? CommandHelper.canSenderUseClaimCommand((Player) src, TrustTypes.ACCESSOR, identifier, false) : null;
        // A non-player sender with no identifier gets no claim and so the not-found message.
        final GDClaim claim = result != null ? result.getClaim() : identifier == null ? null : RalroLixPlugin.getInstance().dataStore.findClaim(identifier);
        if (claim == null) {
            // Without an identifier the generic not-found text is used, since there is nothing to
            // name.
            RalroLixPlugin.sendMessage(src, identifier == null ? MessageCache.getInstance().CLAIM_NOT_FOUND : MessageConfig.MESSAGE_DATA.getMessage("claim-identifier-not-found", ImmutableMap.of(
                    "identifier", Component.text(identifier).color(NamedTextColor.GOLD))));
            return;
        }
        // Non-player senders have no result, so they skip both the trust and the permission check.
        if (result != null && !result.successful() && !src.hasPermission("ralrolix.user.claim.command.info.others")) {
            // An unsuccessful result always holds a message, since successful means the message is
            // null.
            RalroLixPlugin.sendMessage(src, result.getMessage().get());
            return;
        }

        final MessageCache cache = MessageCache.getInstance();
        final ClaimDataGetter data = claim.getData();
        final List<Component> contents = new ArrayList<>();
        contents.add(GuiHelper.getClaimSubHeader(src, cache.TITLE_INFO, claim));
        // The back link only appears when the caller gave a command to return to.
        if (returnCommand != null) {
            contents.add(GuiHelper.getReturnClaimComponent(src, returnCommand));
        }
        // The friendly identifier is preferred, and the UUID is shown when there is none.
        contents.add(getLine(cache.TITLE_ID, Component.text(claim.getFriendlyIdentifier() != null ? claim.getFriendlyIdentifier() : claim.getUniqueId().toString())));
        contents.add(getLine(cache.LABEL_DISPLAY_NAME, claim.getDisplayNameComponent().orElse(cache.LABEL_NONE)));
        contents.add(getLine(cache.LABEL_OWNER, claim.getOwnerDisplayName().color(NamedTextColor.GOLD)));
        // Appends 3D for cuboid claims and 2D otherwise.
        contents.add(getLine(cache.LABEL_TYPE, claim.getFriendlyNameType(true).append(Component.text(claim.isCuboid() ? " 3D" : " 2D"))));
        contents.add(getLine(cache.LABEL_AREA, Component.text(claim.getClaimBlocks() + " ").append(cache.LABEL_BLOCKS)));
        contents.add(getLine(cache.LABEL_WORLD, Component.text(claim.getWorld().getName())));
        contents.add(getLine(MessageConfig.MESSAGE_DATA.getMessage("label-corners"), Component.text(claim.lesserBoundaryCorner + " - " + claim.greaterBoundaryCorner)));
        contents.add(getLine(cache.LABEL_CLAIM_GROUP, claim.getClaimGroup() != null ? Component.text(claim.getClaimGroup().getName()) : cache.LABEL_NONE));
        // Each count adds the users and the groups of that trust kind; for example, 2 accessor
        // users and 1 accessor group show as 3.
        contents.add(getLine(cache.LABEL_TRUST, Component.text()
                .append(cache.LABEL_ACCESSORS).append(Component.text(" " + (data.getAccessors().size() + data.getAccessorGroups().size()) + ", "))
                .append(cache.LABEL_RESIDENTS).append(Component.text(" " + (data.getResidents().size() + data.getResidentGroups().size()) + ", "))
                .append(cache.LABEL_BUILDERS).append(Component.text(" " + (data.getBuilders().size() + data.getBuilderGroups().size()) + ", "))
                .append(cache.LABEL_CONTAINERS).append(Component.text(" " + (data.getContainers().size() + data.getContainerGroups().size()) + ", "))
                .append(cache.LABEL_MANAGERS).append(Component.text(" " + (data.getManagers().size() + data.getManagerGroups().size())))
                .build()));
        // Date's toString renders in the server's default time zone.
        contents.add(getLine(cache.LABEL_CREATED, Component.text(Date.from(data.getDateCreated()).toString())));

        final Component title = GuiHelper.getMainMenuHeader(src, "claim");
        PaginationList.builder()
                .title(title)
                .padding(Component.text(" ").decoration(TextDecoration.STRIKETHROUGH, true))
                .contents(contents)
                .build()
                .sendTo(src);
    }

    /**
     * colorIfAbsent keeps a value's own color, such as the gold owner name, while the label is
     * always made yellow.
     */
    private static Component getLine(Component label, Component value) {
        return Component.text()
                .append(label.color(NamedTextColor.YELLOW))
                .append(TextHelper.SEPARATOR)
                .append(value.colorIfAbsent(NamedTextColor.GREEN))
                .build();
    }
}
