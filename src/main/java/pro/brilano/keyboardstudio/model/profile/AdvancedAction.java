package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * An advanced action: run something -- open a URL, run a command, or cycle through states
 * at press time -- and optionally, right after, refresh what its effect may have touched.
 * A key's binding refers to it by id.
 *
 * <p>Two modes: stateless ({@link Kind#URL} / {@link Kind#COMMAND}) and a state machine
 * ({@link Kind#CYCLE}).
 */
public record AdvancedAction(int id, String name, Kind kind, String target,
                             List<Integer> refreshes,
                             /** For {@link Kind#CYCLE}: the script that says what state the machine is in. */
                             @Nullable Integer readsScriptId,
                             /** For {@link Kind#CYCLE}: the ordered states the machine steps through. */
                             List<Step> steps) {
    /** The most advanced actions stored. */
    public static final int MAX = 32;

    /**
     * The json names are what profile files store. Renaming a constant does not change the file
     * format, but changing a json name does.
     */
    public enum Kind {
        URL("url"), COMMAND("command"), CYCLE("cycle");

        private final String json;

        Kind(final String name) {
            json = name;
        }

        @JsonValue
        public String json() {
            return json;
        }
    }

    /** One state of a {@link Kind#CYCLE} machine, and what pressing in it runs. */
    public record Step(String state, String command) {
    }

    /** Canonical construction: tolerate null lists. */
    public AdvancedAction {
        // Null lists become empty, and the rest are copied into immutable lists. List.copyOf
        // throws on null elements.
        refreshes = refreshes == null ? List.of() : List.copyOf(refreshes);
        steps = steps == null ? List.of() : List.copyOf(steps);
    }

    /** A stateless action -- no refreshes, no cycle steps. */
    public AdvancedAction(final int id, final String name, final Kind kind, final String target) {
        // Stateless actions read no script, so readsScriptId is null.
        this(id, name, kind, target, List.of(), null, List.of());
    }

    /** A stateless action with these refreshes. */
    public AdvancedAction(final int id, final String name, final Kind kind, final String target,
                          final List<Integer> refreshes) {
        this(id, name, kind, target, refreshes, null, List.of());
    }

    /**
     * The step after the given state, or the first step when the state is null or not one
     * of the machine's states. Null when the machine has no steps.
     */
    public @Nullable Step nextAfter(final @Nullable String state) {
        if (steps.isEmpty()) {
            return null;
        }
        if (state != null) {
            String trimmed = state.trim();
            // Both sides are trimmed and compared ignoring case. The modulo wraps the last step
            // back to the first. With steps [on, off], state "OFF " returns "on".
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).state().trim().equalsIgnoreCase(trimmed)) {
                    return steps.get((i + 1) % steps.size());
                }
            }
        }
        // A null state, or one that matches no step, starts the cycle at its first step.
        return steps.getFirst();
    }

    /** The action's one-line gist, for a key's label. */
    public String summary() {
        // Non-cycle actions show their target. A cycle shows its states joined by arrows, for
        // example "on → off".
        if (kind != Kind.CYCLE) {
            return target;
        }
        return steps.isEmpty()
                ? "click to set"
                : String.join(" \u2192 ", steps.stream().map(Step::state).toList());
    }

    public AdvancedAction withName(final String value) {
        return new AdvancedAction(id, value, kind, target, refreshes,
                                  readsScriptId, steps);
    }

    public AdvancedAction withKind(final Kind value) {
        return new AdvancedAction(id, name, value, target, refreshes,
                                  readsScriptId, steps);
    }

    public AdvancedAction withTarget(final String value) {
        return new AdvancedAction(id, name, kind, value, refreshes,
                                  readsScriptId, steps);
    }

    public AdvancedAction withRefreshes(final List<Integer> value) {
        return new AdvancedAction(id, name, kind, target, value,
                                  readsScriptId, steps);
    }

    /**
     * This always makes the action a CYCLE and keeps the existing target.
     */
    public AdvancedAction withCycle(final @Nullable Integer readsScriptId, final List<Step> steps) {
        return new AdvancedAction(id, name, Kind.CYCLE, target, refreshes, readsScriptId, steps);
    }
}
