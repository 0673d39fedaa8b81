package pro.brilano.keyboardstudio.ui;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.Binding;
import pro.brilano.keyboardstudio.model.profile.Macro;
import pro.brilano.keyboardstudio.model.profile.Profile;

/**
 * Short on-key face labels for QMK keycodes. The common codes are mapped explicitly, falling back
 * to a prettified version of the name.
 */
public final class KeycodeLabels {

    /**
     * Filled only by the static block below. A later put for the same code replaces the earlier
     * label.
     */
    private static final Map<String, String> LABELS = new HashMap<>();

    static {
        put("KC_ESCAPE", "Esc");
        put("KC_ENTER", "Enter");
        put("KC_BACKSPACE", "Bksp");
        put("KC_TAB", "Tab");
        put("KC_SPACE", "Space");
        put("KC_CAPS_LOCK", "Caps");
        put("KC_LEFT_SHIFT", "Shift");
        put("KC_RIGHT_SHIFT", "Shift");
        put("KC_LEFT_CTRL", "Ctrl");
        put("KC_RIGHT_CTRL", "Ctrl");
        put("KC_LEFT_ALT", "Alt");
        put("KC_RIGHT_ALT", "AltGr");
        put("KC_LEFT_GUI", "Win");
        put("KC_RIGHT_GUI", "Win");
        put("KC_APPLICATION", "Menu");
        put("KC_LEFT", "←");
        put("KC_RIGHT", "→");
        put("KC_UP", "↑");
        put("KC_DOWN", "↓");
        put("KC_HOME", "Home");
        put("KC_END", "End");
        put("KC_PAGE_UP", "PgUp");
        put("KC_PAGE_DOWN", "PgDn");
        put("KC_INSERT", "Ins");
        put("KC_DELETE", "Del");
        put("KC_PRINT_SCREEN", "PrtSc");
        put("KC_SCROLL_LOCK", "ScrLk");
        put("KC_PAUSE", "Pause");
        put("KC_NUM_LOCK", "Num");
        put("KC_MEDIA_PLAY_PAUSE", "Play");
        put("KC_MEDIA_PREV_TRACK", "Prev");
        put("KC_MEDIA_NEXT_TRACK", "Next");
        put("KC_MEDIA_STOP", "Stop");
        put("KC_AUDIO_MUTE", "Mute");
        put("KC_AUDIO_VOL_UP", "Vol+");
        put("KC_AUDIO_VOL_DOWN", "Vol-");
        put("KC_BRIGHTNESS_UP", "Bri+");
        put("KC_BRIGHTNESS_DOWN", "Bri-");
        // Under-glow (RGB) lighting keys get short names instead of the prettified identifier.
        put("QK_UNDERGLOW_TOGGLE", "RGB");
        put("QK_UNDERGLOW_MODE_NEXT", "RGB▶");
        put("QK_UNDERGLOW_MODE_PREVIOUS", "RGB◀");
        put("QK_UNDERGLOW_VALUE_UP", "RGB+");
        put("QK_UNDERGLOW_VALUE_DOWN", "RGB-");
        put("QK_UNDERGLOW_HUE_UP", "Hue+");
        put("QK_UNDERGLOW_HUE_DOWN", "Hue-");
        put("QK_UNDERGLOW_SATURATION_UP", "Sat+");
        put("QK_UNDERGLOW_SATURATION_DOWN", "Sat-");
        put("QK_UNDERGLOW_SPEED_UP", "Spd+");
        put("QK_UNDERGLOW_SPEED_DOWN", "Spd-");
        for (int i = 1; i <= 24; i++) {
            put("KC_F" + i, "F" + i);
        }
        for (int i = 0; i <= 9; i++) {
            put("KC_KP_" + i, String.valueOf(i));
        }
        put("KC_KP_DOT", ".");
        put("KC_KP_SLASH", "/");
        put("KC_KP_ASTERISK", "*");
        put("KC_KP_MINUS", "-");
        put("KC_KP_PLUS", "+");
        put("KC_KP_ENTER", "Enter");
        put("KC_KP_EQUAL", "=");
        // Keys whose glyph differs on a French AZERTY layout are labelled with the AZERTY character
        // produced by that (QWERTY-named) keycode.
        put("KC_Q", "A");
        // For example, KC_A sits where AZERTY has Q, so its face shows "Q".
        put("KC_A", "Q");
        put("KC_W", "Z");
        put("KC_Z", "W");
        put("KC_M", ",");
        put("KC_SEMICOLON", "M");
        put("KC_COMMA", ";");
        put("KC_DOT", ":");
        put("KC_SLASH", "!");
        put("KC_QUOTE", "ù");
        put("KC_LEFT_BRACKET", "^");
        put("KC_RIGHT_BRACKET", "$");
        put("KC_GRAVE", "²");
        put("KC_MINUS", ")");
        put("KC_EQUAL", "=");
        put("KC_NONUS_HASH", "*");
        put("KC_NONUS_BACKSLASH", "<");
        // The digit row shows the unshifted AZERTY character for KC_0 .. KC_9.
        String[] digitRow = {"à", "&", "é", "\"", "'", "(", "-", "è", "_", "ç"};
        // Index i gives the label for KC_i. For example, KC_0 shows "à" and KC_2 shows "é".
        for (int i = 0; i <= 9; i++) {
            put("KC_" + i, digitRow[i]);
        }
    }

