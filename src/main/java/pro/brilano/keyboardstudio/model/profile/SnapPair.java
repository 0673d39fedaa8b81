package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A quick-snap pair: two keys and the rule that resolves a press of both.
 */
public record SnapPair(String keyA, String keyB, Type type) {
    /**
     * A snap pair's resolution rule.
     */
    public enum Type {
        /**
         * The JSON strings are the saved form. Constant names can change, but changing a string
         * stops existing files from reading.
         */
        LAST_INPUT("last-input"), FIRST_KEY("first-key"), SECOND_KEY("second-key"), NEUTRAL("neutral");
        private final String json;

        Type(String json) {
            this.json = json;
        }

        @JsonValue
        public String json() {
            return json;
        }
    }
}
