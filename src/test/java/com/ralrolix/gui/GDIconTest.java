/*
 * Tests how menu icons are read from gui.conf and how Icon.builder() checks and shapes them. The
 * first two tests edit gui.conf through a HOCON loader, save it and call restart() from
 * PluginTestBase, so each edit takes effect only at the next start. The other tests build icons in
 * memory. Together they check the id rule (a namespace is required and the id is lowercased), the
 * required title, the stack quantity range, non-italic title and lore by default, and how icon
 * flags become Bukkit item flags.
 */
package com.ralrolix.gui;

import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.gui.IconFlags;
import com.ralrolix.configuration.HoconConfig;
import com.ralrolix.configuration.category.InventoryGuiCategory;
import com.ralrolix.configuration.serializer.LegacyHexSerializer;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;

import java.nio.file.Path;

import org.bukkit.inventory.ItemFlag;
import org.junit.jupiter.api.Test;

import static com.ralrolix.lib.kyori.adventure.text.format.TextDecoration.ITALIC;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GDIconTest extends PluginTestBase {

    @Test
    void iconsEditedInGuiConfigShowAfterRestart() throws Exception {
        final Path gui = this.dataFolder().resolve("gui.conf");
        final HoconConfigurationLoader loader = HoconConfig.loader(gui);
        final CommentedConfigurationNode root = loader.load();
        final CommentedConfigurationNode serverIcon = root.node("inventory", "server-icon");
        assertEquals("modid:placeholder", serverIcon.node("id").getString());
        this.run("/gd menu");
        // inventory() lines have the form 'slot: title | lore'. No line starting with '17: ' means
        // the placeholder server icon is not placed in the menu.
        assertTrue(this.inventory().stream().noneMatch(line -> line.startsWith("17: ")));

        serverIcon.node("id").set("minecraft:diamond");
        serverIcon.node("title").set("&bSpawn &lServer");
        serverIcon.node("lore").set("&7Back to spawn");
        root.node("inventory", "icons", "main", "claim", "title").set("&6My claims");
        // Setting nodes changes only this in-memory tree. Saving before restart() is what lets the
        // new values reach the config that is read at startup.
        loader.save(root);
        this.restart();
        final Icon icon = RalroLixPlugin.getGuiConfig().getData().inventory.getServerIcon();
        assertEquals("minecraft:diamond", icon.getId());
        // The expected title is the legacy '&' text with italic switched off explicitly. This is
        // the same non-italic default that builder titles get.
        assertEquals(LegacyHexSerializer.deserialize("&bSpawn &lServer").decoration(ITALIC, false), icon.getTitle());
        // The file gives the server icon no flags, yet the loaded icon carries HIDE_ATTRIBUTES.
        assertArrayEquals(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES}, ((GDIcon) icon).getItemFlags());
        this.run("/gd menu");
        assertTrue(this.inventory().contains("17: Spawn Server | Back to spawn"), this.inventory().toString());
        assertTrue(this.inventory().contains("1: My claims"), this.inventory().toString());
        // The file is loaded again after restart and now has an empty command entry for the server
        // icon, which the test never set.
        assertEquals("", HoconConfig.loader(gui).load().node("inventory", "server-icon", "command").getString());
    }

    @Test
    void anIconWithoutNamespaceOrTitleStopsTheStart() throws Exception {
        final HoconConfigurationLoader loader = HoconConfig.loader(this.dataFolder().resolve("gui.conf"));
        final CommentedConfigurationNode root = loader.load();
        final CommentedConfigurationNode claim = root.node("inventory", "icons", "main", "claim");
        claim.node("id").set("golden_shovel");
        loader.save(root);
        // A bad icon makes restart() throw IllegalStateException. The icon's own error is the
        // cause, so the message is checked there. 'golden_shovel' fails because it has no
        // namespace.
        Exception error = assertThrows(IllegalStateException.class, this::restart);
        assertTrue(error.getCause().getMessage().endsWith("Invalid icon 'golden_shovel'"), error.getCause().getMessage());
        claim.node("id").set("minecraft:golden_shovel");
        // With a valid id in place, the missing title is the next failure. The file is saved again
        // so the second restart reads both changes.
        claim.removeChild("title");
        loader.save(root);
        error = assertThrows(IllegalStateException.class, this::restart);
        assertTrue(error.getCause().getMessage().endsWith("An icon needs an id and a title"), error.getCause().getMessage());
    }

    @Test
    void serverIconNeedsARealId() {
        // getServerIcon() returns null for a fresh category, for the placeholder id in any letter
        // case, for an empty id and for no id. Only a real id gives an icon.
        final InventoryGuiCategory category = new InventoryGuiCategory();
        assertNull(category.getServerIcon());
        category.serverIconMap.put("id", "ModId:Placeholder");
        assertNull(category.getServerIcon());
        category.serverIconMap.put("id", "");
        assertNull(category.getServerIcon());
        category.serverIconMap.remove("id");
        assertNull(category.getServerIcon());
        category.serverIconMap.put("id", "minecraft:diamond");
        category.serverIconMap.remove("title");
        // Once the title is removed, the icon still builds with an empty non-italic title. A
        // missing lore stays null rather than becoming empty.
        final Icon icon = category.getServerIcon();
        assertEquals(Component.empty().decoration(ITALIC, false), icon.getTitle());
        assertNull(icon.getLore());
    }

    @Test
    void builderNeedsIdWithNamespaceTitleAndStackQuantity() {
        // A missing id or title fails with NullPointerException. An id without a namespace, or a
        // quantity outside 1 to 64, fails with IllegalArgumentException. 64 is the largest
        // quantity accepted.
        assertThrows(NullPointerException.class, () -> Icon.builder().title(Component.text("t")).build());
        assertThrows(NullPointerException.class, () -> Icon.builder().id("minecraft:apple").build());
        assertThrows(IllegalArgumentException.class, () -> apple("apple").build());
        assertThrows(IllegalArgumentException.class, () -> apple("minecraft:apple").quantity(0).build());
        assertThrows(IllegalArgumentException.class, () -> apple("minecraft:apple").quantity(65).build());
        assertEquals(64, apple("minecraft:apple").quantity(64).build().getQuantity());
        // 'Minecraft:Apple' is lowercased to 'minecraft:apple' for the id, but getName() keeps the
        // part after the colon as written: 'Apple'.
        final GDIcon icon = (GDIcon) apple("Minecraft:Apple").build();
        assertEquals("minecraft:apple", icon.getId());
        assertEquals("Apple", icon.getName());
    }

    @Test
    void titleAndLoreAreNotItalicUnlessSetSo() {
        // Only an unset italic state is switched off. An explicit ITALIC on the title or lore
        // survives the build.
        final Icon plain = apple("minecraft:apple").lore(Component.text("l")).build();
        assertEquals(TextDecoration.State.FALSE, plain.getTitle().decoration(ITALIC));
        assertEquals(TextDecoration.State.FALSE, plain.getLore().decoration(ITALIC));
        final Icon italic = apple("minecraft:apple").title(Component.text("t").decorate(ITALIC)).lore(Component.text("l").decorate(ITALIC)).build();
        assertEquals(TextDecoration.State.TRUE, italic.getTitle().decoration(ITALIC));
        assertEquals(TextDecoration.State.TRUE, italic.getLore().decoration(ITALIC));
        assertNull(apple("minecraft:apple").build().getLore());
    }

    @Test
    void iconFlagsMapToItemFlagsInOrder() {
        // Item flags keep the order in which icon flags were added, whether from an IconFlags
        // constant or from a GDIconFlag by name. A name with no matching ItemFlag, such as
        // 'hide_everything', is dropped without failing the build.
        final GDIcon icon = (GDIcon) apple("minecraft:apple").iconFlags(IconFlags.HIDE_ATTRIBUTES)
                .iconFlags(new GDIconFlag("hide_enchants")).build();
        assertArrayEquals(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS}, icon.getItemFlags());
        assertEquals(0, ((GDIcon) apple("minecraft:apple").build()).getItemFlags().length);
        assertEquals(0, ((GDIcon) apple("minecraft:apple").iconFlags(new GDIconFlag("hide_everything")).build()).getItemFlags().length);
        // a built icon keeps its flags when its builder goes on to the next icon
        final GDIcon.IconBuilder builder = apple("minecraft:apple");
        // The first icon is built, then the same builder is reset and given another flag. The
        // check passes only if the first icon does not see the flags the builder gets later.
        final GDIcon first = (GDIcon) builder.iconFlags(IconFlags.HIDE_ATTRIBUTES).build();
        builder.reset().id("minecraft:arrow").title(Component.text("t")).iconFlags(new GDIconFlag("hide_enchants")).build();
        assertArrayEquals(new ItemFlag[]{ItemFlag.HIDE_ATTRIBUTES}, first.getItemFlags());
    }

    /**
     * Starts a builder with the given id and the fixed title 't'. The cast lets callers hold the
     * GDIcon.IconBuilder type.
     */
    private static GDIcon.IconBuilder apple(String id) {
        return (GDIcon.IconBuilder) Icon.builder().id(id).title(Component.text("t"));
    }
}
