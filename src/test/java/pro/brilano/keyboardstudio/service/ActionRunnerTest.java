/*
 * Tests ActionRunner's splitting of command lines and its running of cycle and command actions.
 * The runner shares one ColorScripts with the test, so a cycle given a script id steps on from
 * that script's reading. Each cycle step writes its state into a "lamp" file in a per-test
 * temporary folder, and the scripts are closed after every test.
 */
package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.model.profile.ColorScript;

/** How a command line is split, and how each kind of action runs. */
class ActionRunnerTest {

    @TempDir
    Path dir;

    /**
     * The runner reads this same instance, so scripts registered here are the ones a cycle with a
     * script id consults.
     */
    private final ColorScripts scripts = new ColorScripts();
    private final ActionRunner runner = new ActionRunner(scripts);

    @AfterEach
    void close() {
        scripts.close();
    }

    @Test
    void quotesKeepAWordTogether() {
        // Runs of spaces and a tab both separate words, and leading or trailing blanks add none;
        // double quotes keep "cat /tmp/state" as one word and let a single quote stand inside
        // "it's".
        assertEquals(List.of("sh", "-c", "cat /tmp/state", "it's"),
                ActionRunner.split("  sh -c \"cat /tmp/state\"\t\"it's\" "));
        // Single quotes group "a b" too, and '' yields an empty word rather than no word.
        assertEquals(List.of("echo", "a b", "", "x'y"), ActionRunner.split("echo 'a b' '' \"x'y\""));
        assertEquals(List.of(), ActionRunner.split("   "));
    }

    /**
     * A cycle action, id 5, whose steps "on" and "off" each echo their name into the lamp file; a
     * null id means no script reports the state.
     */
    private AdvancedAction lamp(final Integer readsScriptId) {
        Path file = dir.resolve("lamp");
        return new AdvancedAction(5, "Lamp", AdvancedAction.Kind.CYCLE, "", List.of(1), null, null)
                .withCycle(readsScriptId, List.of(
                        new AdvancedAction.Step("on", "sh -c 'echo on > \"" + file + "\"'"),
                        new AdvancedAction.Step("off", "sh -c 'echo off > \"" + file + "\"'")));
    }

    /**
     * Trimmed, since echo ends the file with a newline.
     */
    private String lamp() throws Exception {
        return Files.readString(dir.resolve("lamp")).trim();
    }

    @Test
    void aCycleStepsOnFromWhatItsScriptReads() throws Exception {
        // The lamp starts "on", so script 1 reads "on" and the cycle runs the next step, "off".
        Files.writeString(dir.resolve("lamp"), "on\n");
        scripts.scripts(List.of(new ColorScript(1, "Lamp", "cat '" + dir.resolve("lamp") + "'", 10, List.of("on", "off"))));
        ActionRunner.Outcome first = runner.run(lamp(1));
        assertTrue(first.ok(), first.message());
        assertEquals("off", lamp());
        // The refresh after the run reads the new state, so the next press steps on from it.
        StandIn.await("the refresh", () -> "off".equals(scripts.reading(1).output()));
        // The script now reads "off", so the cycle wraps around to the first step.
        runner.run(lamp(1));
        assertEquals("on", lamp());
    }

    @Test
    void aCycleWithoutAScriptStepsOnFromWhatItRanLast() throws Exception {
        // With no script the first run starts at the first step, then each run steps on and wraps:
        // on, off, on.
        runner.run(lamp(null));
        assertEquals("on", lamp());
        runner.run(lamp(null));
        assertEquals("off", lamp());
        runner.run(lamp(null));
        assertEquals("on", lamp());
    }

    @Test
    void whatCannotRunIsReported() {
        AdvancedAction empty = new AdvancedAction(1, "Empty", AdvancedAction.Kind.CYCLE, "");
        assertEquals(new ActionRunner.Outcome(false, "Empty: no states to step through"), runner.run(empty));
        AdvancedAction failing = new AdvancedAction(2, "Fail", AdvancedAction.Kind.COMMAND, "false");
        // The message joins the action's name, the command and its exit code, which is 1 for
        // "false".
        assertEquals(new ActionRunner.Outcome(false, "Fail: false failed with exit code 1"), runner.run(failing));
        assertFalse(runner.run(new AdvancedAction(3, "Blank", AdvancedAction.Kind.COMMAND, " ")).ok());
    }
}
