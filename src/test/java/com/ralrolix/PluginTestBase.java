/*
 * Drives the plugin through a server for tests. Before each test, the example directory is copied
 * into a new temporary root, the server starts there, the plugin is enabled with its data folder
 * under that root and the player Alex joins. After each test the server shuts down. Each helper
 * clears Alex's messages, acts, pumps the server and returns his chat or the open inventory, so a
 * result holds only what that action produced.
 */
package com.ralrolix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in in the stand-in server with the example server's claims, and plays its player
 * Alex: commands, clicks on chat and on inventory slots, chat lines.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path root;
    protected CraftServer server;
    protected CraftPlayer player;

    @BeforeEach
    void startServer() throws IOException {
        final Path example = Paths.get("../example");
        try (Stream<Path> files = Files.walk(example)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files are copied into it. The example root itself maps onto the temporary root.
            for (Path file : (Iterable<Path>) files::iterator) {
                final Path target = this.root.resolve(example.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Copying with no replace option works because the temporary root is new for
                    // each test.
                    Files.copy(file, target);
                }
            }
        }
        this.start();
    }

    @AfterEach
    void stopServer() {
        this.server.shutdown();
    }

    protected void start() {
        this.server = CraftServer.start(this.root.toFile());
        this.server.enablePlugin(GDBootstrap.class, "RalroLix", this.dataFolder().toFile());
        this.player = this.server.addPlayer("Alex");
        this.server.pump();
    }

    protected void restart() {
        // Starts again on the same root, so files the plugin wrote are still there for the next
        // start.
        this.server.shutdown();
        this.start();
    }

    protected Path dataFolder() {
        return this.root.resolve("plugins/RalroLix");
    }

    /**
     * Runs a command line as Alex, lets the server finish, and returns the chat he received.
     */
    protected String run(String command) {
        this.player.clearMessages();
        // A leading slash is dropped, so both the /gd and the gd forms work.
        this.player.performCommand(command.startsWith("/") ? command.substring(1) : command);
        this.server.pump();
        return String.join("\n", this.player.getMessages());
    }

    protected String chat(String message) {
        this.player.clearMessages();
        this.player.chat(message);
        this.server.pump();
        return String.join("\n", this.player.getMessages());
    }

    /**
     * Clicks the first clickable text after the match of the pattern in the chat.
     */
    protected String clickText(String chat, String pattern) {
        // The pattern is a regular expression, so text such as [Record] must be escaped. DOTALL
        // lets the match cross lines, and the lazy .*? takes the first click marker after the
        // match. For example, for Stop <click: /gd callback abc> and the pattern Stop, the helper
        // runs gd callback abc.
        final Matcher matcher = Pattern.compile(pattern + ".*?<click: /([^>]*)>", Pattern.DOTALL).matcher(chat);
        assertTrue(matcher.find(), "no click after " + pattern + " in:\n" + chat);
        return this.run(matcher.group(1));
    }

    protected List<String> inventory() {
        return this.player.renderOpenInventory();
    }

    /**
     * Messages are cleared but not returned; the result is the inventory after the click.
     */
    protected List<String> clickSlot(int slot, ClickType type) {
        this.player.clearMessages();
        this.player.click(slot, type);
        this.server.pump();
        return this.inventory();
    }

    protected List<String> clickSlot(int slot) {
        return this.clickSlot(slot, ClickType.LEFT);
    }

    /**
     * The slot whose line in the open inventory contains the text.
     */
    protected int slotOf(String text) {
        for (String line : this.inventory()) {
            // Each line is read as a slot number, a colon and text, and the first matching line
            // wins. For example, 12: Stone gives 12 for Stone.
            if (line.contains(text) && line.contains(": ")) {
                return Integer.parseInt(line.substring(0, line.indexOf(':')));
            }
        }
        throw new AssertionError("no slot with " + text + " in " + this.inventory());
    }
}
