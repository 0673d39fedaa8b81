/*
 * Finds a project directory holding build.sh, runs that script through a bash login shell, and
 * keeps two small notes under firmware/actif that later calls read back. The root is searched once
 * in the constructor, and each method that touches the project returns early or reports failure
 * when none was found. build streams the script's merged output line by line and, only on exit
 * code 0, writes the elapsed time to .duree. recordBuilt writes a settings fingerprint to .baked,
 * and stale checks the profile against that note, falling back to the modification times of the
 * .bin files and the saved profile file.
 */
package pro.brilano.keyboardstudio.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.Profile;

/**
 * Builds firmware by running the project's own {@code build.sh}, wherever
 * the project sits on disk.
 */
public final class FirmwareBuilder {

    /**
     * Used both to find the root and as a relative argument to bash, which works because build
     * runs with the root as its working directory.
     */
    private static final String SCRIPT = "build.sh";

    /** Candidate bash binaries, tried in order. */
    private static final List<String> BASH_CANDIDATES = List.of(
            "C:/msys64/usr/bin/bash.exe",
            "C:/Program Files/Git/bin/bash.exe",
            "bash");

    /**
     * message is a one-line summary; output holds every line read, which may be only part of the
     * run when it failed.
     */
    public record Outcome(boolean ok, String message, List<String> output) {}

    private final @Nullable Path root;

    public FirmwareBuilder() {
        this.root = findRoot();
    }

    /** True when the project tree was found next to the application. */
    public boolean available() {
        return root != null;
    }

    public @Nullable Path root() {
        return root;
    }

    /** True when the saved settings are not the ones behind the installed firmware. */
    public boolean stale(final Profile profile, final Path file,
                         final Collection<String> layoutIds) {
        // With no project there is nothing to rebuild, so nothing is reported as stale.
        if (root == null) return false;
        try {
            for (String layoutId : layoutIds) {
                // A missing image for any requested layout is stale at once.
                if (!Files.isRegularFile(binOf(layoutId))) return true;
            }
            Path noted = root.resolve("firmware/actif/.baked");
            // The .baked note is believed only when no binary is newer than it; otherwise the
            // timestamp check below decides.
            if (Files.isRegularFile(noted) && !olderThanBinaries(noted, layoutIds)) {
                return !Files.readString(noted, StandardCharsets.UTF_8).trim()
                        .equals(bakedFingerprint(profile));
            }
            // Fallback: stale when any binary is older than the saved profile file, e.g. file
            // saved at 10:05 and image built at 10:00 gives true.
            FileTime edited = Files.getLastModifiedTime(file);
            for (String layoutId : layoutIds) {
                if (Files.getLastModifiedTime(binOf(layoutId)).compareTo(edited) < 0) return true;
            }
            return false;
        } catch (IOException e) {
            // An unreadable file counts as not stale rather than forcing a rebuild.
            return false;
        }
    }

    private Path binOf(final String layoutId) {
        // Callers reach this only after checking that root is not null.
        return root.resolve("firmware/actif").resolve(layoutId + ".bin");
    }

    /** An old note must give way to a firmware that is newer than the note. */
    private boolean olderThanBinaries(final Path noted,
                                      final Collection<String> layoutIds) throws IOException {
        for (String layoutId : layoutIds) {
            // E.g. note written at 10:00 and an image at 10:02 gives true, so the note is set
            // aside.
            if (Files.getLastModifiedTime(noted)
                    .compareTo(Files.getLastModifiedTime(binOf(layoutId))) < 0) return true;
        }
        return false;
    }

    /** How long the last successful build of these sources took, if it is known. */
    public Optional<Duration> lastBuildTime() {
        if (root == null) return Optional.empty();
        try {
            Path noted = root.resolve("firmware/actif/.duree");
            if (!Files.isRegularFile(noted)) return Optional.empty();
            // The note holds milliseconds as plain text; zero, negative or unparsable values count
            // as unknown.
            long millis = Long.parseLong(Files.readString(noted, StandardCharsets.UTF_8).trim());
            return millis > 0 ? Optional.of(Duration.ofMillis(millis)) : Optional.empty();
        } catch (IOException | NumberFormatException e) {
            return Optional.empty();
        }
    }

