// Stand-in for the Bukkit server API: the in-memory server (worlds, players, plug-ins, scheduler, commands).
package org.bukkit.craftbukkit.v1_16_R3;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.v1_16_R3.scheduler.CraftScheduler;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class CraftServer implements Server {
    public static final String BUKKIT_VERSION = "1.16.4-R0.1-SNAPSHOT";
    private final File root;
    private final Logger logger = new PluginLogger("server");
    private final CraftScheduler scheduler = new CraftScheduler(logger);
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftServicesManager servicesManager = new CraftServicesManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap(this);
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    private CraftServer(File root) {
        this.root = root;
    }

    /** Creates the server with its world "world" and makes it Bukkit's server (shutting down a previous one). */
    public static CraftServer start(File root) {
        if (Bukkit.getServer() instanceof CraftServer) {
            ((CraftServer) Bukkit.getServer()).shutdown();
        }
        CraftServer server = new CraftServer(root.getAbsoluteFile());
        Bukkit.setServer(server);
        server.worlds.add(new CraftWorld(server, "world", UUID.nameUUIDFromBytes("world".getBytes(UTF_8))));
        server.readNames();
        return server;
    }

    /** The names of the players the server has seen, kept across restarts in usercache.json. */
    private File nameFile() {
        return new File(root, "usercache.json");
    }

    private void readNames() {
        if (!nameFile().isFile()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(nameFile().toPath(), UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(reader).getAsJsonArray()) {
                knownNames.put(UUID.fromString(entry.getAsJsonObject().get("uuid").getAsString()),
                        entry.getAsJsonObject().get("name").getAsString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void writeNames() {
        JsonArray entries = new JsonArray();
        knownNames.forEach((id, name) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("uuid", id.toString());
            entries.add(entry);
        });
        try {
            Files.write(nameFile().toPath(), entries.toString().getBytes(UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates and enables a plug-in from a class on the class path; permissions and version come from plugin.yml if present. */
    public <T extends JavaPlugin> T enablePlugin(Class<T> mainClass, String name, File dataFolder) {
        PluginDescriptionFile yml = null;
        URL resource = mainClass.getClassLoader().getResource("plugin.yml");
        if (resource != null) {
            try (InputStream in = resource.openStream()) {
                yml = new PluginDescriptionFile(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        String version = yml == null || yml.getVersion() == null ? "1.0.0" : yml.getVersion();
        PluginDescriptionFile description = new PluginDescriptionFile(name, version, mainClass.getName(),
                yml == null ? List.of() : yml.getPermissions());
        T plugin;
        try {
            plugin = JavaPluginLoader.create(mainClass, description, dataFolder, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + mainClass, e);
        }
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Loads a plug-in jar (data folder plugins/&lt;name&gt; under the root), then calls onLoad and enables it. */
    public JavaPlugin loadPlugin(File jar) {
        JavaPlugin plugin;
        try {
            PluginDescriptionFile description = JavaPluginLoader.readDescription(jar);
            File dataFolder = new File(new File(root, "plugins"), description.getName());
            plugin = JavaPluginLoader.load(jar, description, dataFolder, this);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load plug-in " + jar, e);
        }
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** Adds an online player standing in "world" at 0.5, 64, 0.5 and fires PlayerJoinEvent. */
    public CraftPlayer addPlayer(String name) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        CraftPlayer player = new CraftPlayer(this, name, id, new Location(worlds.get(0), 0.5, 64, 0.5));
        players.add(player);
        if (!name.equals(knownNames.put(id, name))) {
            writeNames();
        }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Runs scheduled work until nothing is left to run (see CraftScheduler.pump). */
    public void pump() {
        scheduler.pump();
    }

    public void disablePlugins() {
        pluginManager.disablePlugins();
    }

    /** Players quit, plug-ins are disabled, workers stop, and Bukkit's server is cleared. */
    public void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            for (CraftPlayer player : players) {
                player.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.disconnect();
            }
            players.clear();
            disablePlugins();
            writeNames();
        } finally {
            scheduler.shutdown();
            if (Bukkit.getServer() == this) {
                Bukkit.setServer(null);
            }
        }
    }

    /** The default of a permission declared in a loaded plugin.yml, or null. */
    public PermissionDefault getPermissionDefault(String permission) {
        return pluginManager.getPermissionDefault(permission);
    }

    @Override
    public String getName() {
        return "CraftBukkit";
    }

    @Override
    public String getVersion() {
        // A fixed text; CraftBukkit builds this string from the running build and its Minecraft
        // version.
        return "git-Bukkit-stand-in (MC: 1.16.4)";
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CraftPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds);
    }

    @Override
    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player player : players) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new CraftOfflinePlayer(this, id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        final Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        final UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        if (knownNames.putIfAbsent(id, name) == null) {
            writeNames();
        }
        return getOfflinePlayer(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Gives a snapshot copy that later joins and quits do not change, unlike CraftBukkit,
        // which returns an unmodifiable live view of the online players.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line through the command map; an unknown command tells the sender so. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        }
        return new CraftInventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return new CraftInventory(owner, type, type.getDefaultSize(), title);
    }
}
