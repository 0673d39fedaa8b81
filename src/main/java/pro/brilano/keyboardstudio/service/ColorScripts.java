package pro.brilano.keyboardstudio.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.ColorScript;

/**
 * Runs colour scripts on a schedule and keeps their latest readings.
 *
 * <p>The reading is published through the supplied {@link #watch listener}
 * and kept in {@link #reading(int)} so a view that opens after it arrived
 * can pick it up.</p>
 */
public final class ColorScripts implements AutoCloseable {

    private static final long TICK_MILLIS = 1000;
    private static final long TIMEOUT_SECONDS = 20;

    /** The last answer a script gave - a value, or why none could be had. */
    public record Reading(int scriptId, boolean ok, @Nullable String output) {}

    /**
     * A single thread runs every tick, refresh and newly wanted script, so two scripts never run
     * at once. It is a daemon so it does not keep the application alive.
     */
    private final ScheduledExecutorService clock =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "colour-scripts");
                t.setDaemon(true);
                return t;
            });

    private final Map<Integer, Reading> readings = new ConcurrentHashMap<>();
    private final Map<Integer, Long> lastRun = new ConcurrentHashMap<>();

    private volatile List<ColorScript> scripts = List.of();
    private volatile Set<Integer> wanted = Set.of();
    private volatile @Nullable Consumer<Reading> listener;

    public ColorScripts() {
        // With a fixed delay, a slow script pushes the next tick back rather than letting ticks
        // pile up.
        clock.scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    public void watch(final Consumer<Reading> value) {
        this.listener = value;
    }

    public void scripts(final List<ColorScript> value) {
        this.scripts = List.copyOf(value);
    }

    /** The scripts worth polling right now; newly wanted ones run at once. */
    public void wanted(final Set<Integer> value) {
        // Only ids missing from the previous set get an immediate run. Ids that stay wanted wait
        // for their interval on the tick.
        Set<Integer> before = wanted;
        wanted = Set.copyOf(value);
        for (int id : wanted) {
            if (!before.contains(id)) {
                clock.execute(() -> run(id));
            }
        }
    }

    /** Runs these scripts right away on the polling thread. */
    public void refresh(final Collection<Integer> ids) {
        // Copied so that later changes to the caller's collection do not alter the queued run.
        Set<Integer> asked = new HashSet<>(ids);
        clock.execute(() -> asked.forEach(this::run));
    }

    public @Nullable Reading reading(final int scriptId) {
        return readings.get(scriptId);
    }

    public List<Reading> readings() {
        return List.copyOf(readings.values());
    }

    /**
     * The answer to show now - the last one kept, or a fresh run on the
     * calling thread when none is.
     */
    public @Nullable Reading readingNow(final int scriptId) {
        Reading known = readings.get(scriptId);
        if (known != null) return known;
        ColorScript script = scripts.stream()
                .filter(s -> s.id() == scriptId).findFirst().orElse(null);
        if (script == null) return null;
        // This runs on the caller's thread and blocks for as long as the script takes.
        return tell(execute(script));
    }

    private void tick() {
        long now = System.currentTimeMillis();
        for (ColorScript script : scripts) {
            if (!wanted.contains(script.id())) continue;
            // A pollSeconds of zero or less counts as one second. For example, 30 gives 30000 ms.
            // Ticks come about once a second, so shorter intervals are not honoured.
            long every = Math.max(1, script.pollSeconds()) * 1000L;
            Long last = lastRun.get(script.id());
            // A script with no recorded run is due at once.
            if (last != null && now - last < every) continue;
            run(script.id());
        }
    }

    private void run(final int id) {
        ColorScript script = scripts.stream()
                .filter(s -> s.id() == id).findFirst().orElse(null);
        if (script == null || script.command().isBlank()) return;
        // Stamped before executing, so the interval counts from the start of a run, not its end.
        lastRun.put(id, System.currentTimeMillis());
        tell(execute(script));
    }

    private Reading tell(final Reading reading) {
        readings.put(reading.scriptId(), reading);
        // Read once, so a concurrent watch() cannot swap the listener between the null check and
        // the call.
        Consumer<Reading> told = listener;
        if (told != null) told.accept(reading);
        return reading;
    }

    private Reading execute(final ColorScript script) {
        List<String> parts = ActionRunner.split(script.command());
        if (parts.isEmpty()) {
            return new Reading(script.id(), false, "empty command");
        }
        try {
            Process process = new ProcessBuilder(parts).start();
            String[] error = new String[1];
            // stderr is drained on its own thread, so a script that fills its error pipe cannot
            // stall while stdout is being read.
            Thread drain = new Thread(() -> error[0] = firstLine(process.getErrorStream()),
                    "colour-script-stderr");
            drain.setDaemon(true);
            drain.start();
            // stdout is read on its own thread too, so the timeout below runs while a script keeps
            // its output open.
            String[] output = new String[1];
            Thread read = new Thread(() -> output[0] = firstLine(process.getInputStream()),
                    "colour-script-stdout");
            read.setDaemon(true);
            read.start();
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroy();
                return new Reading(script.id(), false, "no answer");
            }
            // The waits are bounded. If the drain has not finished, error[0] may still be null and
            // the exit code is reported instead; output that is still open reads as no line.
            read.join(1000);
            drain.join(1000);
            String first = output[0];
            if (process.exitValue() != 0) {
                return new Reading(script.id(), false,
                        error[0] != null ? error[0] : "exit code " + process.exitValue());
            }
            // An exit code of 0 with no non-blank line counts as a failed reading with null
            // output.
            return new Reading(script.id(), first != null, first);
        } catch (IOException e) {
            return new Reading(script.id(), false, e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Reading(script.id(), false, "interrupted");
        }
    }

    private static @Nullable String firstLine(final InputStream stream) {
        String first = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            // Reading goes on past the first line, so the pipe keeps draining until the process
            // closes it.
            while ((line = reader.readLine()) != null) {
                String clean = ColorScript.normal(line);
                if (first == null && !clean.isEmpty()) first = clean;
            }
        } catch (IOException ignored) {
        }
        return first;
    }

    @Override
    public void close() {
        // Interrupts the polling thread. A script it is waiting on then ends with an "interrupted"
        // reading.
        clock.shutdownNow();
    }
}
