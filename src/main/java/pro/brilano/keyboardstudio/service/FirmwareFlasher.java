package pro.brilano.keyboardstudio.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Flashes a built image over dfu-util and lists boards in recovery mode.
 *
 * <p>The serial number each board was last known as is kept, with its
 * layout, in {@code recovery-serials.txt} under the studio's home directory
 * ({@code ~/.keyboard-studio} by default).</p>
 */
public final class FirmwareFlasher {

    /** A build stamp such as "2024-01-01-12:00:00". */
    private static final Pattern BUILT_AT = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}-\\d{2}:\\d{2}:\\d{2})");

    /** A "dfu-util -l" line for an STM bootloader, capturing its serial. */
    private static final Pattern DFU_LINE = Pattern.compile(
            "\\[0483:df11].*serial=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    public record Outcome(boolean ok, String message, List<String> output) {}

    private final @Nullable Path root;
    private final Path remembered;
    private final Map<String, String> boardOfSerial = new LinkedHashMap<>();
    /**
     * Holds at most one entry, the latest image found to carry a stamp.
     */
    private final Map<String, String> stampCache = new LinkedHashMap<>();

    /** @param root the project directory holding firmware/actif and tools/bin */
    public FirmwareFlasher(final @Nullable Path root) {
        this.root = root;
        // The keyboard-studio.home property overrides the default home directory.
        this.remembered = Path.of(System.getProperty("keyboard-studio.home",
                System.getProperty("user.home") + "/.keyboard-studio"), "recovery-serials.txt");
        // A missing or unreadable file leaves the map empty.
        load();
    }

    public boolean available() {
        // Needs the bundled tool under the project tree. Without a root this is always false.
        return root != null && Files.isExecutable(tool());
    }

    private Path tool() {
        return root == null ? Path.of("dfu-util") : root.resolve("tools/bin/dfu-util.exe");
    }

    /** The built image on disk, if the build produced one. */
    public @Nullable Path firmwareFor(final String layoutId) {
        if (root == null) return null;
        Path bin = root.resolve("firmware/actif").resolve(layoutId + ".bin");
        return Files.isRegularFile(bin) ? bin : null;
    }

    /**
     * Whether the image on disk is not the one on a board, compared by build
     * stamp. Without a stamp on either side the answer is false.
     */
    public boolean outOfDate(final String layoutId, final @Nullable String firmwareVersion) {
        String built = stampOf(firmwareFor(layoutId));
        String onBoard = stampIn(firmwareVersion);
        // Both stamps must be found; otherwise the image is never reported out of date.
        return built != null && onBoard != null && !built.equals(onBoard);
    }

    /** The build stamp found in an image's bytes, cached by path and modification time. */
    private @Nullable String stampOf(final @Nullable Path bin) {
        if (bin == null) return null;
        try {
            // The key includes the modification time, so a rebuilt image at the same path misses
            // the cache.
            String key = bin + "@" + Files.getLastModifiedTime(bin).toMillis();
            String known = stampCache.get(key);
            if (known != null) return known;
            // ISO-8859-1 maps every byte to one character, so an ASCII stamp can be found in
            // binary data without decode errors.
            String found = stampIn(new String(Files.readAllBytes(bin),
                    StandardCharsets.ISO_8859_1));
            if (found != null) {
                // Cleared before the put, so only the latest image is kept. An image without a
                // stamp is not cached and is read again on each call.
                stampCache.clear();
                stampCache.put(key, found);
            }
            return found;
        } catch (IOException e) {
            return null;
        }
    }

    private static @Nullable String stampIn(final @Nullable String text) {
        if (text == null) return null;
        Matcher m = BUILT_AT.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Serial numbers of boards currently in STM bootloader mode. */
    public List<String> inRecovery() {
        List<String> serials = new ArrayList<>();
        for (String line : run(List.of(tool().toString(), "-l"))) {
            Matcher m = DFU_LINE.matcher(line);
            // Duplicate serials are dropped, keeping the order of first appearance.
            if (m.find() && !serials.contains(m.group(1))) serials.add(m.group(1));
        }
        return serials;
    }

    /** The layout remembered for this serial number, if any. */
    public @Nullable String boardOf(final String serial) {
        return boardOfSerial.get(serial);
    }

    /** Records which board a serial number carries and saves the list. */
    public void remember(final String serial, final String layoutId) {
        // An unchanged pair skips the file write.
        if (layoutId.equals(boardOfSerial.get(serial))) return;
        boardOfSerial.put(serial, layoutId);
        try {
            Files.createDirectories(remembered.getParent());
            List<String> lines = new ArrayList<>();
            // The whole map is rewritten, one "serial layout" pair per line, in insertion order.
            boardOfSerial.forEach((s, board) -> lines.add(s + " " + board));
            Files.write(remembered, lines);
        } catch (IOException ignored) {
        }
    }

    private void load() {
        try {
            for (String line : Files.readAllLines(remembered)) {
                // The limit of 2 lets a layout name contain spaces.
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2) boardOfSerial.put(parts[0], parts[1]);
            }
        } catch (IOException ignored) {
        }
    }

    /** Flashes the image built for {@code layoutId} to the board with this serial. */
    public Outcome flash(final String serial, final String layoutId,
                         final Consumer<String> onLine) {
        // The image is checked before the tool, so this message names the missing layout.
        Path bin = firmwareFor(layoutId);
        if (bin == null) {
            return new Outcome(false, "no firmware built for " + layoutId, List.of());
        }
        if (!available()) {
            return new Outcome(false, "dfu-util is not next to the application", List.of());
        }
        List<String> command = List.of(tool().toString(),
                "-d", "0483:df11", "-S", serial, "-a", "0",
                "-s", "0x08000000:leave", "-D", bin.toString());

        List<String> output = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read on its own thread, so the timeout below runs while the tool keeps
            // its output open.
            Thread reading = new Thread(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.add(line);
                        onLine.accept(line);
                    }
                } catch (IOException ignored) {
                    // the exit code below still tells how the flash went
                }
            }, "dfu-util-output");
            reading.setDaemon(true);
            reading.start();
            if (!process.waitFor(FLASH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy();
                reading.join(1000);
                return new Outcome(false, "the board stopped answering", output);
            }
            reading.join(1000);
            if (process.exitValue() != 0) {
                return new Outcome(false, "flashing failed", output);
            }
            return new Outcome(true, "flashed", output);
        } catch (IOException e) {
            return new Outcome(false, "cannot run dfu-util: " + e.getMessage(), output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Outcome(false, "interrupted", output);
        }
    }

    /**
     * Any failure returns whatever was read so far, possibly an empty list.
     */
    private List<String> run(final List<String> command) {
        List<String> output = new ArrayList<>();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) output.add(line);
            }
            // The result is ignored; the collected output is returned either way.
            process.waitFor(20, TimeUnit.SECONDS);
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return output;
    }

    private static final long FLASH_TIMEOUT_SECONDS = 120;
}
