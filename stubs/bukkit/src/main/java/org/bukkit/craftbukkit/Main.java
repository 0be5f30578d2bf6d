// Stand-in for the Bukkit server API: the example console (loads plug-in jars and plays one player from standard input).
package org.bukkit.craftbukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.event.inventory.ClickType;

/**
 * {@code java -jar bukkit-stub-1.0.0-server.jar <plugin jars...>}, then lines: {@code /command ...},
 * {@code click <slot> [left|right|shift_left|shift_right]}, {@code close}, {@code tp <x> <y> <z>},
 * {@code op}, {@code deop}, {@code stop}; anything else is chat.
 */
public final class Main {
    private final CraftServer server;
    private final CraftPlayer player;
    private int printedMessages;
    private List<String> printedInventory = List.of();

    private Main(CraftServer server, CraftPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * CraftBukkit's own Main parses server options and starts a full server. This one takes every
     * argument as a plug-in jar path, logs and skips any jar that fails to load, and drives one
     * simulated player from standard input until a stop line or the end of input.
     */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
        CraftServer server = CraftServer.start(new File("").getAbsoluteFile());
        for (String jar : args) {
            try {
                server.loadPlugin(new File(jar));
            } catch (RuntimeException | LinkageError e) {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        Main console = new Main(server, server.addPlayer(System.getProperty("player", "Alex")));
        console.settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                console.run(line.trim());
            } catch (RuntimeException | LinkageError e) {
                server.getLogger().log(Level.SEVERE, "Error running: " + line, e);
            }
            console.settle();
        }
        server.shutdown();
        console.printMessages();
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty()) {
            return;
        } else if (line.startsWith("/")) {
            player.performCommand(line.substring(1));
        } else if (words[0].equals("click")) {
            try {
                int slot = Integer.parseInt(words[1]);
                player.click(slot, words.length > 2 ? ClickType.valueOf(words[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                server.getLogger().info("usage: click <slot> [left|right|shift_left|shift_right] (" + e.getMessage() + ")");
            }
        } else if (line.equals("close")) {
            player.closeInventory();
        } else if (words[0].equals("tp")) {
            try {
                player.teleport(new Location(player.getWorld(), Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3])));
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                server.getLogger().info("usage: tp <x> <y> <z>");
            }
        } else if (line.equals("op") || line.equals("deop")) {
            player.setOp(line.equals("op"));
        } else {
            player.chat(line);
        }
    }

    /** Pumps the scheduler, prints new messages, and prints the open inventory if it opened or changed. */
    private void settle() {
        try {
            server.pump();
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Scheduler error", e);
        }
        printMessages();
        List<String> inventory = player.renderOpenInventory();
        if (!inventory.isEmpty() && !inventory.equals(printedInventory)) {
            inventory.forEach(System.out::println);
        }
        printedInventory = inventory;
    }

    private void printMessages() {
        List<String> messages = player.getMessages();
        for (; printedMessages < messages.size(); printedMessages++) {
            for (String line : messages.get(printedMessages).split("\n", -1)) {
                System.out.println(line);
            }
        }
    }
}
