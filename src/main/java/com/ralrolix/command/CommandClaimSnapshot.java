/*
 * Provides chat commands to create, apply and delete claim snapshots, plus a clickable chat
 * listing of them. Both nested command classes send their subcommands to shared instance methods.
 * Each of those methods first parses key=value context arguments into a group and a snapshot type.
 * It then resolves the player's claim through CommandHelper with manager trust, runs
 * checkSnapshotCreatePermission and claim.allowEdit, and looks the snapshot up in one of four
 * stores: the admin and public maps in BaseStorage, the player's own grouped map, or the claim's
 * own map. showSnapshots builds the listing on the plugin executor and sends it back through the
 * server scheduler, and every clickable entry holds a consumer that re-renders the listing or asks
 * for confirmation first.
 */
package com.ralrolix.command;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.RalroLix;
import com.ralrolix.api.claim.ApplyType;
import com.ralrolix.api.claim.Claim;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimSnapshotType;
import com.ralrolix.api.claim.ClaimSnapshotTypes;
import com.ralrolix.api.claim.SnapshotApplySettings;
import com.ralrolix.api.claim.SnapshotCreateSettings;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.option.Options;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.aikar.commands.BaseCommand;
import com.ralrolix.lib.aikar.commands.InvalidCommandArgument;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.aikar.commands.annotation.CommandCompletion;
import com.ralrolix.lib.aikar.commands.annotation.CommandPermission;
import com.ralrolix.lib.aikar.commands.annotation.Default;
import com.ralrolix.lib.aikar.commands.annotation.Description;
import com.ralrolix.lib.aikar.commands.annotation.Optional;
import com.ralrolix.lib.aikar.commands.annotation.Subcommand;
import com.ralrolix.lib.aikar.commands.annotation.Syntax;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.permission.GDPermissionManager;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.registry.ApplyTypeRegistryModule;
import com.ralrolix.registry.ClaimSnapshotTypeRegistryModule;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.text.GuiHelper;
import com.ralrolix.text.TextHelper;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.CauseContextHelper;
import com.ralrolix.util.ChatCaptureUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * None of the methods in this class carries a subcommand annotation. The two nested subclasses
 * below are the command entry points, and each inherits every method here and repeats the same
 * permission node.
 */
@CommandAlias("%griefdefender")
@CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
public class CommandClaimSnapshot extends BaseCommand {

    /**
     * Registers a separate top-level alias, "claimsnapshot". The bare command opens the snapshot
     * view, and create, apply and delete are its subcommands. Each handler lower-cases the name
     * before passing it on, so names that come in through these commands are stored and looked up
     * in lower case.
     */
    @CommandAlias("claimsnapshot")
    @CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
    public static class AliasCommand extends CommandClaimSnapshot {

        @Default
        @Description("%claim-snapshot")
        public void execute(Player player) {
            showSnapshotGUI(player);
        }

        /**
         * Trailing words after the name land in args. Only those that match the context pattern
         * are used later, for example group=, type= and the copy settings read by
         * getSnapshotCreateSettings.
         */
        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/claimsnapshot create <name>' to create a snapshot of claim.")
        @Syntax("create <name> [<contexts>]")
        @Subcommand("create")
        public void onCreate(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotCreate(player, name.toLowerCase(), args);
        }

        /**
         * The same trailing contexts select the store through group= and type=. Any other
         * key=value entries are read as apply settings by getSnapshotApplySettings.
         */
        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/gd snapshot apply <name>' to apply a claim snapshot.")
        @Syntax("apply <name> [<contexts>]")
        @Subcommand("apply")
        public void onApply(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotApply(player, name.toLowerCase(), args);
        }

        /**
         * Completion offers only the name, but trailing contexts are still parsed. So type= and
         * group= still choose which store the name is removed from.
         */
        @CommandCompletion("<name>")
        @Description("Manages claim snapshots. Use '/claimsnapshot delete <name>' to delete a snapshot of claim.")
        @Syntax("delete <name>")
        @Subcommand("delete")
        public void onDelete(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotDelete(player, name.toLowerCase(), args);
        }
    }

    /**
     * Offers the same three operations under the shared alias as "snapshot", "snapshot create",
     * "snapshot apply" and "snapshot delete". Both command paths therefore reach identical logic.
     */
    @CommandAlias("%griefdefender")
    @CommandPermission("ralrolix.advanced.user.claim.command.snapshot")
    public static class GDCommand extends CommandClaimSnapshot {

