/*
 * Checks what ColorScripts.readingNow returns for commands that fail, print nothing, answer, or
 * never finish. Each Reading holds the script id, whether it counts as an answer, and a text.
 */
package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import pro.brilano.keyboardstudio.model.profile.ColorScript;

/** What a script that gives no value, or none in time, reads as. */
class ColorScriptsTest {

    @Test
    void aFailingOrSilentCommandIsNoReading() {
        try (ColorScripts scripts = new ColorScripts()) {
            scripts.scripts(List.of(
                    new ColorScript(1, "fails", "sh -c 'echo broken >&2; exit 3'", 10, List.of()),
                    new ColorScript(2, "silent", "true", 10, List.of()),
                    new ColorScript(3, "answers", "echo '\uFEFF on '", 10, List.of()),
                    new ColorScript(4, "keeps its output open", "sh -c 'echo on; sleep 60'", 10, List.of())));
            // A nonzero exit is no answer, and what it wrote to standard error becomes the text.
            assertEquals(new ColorScripts.Reading(1, false, "broken"), scripts.readingNow(1));
            assertEquals(new ColorScripts.Reading(2, false, null), scripts.readingNow(2));
            // The byte order mark and the surrounding spaces are stripped from the answer.
            assertEquals(new ColorScripts.Reading(3, true, "on"), scripts.readingNow(3));
            // Though "on" is printed at once, a command still running is "no answer", and the call
            // must return within 30 seconds, long before the sleep of 60 would end.
            assertEquals(new ColorScripts.Reading(4, false, "no answer"),
                    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> scripts.readingNow(4)));
        }
    }
}
