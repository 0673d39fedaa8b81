package pro.brilano.keyboardstudio.service;

import org.jspecify.annotations.Nullable;

/**
 * What the program remembers between runs, kept apart from the profiles.
 *
 * @param theme the name of the last chosen theme
 * @param window where the window was, so that it reopens there
 * @param view which top-level view was open
 * @param sash the position of the main divider
 * @param tab the tab that was in front
 * @param bottomSash the position of the bottom divider
 * @param maximized whether the window was maximized
 */
public record Settings(
        String theme,
        @Nullable WindowBounds window,
        @Nullable String view,
        @Nullable Integer sash,
        @Nullable Integer tab,
        @Nullable Integer bottomSash,
        @Nullable Boolean maximized) {

    /**
     * Screen position and size of the window, as saved.
     */
    public record WindowBounds(int x, int y, int width, int height) {}

    public static Settings defaults() {
        // Dark theme, with everything else unset, so the window opens at its own defaults.
        return new Settings("DARK", null, null, null, null, null, null);
    }

    /**
     * Each with-method returns a new record with one field changed. The original is never altered.
     */
    public Settings withTheme(final String value) {
        return new Settings(value, window, view, sash, tab, bottomSash, maximized);
    }

    public Settings withWindow(final WindowBounds value) {
        return new Settings(theme, value, view, sash, tab, bottomSash, maximized);
    }

    public Settings withView(final String value) {
        return new Settings(theme, window, value, sash, tab, bottomSash, maximized);
    }

    public Settings withSash(final int value) {
        return new Settings(theme, window, view, value, tab, bottomSash, maximized);
    }

    public Settings withTab(final int value) {
        return new Settings(theme, window, view, sash, value, bottomSash, maximized);
    }

    public Settings withBottomSash(final int value) {
        return new Settings(theme, window, view, sash, tab, value, maximized);
    }

    public Settings withMaximized(final boolean value) {
        return new Settings(theme, window, view, sash, tab, bottomSash, value);
    }

    /**
     * An unset value counts as not maximized.
     */
    public boolean isMaximized() {
        return Boolean.TRUE.equals(maximized);
    }

    public boolean isDark() {
        // Any theme other than LIGHT (ignoring case), including null, counts as dark.
        return !"LIGHT".equalsIgnoreCase(theme);
    }
}
