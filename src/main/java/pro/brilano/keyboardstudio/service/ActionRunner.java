package pro.brilano.keyboardstudio.service;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;

/**
 * Runs advanced actions when their key is pressed: opens a URL, runs a command, or steps a
 * cycle, then refreshes the scripts the action names. Blocking: callers run it off the event
 * thread.
 */
public final class ActionRunner {

    /** How long a command may take before it is left running on its own. */
    private static final long TIMEOUT_SECONDS = 20;

    /** What running an action did, or why it could not. */
    public record Outcome(boolean ok, String message) {}

    private final ColorScripts scripts;
    /** The state each cycle ran last, for cycles that read no script. */
    private final Map<Integer, String> lastState = new ConcurrentHashMap<>();

    /** @param scripts the scripts a cycle reads and an action refreshes */
    public ActionRunner(final ColorScripts scripts) {
        this.scripts = scripts;
    }

    /**
     * Splits a command line into its words: white space separates them, and double or single
     * quotes keep a word together (the quotes themselves are dropped).
     */
    public static List<String> split(final String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        // A quote pair may stand for an empty word, so "in a word" is tracked apart from its text.
        boolean inWord = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    /** Runs the action, then refreshes the scripts it names. */
    public Outcome run(final AdvancedAction action) {
        Outcome outcome = switch (action.kind()) {
            case URL -> open(action.target());
            case COMMAND -> command(action.target());
            case CYCLE -> cycle(action);
        };
        if (!action.refreshes().isEmpty()) {
            scripts.refresh(action.refreshes());
        }
        return new Outcome(outcome.ok(), action.name() + ": " + outcome.message());
    }

    private Outcome cycle(final AdvancedAction action) {
        String state;
        if (action.readsScriptId() != null) {
            ColorScripts.Reading reading = scripts.readingNow(action.readsScriptId());
            state = reading != null && reading.ok() ? reading.output() : null;
        } else {
            state = lastState.get(action.id());
        }
        AdvancedAction.Step step = action.nextAfter(state);
        if (step == null) {
            return new Outcome(false, "no states to step through");
        }
        Outcome ran = command(step.command());
        if (ran.ok()) {
            lastState.put(action.id(), step.state());
        }
        return new Outcome(ran.ok(), step.state() + " (" + ran.message() + ")");
    }

    /** Opens a URL the desktop's way, or through xdg-open where the desktop offers none. */
    private static Outcome open(final String url) {
        try {
            URI uri = new URI(url.trim());
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                try {
                    Desktop.getDesktop().browse(uri);
                    return new Outcome(true, "opened " + uri);
                } catch (IOException | UnsupportedOperationException e) {
                    // fall through to the opener below
                }
            }
            return command(List.of("xdg-open", uri.toString()), "opened " + uri);
        } catch (URISyntaxException e) {
            return new Outcome(false, "not a URL: " + url);
        }
    }

    private static Outcome command(final String line) {
        List<String> words = split(line);
        if (words.isEmpty()) {
            return new Outcome(false, "empty command");
        }
        return command(words, "ran " + line);
    }

    private static Outcome command(final List<String> words, final String done) {
        try {
            Process process = new ProcessBuilder(words)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // A command still running after the wait is left to go on by itself.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return new Outcome(true, "started " + String.join(" ", words));
            }
            return process.exitValue() == 0 ? new Outcome(true, done)
                    : new Outcome(false, String.join(" ", words) + " failed with exit code " + process.exitValue());
        } catch (IOException e) {
            return new Outcome(false, "cannot run " + words.getFirst() + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Outcome(false, "interrupted");
        }
    }
}
