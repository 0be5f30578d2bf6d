/*
 * Keeps permission and option values in memory, nested by data type, then holder identifier, then
 * exact context set, then key. TRANSIENT has its own maps, and every other data type shares the
 * PERSISTENT maps. The setters create the nested maps on demand and store under an unmodifiable
 * copy of the context set. They drop a context entry once its last value is removed, and they
 * return an already completed future: ALREADY_EXISTS when nothing changed, SUCCESS otherwise. The
 * getters match only a context set equal to the stored one. The definition setters merge the
 * definition's contexts into the caller's before delegating, and the claim queries copy out
 * entries whose context set contains the claim's context.
 */
package com.ralrolix.util;

import com.ralrolix.api.Tristate;
import com.ralrolix.api.claim.TrustTypes;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.PermissionResult;
import com.ralrolix.api.permission.ResultTypes;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.permission.GDPermissionHolder;
import com.ralrolix.permission.flag.GDFlagDefinition;
import com.ralrolix.permission.option.GDOptionDefinition;
import com.ralrolix.provider.PermissionProvider.PermissionDataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * The permission store: permission and option values per holder, per data type and per exact context
 * set, kept in memory. USER_PERSISTENT reads and writes the persistent data.
 */
public class PermissionUtil {

    private static final PermissionUtil INSTANCE = new PermissionUtil();

    /**
     * getPermissions and getOptions create the map for each data type on first use. Option values
     * are lists, though setOptionValue only ever stores one element.
     */
    private final Map<PermissionDataType, Map<String, Map<Set<Context>, Map<String, Boolean>>>> permissions = new ConcurrentHashMap<>();
    private final Map<PermissionDataType, Map<String, Map<Set<Context>, Map<String, List<String>>>>> options = new ConcurrentHashMap<>();

    public static PermissionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Folds every type other than TRANSIENT, USER_PERSISTENT included, onto PERSISTENT, so those
     * types read and write the same data.
     */
    private static PermissionDataType store(PermissionDataType type) {
        return type == PermissionDataType.TRANSIENT ? type : PermissionDataType.PERSISTENT;
    }

    public Map<String, Map<Set<Context>, Map<String, Boolean>>> getPermissions(PermissionDataType type) {
        // Returns the live nested map, not a copy, so changes made through it go straight into the
        // store.
        return this.permissions.computeIfAbsent(store(type), k -> new ConcurrentHashMap<>());
    }

    public Map<String, Map<Set<Context>, Map<String, List<String>>>> getOptions(PermissionDataType type) {
        return this.options.computeIfAbsent(store(type), k -> new ConcurrentHashMap<>());
    }

    public Tristate getPermissionValue(GDClaim claim, GDPermissionHolder holder, String permission, Set<Context> contexts, PermissionDataType type) {
        final Map<Set<Context>, Map<String, Boolean>> holderData = this.getPermissions(type).get(holder.getIdentifier());
        // Lookup uses set equality, so a set built differently with the same contexts matches, but
        // a subset or superset does not. A missing level at any depth gives UNDEFINED.
        final Map<String, Boolean> values = holderData == null ? null : holderData.get(contexts);
        final Boolean value = values == null ? null : values.get(permission);
        return value == null ? Tristate.UNDEFINED : Tristate.fromBoolean(value);
    }

    public CompletableFuture<PermissionResult> setPermissionValue(GDPermissionHolder holder, String permission, Tristate value, Set<Context> contexts, PermissionDataType type) {
        final Map<Set<Context>, Map<String, Boolean>> holderData = this.getPermissions(type).computeIfAbsent(holder.getIdentifier(), k -> new ConcurrentHashMap<>());
        // The key is a separate unmodifiable copy, so later changes to the caller's set cannot
        // alter a stored key.
        final Set<Context> key = Collections.unmodifiableSet(new HashSet<>(contexts));
        final Map<String, Boolean> values = holderData.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        // UNDEFINED removes the permission instead of storing a value. Both branches yield the
        // previous value for the change check below.
        final Boolean previous = value == Tristate.UNDEFINED ? values.remove(permission) : values.put(permission, value.asBoolean());
        // An emptied context entry is dropped, so the claim queries do not report it. The holder
        // entry itself stays even when it is empty.
        if (values.isEmpty()) {
            holderData.remove(key);
        }
        // For example, a stored true set to TRUE again gives ALREADY_EXISTS, while set to FALSE it
        // gives SUCCESS. UNDEFINED gives ALREADY_EXISTS only when there was nothing to remove.
        final boolean unchanged = value == Tristate.UNDEFINED ? previous == null : previous != null && previous == value.asBoolean();
        return CompletableFuture.completedFuture(result(unchanged ? ResultTypes.ALREADY_EXISTS : ResultTypes.SUCCESS));
    }

    public String getOptionValue(GDPermissionHolder holder, String key, Set<Context> contexts, PermissionDataType type) {
        final Map<Set<Context>, Map<String, List<String>>> holderData = this.getOptions(type).get(holder.getIdentifier());
        final Map<String, List<String>> values = holderData == null ? null : holderData.get(contexts);
        final List<String> value = values == null ? null : values.get(key);
        return value == null || value.isEmpty() ? null : value.get(0);
    }

