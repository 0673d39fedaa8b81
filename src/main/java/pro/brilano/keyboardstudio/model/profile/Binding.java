package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonValue;

import org.jspecify.annotations.Nullable;

/**
 * What one key does: a key code, a macro, a layer action, an advanced action, nothing,
 * or whatever the layer beneath does.
 */
public record Binding(Type type,           /** key code name, if type == KEYCODE */
                      @Nullable String code,           /** macro name, if type == MACRO */
                      @Nullable String macroId,        /** layer action, if type == LAYER */
                      @Nullable LayerAction layer,      /** advanced action id, if type == ADVANCED */
                      @Nullable Integer advancedId) {
    /** A binding without an advanced action. */
    public Binding(final Type type, final @Nullable String code, final @Nullable String macroId,
                   final @Nullable LayerAction layer) {
        // advancedId is left null, which is what every non-ADVANCED binding carries.
        this(type, code, macroId, layer, null);
    }

    /**
     * The factories below set only the field that matches the type, and leave the others null.
     */
    public enum Type {
        /** Use the binding of the layer beneath -- like QMK KC_TRNS. */
        TRANSPARENT("transparent"),
        /** Do nothing -- like QMK KC_NO. */
        NONE("none"),
        /** A key code. */
        KEYCODE("keycode"),
        /** A macro. */
        MACRO("macro"),
        /** A layer action. */
        LAYER("layer"),
        /** An advanced action (id into {@link AdvancedAction}). */
        ADVANCED("advanced");

        /** The name it's written under in the profile file. */
        private final String json;

        Type(final String json) {
            this.json = json;
        }

        /**
         * The profile file stores this name, not the constant name.
         */
        @JsonValue
        public String json() {
            return json;
        }
    }

    /**
     * target is the index of a layer, and mode decides how long the switch lasts.
     */
    public record LayerAction(int target,  /** The target layer. */
                              Mode mode) {
        public enum Mode {
            /** Hold to stay there -- like QMK MO(). */
            MOMENTARY("momentary"),
            /** Click to pin, click again to return -- like QMK TG(). */
            TOGGLE("toggle"),
            /** Click to go there -- like QMK TO(). */
            GOTO("goto");

            private final String json;

            Mode(final String name) {
                json = name;
            }

            /**
             * As with Type, the json name is the stored form, so changing it breaks existing
             * profiles.
             */
            @JsonValue
            public String json() {
                return json;
            }
        }
    }

    /** Inherits from the layer beneath. */
    public static final Binding TRANSPARENT = new Binding(Type.TRANSPARENT, null, null, null);

    /** Disabled. */
    public static final Binding NONE = new Binding(Type.NONE, null, null, null);

    /** Key. */
    public static Binding keycode(final String code) {
        // Only code is set, and the other fields are null.
        return new Binding(Type.KEYCODE, code, null, null);
    }

    /** Macro. */
    public static Binding macro(final String macroId) {
        return new Binding(Type.MACRO, null, macroId, null);
    }

    /** Layer. */
    public static Binding layer(final int target, final LayerAction.Mode mode) {
        return new Binding(Type.LAYER, null, null, new LayerAction(target, mode));
    }

    /** Advanced action. */
    public static Binding advanced(final int id) {
        // Only advancedId is set. It refers to AdvancedAction.id, not to a list position.
        return new Binding(Type.ADVANCED, null, null, null, id);
    }

    /** Whether this key inherits from the layer beneath. */
    public boolean inherits() {
        // NONE does not inherit: it stops the lookup, while TRANSPARENT falls through to the layer
        // beneath.
        return type == Type.TRANSPARENT;
    }
}
