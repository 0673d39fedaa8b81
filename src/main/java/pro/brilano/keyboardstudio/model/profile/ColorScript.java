package pro.brilano.keyboardstudio.model.profile;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * A lighting script: an external command polled every {@code pollSeconds}, whose output
 * is matched against the values the user listed; color groups map those values to colors.
 */
public record ColorScript(int id, String name, String command, int pollSeconds,
                          /** The values groups color by, in the order they were listed. */
                          List<String> values) {
    /** The most scripts stored. */
    public static final int MAX = 32;

    /** The poll interval a new script starts with. */
    public static final int DEFAULT_POLL_SECONDS = 10;

    /** A case as older profiles stored it: the output, and the color it selected. */
    public record LegacyCase(@Nullable String output, @Nullable KeyColor color) {
    }

    /** Canonical construction: tolerate null lists and negative polls. */
    public ColorScript {
        // Null values become empty, and a negative poll becomes 0. Zero itself is kept.
        values = values == null ? List.of() : List.copyOf(values);
        if (pollSeconds < 0) {
            pollSeconds = 0;
        }
    }

    /** Also reads older profiles, which stored cases instead of values. */
    @JsonCreator
    static ColorScript fromJson(@JsonProperty("id") final int id,
                                @JsonProperty("name") final String name,
                                @JsonProperty("command") final String command,
                                @JsonProperty("pollSeconds") final int pollSeconds,
                                @JsonProperty("values") final @Nullable List<String> values,
                                @JsonProperty("cases") final @Nullable List<LegacyCase> cases) {
        // Older cases are read only when "values" is absent. Their colors are dropped, and so are
        // blank or null outputs.
        if (values == null && cases != null) {
            List<String> lifted = new ArrayList<>();
            for (LegacyCase c : cases) {
                if (c.output() != null && !c.output().isBlank()) {
                    lifted.add(c.output());
                }
            }
            return new ColorScript(id, name, command, pollSeconds, lifted);
        }
        return new ColorScript(id, name, command, pollSeconds, values);
    }

    /** The position of an output in the listed values, or -1 when it isn't one of them. */
    public int indexOf(final @Nullable String output) {
        if (output == null) {
            return -1;
        }
        // Matching uses normal() and ignores case. When values repeat, the first index is
        // returned.
        String wanted = normal(output);
        for (int i = 0; i < values.size(); i++) {
            if (normal(values.get(i)).equalsIgnoreCase(wanted)) {
                return i;
            }
        }
        return -1;
    }

    /** The form an output takes before matching: BOM gone, spaces trimmed away. */
    public static String normal(final String text) {
        // Every U+FEFF is removed, not just a leading one. trim() strips characters up to U+0020,
        // so " on\n" becomes "on".
        return text.replace("\uFEFF", "").trim();
    }

    /** The short form for compact controls: the name's first eight characters. */
    public String shortName() {
        // The cut counts UTF-16 units: "  Temperature " becomes "Temperat".
        String trimmed = name.trim();
        return trimmed.length() > 8 ? trimmed.substring(0, 8) : trimmed;
    }

    public ColorScript withName(final String value) {
        return new ColorScript(id, value, command, pollSeconds, values);
    }

    public ColorScript withCommand(final String value) {
        return new ColorScript(id, name, value, pollSeconds, values);
    }

    public ColorScript withPollSeconds(final int value) {
        return new ColorScript(id, name, command, value, values);
    }

    public ColorScript withValues(final List<String> value) {
        return new ColorScript(id, name, command, pollSeconds, value);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example the Turkish
        // dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }
}
