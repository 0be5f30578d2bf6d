// Stand-in for the Bukkit server API: an online player who records the messages it receives.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftInventoryView;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;

public class CraftPlayer implements Player {
    private final CraftServer server;
    private final String name;
    private final UUID id;
    private final CraftInventoryPlayer inventory = new CraftInventoryPlayer(this);
    private final CraftInventoryView defaultView;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            // Through JSON, as a server sends it: adventure's adapter components come back as plain bungee ones.
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : ComponentSerializer.parse(ComponentSerializer.toString(components))) {
                render(component, null, text);
            }
            messages.add(text.toString());
        }
    };
    private volatile CraftInventoryView openView;
    private volatile Location location;
    private volatile boolean op;
    private volatile boolean online = true;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile WeatherType weather;

    public CraftPlayer(CraftServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location.clone();
        this.defaultView = new CraftInventoryView(this, new CraftInventory(this, InventoryType.CRAFTING, 5, null), inventory);
        this.openView = defaultView;
    }

    // ---- test-facing ----

    /** Every message received, as plain text: colour codes stripped, " <click: VALUE>" after each clickable component. */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public void clearMessages() {
        messages.clear();
    }

    /** Clicks a raw slot of the open view (top inventory first, then the player's) and returns the fired event. */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        CraftInventoryView view = openView;
        int topSize = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= topSize + 36) {
            throw new IllegalArgumentException("No slot " + rawSlot + " in the open view");
        }
        Inventory clicked = rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        ItemStack current = clicked.getItem(view.convertSlot(rawSlot));
        InventoryAction action = current == null ? InventoryAction.NOTHING
                : click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : click.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** The open inventory as the console prints it: the title, then "slot: name | lore | lore" per non-empty slot; empty when none is open. */
    public List<String> renderOpenInventory() {
        CraftInventoryView view = openView;
        List<String> lines = new ArrayList<>();
        if (view == defaultView) {
            return lines;
        }
        lines.add(ChatColor.stripColor(view.getTitle()));
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder().append(slot).append(": ");
            line.append(meta != null && meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) : item.getType().name());
            if (meta != null && meta.hasLore()) {
                meta.getLore().forEach(l -> line.append(" | ").append(ChatColor.stripColor(l)));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** Called by the server when the player quits. */
    public void disconnect() {
        online = false;
    }

    /** Appends the component's text; a click marker follows the last text that the click covers. */
    private static void render(BaseComponent component, ClickEvent inherited, StringBuilder out) {
        final List<Object[]> segments = new ArrayList<>();
        flatten(component, inherited, segments);
        for (int i = 0; i < segments.size(); i++) {
            out.append((String) segments.get(i)[0]);
            final String click = (String) segments.get(i)[1];
            if (click != null && (i + 1 == segments.size() || !click.equals(segments.get(i + 1)[1]))) {
                out.append(" <click: ").append(click).append('>');
            }
        }
    }

    private static void flatten(BaseComponent component, ClickEvent inherited, List<Object[]> segments) {
        final ClickEvent click = component.getClickEvent() != null ? component.getClickEvent() : inherited;
        final String text;
        if (component instanceof TextComponent) {
            text = ((TextComponent) component).getText();
        } else {
            final BaseComponent copy = component.duplicate();
            copy.setExtra(new ArrayList<>());
            text = copy.toPlainText();
        }
        segments.add(new Object[] {ChatColor.stripColor(text), click == null ? null : click.getValue()});
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) {
                flatten(extra, click, segments);
            }
        }
    }

    // ---- Player ----

    @Override
    public void sendMessage(String message) {
        // Records the text with colour codes stripped, for getMessages, instead of sending it to a
        // client as CraftBukkit does.
        messages.add(ChatColor.stripColor(message));
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        // Always the login name; in CraftBukkit the display name starts as the name but
        // setDisplayName can change it.
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        // Always succeeds and fires no PlayerTeleportEvent, whereas CraftBukkit fires that event
        // and returns false when it is cancelled.
        this.location = location.clone();
        return true;
    }

    /** Explicit attachment values first; an op has every other permission; else the plugin.yml default, else none. */
    @Override
    public boolean hasPermission(String permission) {
        String key = permission.toLowerCase(Locale.ROOT);
        for (int i = attachments.size() - 1; i >= 0; i--) {
            Boolean value = attachments.get(i).getPermissions().get(key);
            if (value != null) {
                return value;
            }
        }
        // An op passes every permission that no attachment sets, even one declared with default
        // false or not op. CraftBukkit's permissible base resolves such a declared default against
        // op status and so denies it to an op. Child permissions are not expanded here either.
        if (op) {
            return true;
        }
        PermissionDefault declared = server.getPermissionDefault(key);
        return declared != null && declared.getValue(false);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment(plugin, this);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** A leading "/" runs a command; else fires AsyncPlayerChatEvent and, unless cancelled, sends "&lt;name&gt; message" to the recipients. */
    @Override
    public void chat(String msg) {
        if (msg.startsWith("/")) {
            // Runs the command directly, with no PlayerCommandPreprocessEvent, which CraftBukkit
            // fires first and lets plugins cancel or rewrite.
            performCommand(msg.substring(1));
            return;
        }
        // Fired on the calling thread with async set to false, whereas CraftBukkit fires this
        // event asynchronously for player chat.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, this, msg, new LinkedHashSet<>(server.getOnlinePlayers()));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            // The event's format is ignored here, whereas CraftBukkit builds the line with
            // event.getFormat(), which plugins may change.
            event.getRecipients().forEach(p -> p.sendMessage("<" + getDisplayName() + "> " + event.getMessage()));
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes the open inventory, fires InventoryOpenEvent and opens the view unless the event is cancelled. */
    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        CraftInventoryView view = new CraftInventoryView(this, top, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        if (top instanceof CraftInventory) {
            ((CraftInventory) top).onOpen(this);
        }
        return view;
    }

    @Override
    public void closeInventory() {
        CraftInventoryView view = openView;
        if (view == defaultView) {
            return;
        }
        openView = defaultView;
        if (view.getTopInventory() instanceof CraftInventory) {
            ((CraftInventory) view.getTopInventory()).onClose(this);
        }
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public void updateInventory() {
    }

    @Override
    public boolean isSleeping() {
        // Always false; the stub has no sleeping state.
        return false;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        weather = type;
    }

    @Override
    public WeatherType getPlayerWeather() {
        return weather;
    }

    @Override
    public void resetPlayerWeather() {
        weather = null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CraftPlayer && id.equals(((CraftPlayer) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + "}";
    }
}
