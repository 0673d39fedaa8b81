package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How a command line is split into its words. */
class ActionRunnerTest {

    @Test
    void quotesKeepAWordTogether() {
        assertEquals(List.of("sh", "-c", "cat /tmp/state", "it's"),
                ActionRunner.split("  sh -c \"cat /tmp/state\"\t\"it's\" "));
        assertEquals(List.of("echo", "a b", "", "x'y"), ActionRunner.split("echo 'a b' '' \"x'y\""));
        assertEquals(List.of(), ActionRunner.split("   "));
    }
}
