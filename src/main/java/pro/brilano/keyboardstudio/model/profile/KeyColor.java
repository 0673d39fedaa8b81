package pro.brilano.keyboardstudio.model.profile;

import org.jspecify.annotations.Nullable;

/**
 * An authored per-key colour in HSV space (the value may be absent).
 */
public record KeyColor(int h, int s, @Nullable Integer v) {
    /**
     * A colour with hue and saturation and no value.
     */
    public static KeyColor of(final int h, final int s) {
        // A null value is distinct from 0; OFF sets an explicit 0.
        return new KeyColor(h, s, null);
    }

    /**
     * Black (HSV 0,0,0), leaving that key dark.
     */
    public static final KeyColor OFF = new KeyColor(0, 0, 0);
}
