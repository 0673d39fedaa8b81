package pro.brilano.keyboardstudio.model.profile;

import org.jspecify.annotations.Nullable;

/**
 * One physical keyboard's share of a profile: the hardware it belongs to and
 * the slice of settings that target that hardware (brightness, debounce,
 * timers, switch positions, lock indicator).
 */
public record DeviceEntry(String layoutId, String name, @Nullable DeviceSettings settings) {
    /** The entry's settings, or {@link DeviceSettings#empty()} when untouched. */
    public DeviceSettings settingsOrEmpty() {
        // A null value means the device was never touched; callers get all-null settings instead
        // of null.
        return settings == null ? DeviceSettings.empty() : settings;
    }

    /** A copy carrying {@code value} in place of the current settings. */
    public DeviceEntry withSettings(final @Nullable DeviceSettings value) {
        // layoutId stays the same, which is the key Profile.withDevice matches on.
        return new DeviceEntry(layoutId, name, value);
    }
}
