package pro.brilano.keyboardstudio.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import pro.brilano.keyboardstudio.model.profile.Profile;

/**
 * Reads and saves profile files as plain JSON. The directory is
 * <code>W:/config/computer/keychron/profiles</code> by default, and can be
 * moved with the system property <code>keyboard-studio.profiles-dir</code> or
 * the <code>KEYBOARD_STUDIO_PROFILES</code> environment variable.
 *
 * <p>Files written in an older schema version are upgraded on first load; the
 * original is kept under <code>backups/</code>.
 */
public final class ProfileStore {

    private static final String DEFAULT_DIR = "W:/config/computer/keychron/profiles";

    /**
     * Null fields are left out when writing, and unknown fields are skipped when reading, so files
     * carrying fields the model lacks still load.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final Path dir;

    public ProfileStore() {
        this(Path.of(resolveDir()));
    }

    public ProfileStore(final Path dir) {
        this.dir = dir;
    }

    private static String resolveDir() {
        final String property = System.getProperty("keyboard-studio.profiles-dir");
        if (property != null && !property.isBlank()) {
            return property;
        }
        final String env = System.getenv("KEYBOARD_STUDIO_PROFILES");
        if (env != null && !env.isBlank()) {
            return env;
        }
        return DEFAULT_DIR;
    }

    public Path directory() {
        return dir;
    }

    /** Lists the <code>.json</code> files in the profiles directory, sorted. */
    public List<Path> list() {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".json"))
                    .sorted()
                    .toList();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a profile, whatever version it was written in, and rewrites it in
     * the current one - after a copy of the original has been kept.
     *
     * @param file the profile
     * @throws UncheckedIOException if it cannot be read
     */
    public Profile load(final Path file) {
        try {
            final JsonNode root = mapper.readTree(file.toFile());
            // A file without schemaVersion is read as version 1.
            final int version = root.path("schemaVersion").asInt(1);
            // Files already at version 3 get no versioned copy and are only rewritten when a
            // battery scale had to be lifted.
            if (version >= Profile.SCHEMA_VERSION) {
                final JsonNode lifted = liftBatteryScale(root);
                final Profile profile = this.mapper.treeToValue(lifted, Profile.class);
                // A lifted battery scale is written back right away, since the
                // version alone would not show that the file needed rewriting.
                if (lifted != root) {
                    save(profile, file);
                }
                return profile;
            }
            // Order matters: a v1 file is first rebuilt in the v2 shape, which keeps each device's
            // settings, so the lift can still find the battery indicator there before the v3 step
            // runs.
            final JsonNode brought = version < 2 ? upgradeFromV1(root) : root;
            final Profile upgraded =
                    this.mapper.treeToValue(upgradeFromV2(liftBatteryScale(brought)), Profile.class);
            // The original is copied before save overwrites it. If the copy throws, the load fails
            // and the file is left as it was.
            keepCopy(file, version);
            save(upgraded, file);
            return upgraded;
        } catch (final IOException e) {
            throw new UncheckedIOException("cannot read profile " + file, e);
        }
    }

    /**
     * Saves a profile by writing a <code>.writing</code> file first and moving
     * it over the target, keeping the previous file under
     * <code>backups/</code>. An empty result is refused. Where the atomic move
     * is not supported, a plain replacing move is used.
     *
     * @throws UncheckedIOException if the file cannot be written
     */
    public void save(final Profile profile, final Path file) {
        try {
            Files.createDirectories(file.getParent());
            // The pending file sits beside the target, so the move stays in one directory. For
            // example, "work.json" is first written as "work.json.writing".
            final Path pending = file.resolveSibling(file.getFileName() + ".writing");
            this.mapper.writerWithDefaultPrettyPrinter().writeValue(pending.toFile(), profile);
            // A zero-byte result never replaces the existing file, and its pending file is
            // removed.
            if (Files.size(pending) == 0) {
                Files.deleteIfExists(pending);
                throw new IOException("refusing to write an empty profile");
            }
            // The old file is kept before it is replaced. Errors there are swallowed, so they
            // never stop the save.
            keepPrevious(file);
            try {
                Files.move(
                        pending,
                        file,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (final AtomicMoveNotSupportedException e) {
                // This fallback still replaces the target, but without the atomic guarantee.
                Files.move(pending, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException e) {
            throw new UncheckedIOException("cannot write profile " + file, e);
        }
    }

    /**
     * Moves the battery scale from the devices' settings to the top level of
     * the profile: the first one found is lifted out, and it is removed from
     * every device. A profile that already has one is left as it is.
     */
    private static JsonNode liftBatteryScale(final JsonNode root) {
        // A batteryScale holding JSON null counts as absent and is filled from the devices.
        if (root.hasNonNull("batteryScale")) {
            return root;
        }
        JsonNode found = null;
        for (final JsonNode device : root.path("devices")) {
            final JsonNode scale = device.path("settings").path("batteryIndicator");
            if (scale.isObject()) {
                // The first device in array order wins. Other devices' indicators are dropped,
                // even if they differ.
                found = scale;
                break;
            }
        }
        if (found == null) {
            return root;
        }
        // Works on a deep copy so the caller's tree is untouched. load relies on this, telling by
        // identity (lifted != root) whether anything changed.
        final ObjectNode out = root.deepCopy();
        out.set("batteryScale", found);
        for (final JsonNode device : out.path("devices")) {
            if (device.path("settings").isObject()) {
                ((ObjectNode) device.get("settings")).remove("batteryIndicator");
            }
        }
        return out;
    }

    /**
     * Keeps the file that is about to be replaced, at most once per hour.
     */
    private void keepPrevious(final Path file) {
        try {
            // A missing or empty file is not backed up.
            if (!Files.isRegularFile(file) || Files.size(file) == 0) {
                return;
            }
            // Backups go beside the profiles directory, not inside it, so list() never sees them.
            // A directory X/profiles gives X/backups.
            final Path backups = dir.resolveSibling("backups");
            Files.createDirectories(backups);
            // The stamp has hour precision. Every save within one hour maps to the same name, and
            // only the first is kept.
            final String stamp =
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HH"));
            final String name = file.getFileName().toString().replaceFirst("\\.json$", "");
            final Path kept = backups.resolve(name + "." + stamp + ".json");
            if (!Files.exists(kept)) {
                Files.copy(file, kept);
            }
        } catch (final IOException ignored) {
            // A missing backup never blocks the save itself.
        }
    }

    /**
     * Keeps the original file next to the profiles directory before rewriting
     * it, tagged with the version it was written in.
     */
    private void keepCopy(final Path file, final int version) throws IOException {
        final Path backups = this.dir.resolveSibling("backups");
        Files.createDirectories(backups);
        // The stamp has minute precision and the name carries the source version, as in
        // "work.v1-<stamp>.json".
        final String stamp =
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmm"));
        final String name = file.getFileName().toString().replaceFirst("\\.json$", "");
        Files.copy(file, backups.resolve(name + ".v" + version + "-" + stamp + ".json"));
    }

    /**
     * Upgrades a v2 profile to v3: each script's cases become a list of
     * values, and every lighting group that reads a script gets a fixed colour
     * per output, taken from the old cases, in every layer.
     */
    static JsonNode upgradeFromV2(final JsonNode old) {
        // Works on a deep copy, so the tree passed in is never changed.
        final ObjectNode out = old.deepCopy();
        out.put("schemaVersion", Profile.SCHEMA_VERSION);

        // Maps script id to (output to old colour), with outputs in case order.
        final Map<Integer, Map<String, JsonNode>> answers = new TreeMap<>();
        for (final JsonNode script : out.path("scripts")) {
            if (!script.isObject()) {
                continue;
            }
            final Map<String, JsonNode> byOutput = new LinkedHashMap<>();
            final ArrayNode values = ((ObjectNode) script).putArray("values");
            for (final JsonNode c : script.path("cases")) {
                // Outputs are trimmed and blank ones skipped. For a repeated output, only the
                // first case counts, both for its colour and its place in values.
                final String output = c.path("output").asText("").trim();
                if (!output.isEmpty() && !byOutput.containsKey(output)) {
                    byOutput.put(output, c.path("color"));
                    values.add(output);
                }
            }
            ((ObjectNode) script).remove("cases");
            // A script without an id is filed under 0. Scripts sharing an id keep only the last
            // one's answers.
            answers.put(script.path("id").asInt(), byOutput);
        }

        for (final JsonNode layer : out.path("layers")) {
            for (final JsonNode group : layer.path("lighting").path("groups")) {
                if (!group.isObject()) {
                    continue;
                }
                final ObjectNode g = (ObjectNode) group;
                // Groups that already have an effect keep it. Only their primary and secondary
                // slots are spread.
                if (!g.has("effect")) {
                    // A group reading a script turns its old fields into a
                    // solid effect; other groups without an effect are skipped.
                    if (!"script".equals(g.path("source").asText(""))) {
                        continue;
                    }
                    final ObjectNode effect = g.putObject("effect");
                    effect.put("kind", "solid");
                    final ObjectNode primary = effect.putObject("primary");
                    primary.put("source", "script");
                    if (g.has("color")) {
                        primary.set("color", g.get("color"));
                    }
                    if (g.has("scriptId")) {
                        primary.set("scriptId", g.get("scriptId"));
                    }
                    g.remove("color");
                    g.remove("source");
                    g.remove("scriptId");
                }
                for (final String slot : List.of("primary", "secondary")) {
                    final JsonNode ref = g.path("effect").path(slot);
                    if (ref.isObject()) {
                        spreadCases((ObjectNode) ref, answers);
                    }
                }
            }
        }
        return out;
    }

    private static void spreadCases(
            final ObjectNode ref, final Map<Integer, Map<String, JsonNode>> answers) {
        // A slot that already has "when" is left alone, so running the step twice does not
        // overwrite it.
        if (!"script".equals(ref.path("source").asText("")) || ref.has("when")) {
            return;
        }
        // The old colour, or black without one, serves for unmatched and
        // silent outputs.
        final ObjectNode fallback = ref.objectNode();
        fallback.put("source", "fixed");
        fallback.set("color", ref.hasNonNull("color") ? ref.get("color") : black());

        final ObjectNode when = ref.putObject("when");
        // A missing scriptId reads as -1. Like any unknown id, it yields an empty "when" map.
        answers.getOrDefault(ref.path("scriptId").asInt(-1), Map.of()).forEach((output, colour) -> {
            final ObjectNode one = when.putObject(output);
            one.put("source", "fixed");
            // A case without an object colour gets black.
            one.set("color", colour.isObject() ? colour : black());
        });
        ref.set("otherwise", fallback);
        // "silent" gets its own copy, so later edits to one do not show up in the other.
        ref.set("silent", fallback.deepCopy());
        ref.remove("color");
    }

    /**
     * Black as HSV, with all three components 0.
     */
    private static ObjectNode black() {
        final ObjectNode c = new ObjectMapper().createObjectNode();
        c.put("h", 0);
        c.put("s", 0);
        c.put("v", 0);
        return c;
    }

    /**
     * Rebuilds a v1 profile in the v2 shape: keys from every device move under
     * their own layout id, and layers are merged by index.
     */
    static ObjectNode upgradeFromV1(final JsonNode old) {
        final ObjectMapper m = new ObjectMapper();
        final ObjectNode out = m.createObjectNode();
        out.put("schemaVersion", Profile.SCHEMA_VERSION);
        out.put("name", old.path("name").asText(""));
        out.put("description", old.path("description").asText(""));

        final ArrayNode devices = out.putArray("devices");
        final Map<Integer, ObjectNode> layers = new TreeMap<>();
        final ArrayNode macros = m.createArrayNode();
        ObjectNode composition = null;
        final ArrayNode overlays = m.createArrayNode();

        for (final JsonNode device : old.path("devices")) {
            // Every key id is prefixed with its device's layoutId, so keys of different devices
            // never collide. Layout "k2" with key "esc" gives "k2/esc".
            final String layoutId = device.path("layoutId").asText();
            final ObjectNode entry = devices.addObject();
            entry.put("layoutId", layoutId);
            entry.put("name", device.path("name").asText(layoutId));
            if (device.hasNonNull("settings")) {
                entry.set("settings", device.get("settings"));
            }

            for (final JsonNode layer : device.path("layers")) {
                final int index = layer.path("index").asInt();
                // Layers of all devices sharing an index merge into one, ordered by index. The
                // name comes from the first device that has that index.
                final ObjectNode merged = layers.computeIfAbsent(index, i -> {
                    final ObjectNode fresh = m.createObjectNode();
                    fresh.put("index", i);
                    fresh.put("name", layer.path("name").asText("Layer " + i));
                    fresh.putObject("bindings");
                    final ObjectNode lighting = fresh.putObject("lighting");
                    lighting.putArray("groups");
                    fresh.putArray("snapPairs");
                    return fresh;
                });

                final ObjectNode bindings = (ObjectNode) merged.get("bindings");
                for (final Iterator<Map.Entry<String, JsonNode>> it =
                                layer.path("bindings").fields();
                        it.hasNext(); ) {
                    final Map.Entry<String, JsonNode> e = it.next();
                    bindings.set(layoutId + "/" + e.getKey(), e.getValue());
                }

                final JsonNode lighting = layer.path("lighting");
                final ObjectNode mergedLighting = (ObjectNode) merged.get("lighting");
                // The first device's brightness for a layer wins.
                if (lighting.hasNonNull("brightness") && !mergedLighting.has("brightness")) {
                    mergedLighting.set("brightness", lighting.get("brightness"));
                }

                final ArrayNode groups = (ArrayNode) mergedLighting.get("groups");
                // Coverage is tracked per device layer, so the rest group below only excludes keys
                // covered by this device's own groups.
                final Set<String> covered = new HashSet<>();
                for (final JsonNode group : lighting.path("groups")) {
                    final ObjectNode g = group.deepCopy();
                    final ArrayNode keys = m.createArrayNode();
                    for (final JsonNode k : group.path("keys")) {
                        final String id = layoutId + "/" + k.asText();
                        keys.add(id);
                        covered.add(id);
                    }
                    g.set("keys", keys);
                    groups.add(g);
                }
                // The default colour becomes one group holding every bound key
                // that no other group covers.
                if (lighting.hasNonNull("defaultColor")) {
                    final ObjectNode rest = m.createObjectNode();
                    rest.put("name", "Rest of " + entry.get("name").asText());
                    rest.set("color", lighting.get("defaultColor"));
                    final ArrayNode keys = rest.putArray("keys");
                    for (final Iterator<String> it =
                                    layer.path("bindings").fieldNames();
                            it.hasNext(); ) {
                        final String id = layoutId + "/" + it.next();
                        if (!covered.contains(id)) {
                            keys.add(id);
                        }
                    }
                    groups.add(rest);
                }

                final ArrayNode snaps = (ArrayNode) merged.get("snapPairs");
                for (final JsonNode pair : layer.path("snapPairs")) {
                    final ObjectNode p = pair.deepCopy();
                    p.put("keyA", layoutId + "/" + pair.path("keyA").asText());
                    p.put("keyB", layoutId + "/" + pair.path("keyB").asText());
                    snaps.add(p);
                }
            }

            // Macros from all devices are appended in order, without removing duplicates.
            for (final JsonNode macro : device.path("macros")) {
                macros.add(macro);
            }
            final JsonNode c = device.path("composition");
            if (c.isObject()) {
                if (composition == null && c.hasNonNull("tree")) {
                    composition = c.deepCopy();
                }
                for (final JsonNode o : c.path("overlays")) {
                    // Overlays are merged by integer value across devices, keeping first-seen
                    // order.
                    boolean seen = false;
                    for (final JsonNode have : overlays) {
                        seen |= have.asInt() == o.asInt();
                    }
                    if (!seen) {
                        overlays.add(o.asInt());
                    }
                }
            }
        }

        final ArrayNode layerArray = out.putArray("layers");
        layers.values().forEach(layerArray::add);
        out.set("macros", macros);
        // Only the first composition with a tree is kept, with the overlays of
        // all devices.
        if (composition != null) {
            composition.set("overlays", overlays);
            out.set("composition", composition);
        }
        // Actions come from the top level of the old profile, not from the devices.
        out.set("actions", old.has("actions") ? old.get("actions") : m.createArrayNode());
        return out;
    }
}
