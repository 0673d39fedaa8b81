package pro.brilano.keyboardstudio.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads and saves {@link Settings} as <code>settings.json</code> in
 * <code>~/.keyboard-studio</code>, or in the directory given by the system
 * property <code>keyboard-studio.home</code>.
 */
public final class SettingsStore {

    private final ObjectMapper mapper =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * The location is fixed when the store is built. Later changes to the property are not seen.
     */
    private final Path file = Path.of(
            System.getProperty("keyboard-studio.home", System.getProperty("user.home") + "/.keyboard-studio"),
            "settings.json");

    public Settings load() {
        // A missing file gives defaults and creates nothing.
        if (!Files.isRegularFile(file)) {
            return Settings.defaults();
        }
        try {
            // Unknown fields are ignored. Fields absent from the file come back as null.
            return this.mapper.readValue(file.toFile(), Settings.class);
        } catch (final IOException e) {
            // A broken settings file should never stop the app from starting.
            return Settings.defaults();
        }
    }

    public void save(final Settings settings) {
        try {
            Files.createDirectories(file.getParent());
            this.mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), settings);
        } catch (final IOException e) {
            // A failed save is only reported on stderr. The caller is not told, and the old file
            // may remain.
            System.err.println("cannot save settings: " + e.getMessage());
        }
    }
}
