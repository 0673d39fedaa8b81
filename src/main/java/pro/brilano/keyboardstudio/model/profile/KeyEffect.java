package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonValue;

import org.jspecify.annotations.Nullable;

/**
 * A key's animated lighting: which pattern it runs and the two colours it
 * blends between. Pure data.
 */
public record KeyEffect(Kind kind, ColorRef primary, @Nullable ColorRef secondary, int firstMillis,
                        int secondMillis) {
    /**
     * The pattern families the screen edits, with millisecond timing on the
     * time-based ones. {@link #REACTIVE} fades on keypress.
     */
    public enum Kind {
        /**
         * The pair flag answers needsSecondary: SOLID is the only single-colour kind.
         */
        SOLID("solid", false),
        BLINK("blink", true),
        BREATHE("breathe", true),
        REACTIVE("reactive", true);
        private final String json;
        private final boolean pair;

        Kind(String json, boolean pair) {
            this.json = json;
            this.pair = pair;
        }

        /**
         * The lowercase string is the saved form, so renaming a constant keeps files readable, but
         * changing the string does not.
         */
        @JsonValue
        public String json() {
            return json;
        }

        /**
         * Whether this pattern blends two colours.
         */
        public boolean needsSecondary() {
            return pair;
        }
    }

    public KeyEffect {
        // A null kind falls back to SOLID and a null primary to black. Negative times clamp to 0,
        // so -5 becomes 0.
        kind = kind == null ? Kind.SOLID : kind;
        primary = primary == null ? ColorRef.fixed(KeyColor.OFF) : primary;
        if (firstMillis < 0) {
            firstMillis = 0;
        }
        if (secondMillis < 0) {
            secondMillis = 0;
        }
    }

    /**
     * A constant colour — the migration of every group written before effects
     * existed.
     */
    public static KeyEffect solid(final ColorRef colour) {
        return new KeyEffect(Kind.SOLID, colour, null, 0, 0);
    }

    /**
     * The second blend colour, falling back to the primary — a solid's partner.
     */
    public ColorRef secondaryOrPrimary() {
        return secondary == null ? primary : secondary;
    }

    /**
     * This effect as {@code wanted}. Same kind is {@code this}; a solid drops
     * its second colour, while the other kinds keep the current second colour
     * or get black when there is none. The time fields are seeded with
     * per-kind defaults.
     */
    public KeyEffect asKind(final Kind wanted) {
        if (wanted == kind) {
            return this;
        }
        // Black is used only when a second colour is missing and the new kind blends two.
        ColorRef second = secondary != null ? secondary : ColorRef.fixed(KeyColor.OFF);
        //noinspection SwitchOnEnum
        return switch (wanted) {
            // Times from the old kind are discarded. The defaults are blink 500/500, a breathe
            // cycle of 2000, and reactive fade in 0 and fade out 250.
            case SOLID -> new KeyEffect(wanted, primary, null, 0, 0);
            case BLINK -> new KeyEffect(wanted, primary, second, 500, 500);
            case BREATHE -> new KeyEffect(wanted, primary, second, 2000, 0);
            case REACTIVE -> new KeyEffect(wanted, primary, second, 0, 250);
        };
    }

    public KeyEffect withPrimary(final ColorRef value) {
        return new KeyEffect(kind, value, secondary, firstMillis, secondMillis);
    }

    public KeyEffect withSecondary(final @Nullable ColorRef value) {
        return new KeyEffect(kind, primary, value, firstMillis, secondMillis);
    }

    /**
     * Primary and secondary exchanged — the timing stays as it is.
     */
    public KeyEffect swapped() {
        // With no secondary, the primary stays the same and the secondary becomes a copy of it.
        return new KeyEffect(kind, secondaryOrPrimary(), primary, firstMillis, secondMillis);
    }

    /**
     * Negative values are clamped to 0 by the constructor.
     */
    public KeyEffect withTimes(final int first, final int second) {
        return new KeyEffect(kind, primary, secondary, first, second);
    }

    /**
     * The caption over the first spinner, or null when that kind has no first
     * timing.
     */
    public @Nullable String firstLabel() {
        //noinspection SwitchOnEnum
        return switch (kind) {
            // A null label marks a time field this kind doesn't use; asKind sets those fields to
            // 0.
            case SOLID -> null;
            case BLINK -> "First colour (ms)";
            case BREATHE -> "Cycle (ms)";
            case REACTIVE -> "Fade in (ms)";
        };
    }

    /**
     * The caption over the second spinner, or null when none.
     */
    public @Nullable String secondLabel() {
        //noinspection SwitchOnEnum
        return switch (kind) {
            case SOLID, BREATHE -> null;
            case BLINK -> "Second colour (ms)";
            case REACTIVE -> "Fade out (ms)";
        };
    }
}
