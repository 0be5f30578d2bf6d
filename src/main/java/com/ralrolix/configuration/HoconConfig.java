/*
 * The constructor builds a loader for the path and loads at once, so a new instance already holds
 * the data and has rewritten the file. load maps the whole root node to T and saves straight away,
 * and save writes T into a fresh node. SERIALIZERS is shared by every loader made through loader,
 * so components, contexts, claim types, snapshots, titles and icons read and write the same way in
 * each file.
 */
package com.ralrolix.configuration;

import com.ralrolix.api.claim.ClaimAttribute;
import com.ralrolix.api.claim.ClaimGroup;
import com.ralrolix.api.claim.ClaimGroupType;
import com.ralrolix.api.claim.ClaimSnapshot;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.data.ClaimDataGetter;
import com.ralrolix.api.data.EconomyDataGetter;
import com.ralrolix.api.gui.Icon;
import com.ralrolix.api.permission.Context;
import com.ralrolix.configuration.serializer.ClaimAttributeSerializer;
import com.ralrolix.configuration.serializer.ClaimDataGetterSerializer;
import com.ralrolix.configuration.serializer.ClaimGroupSerializer;
import com.ralrolix.configuration.serializer.ClaimGroupTypeSerializer;
import com.ralrolix.configuration.serializer.ClaimSnapshotSerializer;
import com.ralrolix.configuration.serializer.ClaimTypeSerializer;
import com.ralrolix.configuration.serializer.ComponentConfigSerializer;
import com.ralrolix.configuration.serializer.ContextSerializer;
import com.ralrolix.configuration.serializer.ContextSetSerializer;
import com.ralrolix.configuration.serializer.EconomyDataSerializer;
import com.ralrolix.configuration.serializer.IconSerializer;
import com.ralrolix.configuration.serializer.TitleSerializer;
import com.ralrolix.lib.configurate.CommentedConfigurationNode;
import com.ralrolix.lib.configurate.ConfigurateException;
import com.ralrolix.lib.configurate.hocon.HoconConfigurationLoader;
import com.ralrolix.lib.configurate.serialize.TypeSerializerCollection;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.title.Title;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * One HOCON file mapped to an object of type T, through the plug-in's serializers. Missing settings
 * take the object's defaults and are written back.
 */
public class HoconConfig<T> {

    /**
     * A child of Configurate's default collection, so types not registered here fall back to the
     * defaults; the Set<Context> token matches that generic type exactly.
     */
    public static final TypeSerializerCollection SERIALIZERS = TypeSerializerCollection.defaults().childBuilder()
            .register(Component.class, new ComponentConfigSerializer())
            .register(Context.class, new ContextSerializer())
            .register(new TypeToken<Set<Context>>(){}, new ContextSetSerializer())
            .register(ClaimType.class, new ClaimTypeSerializer())
            .register(ClaimAttribute.class, new ClaimAttributeSerializer())
            .register(ClaimGroupType.class, new ClaimGroupTypeSerializer())
            .register(TypeToken.get(ClaimDataGetter.class), new ClaimDataGetterSerializer())
            .register(TypeToken.get(ClaimGroup.class), new ClaimGroupSerializer())
            .register(TypeToken.get(ClaimSnapshot.class), new ClaimSnapshotSerializer())
            .register(TypeToken.get(EconomyDataGetter.class), new EconomyDataSerializer())
            .register(Title.class, new TitleSerializer())
            .register(Icon.class, new IconSerializer())
            .build();

    private final Class<T> type;
    private final Path path;
    private final HoconConfigurationLoader loader;
    /**
     * Replaced on each load, so objects taken from getData before a reload keep the old values.
     */
    private T data;

    public HoconConfig(Class<T> type, Path path) {
        this.type = type;
        this.path = path;
        this.loader = loader(path);
        this.load();
    }

    public static HoconConfigurationLoader loader(Path path) {
        return HoconConfigurationLoader.builder()
                .path(path)
                .defaultOptions(options -> options.serializers(SERIALIZERS))
                .build();
    }

    public T getData() {
        return this.data;
    }

    public void load() {
        try {
            final CommentedConfigurationNode root = this.loader.load();
            this.data = root.get(this.type);
            // A failure here comes out as the save error rather than a load error, since save
            // throws its own IllegalStateException.
            this.save();
        } catch (ConfigurateException e) {
            // Load errors become unchecked, so a broken file makes the constructor throw.
            throw new IllegalStateException("Could not load " + this.type.getSimpleName(), e);
        }
    }

    public void save() {
        try {
            // Parent folders are created first so the first save into a new folder works.
            Files.createDirectories(this.path.getParent());
            // A fresh node rather than the loaded one, so keys that T doesn't map are not written
            // back.
            final CommentedConfigurationNode root = this.loader.createNode();
            root.set(this.type, this.data);
            this.loader.save(root);
        } catch (Exception e) {
            throw new IllegalStateException("Could not save " + this.type.getSimpleName(), e);
        }
    }
}
