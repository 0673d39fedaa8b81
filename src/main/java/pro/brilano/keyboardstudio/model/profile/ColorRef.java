package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Where the color of one key comes from -- not necessarily something fixed.
 *
 * <ul>
 *   <li>{@link Source#FIXED}: use the static color.</li>
 *   <li>{@link Source#SCRIPT}: pick a ref by the script's output, with a fallback for
 *       unlisted values and one for when the script gives no answer.</li>
 *   <li>{@link Source#BATTERY}: the battery indicator, with a fallback color.</li>
 *   <li>{@link Source#TRANSPARENT}: nothing; leave what is underneath.</li>
 * </ul>
 */
public record ColorRef(Source source,
                       @Nullable KeyColor color,
                       @Nullable Integer scriptId,
                       @Nullable Map<String, ColorRef> when,
                       @Nullable ColorRef otherwise,
                       @Nullable ColorRef silent) {
    /** Where a color comes from. */
    public enum Source {
        /**
         * The json names are the stored form in profile files.
         */
        FIXED("fixed"), SCRIPT("script"), BATTERY("battery"),
        /** Paint nothing here: leave whatever is underneath. */
        TRANSPARENT("transparent");

        /** The name it's written under in the profile file. */
        private final String json;

        Source(final String name) {
            json = name;
        }

        @JsonValue
        public String json() {
            return json;
        }
    }

    /** Canonical constructor: a null source means FIXED; fields the source doesn't use are cleared. */
    public ColorRef {
        // Fields the source does not use are cleared. Record equality compares every field, so two
        // refs differ only in what their source actually uses.
        source = source == null ? Source.FIXED : source;
        if (source == Source.SCRIPT) {
            // Nested scripts are flattened here, so each script ref is built already flat and one
            // level of terminal() is always enough.
            color = null;
            // A case, fallback or silent that is itself a script collapses to that script's
            // silent, so nothing downstream of a script is another script.
            Map<String, ColorRef> cases = new LinkedHashMap<>();
            if (when != null) {
                when.forEach((value, ref) -> cases.put(value, terminal(ref)));
            }
            // A fresh LinkedHashMap keeps the cases in insertion order. The wrapper makes the map
            // read-only.
            when = Collections.unmodifiableMap(cases);
            // silent is settled before otherwise because otherwise defaults to it. script(3) ends
            // with both as underneath().
            silent = silent == null ? underneath() : terminal(silent);
            otherwise = otherwise == null ? silent : terminal(otherwise);
        } else {
            // Non-script refs carry no script id, cases, fallback or silent.
            scriptId = null;
            when = null;
            otherwise = null;
            silent = null;
        }
    }

    /** What a ref flattens to: a script becomes its own silent. */
    private static ColorRef terminal(final ColorRef ref) {
        // This assumes ref is not null. A script's silent is never null and never a script, so the
        // result is always a non-script ref.
        return ref.source == Source.SCRIPT ? ref.silent : ref;
    }

    /** A fixed color. */
    public static ColorRef fixed(final KeyColor color) {
        return new ColorRef(Source.FIXED, color, null, null, null, null);
    }

    /** A script with no cases yet; its silent and fallback leave what is underneath. */
    public static ColorRef script(final int scriptId) {
        // Both silent and fallback become underneath(), so the key shows what is below it until a
        // case is added.
        return new ColorRef(Source.SCRIPT, null, scriptId, null, null, null);
    }

    /** A script whose silent answer and fallback are both this fixed color. */
    public static ColorRef script(final int scriptId, final KeyColor fallback) {
        // The silent answer and the fallback share one fixed ref.
        ColorRef rest = fixed(fallback);
        return new ColorRef(Source.SCRIPT, null, scriptId, null, rest, rest);
    }

    /** Battery-powered coloring. */
    public static ColorRef battery(final KeyColor fallback) {
        // The color is the fallback kept alongside the battery indicator.
        return new ColorRef(Source.BATTERY, fallback, null, null, null, null);
    }

    /** Nothing at all -- see {@link Source#TRANSPARENT}. */
    public static ColorRef underneath() {
        return new ColorRef(Source.TRANSPARENT, null, null, null, null, null);
    }

    /** Whether this ref leaves the key alone. */
    @JsonIgnore
    public boolean inherits() {
        return source == Source.TRANSPARENT;
    }

    /** Whether this ref is driven by a script. */
    @JsonIgnore
    public boolean isScript() {
        return source == Source.SCRIPT;
    }

    /**
     * The ref to paint for a script's answer: this ref when it isn't a script, the silent
     * one when the script hasn't answered, else the matching case or the fallback.
     */
    public ColorRef resolve(final @Nullable String value, final boolean answered) {
        // The result is never null and never a script, because the constructor filled and
        // flattened silent, otherwise and every case.
        if (source != Source.SCRIPT) {
            return this;
        }
        if (!answered) {
            return silent;
        }
        ColorRef found = caseOf(value);
        return found == null ? otherwise : found;
    }

    /** The ref one of this script's outputs is routed to, or null when no case matches. */
    public @Nullable ColorRef caseOf(final @Nullable String value) {
        // Keys and value are both normalized and compared ignoring case, so "ON\n" matches "on".
        // When two keys normalize alike, the first inserted wins.
        if (value == null || when == null) {
            return null;
        }
        String wanted = ColorScript.normal(value);
        for (var entry : when.entrySet()) {
            if (ColorScript.normal(entry.getKey()).equalsIgnoreCase(wanted)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** The single color to paint when one is needed with no script at hand. */
    @JsonIgnore
    public KeyColor colorOrBlack() {
        // silent is never a script, so this recursion goes exactly one level deep.
        if (source == Source.SCRIPT) {
            // The only answer known without running the script is the silent one.
            return silent.colorOrBlack();
        }
        // Transparent refs, or refs with no color, give black.
        return color == null ? KeyColor.OFF : color;
    }

    /**
     * The color to show without running anything: the static color for fixed and battery
     * refs, null for script and transparent ones.
     */
    @JsonIgnore
    public @Nullable KeyColor displayColor() {
        // This switch expression has no default, so adding a Source constant will not compile
        // until it gets a case here.
        return switch (source) {
            case FIXED, BATTERY -> color;
            case SCRIPT, TRANSPARENT -> null;
        };
    }

    /** This ref, with its static color changed. */
    public ColorRef withColor(final KeyColor value) {
        return new ColorRef(source, value, scriptId, when, otherwise, silent);
    }

    /** This ref under another source, keeping its color. */
    public ColorRef withSource(final Source value) {
        // The same source returns this unchanged, so a script keeps its cases.
        if (value == source) {
            return this;
        }
        // A change of source drops cases, fallback and silent. A script turned fixed takes its
        // silent's color, because a script's color is null. A non-script turned script gets a null
        // scriptId.
        return new ColorRef(value, color == null ? colorOrBlack() : color,
                value == Source.SCRIPT ? scriptId : null, null, null, null);
    }

    /**
     * This ref, running the given script. The cases, fallback and silent are kept only when
     * it was already running that same script.
     */
    public ColorRef withScript(final @Nullable Integer value) {
        // Changing the script, or turning a non-script into one, starts over with no cases and a
        // silent of underneath().
        boolean same = source == Source.SCRIPT && Objects.equals(value, scriptId);
        return new ColorRef(Source.SCRIPT, null, value,
                same ? when : null, same ? otherwise : null, same ? silent : null);
    }

    /** This ref, with one output routed to the given ref. */
    public ColorRef withCase(final String value, final ColorRef ref) {
        // This forces SCRIPT. An equal key keeps its place. Keys that differ only in case or
        // spaces become separate entries, and caseOf sees only the first.
        var cases = new LinkedHashMap<>(when == null ? Map.<String, ColorRef>of() : when);
        cases.put(value, ref);
        return new ColorRef(Source.SCRIPT, null, scriptId, cases, otherwise, silent);
    }

    /** This ref, with its fallback rerouted -- an unlisted value follows it. */
    public ColorRef withOtherwise(final ColorRef ref) {
        // Like withCase, this turns any ref into a script.
        return new ColorRef(Source.SCRIPT, null, scriptId, when, ref, silent);
    }

    /** This ref, with what shows while the script gives no answer rerouted. */
    public ColorRef withSilent(final ColorRef ref) {
        return new ColorRef(Source.SCRIPT, null, scriptId, when, otherwise, ref);
    }
}