        @Description("%claim-snapshot")
        @Subcommand("snapshot")
        public void execute(Player player) {
            showSnapshotGUI(player);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/claimsnapshot create <name>' to create a snapshot of claim.")
        @Syntax("create <name> [<contexts>]")
        @Subcommand("snapshot create")
        public void onCreate(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotCreate(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name> @gdsnapshotcontexts")
        @Description("Manages claim snapshots. Use '/gd snapshot apply <name>' to apply  a snapshot.")
        @Syntax("apply <name> [<contexts>]")
        @Subcommand("snapshot apply")
        public void onApply(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotApply(player, name.toLowerCase(), args);
        }

        @CommandCompletion("<name>")
        @Description("Manages claim snapshots. Use '/claimsnapshot delete <name>' to delete a snapshot.")
        @Syntax("delete <name>")
        @Subcommand("snapshot delete")
        public void onDelete(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
            onSnapshotDelete(player, name.toLowerCase(), args);
        }
    }

    /**
     * Opens the snapshot view for the claim the player is in, which needs manager trust. On a
     * failed trust check this method returns without sending anything itself.
     */
    public void showSnapshotGUI(Player player) {
        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        final GDPermissionUser user = result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // When the player's inventory GUI flag is off, the chat listing is used, starting on the
        // CLAIM tab. A player whose name starts with "." always gets the inventory menu, whatever
        // the flag says.
        if (!playerData.inventoryGuiEnabled && !player.getName().startsWith(".")) {
            CommandClaimSnapshot.showSnapshots(player, claim, playerData, ClaimSnapshotTypes.CLAIM, null);
            return;
        }

        // Loads the claim snapshot menu from the player's inventory GUI holder, passing the
        // sender, claim and player data taken from the same command result.
        result.getUser().getInternalPlayerData().getInventoryGui().INVENTORY_GUI_CLAIMSNAPSHOT.loadMenu(result.getPlayerSource(), result.getClaim(), result.getUser().getInternalPlayerData());
    }

    /**
     * Order matters here. Contexts are parsed first, so a bad type= is rejected before any claim
     * lookup. Then come the trust check, the create-permission and limit check, allowEdit,
     * settings building, a duplicate-name check, and finally createSnapshot. Example: "create Base
     * group=homes type=user" gives the name "base", the group "homes" and the type USER. The
     * duplicate check then reads playerData.getClaimSnapshots().get("homes").get("base").
     */
    public void onSnapshotCreate(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        // Keeps only arguments that match the context pattern. An empty set means no group, the
        // CLAIM type and default create settings.
        final Set<String> contexts = getContexts(args);
        for (String context : contexts) {
            // split drops trailing empty strings, so "group=" yields a single part and is skipped
            // here. For "a=b=c" only the first two parts are read.
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            // The set is a HashSet, so if several group= or type= entries are given, which one
            // ends up winning depends on the set's iteration order.
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
            } else if (parts[0].equalsIgnoreCase("type")) {
                // An unknown type id stops the command with a message that names the bad id. A
                // known id replaces the CLAIM default.
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of("type", parts[1])));
                    return;
                }
            }
        }
        Component description = null;

