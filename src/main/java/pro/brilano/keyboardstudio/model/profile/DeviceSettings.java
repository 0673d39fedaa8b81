/*
 * Holds one keyboard's optional hardware settings as an immutable record in which null means
 * unset. Each with method builds a new record that replaces one setting, or one related pair, and
 * copies the rest unchanged, so callers can chain them starting from empty(). The debounce type is
 * an index into DEBOUNCE_TYPES, and the lock indicator colour is also read under an older JSON
 * name.
 */
package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonAlias;

import org.jspecify.annotations.Nullable;

/** Device-specific settings carried by one {@link DeviceEntry}. All optional. */
public record DeviceSettings(@Nullable Integer brightness, @Nullable Integer debounceType,
                             @Nullable Integer debounceTime, @Nullable Integer backlightOffSeconds,
                             @Nullable Integer autoSleepSeconds, @Nullable Integer switchPositionA,
                             @Nullable Integer switchPositionB,
                             @JsonAlias("capsIndicatorColor")
                             @Nullable KeyColor lockIndicatorColor) {
    /**
     * Debounce algorithm names, indexed by debounce type.
     */
    public static final String[] DEBOUNCE_TYPES = {"Sym defer global", "Sym defer per row",
            "Sym defer per key", "Sym eager per row", "Sym eager per key", "Asym eager defer per key", "None"};

    /**
     * Every field is null here, which is the value DeviceEntry.settingsOrEmpty falls back to when
     * an entry carries no settings.
     */
    public static DeviceSettings empty() {
        return new DeviceSettings(null, null, null, null, null, null, null, null);
    }

    public DeviceSettings withBrightness(final @Nullable Integer value) {
        return new DeviceSettings(value, debounceType, debounceTime, backlightOffSeconds, autoSleepSeconds,
                switchPositionA, switchPositionB, lockIndicatorColor);
    }

    /**
     * Type and time are set together, so passing null for one clears it even when the caller only
     * means to change the other.
     */
    public DeviceSettings withDebounce(final @Nullable Integer type, final @Nullable Integer time) {
        return new DeviceSettings(brightness, type, time, backlightOffSeconds, autoSleepSeconds, switchPositionA,
                switchPositionB, lockIndicatorColor);
    }

    public DeviceSettings withBacklightOff(final @Nullable Integer seconds) {
        return new DeviceSettings(brightness, debounceType, debounceTime, seconds, autoSleepSeconds, switchPositionA,
                switchPositionB, lockIndicatorColor);
    }

    public DeviceSettings withAutoSleep(final @Nullable Integer seconds) {
        return new DeviceSettings(brightness, debounceType, debounceTime, backlightOffSeconds, seconds, switchPositionA,
                switchPositionB, lockIndicatorColor);
    }

    /**
     * A null colour clears the lock indicator, leaving it unset as in empty().
     */
    public DeviceSettings withLockIndicator(final @Nullable KeyColor color) {
        return new DeviceSettings(brightness, debounceType, debounceTime, backlightOffSeconds, autoSleepSeconds,
                switchPositionA, switchPositionB, color);
    }

    /**
     * Both positions are replaced at once, so to change only one, pass the current value of the
     * other.
     */
    public DeviceSettings withSwitchPositions(final @Nullable Integer a, final @Nullable Integer b) {
        return new DeviceSettings(brightness, debounceType, debounceTime, backlightOffSeconds, autoSleepSeconds, a, b,
                lockIndicatorColor);
    }

    /**
     * Accept the old name too so profiles saved before the rename keep their
     * setting; only the new name is written back out.
     */
    @JsonAlias("capsIndicatorColor")
    @Override
    public @Nullable KeyColor lockIndicatorColor() {
        return lockIndicatorColor;
    }
}
