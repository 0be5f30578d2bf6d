package com.ralrolix.permission;

import com.ralrolix.RalroLixPlugin;
import com.ralrolix.api.CatalogType;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.ClaimType;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.option.Option;
import com.ralrolix.api.permission.option.type.CreateModeType;
import com.ralrolix.api.permission.option.type.CreateModeTypes;
import com.ralrolix.api.permission.option.type.GameModeType;
import com.ralrolix.api.permission.option.type.GameModeTypes;
import com.ralrolix.api.permission.option.type.WeatherType;
import com.ralrolix.api.permission.option.type.WeatherTypes;
import com.ralrolix.cache.PermissionHolderCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.geantyref.TypeToken;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;
import com.ralrolix.registry.CatalogRegistryModule;
import com.ralrolix.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

/**
 * Reads option values for holders from the permission store, typed by the option.
 */
public class GDPermissionManager {

    private static final GDPermissionManager INSTANCE = new GDPermissionManager();
    private static final Map<Class<?>, CatalogRegistryModule<?>> OPTION_TYPE_REGISTRIES = Map.of(
            GameModeType.class, new CatalogRegistryModule<GameModeType>(GameModeType.class, GameModeTypes.class) {},
            WeatherType.class, new CatalogRegistryModule<WeatherType>(WeatherType.class, WeatherTypes.class) {},
            CreateModeType.class, new CatalogRegistryModule<CreateModeType>(CreateModeType.class, CreateModeTypes.class) {});

    public static GDPermissionManager getInstance() {
        return INSTANCE;
    }

    public <T> T getInternalOptionValue(TypeToken<T> type, Player player, Option<T> option, GDClaim claim) {
        return this.getInternalOptionValue(type, PermissionHolderCache.getInstance().getOrCreateUser(player), option, claim);
    }

    /**
     * The option's value for the holder in the claim: set for the holder under the claim's
     * context, then under the claim's default type context, then the same for the definition
     * holder; else the option's default. Without a claim, only the default.
     */
    public <T> T getInternalOptionValue(TypeToken<T> type, GDPermissionHolder holder, Option<T> option, GDClaim claim) {
        final List<Set<Context>> contexts = new ArrayList<>();
        if (claim != null) {
            contexts.add(Set.of(claim.getContext()));
            contexts.add(Set.of(claim.getDefaultTypeContext()));
        }
        return this.findOptionValue(holder, option, contexts);
    }

    /**
     * The option's value for the holder for claims of the type: set for the holder under the
     * type's default context, then for the definition holder; else the option's default.
     */
    public <T> T getInternalOptionValue(TypeToken<T> type, GDPermissionHolder holder, Option<T> option, ClaimType claimType) {
        return this.findOptionValue(holder, option, List.of(Set.of(new Context("gd_claim_default", claimType.getName()))));
    }

    private <T> T findOptionValue(GDPermissionHolder holder, Option<T> option, List<Set<Context>> contexts) {
        final List<GDPermissionHolder> holders = new ArrayList<>();
        holders.add(holder);
        if (holder != RalroLixPlugin.GD_DEFINITION_HOLDER) {
            holders.add(RalroLixPlugin.GD_DEFINITION_HOLDER);
        }
        for (GDPermissionHolder candidate : holders) {
            for (Set<Context> contextSet : contexts) {
                final String value = PermissionUtil.getInstance().getOptionValue(candidate, option.getPermission(), contextSet, PermissionDataType.PERSISTENT);
                final T parsed = parse(option.getAllowedType(), value);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return option.getDefaultValue();
    }

    /**
     * The stored string as the type, or null when it is missing or not a value of the type.
     */
    public static <T> T parse(Class<T> type, String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        try {
            if (type == Integer.class) {
                return type.cast(Integer.valueOf(trimmed));
            }
            if (type == Double.class) {
                return type.cast(Double.valueOf(trimmed));
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (type == Boolean.class) {
            return trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false") ? type.cast(Boolean.valueOf(trimmed)) : null;
        }
        if (type == Tristate.class) {
            try {
                return type.cast(Tristate.valueOf(trimmed.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (type == String.class) {
            return type.cast(value);
        }
        final CatalogRegistryModule<?> registry = OPTION_TYPE_REGISTRIES.get(type);
        if (registry != null) {
            final CatalogType catalogType = registry.getById(trimmed).orElse(null);
            return catalogType == null ? null : type.cast(catalogType);
        }
        return null;
    }
}
