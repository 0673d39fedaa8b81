package pro.brilano.keyboardstudio.model.profile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The colored battery indicator: a color per charge tier. Stops are kept sorted
 * highest first -- the first one whose threshold the level meets wins.
 */
public record BatteryIndicator(List<Stop> stops,
                               /** An optional color for when running on battery; null for none. */
                               @Nullable KeyColor onBattery) {
    /** The most tiers stored. */
    public static final int MAX_STOPS = 6;

    /** At {@code atLeast} percent charge and above, use this color. */
    public record Stop(int atLeast, KeyColor color) { }

    /**
     * keyId is accepted but not stored, and onBattery starts null.
     */
    public BatteryIndicator(final @Nullable Integer keyId, final @Nullable List<Stop> stops) {
        this(stops, null);
    }

    public BatteryIndicator(final List<Stop> stops) {
        this(stops, null);
    }

    /** Validating constructor: tiers sorted highest first, at most {@link #MAX_STOPS}. */
    public BatteryIndicator {
        // Null stops become empty. Sorting highest first lets colorFor return the first match. The
        // cap keeps the six highest thresholds and drops the lowest. The sort is stable, so for
        // equal thresholds the first given wins.
        List<Stop> sorted = new ArrayList<>(stops == null ? List.of() : stops);
        sorted.sort(Comparator.comparingInt(Stop::atLeast).reversed());
        stops = List.copyOf(sorted.size() > MAX_STOPS ? sorted.subList(0, MAX_STOPS) : sorted);
    }

    /** The tiers a new keyboard starts with: five of them, from 100% down to 0%. */
    public static BatteryIndicator defaults() {
        // The lowest tier is 0, so every non-negative level gets a color.
        return new BatteryIndicator(List.of(
                new Stop(100, new KeyColor(170, 255, null)),
                new Stop(90, new KeyColor(85, 255, null)),
                new Stop(50, new KeyColor(43, 255, null)),
                new Stop(25, new KeyColor(21, 255, null)),
                new Stop(0, new KeyColor(0, 255, null))));
    }

    public BatteryIndicator withStops(final List<Stop> value) {
        return new BatteryIndicator(value, onBattery);
    }

    public BatteryIndicator withOnBattery(final @Nullable KeyColor value) {
        return new BatteryIndicator(stops, value);
    }

    /** The tier a charge level falls into, or null below every threshold. */
    public @Nullable KeyColor colorFor(final int percent) {
        // With the defaults, 95 gets the 90 tier, 100 gets the 100 tier, and -1 gets null.
        for (Stop stop : stops) {
            if (percent >= stop.atLeast()) {
                return stop.color();
            }
        }
        return null;
    }
}