    /**
     * Sets one value for the option key, or removes it for null or "undefined".
     */
    public CompletableFuture<PermissionResult> setOptionValue(GDPermissionHolder holder, String key, String value, Set<Context> contexts, PermissionDataType type) {
        final Map<Set<Context>, Map<String, List<String>>> holderData = this.getOptions(type).computeIfAbsent(holder.getIdentifier(), k -> new ConcurrentHashMap<>());
        final Set<Context> contextKey = Collections.unmodifiableSet(new HashSet<>(contexts));
        final Map<String, List<String>> values = holderData.computeIfAbsent(contextKey, k -> new ConcurrentHashMap<>());
        // Null, or undefined in any casing, removes the key. Any other value replaces the list
        // with a one-element list.
        final List<String> previous = value == null || value.equalsIgnoreCase("undefined") ? values.remove(key) : values.put(key, new ArrayList<>(List.of(value)));
        if (values.isEmpty()) {
            holderData.remove(contextKey);
        }
        // With a previous list, the new value is compared as a one-element list. A stored [5] set
        // to 5 gives ALREADY_EXISTS, set to 6 gives SUCCESS, and removed with undefined gives
        // SUCCESS.
        final boolean unchanged = previous == null ? value == null || value.equalsIgnoreCase("undefined") : previous.equals(List.of(String.valueOf(value)));
        return CompletableFuture.completedFuture(result(unchanged ? ResultTypes.ALREADY_EXISTS : ResultTypes.SUCCESS));
    }

    /**
     * Sets every flag of the definition to the value, each under the given contexts plus the flag
     * data's own.
     */
    public CompletableFuture<PermissionResult> setFlagDefinition(GDPermissionHolder holder, GDFlagDefinition definition, Tristate value, Set<Context> contexts, boolean isTransient) {
        // Starts as ALREADY_EXISTS and turns to SUCCESS once any flag's result reports success. A
        // definition with no flag data, or whose flags all already held the value, gives
        // ALREADY_EXISTS.
        ResultTypes resultType = ResultTypes.ALREADY_EXISTS;
        for (FlagData flagData : definition.getFlagData()) {
            final Set<Context> flagContexts = new HashSet<>(contexts);
            flagContexts.addAll(flagData.getContexts());
            // join returns at once because setPermissionValue always returns a completed future.
            // Each flag gets a new context set, so one flag's contexts never carry into the next.
            final PermissionResult result = this.setPermissionValue(holder, flagData.getFlag().getPermission(), value, flagContexts,
                    isTransient ? PermissionDataType.TRANSIENT : PermissionDataType.PERSISTENT).join();
            if (result.successful()) {
                resultType = ResultTypes.SUCCESS;
            }
        }
        return CompletableFuture.completedFuture(result(resultType));
    }

    public CompletableFuture<PermissionResult> setOptionDefinition(GDPermissionHolder holder, GDOptionDefinition definition, String value, Set<Context> contexts, boolean isTransient) {
        final Set<Context> optionContexts = new HashSet<>(contexts);
        optionContexts.addAll(definition.getOptionData().getContexts());
        // Every context keyed gd_claim_default is dropped after the merge, whether it came from
        // the caller or from the definition.
        optionContexts.removeIf(context -> context.getKey().equals("gd_claim_default"));
        return this.setOptionValue(holder, definition.getOptionData().getOption().getPermission(), value, optionContexts,
                isTransient ? PermissionDataType.TRANSIENT : PermissionDataType.PERSISTENT);
    }

    /**
     * The name of this server in a network of servers; a single server has none.
     */
    public String getServerName() {
        return null;
    }

    public boolean canPlayerTeleport(Player player, GDClaim claim) {
        // Either accessor trust in the claim or the admin teleport permission is enough on its
        // own.
        return claim.isUserTrusted(player, TrustTypes.ACCESSOR) || player.hasPermission("ralrolix.admin.claim.command.teleport");
    }

    /**
     * The persistent permissions and options whose contexts hold the claim's context, by holder.
     */
    public Map<String, Map<Set<Context>, Map<String, Boolean>>> getClaimPermissions(GDClaim claim) {
        // Only PERSISTENT data is searched, and it also holds whatever the other non-transient
        // types wrote.
        return copyFor(this.getPermissions(PermissionDataType.PERSISTENT), claim.getContext());
    }

    public Map<String, Map<Set<Context>, Map<String, List<String>>>> getClaimOptions(GDClaim claim) {
        return copyFor(this.getOptions(PermissionDataType.PERSISTENT), claim.getContext());
    }

    /**
     * Keeps, for each holder, every context set that contains the given context, each with a new
     * value map. Holders with no such set are left out. The context-set keys, and for options the
     * value lists, are the same objects as in the store.
     */
    private static <V> Map<String, Map<Set<Context>, Map<String, V>>> copyFor(Map<String, Map<Set<Context>, Map<String, V>>> source, Context context) {
        final Map<String, Map<Set<Context>, Map<String, V>>> copy = new HashMap<>();
        for (Map.Entry<String, Map<Set<Context>, Map<String, V>>> holderEntry : source.entrySet()) {
            for (Map.Entry<Set<Context>, Map<String, V>> contextEntry : holderEntry.getValue().entrySet()) {
                if (contextEntry.getKey().contains(context)) {
                    copy.computeIfAbsent(holderEntry.getKey(), k -> new HashMap<>()).put(contextEntry.getKey(), new HashMap<>(contextEntry.getValue()));
                }
            }
        }
        return copy;
    }

    private static PermissionResult result(ResultTypes type) {
        return new PermissionResult() {
            @Override
            public ResultTypes getResultType() {
                return type;
            }

            @Override
            public Optional<Component> getMessage() {
                return Optional.empty();
            }
        };
    }
}
