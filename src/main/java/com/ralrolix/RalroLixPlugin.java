/*
 * Owns the plug-in's runtime state and its start-up and shutdown. onEnable builds things in a
 * fixed order: instance, async executor, messages, configs, storage, commands, then the player
 * listener. onDisable saves storage, unregisters commands, clears the permission holder cache and
 * drops the instance. Other code reaches this state through the static getInstance() and the
 * static config getters, which hold whatever the last onEnable loaded. Players get messages as
 * rich text; other senders get plain text.
 */
package com.ralrolix;

import com.ralrolix.api.claim.ClaimBlockSystem;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.command.CommandCallback;
import com.ralrolix.command.CommandClaimMenu;
import com.ralrolix.command.CommandClaimSnapshot;
import com.ralrolix.configuration.HoconConfig;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.configuration.type.GlobalConfig;
import com.ralrolix.configuration.type.GuiConfig;
import com.ralrolix.lib.aikar.commands.BukkitCommandManager;
import com.ralrolix.lib.aikar.commands.annotation.CommandAlias;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.listener.PlayerEventHandler;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.GDPermissionUser;
import com.ralrolix.storage.BaseStorage;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's core: configs, messages, storage, commands and listeners, and the accessors the
 * rest of the code calls.
 */
public class RalroLixPlugin {

    public static final GDPermissionUser ADMIN_USER = new GDPermissionUser(new UUID(0, 1), "administrator");
    public static final GDPermissionUser WORLD_USER = new GDPermissionUser(new UUID(0, 0), "world");
    public static final GDPermissionHolder GD_DEFINITION_HOLDER = new GDPermissionHolder("ralrolix_definitions");
    public static final GDPermissionHolder GD_CLAIM_GROUP_HOLDER = new GDPermissionHolder("ralrolix_claim_groups");
    public static ClaimBlockSystem CLAIM_BLOCK_SYSTEM = ClaimBlockSystem.AREA;
    public static boolean debugActive = false;

    /**
     * Replaced on each onEnable; onDisable sets instance back to null, while the two configs keep
     * their last values.
     */
    private static RalroLixPlugin instance;
    private static HoconConfig<GuiConfig> guiConfig;
    private static HoconConfig<GlobalConfig> globalConfig;

    public BaseStorage dataStore;
    public MessageConfig messageData;
    public Executor executor;
    private final JavaPlugin plugin;
    private BukkitCommandManager commandManager;

    public RalroLixPlugin(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public static RalroLixPlugin getInstance() {
        return instance;
    }

    public void onEnable() {
        instance = this;
        // Each task is queued on the Bukkit scheduler as an async task owned by the plug-in, so it
        // runs off the main server thread.
        this.executor = task -> Bukkit.getScheduler().runTaskAsynchronously(this.plugin, task);
        final Path dataFolder = this.plugin.getDataFolder().toPath();
        this.messageData = new MessageConfig(dataFolder.resolve("messages.conf"));
        // Also published statically, then used to fill the message cache; both need the config
        // loaded on the line before.
        MessageConfig.MESSAGE_DATA = this.messageData;
        MessageCache.loadCache(this.messageData);
        globalConfig = new HoconConfig<>(GlobalConfig.class, dataFolder.resolve("global.conf"));
        guiConfig = new HoconConfig<>(GuiConfig.class, dataFolder.resolve("gui.conf"));

        // Storage is built and loaded after messages and configs, and before commands and the
        // listener are registered.
        this.dataStore = new BaseStorage(dataFolder);
        this.dataStore.load();

        this.commandManager = new BukkitCommandManager(this.plugin);
        // Takes the CommandClaimSnapshot alias, drops its first character and maps the rest to gd,
        // so that placeholder in command annotations becomes gd.
        final String rootAlias = CommandClaimSnapshot.class.getAnnotation(CommandAlias.class).value().substring(1);
        this.commandManager.getCommandReplacements().addReplacement(rootAlias, "gd");
        // The claim-snapshot placeholder takes the plain text of the message with that key, so the
        // command word follows messages.conf; messageData must already be loaded.
        this.commandManager.getCommandReplacements().addReplacement("claim-snapshot", PlainTextComponentSerializer.plainText().serialize(this.messageData.getMessage("claim-snapshot")));
        this.commandManager.registerCommand(new CommandClaimSnapshot.AliasCommand());
        this.commandManager.registerCommand(new CommandClaimSnapshot.GDCommand());
        this.commandManager.registerCommand(new CommandClaimMenu());
        this.commandManager.registerCommand(new CommandCallback());

        // Registered last, so player events only arrive once storage, messages and commands are
        // ready.
        Bukkit.getPluginManager().registerEvents(new PlayerEventHandler(), this.plugin);
    }

    public void onDisable() {
        // The null checks cover an onEnable that stopped partway; storage is saved before the
        // commands are removed.
        if (this.dataStore != null) {
            this.dataStore.save();
        }
        if (this.commandManager != null) {
            this.commandManager.unregisterCommands();
        }
        PermissionHolderCache.getInstance().clear();
        // With the instance cleared, a second GDBootstrap.onDisable does nothing and getInstance()
        // returns null to later callers.
        instance = null;
    }

    public JavaPlugin getPlugin() {
        return this.plugin;
    }

    public BukkitCommandManager getCommandManager() {
        return this.commandManager;
    }

    /**
     * The economy plug-in the larger plug-in hands payments to; this server has none.
     */
    public Object getVaultProvider() {
        return null;
    }

    /**
     * Always false here, so GDPlayerData.getTotalTax returns 0.
     */
    public boolean isEconomyModeEnabled() {
        return false;
    }

    public static HoconConfig<GuiConfig> getGuiConfig() {
        return guiConfig;
    }

    public static HoconConfig<GlobalConfig> getGlobalConfig() {
        return globalConfig;
    }

    public static HoconConfig<GlobalConfig> getActiveConfig(UUID worldUniqueId) {
        // The world id is ignored; every world gets the global config.
        return globalConfig;
    }

    /**
     * The minor part of the server's Minecraft version, such as 16 for 1.16.4.
     */
    public static int getMajorMinecraftVersion() {
        // Keeps the text before the first hyphen and splits it on dots, so 1.16.4 with any suffix
        // gives 1, 16, 4; fewer than two parts or a non-numeric minor part throws.
        final String[] parts = Bukkit.getBukkitVersion().split("-")[0].split("\\.");
        return Integer.parseInt(parts[1]);
    }

    public static void sendMessage(CommandSender sender, Component message) {
        // Players get rich text; any other sender, such as the console, gets plain text, and a
        // null sender is ignored.
        if (sender instanceof Player) {
            sendMessage((Player) sender, message);
        } else if (sender != null) {
            sender.sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    public static void sendMessage(Player player, Component message) {
        // The comparison is by reference, so only the exact object Component.empty() returns is
        // skipped; other empty components are still sent.
        if (player != null && message != Component.empty()) {
            player.spigot().sendMessage(BungeeComponentSerializer.get().serialize(message));
        }
    }
}