        // Resolves the claim and the acting user. Everything after this point works on the claim
        // returned here.
        final GDCommandResult result = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!result.successful()) {
            return;
        }

        final GDClaim claim = result.getClaim();
        final GDPermissionUser user = result.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // create is true here, so the MAX_SNAPSHOT_CLAIM or MAX_SNAPSHOT_USER limit is enforced as
        // well as the type permission.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, true)) {
            return;
        }

        // allowEdit returns a message when the player may not edit the claim. That message is sent
        // as it is and creation stops.
        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        // Re-reads the same context set and validates every entry. A null result means an error
        // message has already been sent.
        final SnapshotCreateSettings snapshotSettings = getSnapshotCreateSettings(player, claim, name, group, description, type, contexts);
        if (snapshotSettings == null) {
            return;
        }
        ClaimSnapshot snapshot = null;
        // The settings carry the final type and group, and the duplicate check below uses those
        // values, not the raw parsed ones.
        if (snapshotSettings.getType() != null) {
            type = snapshotSettings.getType();
        }
        group = snapshotSettings.getGroup();
        // Uses the same store selection as getClaimSnapshot. Without a group, the "_root_" bucket
        // of the admin, user or public map is searched. Claim snapshots sit in one flat map keyed
        // by name, or by "group:name" when a group is set; for example group "homes" and name
        // "base" use the key "homes:base".
        if (group == null) {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                snapshot = claim.getSnapshots().get(name);
            }
        } else {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                snapshot = claim.getSnapshots().get(group + ":" + name);
            }
        }

        
        // Refuses to overwrite a snapshot that already exists. The message includes the group when
        // one was given.
        if (snapshot != null) {
            if (group != null) {
                RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-name-exists-group", ImmutableMap.of("name", name, "group", group)));
            } else {
                RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-name-exists", ImmutableMap.of("name", name)));
            }
            return;
        }

        // The "creating" message goes out before createSnapshot runs. A null return from
        // createSnapshot is reported as a failure.
        RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE);
        snapshot = claim.createSnapshot(name, null, snapshotSettings);
        if (snapshot != null) {
            RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE_COMPLETE);
        } else {
            RalroLixPlugin.sendMessage(player, MessageCache.getInstance().SNAPSHOT_CREATE_FAIL);
        }
    }

    /**
     * Follows the same parse, trust, permission and edit steps as create, but with create set to
     * false, so the count limits are not checked. The whole context set, group= and type=
     * included, is then offered to getSnapshotApplySettings.
     */
    public void onSnapshotApply(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        final Set<String> contexts = getContexts(args);
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
            } else if (parts[0].equalsIgnoreCase("type")) {
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of("type", parts[1])));
                    return;
                }
            }
        }
        final GDCommandResult commandResult = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!commandResult.successful()) {
            return;
        }

        final GDClaim claim = commandResult.getClaim();
        final GDPermissionUser user = commandResult.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // Applying goes through the same check as creating, so the type permission gates this
        // command too, but not the snapshot-count limit.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }

        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        // Returns null when the group bucket is missing or does not hold the name. Both cases end
        // with the not-found message below.
        ClaimSnapshot snapshot = getClaimSnapshot(claim, group, name, type, playerData);

        if (snapshot == null) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-not-found", ImmutableMap.of("name", name)));
            return;
        }

        // The "applying" message is sent before the apply settings are validated. A bad setting
        // therefore shows up as an error right after it.
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply", ImmutableMap.of("name", name)));
        SnapshotApplySettings applySettings = null;
        // With no contexts at all, the one-argument apply is used. Any context, even a lone group=
        // or type=, leads to the settings overload, which gets a builder with only the apply types
        // that were named.
        if (!contexts.isEmpty()) {
            applySettings = getSnapshotApplySettings(player, contexts);
            if (applySettings == null) {
                return;
            }
        }
        // The boolean returned by apply chooses between the success and failure messages.
        final boolean result = applySettings == null ? snapshot.apply(claim) : snapshot.apply(claim, applySettings);
        if (result) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply-success", ImmutableMap.of("name", name)));
        } else {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-apply-fail", ImmutableMap.of("name", name)));
        }
    }

    /**
     * Goes through the same checks as apply, then removes the snapshot from the store selected by
     * type. The lookup runs first so that a missing name is reported instead of being passed on to
     * the delete calls.
     */
    public void onSnapshotDelete(Player player, String name, @Optional String args[]) throws CommandException, InvalidCommandArgument {
        String group = null;
        ClaimSnapshotType type = ClaimSnapshotTypes.CLAIM;
        final Set<String> contexts = getContexts(args);
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                continue;
            }
            if (parts[0].equalsIgnoreCase("group")) {
                group = parts[1];
            } else if (parts[0].equalsIgnoreCase("type")) {
                type = ClaimSnapshotTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                if (type == null) {
                    RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of("type", parts[1])));
                    return;
                }
            }
        }
        final GDCommandResult commandResult = CommandHelper.canSenderUseClaimCommand(player, TrustTypes.MANAGER);
        if (!commandResult.successful()) {
            return;
        }

        final GDClaim claim = commandResult.getClaim();
        final GDPermissionUser user = commandResult.getUser();
        final GDPlayerData playerData = user.getInternalPlayerData();
        // Deletion is gated by the create permission for the same type, but not by its count limit.
        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }

        if (!checkSnapshotCreatePermission(claim, player, playerData, type, false)) {
            return;
        }
        final Component denyMessage = claim.allowEdit(player);
        if (denyMessage != null) {
            RalroLixPlugin.sendMessage(player, denyMessage);
            return;
        }

        ClaimSnapshot snapshot = getClaimSnapshot(claim, group, name, type, playerData);

        if (snapshot == null) {
            RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-not-found", ImmutableMap.of("name", name)));
            return;
        }
        // Admin and public snapshots are removed through the core API, and the group may be null
        // there. Claim snapshots use the composite key: for name "base", a null group deletes
        // "base" and group "homes" deletes "homes:base". USER, and any other type, goes to the
        // player's own data.
        if (type == ClaimSnapshotTypes.ADMIN) {
            RalroLix.getCore().deleteAdminClaimSnapshot(group, name);
        } else if (type == ClaimSnapshotTypes.CLAIM) {
            claim.deleteSnapshot(group == null ? name : group + ":" + name);
        } else if (type == ClaimSnapshotTypes.PUBLIC) {
            RalroLix.getCore().deletePublicClaimSnapshot(group, name);
        } else {
            playerData.deleteSnapshot(group, name);
        }
        RalroLixPlugin.sendMessage(player, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted", ImmutableMap.of("name", name)));
    }

    /**
     * Returns a consumer that sends a clickable confirm line when run. Clicking it runs a callback
     * command bound to src, which applies the snapshot through createConfirmationConsumer.
     */
    private static Consumer<CommandSender> displayConfirmationConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            Component snapshotConfirmationText = Component.text()
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createConfirmationConsumer(src, claim, snapshot), true)))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation")))
                    .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Applies through applyToCreator rather than to a given claim, then reports the snapshot's
     * name back to src.
     */
    private static Consumer<CommandSender> createConfirmationConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            snapshot.applyToCreator();
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed", ImmutableMap.of("name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Turns contexts into create settings, or returns null after sending an error. Each entry must
     * be key=value. The six copy keys need true or false, group may not be "_root_", type must be
     * a known id, and any other key is rejected. Example: "children=yes" fails the true/false
     * check and returns null. The group, user and type from the parameters are applied after the
     * loop, so they override whatever the loop set.
     */
    public static SnapshotCreateSettings getSnapshotCreateSettings(CommandSender src, Claim claim, String name, String group, Component description, ClaimSnapshotType type, Set<String> contexts) {
        // With no contexts, only the group, the player's UUID and the type are set, and every copy
        // flag keeps the builder's default.
        if (contexts.isEmpty()) {
            SnapshotCreateSettings.Builder builder = SnapshotCreateSettings.builder();
            if (group != null) {
                builder.group(group);
            }
            if (src instanceof Player) {
                builder.user(((Player) src).getUniqueId());
            }
            builder.type(type);
            return builder.build();
        }

        final SnapshotCreateSettings.Builder builder = SnapshotCreateSettings.builder();
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                RalroLixPlugin.sendMessage(src, MessageCache.getInstance().SNAPSHOT_INVALID_SETTING);
                return null;
            }

            final String settingName = parts[0].toLowerCase();
            // The value is lower-cased only for validation, so "TRUE" passes the check.
            // Boolean.valueOf on the raw value ignores case, so it also yields true.
            final String valueStr = parts[1].toLowerCase();
            // Copy settings only accept true or false
            if (settingName.equals("claim")
                || settingName.equals("option")
                || settingName.equals("permission")
                || settingName.equals("trust")
                || settingName.equals("children")
                || settingName.equals("schematic")) {
                if (!valueStr.equals("true") && !valueStr.equals("false")) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-value", ImmutableMap.of("value", valueStr)));
                    return null;
                }
            }

            if (settingName.equals("claim")) {
                builder.copyClaimSettings(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("option")) {
                builder.copyOptions(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("permission")) {
                builder.copyPermissions(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("trust")) {
                builder.copyTrust(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("children")) {
                builder.children(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("schematic")) {
                builder.createSchematic(Boolean.valueOf(parts[1]));
            } else if (settingName.equals("group")) {
                // "_root_" is the bucket that holds ungrouped snapshots in the grouped maps, so a
                // group with that name would mix with them.
                if (valueStr.equalsIgnoreCase("_root_")) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-group-reserved", ImmutableMap.of("group", "_root_")));
                    return null;
                }
                builder.group(valueStr);
            } else if (settingName.equals("type")) {
                // Here only the id's validity is checked. The builder receives the type parameter,
                // which the create command has already resolved from the same type= entry.
                final ClaimSnapshotType snapshotType = ClaimSnapshotTypeRegistryModule.getInstance().getById(valueStr).orElse(null);
                if (snapshotType == null) {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-type", ImmutableMap.of("type", valueStr)));
                    return null;
                }
                builder.type(type);
            } else {
                RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-name", ImmutableMap.of("name", settingName)));
                return null;
            }
        }

        // Applied last, so the caller's group replaces the lower-cased group= value set in the
        // loop. The UUID is recorded only for player senders.
        if (group != null) {
            builder.group(group);
        }
        if (src instanceof Player) {
            builder.user(((Player) src).getUniqueId());
        }
        builder.type(type);
        return builder.build();
    }

    /**
     * Only the permission, claim, option and trust keys are read. Other keys, such as group= and
     * type=, pass through without error. A value must be ignore, merge or replace in any case, for
     * example "trust=MERGE". The raw value is then looked up in the apply-type registry, and if
     * the registry has no match the entry is skipped instead of failing. An entry without a value
     * returns null after a message.
     */
    public static SnapshotApplySettings getSnapshotApplySettings(CommandSender src, Set<String> contexts) {
        final SnapshotApplySettings.Builder builder = SnapshotApplySettings.builder();
        for (String context : contexts) {
            final String[] parts = context.split("=");
            if (parts.length < 2) {
                RalroLixPlugin.sendMessage(src, MessageCache.getInstance().SNAPSHOT_INVALID_SETTING);
                return null;
            }
            final String key = parts[0].toLowerCase();
            // The key is already lower case at this point, so the equals checks that follow match
            // the same four names.
            if (key.equalsIgnoreCase("permission")
                || key.equalsIgnoreCase("claim")
                || key.equalsIgnoreCase("option")
                || key.equalsIgnoreCase("trust")) {
                if (parts[1].equalsIgnoreCase("ignore") || parts[1].equalsIgnoreCase("merge") || parts[1].equalsIgnoreCase("replace")) {
                    final ApplyType applyType = ApplyTypeRegistryModule.getInstance().getById(parts[1]).orElse(null);
                    if (applyType == null) {
                        continue;
                    }
                    if (key.equals("claim")) {
                        builder.claimApplyType(applyType);
                    } else if (key.equals("option")) {
                        builder.optionApplyType(applyType);
                    } else if (key.equals("permission")) {
                        builder.permissionApplyType(applyType);
                    } else if (key.equals("trust")) {
                        builder.trustApplyType(applyType);
                    } else {
                        RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-name", ImmutableMap.of("name", key)));
                        return null;
                    }
                } else {
                    RalroLixPlugin.sendMessage(src, RalroLixPlugin.getInstance().messageData.getMessage("snapshot-invalid-setting-value", ImmutableMap.of("value", parts[1])));
                    return null;
                }
            }
        }
        return builder.build();
    }

    /**
     * Selects the store the same way as the duplicate check in onSnapshotCreate. A null group
     * means the "_root_" bucket, and any type other than ADMIN, USER or PUBLIC reads the claim's
     * flat map using name or "group:name". Returns null when the bucket or the name is absent.
     */
    private ClaimSnapshot getClaimSnapshot(GDClaim claim, String group, String name, ClaimSnapshotType type, GDPlayerData playerData) {
        ClaimSnapshot snapshot = null;
        if (group == null) {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get("_root_");
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                snapshot = claim.getSnapshots().get(name);
            }
        } else {
            if (type == ClaimSnapshotTypes.ADMIN) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                final Map<String, ClaimSnapshot> snapshots = playerData.getClaimSnapshots().get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                final Map<String, ClaimSnapshot> snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
                if (snapshots != null) {
                    snapshot = snapshots.get(name);
                }
            } else {
                snapshot = claim.getSnapshots().get(group + ":" + name);
            }
        }
        return snapshot;
    }

    /**
     * Collects the arguments that fully match CauseContextHelper.CONTEXT_PATTERN into a set.
     * Others are dropped silently, duplicates collapse, and argument order is not kept.
     */
    private Set<String> getContexts(String[] args) {
        final Set<String> contexts = new HashSet<>();
        if (args.length > 0) {
            if (String.join(" ", args).length() >= 1) {
                for (int i = 0; i < args.length; i++) {
                    final Matcher matcher = CauseContextHelper.CONTEXT_PATTERN.matcher(args[i]);
                    if (matcher.matches()) {
                        contexts.add(args[i]);
                    }
                }
            }
        }

        return contexts;
    }

    /**
     * Entry point for a fresh listing: empty lists make showSnapshots build the type's default
     * body.
     */
    private static void showSnapshots(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand) {
        showSnapshots(src, claim, playerData, type, new ArrayList<>(), new ArrayList<>(), returnCommand);
    }

    /**
     * Builds and sends one page of the chat listing. A non-empty textList is taken as ready-made
     * rows, which is how group listings are shown, and skips the type's default body. Queued
     * messages go into the footer and are then cleared, so each is shown once. The work runs on
     * the plugin executor, and the page is sent from a scheduler task.
     */
    private static void showSnapshots(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, List<Component> textList, List<Component> messages, Component returnCommand) {
        RalroLixPlugin.getInstance().executor.execute(() -> {
            final Component showClaimText = RalroLixPlugin.getInstance().messageData.getMessage(
                    "ui-click-filter-type",
                    ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.YELLOW)));
            final Component showUserText = RalroLixPlugin.getInstance().messageData.getMessage(
                    "ui-click-filter-type",
                    ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_USER.color(NamedTextColor.LIGHT_PURPLE)));
            final Component showPublicText = RalroLixPlugin.getInstance().messageData.getMessage(
                    "ui-click-filter-type",
                    ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.GREEN)));
            final Component showAdminText = RalroLixPlugin.getInstance().messageData.getMessage(
                    "ui-click-filter-type",
                    ImmutableMap.of(
                    "type", MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.RED)));
            // Header tabs for the four types. The current type is drawn in aqua inside purple
            // brackets, the others in dark aqua, and clicking a tab re-renders the listing for
            // that type.
            final Component claimSnapshotText = Component.text()
                    .append(type == ClaimSnapshotTypes.CLAIM ? Component.text()
                            .append(TextHelper.purpleOpenBracket)
                            .append(MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.AQUA))
                            .append(TextHelper.purpleCloseBracket)
                            .build() : MessageCache.getInstance().TITLE_CLAIM.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.CLAIM, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showClaimText))
                    .build();

            final Component userSnapshotText = Component.text()
                    .append(type == ClaimSnapshotTypes.USER ? Component.text()
                            .append(TextHelper.purpleOpenBracket)
                            .append(MessageCache.getInstance().TITLE_USER.color(NamedTextColor.AQUA))
                            .append(TextHelper.purpleCloseBracket)
                            .build() : MessageCache.getInstance().TITLE_USER.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.USER, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showUserText))
                    .build();

            final Component publicSnapshotText = Component.text()
                    .append(type == ClaimSnapshotTypes.PUBLIC ? Component.text()
                            .append(TextHelper.purpleOpenBracket)
                            .append(MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.AQUA))
                            .append(TextHelper.purpleCloseBracket)
                            .build() : MessageCache.getInstance().TITLE_PUBLIC.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.PUBLIC, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showPublicText))
                    .build();
    
            final Component adminSnapshotText = Component.text()
                    .append(type == ClaimSnapshotTypes.ADMIN ? Component.text()
                            .append(TextHelper.purpleOpenBracket)
                            .append(MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.AQUA))
                            .append(TextHelper.purpleCloseBracket)
                            .build() :  MessageCache.getInstance().TITLE_ADMIN.color(NamedTextColor.DARK_AQUA))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createSnapshotConsumer(src, claim, playerData, ClaimSnapshotTypes.ADMIN, returnCommand))))
                    .hoverEvent(HoverEvent.showText(showAdminText))
                    .build();
    
            final Component header = Component.text()
                    .append(claimSnapshotText)
                    .append(Component.space())
                    .append(userSnapshotText)
                    .append(Component.space())
                    .append(publicSnapshotText)
                    .append(Component.space())
                    .append(adminSnapshotText)
                    .build();

            // Default body: a blank line and the optional return command come first. ADMIN, USER
            // and PUBLIC then list one gold row per group key, and clicking a row opens that group
            // through createGroupListConsumer. CLAIM lists the snapshots themselves.
            if (textList.isEmpty()) {
                textList.add(Component.empty());
                if (returnCommand != null) {
                    textList.add(returnCommand);
                }

                if (type == ClaimSnapshotTypes.ADMIN) {
                    for (String group : BaseStorage.ADMIN_SNAPSHOTS.keySet()) {
                        textList.add(Component.text()
                            .append(Component.text(group, NamedTextColor.GOLD))
                            .decorate(TextDecoration.ITALIC)
                            .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand))))
                            .build());
                    }
                } else if (type == ClaimSnapshotTypes.USER) {
                    for (String group : playerData.getClaimSnapshots().keySet()) {
                        textList.add(Component.text()
                        .append(Component.text(group, NamedTextColor.GOLD))
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand))))
                        .build());
                    }
                } else if (type == ClaimSnapshotTypes.PUBLIC) {
                    for (String group : BaseStorage.PUBLIC_SNAPSHOTS.keySet()) {
                        textList.add(Component.text()
                        .append(Component.text(group, NamedTextColor.GOLD))
                        .hoverEvent(HoverEvent.showText(MessageCache.getInstance().SNAPSHOT_HOVER_LIST))
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createGroupListConsumer(src, claim, playerData, type, group, returnCommand))))
                        .build());
                    }
                } else {
                    // Copying into a TreeMap sorts the rows by key, so grouped keys cluster
                    // together: "homes:a" and "homes:b" come before "z".
                    TreeMap<String, ClaimSnapshot> sortedSnapshots = new TreeMap<>(claim.getSnapshots());
                    for (Map.Entry<String, ClaimSnapshot> mapEntry : sortedSnapshots.entrySet()) {
                        final ClaimSnapshot snapshot = mapEntry.getValue();

                        // A click asks for confirmation before restoring. The hover shows Yes or
                        // No for non-empty permissions and options, and shows the creation Instant
                        // converted to a Date string.
                        textList.add(Component.text()
                            .append(Component.text(mapEntry.getKey(), NamedTextColor.YELLOW))
                            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(displayRestoreConfirmationConsumer(src, claim, mapEntry.getValue()))))
                            .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage(
                            "snapshot-restore-click",
                            ImmutableMap.of(
                            "name", Component.text(mapEntry.getKey(), NamedTextColor.AQUA),
                            "permission", (!snapshot.getPermissions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED)),
                            "option", (!snapshot.getOptions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED)),
                            "date", Component.text(Date.from(mapEntry.getValue().getDateCreated()).toString(), NamedTextColor.AQUA)))))
                            .append(Component.space())
                            .append(Component.text()
                                    .append(TextHelper.whiteOpenBracket)
                                    .append(Component.text("-", NamedTextColor.RED))
                                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_REMOVE))
                                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(displayDeleteConfirmationConsumer(src, claim, playerData, type, null, mapEntry.getKey(), returnCommand))))
                                    .append(TextHelper.whiteCloseBracket)
                                    .build())
                            .build());
                    }
                }
            }

            Component footer = null;
            // Senders with the chat capture permission get the record-chat control first, then any
            // queued messages. Other senders get only the messages, appended to an empty
            // component.
            if (src.hasPermission("ralrolix.user.chat.capture")) {
                if (messages  != null && !messages.isEmpty()) {
                    footer = Component.text().append(ChatCaptureUtil.getInstance().createRecordChatComponent(src, claim, playerData, "claimsnapshot", returnCommand)).append(Component.newline()).build();
                    for (Component message : messages) {
                        footer = footer.append(message);
                    }
                    messages.clear();
                } else {
                    footer = Component.text().append(ChatCaptureUtil.getInstance().createRecordChatComponent(src, claim, playerData, "claimsnapshot", returnCommand)).build();
                }
            } else {
                footer = Component.empty();
                if (messages  != null && !messages.isEmpty()) {
                    for (Component message : messages) {
                        footer = footer.append(message);
                    }
                    messages.clear();
                }
            }

            final Component mainHeader = GuiHelper.getMainMenuHeader(src, "claim");
            // The lambda below needs an effectively final copy, and footer is reassigned above.
            final Component mainFooter = footer;
            final List<Component> contents = new ArrayList<>();
            contents.add(GuiHelper.getClaimSubHeader(src, header));
            contents.add(GuiHelper.getReturnClaimComponent(src));
            contents.addAll(textList);
            // Page layout: the claim sub-header with the type tabs, the return-to-claim control,
            // then the rows. The first page is padded and uses struck-through spaces as filler.
            final PaginationList.Builder paginationBuilder = PaginationList.builder()
                    .padFirstPage(true)
                    .title(mainHeader)
                    .padding(Component.text(" ").decoration(TextDecoration.STRIKETHROUGH, true))
                    .contents(contents)
                    .footer(footer);
            // Sync back to main thread
            Bukkit.getScheduler().runTask(RalroLixPlugin.getInstance().getPlugin(), () -> TextHelper.sendGuiPage(paginationBuilder, src, mainHeader, mainFooter, contents));
        });
    }

    /**
     * Consumer behind a header tab: it re-renders the top-level listing for the chosen type.
     */
    private static Consumer<CommandSender> createSnapshotConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand) {
        return consumer -> showSnapshots(src, claim, playerData, type, returnCommand);
    }

    /**
     * Opens one group. The group's map is taken from the admin, user or public store, while CLAIM
     * uses the claim's whole map. One row is built per entry in that map's own iteration order,
     * and the rows are handed to showSnapshots as textList, so its default body is skipped.
     */
    private static Consumer<CommandSender> createGroupListConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, Component returnCommand) {
        return consumer -> {
            final List<Component> snapshotComponents = new ArrayList<>();

            Map<String, ClaimSnapshot> snapshots = new TreeMap<>();
            if (type == ClaimSnapshotTypes.ADMIN) {
                snapshots = BaseStorage.ADMIN_SNAPSHOTS.get(group);
            } else if (type == ClaimSnapshotTypes.USER) {
                snapshots = playerData.getClaimSnapshots().get(group);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                snapshots = BaseStorage.PUBLIC_SNAPSHOTS.get(group);
            } else {
                snapshots = claim.getSnapshots();
            }
            // Each row works like a CLAIM row, except that the delete button carries this group
            // and the snapshot's own name, so the type's group-aware delete call is used.
            for (Map.Entry<String, ClaimSnapshot> mapEntry : snapshots.entrySet()) {
                final ClaimSnapshot snapshot = mapEntry.getValue();
                snapshotComponents.add(Component.text()
                    .append(Component.text(mapEntry.getKey(), NamedTextColor.YELLOW))
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(displayRestoreConfirmationConsumer(src, claim, mapEntry.getValue()))))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage(
                    "snapshot-restore-click", 
                    ImmutableMap.of(
                    "name", Component.text(mapEntry.getKey(), NamedTextColor.AQUA), 
                    "permission", (!snapshot.getPermissions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED)),
                    "option",(!snapshot.getOptions().isEmpty() ? Component.text("Yes").color(NamedTextColor.AQUA) : Component.text("No").color(NamedTextColor.RED)),
                    "date", Component.text(Date.from(mapEntry.getValue().getDateCreated()).toString(), NamedTextColor.AQUA)))))
                    .append(Component.space())
                    .append(Component.text()
                            .append(TextHelper.whiteOpenBracket)
                            .append(Component.text("-", NamedTextColor.RED))
                            .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_REMOVE))
                            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(displayDeleteConfirmationConsumer(src, claim, playerData, type, group, snapshot.getName(), returnCommand))))
                            .append(TextHelper.whiteCloseBracket)
                            .build())
                    .build());
            }

            // The return row is added only when the group has entries; an empty group shows the
            // header and footer alone.
            if (!snapshotComponents.isEmpty()) {
                snapshotComponents.add(Component.text()
                        .append(TextHelper.whiteOpenBracket)
                        .append(MessageConfig.MESSAGE_DATA.getMessage("ui-click-return-command", ImmutableMap.of("command", "parent")))
                        .append(TextHelper.whiteCloseBracket)
                        .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(createReturnConsumer(src, claim, playerData, type, group, returnCommand))))
                        .build());
            }

            showSnapshots(src, claim, playerData, type, snapshotComponents, new ArrayList<>(), returnCommand);
        };
    }

    /**
     * Clicking it re-renders the top-level listing for the type, which returns to the list of
     * groups.
     */
    private static Consumer<CommandSender> createReturnConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, Component returnCommand) {
        return confirm -> showSnapshots(src, claim, playerData, type, returnCommand);
    }

    /**
     * First step of a restore: it shows a confirm line, and only clicking that line runs
     * createRestoreConfirmedConsumer.
     */
    private static Consumer<CommandSender> displayRestoreConfirmationConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            Component snapshotConfirmationText = Component.text()
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createRestoreConfirmedConsumer(src, claim, snapshot), true)))
                    .hoverEvent(HoverEvent.showText(RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmation")))
                    .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Applies the snapshot to the claim this listing was opened for, whichever store the snapshot
     * came from, then sends the confirmed message with its name.
     */
    private static Consumer<CommandSender> createRestoreConfirmedConsumer(CommandSender src, Claim claim, ClaimSnapshot snapshot) {
        return confirm -> {
            snapshot.apply(claim);
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-restore-confirmed", ImmutableMap.of("name", snapshot.getName()));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * First step of a delete. The confirmation text names the type, upper-cased, and the snapshot.
     * Only the confirm click runs the removal.
     */
    private static Consumer<CommandSender> displayDeleteConfirmationConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return confirm -> {
            final Component snapshotConfirmationText = Component.text()
                    .append(RalroLixPlugin.getInstance().messageData.getMessage(
                    "snapshot-delete-confirmation", 
                    ImmutableMap.of("type", type.getName().toUpperCase(), "name", snapshotName)))
                    .append(Component.newline())
                    .append(TextHelper.whiteOpenBracket)
                    .append(MessageCache.getInstance().LABEL_CONFIRM.color(NamedTextColor.GREEN))
                    .append(TextHelper.whiteCloseBracket)
                    .append(Component.newline())
                    .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(src, createDeleteConfirmedConsumer(src, claim, playerData, type, group, snapshotName, returnCommand), true)))
                    .hoverEvent(HoverEvent.showText(MessageCache.getInstance().UI_CLICK_CONFIRM))
                    .build();
            RalroLixPlugin.sendMessage(src, snapshotConfirmationText);
        };
    }

    /**
     * Routes the deletion by type in the same way as onSnapshotDelete, except that for CLAIM
     * snapshotName is already the full map key. It only sends a message and does not re-render the
     * listing.
     */
    private static Consumer<CommandSender> createDeleteConfirmedConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return confirm -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            final Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-deleted", ImmutableMap.of("name", snapshotName));
            RalroLixPlugin.sendMessage(src, message);
        };
    }

    /**
     * Removes a whole group bucket in a single step, and a null group means "_root_". For CLAIM,
     * the string is removed as a key from the claim's flat map. The listing is then re-rendered.
     */
    private static Consumer<CommandSender> createRemoveGroupConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, Component returnCommand, String group) {
        return consumer -> {
            String snapshotGroup = group;
            if (snapshotGroup == null) {
                snapshotGroup = "_root_";
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                BaseStorage.ADMIN_SNAPSHOTS.remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.getSnapshots().remove(snapshotGroup);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                BaseStorage.PUBLIC_SNAPSHOTS.remove(snapshotGroup);
            } else {
                playerData.getClaimSnapshots().remove(snapshotGroup);
            }
            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Same type routing as createDeleteConfirmedConsumer, but it has no confirm step and
     * re-renders the listing afterwards instead of sending a message.
     */
    private static Consumer<CommandSender> createRemoveSnapshotConsumer(Player src, GDClaim claim, GDPlayerData playerData, ClaimSnapshotType type, String group, String snapshotName, Component returnCommand) {
        return confirm -> {
            if (type == ClaimSnapshotTypes.ADMIN) {
                RalroLix.getCore().deleteAdminClaimSnapshot(group, snapshotName);
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                claim.deleteSnapshot(snapshotName);
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                RalroLix.getCore().deletePublicClaimSnapshot(group, snapshotName);
            } else {
                playerData.deleteSnapshot(group, snapshotName);
            }
            showSnapshots(src, claim, playerData, type, returnCommand);
        };
    }

    /**
     * Decides whether the player may create (and, through the other commands, apply or delete) a
     * snapshot of the given type, and sends the refusal message itself. The count limit only
     * applies when create is true. Players for whom canIgnoreClaim is true skip every check. A
     * type matching none of the branches stays allowed.
     */
    private boolean checkSnapshotCreatePermission(GDClaim claim, Player player, GDPlayerData playerData, ClaimSnapshotType type, boolean create) {
        boolean hasCreatePermission = true;
        if (!playerData.canIgnoreClaim(claim)) {
            int currentSnapshotCount = 0;
            // The count covers every snapshot in the player's own store, summed over all groups,
            // for the USER limit. The CLAIM limit counts the snapshots held on the claim itself.
            for (Map.Entry<String, Map<String, ClaimSnapshot>> mapEntry : playerData.getClaimSnapshots().entrySet()) {
                currentSnapshotCount += mapEntry.getValue().size();
            }
            if (type == ClaimSnapshotTypes.ADMIN) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.admin")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.CLAIM) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.claim")) {
                    hasCreatePermission = false;
                } else {
                    // Read as: a negative limit denies outright, zero sets no cap, and a positive
                    // limit caps the count. With create set and a limit of 3, a claim holding 3
                    // snapshots fails because 3 + 1 > 3, while one holding 2 passes.
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_CLAIM, claim);
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (create && snapshotCreateLimit > 0 && claim.getSnapshots().size() + 1 > snapshotCreateLimit) {
                       hasCreatePermission = false;
                    }
                }
            } else if (type == ClaimSnapshotTypes.PUBLIC) {
                if (!player.hasPermission("ralrolix.advanced.admin.snapshot.create.public")) {
                    hasCreatePermission = false;
                }
            } else if (type == ClaimSnapshotTypes.USER) {
                if (!player.hasPermission("ralrolix.advanced.user.snapshot.create.user")) {
                    hasCreatePermission = false;
                } else {
                    // Compared against the sum over the player's groups. With "_root_" holding 2,
                    // "homes" holding 1 and a limit of 3, the check 3 + 1 > 3 denies a new one.
                    final int snapshotCreateLimit = GDPermissionManager.getInstance().getInternalOptionValue(TypeToken.get(Integer.class), player, Options.MAX_SNAPSHOT_USER, claim);
                    if (snapshotCreateLimit < 0) {
                        hasCreatePermission = false;
                    } else if (create && snapshotCreateLimit > 0 && currentSnapshotCount + 1 > snapshotCreateLimit) {
                       hasCreatePermission = false;
                    }
                }
            }  
            if (!hasCreatePermission) {
                // The refusal message names the type, so the same check reports the same wording
                // for apply and delete.
                Component message = RalroLixPlugin.getInstance().messageData.getMessage("snapshot-create-permission", ImmutableMap.of("type", type.getName()));
                RalroLixPlugin.sendMessage(player, message);
                return false;
            }
        }

        return true;
    }
}