    private void recordBuildTime(final long millis) {
        if (root == null) return;
        try {
            Path noted = root.resolve("firmware/actif/.duree");
            Files.createDirectories(noted.getParent());
            Files.writeString(noted, millis + "\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /** A record of what was just baked, compared against by {@link #stale}. */
    public void recordBuilt(final Profile profile) {
        if (root == null) return;
        try {
            Path noted = root.resolve("firmware/actif/.baked");
            Files.createDirectories(noted.getParent());
            Files.writeString(noted, bakedFingerprint(profile) + "\n", StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    /**
     * A short hash of the settings that go into the firmware. Names,
     * descriptions, actions, script commands, brightness and the lock
     * indicator colour stay out.
     */
    private String bakedFingerprint(final Profile profile) {
        // Sorting map keys keeps the serialized bytes, and so the hash, the same whatever order
        // the maps iterate in.
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS);
        ObjectNode tree = mapper.valueToTree(profile);
        tree.remove(List.of("name", "description"));
        tree.remove("batteryScale");
        tree.remove("actions");
        for (JsonNode script : tree.path("scripts")) {
            ((ObjectNode) script).remove(List.of("name", "command", "pollSeconds"));
        }
        for (JsonNode device : tree.path("devices")) {
            JsonNode settings = device.path("settings");
            if (settings.isObject()) {
                ((ObjectNode) settings).remove(List.of("brightness", "lockIndicatorColor"));
                // Settings left holding nothing hash as none, as on a device whose settings were never set.
                boolean unset = true;
                // An empty settings object also counts as unset, since the loop never runs and
                // unset stays true.
                for (JsonNode value : settings) unset &= value.isNull();
                if (unset) ((ObjectNode) device).putNull("settings");
            }
            ((ObjectNode) device).remove("name");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(mapper.writeValueAsBytes(tree));
            StringBuilder out = new StringBuilder();
            // Only the first 8 of the 32 digest bytes are kept, giving 16 hex characters.
            for (int i = 0; i < 8; i++) out.append(String.format("%02x", digest[i]));
            return out.toString();
        } catch (Exception e) {
            // The nanoTime suffix differs on each call, so a fingerprint that could not be
            // computed never matches a stored note.
            return "unknown-" + System.nanoTime();
        }
    }

    /**
     * Runs the project's build script, streaming its lines to {@code onLine}.
     * Blocking.
     */
    public Outcome build(final @Nullable String label, final Consumer<String> onLine) {
        // Taken before anything else so the recorded duration covers the whole run.
        long began = System.currentTimeMillis();
        if (root == null) {
            return new Outcome(false, "build.sh not found next to the application", List.of());
        }
        List<String> command = new ArrayList<>();
        command.add(bash());
        // A login shell sets up its environment first; CHERE_INVOKING below stops it from moving
        // to the home directory.
        command.add("-l");
        command.add(SCRIPT);
        if (label != null && !label.isBlank()) {
            command.add("--etiquette");
            // E.g. " my layout " becomes "my-layout".
            command.add(label.trim().replace(' ', '-'));
        }

        List<String> output = new ArrayList<>();
        try {
            ProcessBuilder builder = new ProcessBuilder(command)
                    .directory(root.toFile())
                    .redirectErrorStream(true);
            // Keeps the MSYS2 login shell in the working directory set above.
            builder.environment().put("CHERE_INVOKING", "1");
            // Standard error is merged into standard output, so reading one stream to its end
            // cannot stall on a full error pipe.
            Process process = builder.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // Reads until the script closes its output, with no timeout, before waiting for
                // the exit code.
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                    onLine.accept(line);
                }
            }
            int code = process.waitFor();
            if (code != 0) {
                return new Outcome(false, "build failed", output);
            }
            // Only successful builds update .duree, so lastBuildTime reflects a completed build.
            recordBuildTime(System.currentTimeMillis() - began);
            // A line such as "-> left.bin 42 KB" contributes "left.bin"; the names are joined into
            // the success message.
            List<String> built = output.stream()
                    .filter(l -> l.startsWith("-> "))
                    .map(l -> l.substring(3).split("\\s")[0])
                    .toList();
            return new Outcome(true,
                    built.isEmpty() ? "built" : String.join(", ", built) + " \u2014 flash to see it",
                    output);
        } catch (IOException e) {
            // output keeps whatever lines arrived before the failure.
            return new Outcome(false, "cannot run build.sh: " + e.getMessage(), output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Outcome(false, "interrupted", output);
        }
    }

    /** Picks a bash that exists, unless one is set explicitly. */
    private static String bash() {
        // The system property overrides the search and is used without checking that it exists.
        String chosen = System.getProperty("keyboard-studio.bash");
        if (chosen != null && !chosen.isBlank()) return chosen;
        for (String candidate : BASH_CANDIDATES) {
            // Plain "bash" is accepted unchecked and left to the system path lookup when the
            // process starts.
            if (candidate.equals("bash") || Files.isExecutable(Path.of(candidate))) {
                return candidate;
            }
        }
        return "bash";
    }

    /**
     * Walks up from the application's location looking for {@code build.sh}.
     * An explicit override always wins.
     */
    private static @Nullable Path findRoot() {
        String declared = System.getProperty("keyboard-studio.project-dir");
        if (declared != null && !declared.isBlank()) {
            Path path = Path.of(declared);
            // An explicit directory without build.sh yields no root; the upward search is not
            // tried.
            return Files.isRegularFile(path.resolve(SCRIPT)) ? path : null;
        }

        Path here;
        try {
            here = Path.of(FirmwareBuilder.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            // If the code location cannot be turned into a path, the search starts from the
            // current working directory.
            here = Path.of("").toAbsolutePath();
        }
        // The location may be a jar file rather than a directory, so the search then begins at its
        // parent.
        for (Path p = Files.isDirectory(here) ? here : here.getParent();
             p != null; p = p.getParent()) {
            if (Files.isRegularFile(p.resolve(SCRIPT))) return p;
        }
        return null;
    }
}
