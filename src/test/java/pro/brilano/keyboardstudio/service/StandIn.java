package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/** Test helper: drives the keyboard stand-in of stubs/hid through its files. */
public final class StandIn {

    /** Where the stand-in keeps its boards' state; the build sets it for the tests. */
    public static final Path STATE = Path.of(System.getenv("KEYBOARD_STUB_STATE"));

    private StandIn() {
    }

    /** Lists these boards ("serial leds cable|dongle name"), each fresh from the factory. */
    public static void boards(final String... lines) throws IOException {
        Files.createDirectories(STATE);
        try (Stream<Path> old = Files.list(STATE)) {
            for (Path p : old.toList()) {
                Files.deleteIfExists(p);
            }
        }
        Files.writeString(STATE.resolve("boards.txt"), String.join("\n", lines) + "\n");
    }

    /** The split board: the left half on its cable, the right one behind the dongle. */
    public static void splitBoard() throws IOException {
        boards("L0001 24 cable Split left", "R0001 28 dongle Split right");
    }

    /** Acts on a board as a person would. */
    public static void act(final String serial, final String command) throws IOException {
        Files.writeString(STATE.resolve(serial + ".cmd"), command + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** What a board holds now. */
    public static Map<String, String> state(final String serial) {
        Map<String, String> out = new HashMap<>();
        try {
            Path file = STATE.resolve(serial + ".state");
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file)) {
                    int at = line.indexOf('=');
                    out.put(line.substring(0, at), line.substring(at + 1));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Waits up to ten seconds for something to come true. */
    public static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(50);
        }
    }
}
