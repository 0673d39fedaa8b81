package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** A named group of keys colored together by one effect. */
public record ColorGroup(String name, List<String> keys, KeyEffect effect) {
    /** Canonical constructor: null keys become an empty list, a null effect solid black. */
    public ColorGroup {
        // The keys are copied into a new list, so later changes to the caller's list do not reach
        // the group. Null elements are allowed.
        keys = keys == null ? new ArrayList<>() : new ArrayList<>(keys);
        // A null effect becomes solid black, so effect is never null after construction.
        effect = effect == null ? KeyEffect.solid(ColorRef.fixed(KeyColor.OFF)) : effect;
    }

    /** The older form of a group: one color source, no animation. */
    public ColorGroup(final String name, final @Nullable KeyColor color,
                      final @Nullable List<String> keys, final @Nullable String source,
                      final @Nullable Integer scriptId) {
        // The older color/source fields become one solid effect. A group built this way never has
        // a secondary ref.
        this(name, keys, KeyEffect.solid(sourceRef(color, source, scriptId)));
    }

    private static ColorRef sourceRef(final @Nullable KeyColor color, final @Nullable String source,
                                      final @Nullable Integer scriptId) {
        // A null or unknown source becomes fixed. A null color becomes black, and a missing
        // scriptId becomes 0.
        return switch (source == null ? "fixed" : source) {
            case "battery" -> ColorRef.battery(color == null ? KeyColor.OFF : color);
            case "script" -> ColorRef.script(scriptId == null ? 0 : scriptId,
                    color == null ? KeyColor.OFF : color);
            default -> ColorRef.fixed(color == null ? KeyColor.OFF : color);
        };
    }

    /** A static color, kept around for callers that have one. */
    public ColorGroup(final String name, final KeyColor color, final @Nullable List<String> keys) {
        this(name, color, keys, null, null);
    }

    /** Reads both the effect form and the older color/source form. */
    @JsonCreator
    static ColorGroup fromJson(@JsonProperty("name") final String name,
                               @JsonProperty("keys") final @Nullable List<String> keys,
                               @JsonProperty("effect") final @Nullable KeyEffect effect,
                               @JsonProperty("color") final @Nullable KeyColor color,
                               @JsonProperty("source") final @Nullable String source,
                               @JsonProperty("scriptId") final @Nullable Integer scriptId) {
        // When "effect" is present, "color", "source" and "scriptId" are ignored. Only files
        // without it take the older path.
        return effect != null
                ? new ColorGroup(name, keys, effect)
                : new ColorGroup(name, color, keys, source, scriptId);
    }

    /** A representative color for swatches -- the effect's primary color. */
    @JsonIgnore
    public KeyColor displayColor() {
        // For a script-driven primary, this is the script's silent color, since nothing runs here.
        return effect.primary().colorOrBlack();
    }

    /** Whether this group reads the given script, for one branch or the other. */
    @JsonIgnore
    public boolean reads(final int scriptId) {
        // The secondary ref may be null, and isScript handles that.
        return isScript(effect.primary(), scriptId) || isScript(effect.secondary(), scriptId);
    }

    private static boolean isScript(final @Nullable ColorRef ref, final int scriptId) {
        return ref != null && ref.source() == ColorRef.Source.SCRIPT
                && Integer.valueOf(scriptId).equals(ref.scriptId());
    }

    /** Every script this group reads, for either branch, in order. */
    @JsonIgnore
    public List<Integer> scriptIds() {
        List<Integer> out = new ArrayList<>();
        // Primary is checked before secondary. A script read by both is listed once.
        for (ColorRef ref : new ColorRef[] {effect.primary(), effect.secondary()}) {
            if (ref != null && ref.source() == ColorRef.Source.SCRIPT && ref.scriptId() != null
                    && !out.contains(ref.scriptId())) {
                out.add(ref.scriptId());
            }
        }
        return out;
    }

    public ColorGroup withName(final String value) {
        return new ColorGroup(value, keys, effect);
    }

    public ColorGroup withEffect(final KeyEffect value) {
        return new ColorGroup(name, keys, value);
    }

    public ColorGroup withKeys(final List<String> value) {
        return new ColorGroup(name, value, effect);
    }
}
