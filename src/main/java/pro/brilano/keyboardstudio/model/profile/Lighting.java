package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * A layer's lighting: its colour groups and backlight brightness. Absent
 * fields inherit the parent layer's values on read.
 *
 * <p>Colour grouping is <b>saved user data</b>, not derived. The legacy
 * {@code colors} map (per-key colour) is migrated into groups, one per
 * distinct colour, when no groups are given.</p>
 */
public record Lighting(@Nullable Integer brightness, @Nullable KeyColor defaultColor, List<ColorGroup> groups,
                       @JsonProperty("colors") @Nullable Map<String, KeyColor> legacyColors) {
    public Lighting {
        // Legacy colours are migrated only when no groups are given; if any group exists, the
        // colors map is ignored.
        List<ColorGroup> migrated = new ArrayList<>(groups == null ? List.of() : groups);
        if (migrated.isEmpty() && legacyColors != null && !legacyColors.isEmpty()) {
            // Groups follow the order in which colours are first seen. For example, {a:red,
            // b:blue, c:red} becomes Group 1 [a, c] and Group 2 [b].
            Map<KeyColor, List<String>> byColour = new LinkedHashMap<>();
            legacyColors.forEach((key, colour) -> byColour.computeIfAbsent(colour, c -> new ArrayList<>()).add(key));
            int index = 1;
            for (Map.Entry<KeyColor, List<String>> entry : byColour.entrySet()) {
                migrated.add(new ColorGroup("Group " + index++, entry.getValue(),
                        KeyEffect.solid(ColorRef.fixed(entry.getKey()))));
            }
        }
        groups = migrated;
        // After construction legacyColors is always null, so the old map is never carried forward.
        legacyColors = null;
    }

    /**
     * A lighting block with brightness and groups but no default colour.
     */
    public Lighting(final @Nullable Integer brightness, final List<ColorGroup> groups) {
        this(brightness, null, groups, null);
    }

    /**
     * A lighting block that inherits everything from the parent layer.
     */
    public static Lighting inherited() {
        return new Lighting(null, List.of());
    }

    public Lighting withGroups(final List<ColorGroup> value) {
        // Passing null for the legacy map means an empty group list stays empty and is not
        // re-migrated.
        return new Lighting(brightness, defaultColor, value, null);
    }

    public Lighting withDefaultColor(final @Nullable KeyColor value) {
        return new Lighting(brightness, value, groups, null);
    }

    /**
     * The group containing {@code address}, or null when ungrouped.
     */
    public @Nullable ColorGroup groupOf(final String address) {
        // If a key is listed in several groups, the first group wins.
        for (ColorGroup group : groups) {
            if (group.keys().contains(address)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The fixed colour painted on {@code address} — its group's effect shown as
     * a static frame, the layer's default colour behind it, or null when
     * untouched.
     */
    public @Nullable KeyColor colorOf(final String address) {
        return colorOf(address, ref -> ref.resolve(null, false));
    }

    /**
     * Like {@link #colorOf(String)} but linked colours are resolved by
     * {@code resolve}, and a colour resolving to "follow" (no shade available)
     * falls through to the default colour exactly as if the key were untouched.
     */
    public @Nullable KeyColor colorOf(final String address, final UnaryOperator<ColorRef> resolve) {
        for (ColorGroup group : groups) {
            if (!group.keys().contains(address)) {
                continue;
            }
            ColorRef shown = resolve.apply(group.effect().primary());
            // Skipping here lets a later group that lists the same key answer, and otherwise the
            // default colour answers.
            if (shown.inherits()) {
                // An unresolvable link is not an answer — only a shaded colour is.
                continue;
            }
            KeyColor colour = shown.displayColor();
            // A grouped key with no display colour reads as black, so it never counts as
            // untouched.
            return colour == null ? KeyColor.OFF : colour;
        }
        return defaultColor;
    }

    @JsonProperty("colors")
    public @Nullable Map<String, KeyColor> legacyColors() {
        return legacyColors;
    }
}