    private static void put(final String code, final String label) {
        LABELS.put(code, label);
    }

    private KeycodeLabels() {
    }

    /** Short face label for a binding, resolving macro names and layer cells. */
    public static String label(final @Nullable Binding binding, final Profile profile) {
        if (binding == null) {
            return "";
        }
        return switch (binding.type()) {
            case KEYCODE -> forCode(binding.code());
            // Shows the first macro whose id matches, cut to 7 characters ("Screenshot" becomes
            // "Screens"). If no macro matches, the label is "Macro".
            case MACRO -> profile.macros().stream()
                    .filter(m -> m.id().equals(binding.macroId()))
                    .map(Macro::name)
                    .map(n -> n.length() > 7 ? n.substring(0, 7) : n)
                    .findFirst()
                    .orElse("Macro");
            // The target layer number is appended to the mode, so a momentary switch to layer 2
            // shows "MO2".
            case LAYER -> switch (binding.layer().mode()) {
                case MOMENTARY -> "MO" + binding.layer().target();
                case TOGGLE -> "TG" + binding.layer().target();
                case GOTO -> "TO" + binding.layer().target();
            };
            // Advanced behaviours show their id.
            case ADVANCED -> "⚡" + (binding.advancedId() == null ? "" : binding.advancedId());
            // Empty and transparent cells have no face label.
            case NONE, TRANSPARENT -> "";
        };
    }

    /** Short face label for a raw QMK keycode id. */
    public static String forCode(final @Nullable String code) {
        if (code == null) {
            return "";
        }
        // The explicit table wins over the fallbacks below, so mapped letters such as KC_Q keep
        // their AZERTY label.
        String known = LABELS.get(code);
        if (known != null) {
            return known;
        }
        // Single-character codes such as KC_B show just that character; other codes drop their
        // KC_/QK_ prefix and are shortened.
        if (code.length() == 4 && code.startsWith("KC_")) {
            return code.substring(3);
        }
        // Codes without a KC_ or QK_ prefix are kept whole before shortening.
        String n = code.startsWith("KC_") || code.startsWith("QK_") ? code.substring(3) : code;
        // Underscores become spaces before the cut, so spaces count toward the 7 characters. For
        // example, "KC_LANGUAGE_1" gives "LANGUAGE 1" and then "LANGUAG".
        n = n.replace('_', ' ');
        return n.length() > 7 ? n.substring(0, 7) : n;
    }
}
