/*
 * Checks that presets and messages are loaded from the plugin data folder, and that a flag
 * definition from a preset is stored and read back with its contexts. The first test edits the
 * files, restarts, and compares the loaded messages, preset group names and definition groups. The
 * second writes a new preset file and sets the definition through PermissionUtil on the definition
 * holder. It then reads each flag's stored value for both data types, and reads the same result
 * the way the flag menu does.
 */
package com.ralrolix.permission;

import com.ralrolix.GDPlayerData;
import com.ralrolix.PluginTestBase;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.configuration.PresetConfig;
import com.ralrolix.configuration.PresetDescriptionConfig;
import com.ralrolix.configuration.category.DefinitionGroupCategory;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import com.ralrolix.permission.flag.GDActiveFlagData;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.storage.BaseStorage;
import com.ralrolix.util.PermissionUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefinitionTest extends PluginTestBase {

    /**
     * Renders a component as plain text. The parameter is Object because field values read by
     * reflection come back as Object.
     */
    private static String plain(Object component) {
        return PlainTextComponentSerializer.plainText().serialize((Component) component);
    }

    private Map<String, PresetConfig> presets() {
        return RalroLixPlugin.getInstance().dataStore.getActiveFlagPresetMap(this.player.getWorld());
    }

    @Test
    void presetAndMessagesAreWrittenAndLoadedFromTheDataFolder() throws IOException, IllegalAccessException {
        final Path preset = this.dataFolder().resolve("presets/minecraft.conf");
        final Path messages = this.dataFolder().resolve("messages.conf");
        // Renames the user group in the preset file. The new name must come back from the preset
        // language data.
        Files.writeString(preset, Files.readString(preset).replace("name = \"User\"", "name = \"Guests\""));
        // an edited message is read from the file, a removed one comes from the defaults
        Files.writeString(messages, Files.readString(messages).replace("This click action is no longer available.", "Gone.")
                .replaceAll("\n\\s*pagination-page = [^\n]*", ""));
        this.restart();
        // The reply is the click-no-longer-available message, now read from the file as 'Gone.'.
        assertEquals("Gone.", this.run("/gd callback x"));
        // pagination-page was removed from the file, yet it still renders, with its placeholders
        // filled from the defaults.
        assertEquals("Page 1/2", plain(RalroLixPlugin.getInstance().messageData.getMessage("pagination-page", Map.of("page", 1, "pages", 2))));
        // Every public Component field of the message cache must resolve; none may render as a
        // 'Missing message' text.
        for (Field field : MessageCache.class.getFields()) {
            if (field.getType() == Component.class) {
                assertFalse(plain(field.get(MessageCache.getInstance())).startsWith("Missing message"), field.getName());
            }
        }
        final PresetDescriptionConfig.DescriptionData descriptions = BaseStorage.PRESET_LANG.get("minecraft").getData();
        assertEquals("Guests", descriptions.getGroupName("user"));
        assertEquals("Flags and options only staff may change.", plain(descriptions.getGroupDescription("admin")));
        final DefinitionGroupCategory admin = this.presets().get("minecraft").getData().getGroups().get("admin");
        final DefinitionGroupCategory user = this.presets().get("minecraft").getData().getGroups().get("user");
        // The admin group and its exit-claim definition are admin. The user group and its
        // block-break definition are not.
        assertTrue(admin.isAdminGroup() && admin.getFlagDefinitions().get("exit-claim").isAdmin());
        assertFalse(user.isAdminGroup() || user.getFlagDefinitions().get("block-break").isAdmin());
        // entity-teleport holds several flags in order, and its second is entity-teleport-to.
        assertEquals("entity-teleport-to", admin.getFlagDefinitions().get("entity-teleport").getFlags().get(1).getName());
        assertEquals("max-level", admin.getOptionDefinitions().get("max-level").getOptionData().getOption().getName());
        // player-weather is an option definition in the user group and not a flag definition, so
        // options and flags are kept in separate maps.
        assertTrue(user.getOptionDefinitions().containsKey("player-weather") && !user.getFlagDefinitions().containsKey("player-weather"));
    }

    @Test
    void flagDefinitionReadsBackWithItsContexts() throws IOException {
        // The preset gives the definition the context server|lobby, and gives only the item-drop
        // flag its own world|nether context.
        Files.writeString(this.dataFolder().resolve("presets/extra.conf"), "groups { user { definitions { nether {\n"
                + "flags = [\"item-drop world|nether\", \"block-break\"]\ncontexts = [\"server|lobby\"] } } } }\n");
        this.restart();
        final GDFlagDefinition definition = this.presets().get("extra").getData().getGroups().get("user").getFlagDefinitions().get("nether");
        final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(this.player.getUniqueId());
        final GDClaim claim = playerData.getCachedClaim(this.player.getLocation());
        final GDPermissionHolder holder = RalroLixPlugin.GD_DEFINITION_HOLDER;
        final PermissionUtil store = PermissionUtil.getInstance();
        final Context lobby = new Context("server", "lobby");
        final Context nether = new Context("world", "nether");
        assertEquals(Set.of(lobby), definition.getContexts());
        // as the flag menu sets it: the definition's contexts and the claim's
        final Set<Context> contexts = Set.of(claim.getPermissionContext(), lobby);
        // Setting the same value a second time reports ALREADY_EXISTS instead of SUCCESS.
        assertEquals(ResultTypes.SUCCESS, store.setFlagDefinition(holder, definition, Tristate.FALSE, contexts, false).join().getResultType());
        assertEquals(ResultTypes.ALREADY_EXISTS, store.setFlagDefinition(holder, definition, Tristate.FALSE, contexts, false).join().getResultType());
        final FlagData drop = definition.getFlagData().get(0);
        final FlagData breaking = definition.getFlagData().get(1);
        assertEquals(Set.of(nether), drop.getContexts());
        // item-drop is stored with its own nether context as well, so it is read with all three
        // contexts. block-break is read with just the two.
        assertEquals(Tristate.FALSE, store.getPermissionValue(claim, holder, drop.getFlag().getPermission(), Set.of(claim.getPermissionContext(), lobby, nether), PermissionDataType.PERSISTENT));
        assertEquals(Tristate.FALSE, store.getPermissionValue(claim, holder, breaking.getFlag().getPermission(), contexts, PermissionDataType.PERSISTENT));
        // The value is stored as persistent data, so the transient data for the same permission
        // stays undefined.
        assertEquals(Tristate.UNDEFINED, store.getPermissionValue(claim, holder, breaking.getFlag().getPermission(), contexts, PermissionDataType.TRANSIENT));

        final GDPermissionUser user = PermissionHolderCache.getInstance().getOrCreateUser(this.player);
        for (FlagData flagData : definition.getFlagData()) {
            // The flag menu's lookup finds each value on the claim and shows it as 'name: false
            // (set on this claim)'.
            final GDActiveFlagData active = playerData.getInventoryGui().INVENTORY_GUI_FLAG.getActiveDefinitionResult(user, claim, definition, flagData);
            assertEquals(GDActiveFlagData.Type.CLAIM, active.getType());
            assertEquals(flagData.getFlag().getName() + ": false (set on this claim)", plain(active.getComponent("user")));
        }
        // Setting UNDEFINED clears the value, and the menu lookup then reports undefined for
        // item-drop.
        store.setFlagDefinition(holder, definition, Tristate.UNDEFINED, contexts, false).join();
        assertEquals(Tristate.UNDEFINED, playerData.getInventoryGui().INVENTORY_GUI_FLAG.getActiveDefinitionResult(user, claim, definition, drop).getValue());
    }
}
