/*
 * Builds, once at class load, a fixed catalog of keycode names in eight named sections and returns
 * that same list to every caller. Loops generate the regular runs (letters, digits, function keys,
 * keypad digits), and literal lists hold the rest. Every list is unmodifiable, so no caller can
 * change the shared catalog.
 */
package pro.brilano.keyboardstudio.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * The remappable keycodes offered by the keycode picker, grouped into named sections.
 */
public final class KeycodeCatalog {

    /** A named group of keycodes. */
    public record Section(String name, List<String> codes) {
    }

    /**
     * Initialized once when the class loads, so sections() never rebuilds the lists.
     */
    private static final List<Section> SECTIONS = build();

    private KeycodeCatalog() {
    }

    /** The sections, in display order. */
    public static List<Section> sections() {
        // Returns the shared instance rather than a copy, which is possible because it cannot be
        // modified.
        return SECTIONS;
    }

    private static List<Section> build() {
        List<String> letters = new ArrayList<>();
        // Increments a char, giving 26 codes from KC_A to KC_Z in alphabetical order.
        for (char c = 'A'; c <= 'Z'; c++) {
            letters.add("KC_" + c);
        }

        List<String> symbols = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            symbols.add("KC_" + i);
        }
        // Added after the 1..9 loop so the section reads KC_1 … KC_9 and then KC_0, like a
        // keyboard's number row.
        symbols.add("KC_0");
        symbols.addAll(List.of(
                "KC_MINUS", "KC_EQUAL", "KC_LEFT_BRACKET", "KC_RIGHT_BRACKET",
                "KC_NONUS_HASH", "KC_SEMICOLON", "KC_QUOTE", "KC_GRAVE",
                "KC_COMMA", "KC_DOT", "KC_SLASH", "KC_NONUS_BACKSLASH"));

        List<String> function = new ArrayList<>();
        // Generates only KC_F1 to KC_F12.
        for (int i = 1; i <= 12; i++) {
            function.add("KC_F" + i);
        }

        List<String> numpad = new ArrayList<>();
        numpad.add("KC_NUM_LOCK");
        // Keypad digits come after KC_NUM_LOCK in ascending order, KC_KP_0 to KC_KP_9.
        for (int i = 0; i <= 9; i++) {
            numpad.add("KC_KP_" + i);
        }
        numpad.addAll(List.of("KC_KP_DOT", "KC_KP_SLASH", "KC_KP_ASTERISK", "KC_KP_MINUS",
                "KC_KP_PLUS", "KC_KP_ENTER", "KC_KP_EQUAL"));

        // List.copyOf gives unmodifiable copies of the mutable builder lists. The order of the
        // sections here is the display order that sections() returns.
        return List.of(
                new Section("Letters", List.copyOf(letters)),
                new Section("Digits & symbols", List.copyOf(symbols)),
                new Section("Control", List.of(
                        "KC_ESCAPE", "KC_ENTER", "KC_BACKSPACE", "KC_TAB", "KC_SPACE",
                        "KC_CAPS_LOCK", "KC_LEFT_SHIFT", "KC_RIGHT_SHIFT",
                        "KC_LEFT_CTRL", "KC_RIGHT_CTRL", "KC_LEFT_ALT", "KC_RIGHT_ALT",
                        "KC_LEFT_GUI", "KC_RIGHT_GUI", "KC_APPLICATION")),
                new Section("Navigation", List.of(
                        "KC_LEFT", "KC_RIGHT", "KC_UP", "KC_DOWN",
                        "KC_INSERT", "KC_DELETE", "KC_HOME", "KC_END",
                        "KC_PAGE_UP", "KC_PAGE_DOWN", "KC_PRINT_SCREEN", "KC_SCROLL_LOCK", "KC_PAUSE")),
                new Section("Function", List.copyOf(function)),
                new Section("Numpad", List.copyOf(numpad)),
                new Section("Media", List.of(
                        "KC_MEDIA_PLAY_PAUSE", "KC_MEDIA_PREV_TRACK", "KC_MEDIA_NEXT_TRACK",
                        "KC_MEDIA_STOP", "KC_AUDIO_MUTE", "KC_AUDIO_VOL_UP", "KC_AUDIO_VOL_DOWN",
                        "KC_BRIGHTNESS_UP", "KC_BRIGHTNESS_DOWN")),
                new Section("Lighting", List.of(
                        "QK_UNDERGLOW_TOGGLE", "QK_UNDERGLOW_MODE_NEXT", "QK_UNDERGLOW_MODE_PREVIOUS",
                        "QK_UNDERGLOW_HUE_UP", "QK_UNDERGLOW_HUE_DOWN",
                        "QK_UNDERGLOW_SATURATION_UP", "QK_UNDERGLOW_SATURATION_DOWN",
                        "QK_UNDERGLOW_VALUE_UP", "QK_UNDERGLOW_VALUE_DOWN",
                        "QK_UNDERGLOW_SPEED_UP", "QK_UNDERGLOW_SPEED_DOWN"))
        );
    }
}
