/*
 * Records the value one flag resolved to in a claim, the contexts it was found under and the kind
 * of source that supplied it, optionally with the parent claim it was inherited from. getComponent
 * turns that into a single chat line whose source text and hover text come from message keys.
 */
package com.ralrolix.permission.flag;

import com.google.common.collect.ImmutableMap;
import com.ralrolix.api.Tristate;
import com.ralrolix.api.permission.Context;
import com.ralrolix.api.permission.flag.FlagData;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.configuration.MessageConfig;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.event.HoverEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The value one flag of a definition has in a claim, and where that value was found.
 */
public class GDActiveFlagData {

    /**
     * The kind of source a value came from. getComponent builds a message key from the constant
     * name, lower-cased with underscores turned to hyphens, so OWNER_OVERRIDE_PARENT_INHERIT reads
     * flag-ui-source-owner-override-parent-inherit. Renaming a constant therefore changes the key
     * it reads.
     */
    public enum Type {
        OWNER_OVERRIDE,
        OWNER_OVERRIDE_PARENT_INHERIT,
        OVERRIDE,
        OWNER,
        CLAIM_PARENT_INHERIT,
        CLAIM,
        DEFAULT,
        UNDEFINED
    }

    private final FlagData flagData;
    private final Tristate value;
    private final Set<Context> contexts;
    private final UUID inheritParentUniqueId;
    private final Component inheritParentFriendlyType;
    private final Type type;

    public GDActiveFlagData(GDFlagDefinition flagDefinition, FlagData flagData, Tristate value, Set<Context> contexts, Type type) {
        // For values not inherited from a parent claim, so both inherit fields are left null.
        this(flagDefinition, flagData, value, contexts, null, null, type);
    }

    public GDActiveFlagData(GDFlagDefinition flagDefinition, FlagData flagData, Tristate value, Set<Context> contexts,
            UUID inheritParentUniqueId, Component inheritParentFriendlyType, Type type) {
        this.flagData = flagData;
        this.value = value;
        // Kept as given, not copied. getComponent walks it, so it must not be null.
        this.contexts = contexts;
        this.inheritParentUniqueId = inheritParentUniqueId;
        this.inheritParentFriendlyType = inheritParentFriendlyType;
        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    public Tristate getValue() {
        return this.value;
    }

    public UUID getInheritParentUniqueId() {
        return this.inheritParentUniqueId;
    }

    public Component getInheritParentFriendlyType() {
        return this.inheritParentFriendlyType;
    }

    /**
     * One line: the flag, its value and where the value comes from; the hover shows the group and
     * the contexts the value was found under.
     */
    public Component getComponent(String flagGroup) {
        final Component valueComponent;
        // TRUE shows green and FALSE red. Any other value, null included, shows gray as undefined.
        if (this.value == Tristate.TRUE) {
            valueComponent = MessageCache.getInstance().PERMISSION_TRUE.color(NamedTextColor.GREEN);
        } else if (this.value == Tristate.FALSE) {
            valueComponent = MessageCache.getInstance().PERMISSION_FALSE.color(NamedTextColor.RED);
        } else {
            valueComponent = MessageCache.getInstance().PERMISSION_UNDEFINED.color(NamedTextColor.GRAY);
        }

        final List<String> contextList = new ArrayList<>();
        // Contexts are turned to text and sorted, so the hover lists them in the same order
        // whatever order the set iterates in.
        for (Context context : this.contexts) {
            contextList.add(context.toString());
        }
        Collections.sort(contextList);
        // An empty set shows the shared none label. Otherwise the sorted texts are joined with a
        // comma and space, so two context texts x and y show as "x, y".
        final Component contextComponent = contextList.isEmpty() ? MessageCache.getInstance().LABEL_NONE : Component.text(String.join(", ", contextList));
        // flagGroup appears only in the hover, not in the main line.
        final Component hover = MessageConfig.MESSAGE_DATA.getMessage("flag-ui-active-hover", ImmutableMap.of(
                "group", flagGroup,
                "contexts", contextComponent));
        final Component source = MessageConfig.MESSAGE_DATA.getMessage("flag-ui-source-" + this.type.name().toLowerCase().replace('_', '-'));
        // The main line names the flag and shows its coloured value and its source. The hover is
        // attached to the whole line.
        return MessageConfig.MESSAGE_DATA.getMessage("flag-ui-active-value", ImmutableMap.of(
                "flag", this.flagData.getFlag().getName(),
                "value", valueComponent,
                "source", source))
                .hoverEvent(HoverEvent.showText(hover));
    }
}
