package com.ralrolix;

import java.nio.file.Files;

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
        assertTrue(this.run("/claimsnapshot").isEmpty());
        assertEquals("Snapshot", this.inventory().get(0));
    }
}
