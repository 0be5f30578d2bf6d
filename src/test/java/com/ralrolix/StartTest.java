/*
 * Starts the plugin and checks that it writes its three config files, reports major version 16 and
 * opens the snapshot menu. It then edits global.conf, restarts, and checks that the edit is loaded
 * and that writing the configs again leaves all three files as they were.
 */
package com.ralrolix;

import com.ralrolix.configuration.serializer.LegacyHexSerializer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends PluginTestBase {

    @Test
    void enablesAndWritesItsConfigs() {
        assertNotNull(RalroLixPlugin.getInstance());
        assertTrue(Files.exists(this.dataFolder().resolve("gui.conf")));
        assertTrue(Files.exists(this.dataFolder().resolve("global.conf")));
        assertTrue(Files.exists(this.dataFolder().resolve("messages.conf")));
        assertEquals(16, RalroLixPlugin.getMajorMinecraftVersion());
        // A bare /claimsnapshot gives no text back and leaves an inventory whose first entry is
        // Snapshot.
        assertTrue(this.run("/claimsnapshot").isEmpty());
        assertEquals("Snapshot", this.inventory().get(0));
    }

    @Test
    void restartLoadsAnEditAndWritesTheConfigsUnchanged() throws Exception {
        final List<Path> files = List.of(this.dataFolder().resolve("gui.conf"), this.dataFolder().resolve("global.conf"),
                this.dataFolder().resolve("messages.conf"));
        // Only the prefix in global.conf is edited, so the check after the restart also shows that
        // gui.conf and messages.conf are written back with the same text.
        Files.writeString(files.get(1), Files.readString(files.get(1)).replace("&a[Claims] ", "&c[Land] "));
        // The texts are read after the edit and before the restart, so the comparison below covers
        // the edited file as well.
        final List<String> written = new ArrayList<>();
        for (Path file : files) {
            written.add(Files.readString(file));
        }
        this.restart();
        // The prefix is held as a component, so the expected value is the legacy colour-code text
        // deserialized the same way.
        assertEquals(LegacyHexSerializer.deserialize("&c[Land] "), RalroLixPlugin.getGlobalConfig().getData().message.gdPrefix);
        for (int i = 0; i < files.size(); i++) {
            // The file path is passed as the failure message to show which file changed.
            assertEquals(written.get(i), Files.readString(files.get(i)), files.get(i).toString());
        }
    }
}
