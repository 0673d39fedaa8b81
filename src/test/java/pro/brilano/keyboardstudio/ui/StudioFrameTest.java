/*
 * Drives a StudioFrame opened over a per-test root folder, routing every frame call through
 * Studio.run and reading results back through Studio.views, Studio.output and the stores. The
 * tests check that closing saves window bounds, view and theme, and that a new window opens with
 * those bounds. They check that a new profile is written under profiles and a taken name leaves it
 * untouched, and that layers show their own labels, dim inherited ones and mark snap pairs. They
 * also check that flashing one half leaves the other in its bootloader, and that a schema-one
 * profile opens upgraded with a backup kept.
 */
package pro.brilano.keyboardstudio.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.brilano.keyboardstudio.model.profile.Profile;
import pro.brilano.keyboardstudio.service.ProfileStore;
import pro.brilano.keyboardstudio.service.Settings;
import pro.brilano.keyboardstudio.service.SettingsStore;
import pro.brilano.keyboardstudio.service.StandIn;

/**
 * The window, profiles and the canvas, and the choice of the board to flash, through the frame as
 * the program joins it.
 */
class StudioFrameTest {

    /**
     * Profiles and backups are written under this folder, so each test starts without files from
     * the others.
     */
    @TempDir
    Path root;

    /**
     * Kept in a field so the after-each hook disposes whichever window the test opened last; tests
     * that reopen reassign it.
     */
    private StudioFrame frame;

    @AfterEach
    void close() throws Exception {
        // Still null when a test fails before Studio.open returns.
        if (frame != null) {
            Studio.run(frame::dispose);
        }
    }

    @Test
    void closingSavesTheWindowAndItsViewAndTheThemeChosen() throws Exception {
        frame = Studio.open(root);
        Studio.run(() -> {
            frame.setBounds(10, 20, 900, 700);
            frame.setVisible(true);
            frame.showView(StudioFrame.LIGHTING);
            frame.theme(false);
            // Sending WINDOW_CLOSING instead of calling dispose runs the frame's own close
            // handling, which is what writes the settings read back below.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        });
        Settings saved = new SettingsStore().load();
        assertEquals(new Settings.WindowBounds(10, 20, 900, 700), saved.window());
        assertEquals("lighting", saved.view());
        assertFalse(saved.isDark());
        assertFalse(saved.isMaximized());
        // No sash position is set here, so the test only requires that some positive position was
        // saved.
        assertTrue(saved.sash() > 0);

        // The next window opens as the last one closed.
        frame = Studio.open(root);
        // The new frame takes y 20 and width 900 from the bounds saved by the close above.
        assertEquals(20, frame.getY());
        assertEquals(900, frame.getWidth());
    }

    @Test
    void aNewProfileHasEveryShippedHalfAndReopensAtStart() throws Exception {
        frame = Studio.open(root);
        Studio.run(() -> frame.create("Work"));
        Path file = root.resolve("profiles/Work.json");
        Profile saved = new ProfileStore(root.resolve("profiles")).load(file);
        // Both halves are listed in this order, left then right.
        assertEquals(List.of("split-left", "split-right"),
                saved.devices().stream().map(d -> d.layoutId()).toList());
        assertEquals(Profile.SCHEMA_VERSION, saved.schemaVersion());

        // A taken name makes nothing: the saved profile stays as it is, and stays open.
        Studio.run(() -> {
            // Adding Fn gives the profile two layers, and saving first gives a baseline for the
            // byte comparison.
            frame.layersTab.addLayer("Fn", false);
            frame.save();
        });
        byte[] before = Files.readAllBytes(file);
        Studio.run(() -> frame.create("Work"));
        // An identical byte array shows the second create with the same name did not rewrite the
        // file.
        assertArrayEquals(before, Files.readAllBytes(file));
        // The whole output is passed as the failure message, so a failing run shows what the frame
        // printed.
        assertTrue(Studio.output(frame).contains("already saved as " + file), Studio.output(frame));
        assertEquals(2, frame.profile().layers().size());
        // Disposing and opening again shows the frame reopens on the last profile, Work.
        Studio.run(frame::dispose);

        frame = Studio.open(root);
        assertEquals("Work", frame.profile().name());
        // Both halves are on the canvas, the encoder's rotations too.
        Map<String, KeyboardCanvas.KeyView> views = Studio.views(frame);
        assertTrue(views.containsKey("split-left/25"));
        assertTrue(views.containsKey("split-right/27"));
    }

    @Test
    void aLayerShowsItsOwnLabelsAndDimsWhatItInherits() throws Exception {
        // Fn sits under Base in the composition tree; it binds key 1 to toggle layer 0, makes key
        // 2 transparent and pairs keys 3 and 4.
        Files.writeString(Files.createDirectories(root.resolve("profiles")).resolve("a.json"), """
                {"schemaVersion": 3, "name": "A", "description": "",
                 "devices": [{"layoutId": "split-left", "name": "Left"}],
                 "layers": [
                   {"index": 0, "name": "Base", "bindings": {
                      "split-left/0": {"type": "keycode", "code": "KC_A"},
                      "split-left/1": {"type": "keycode", "code": "KC_B"}}},
                   {"index": 1, "name": "Fn", "bindings": {
                      "split-left/1": {"type": "layer", "layer": {"target": 0, "mode": "toggle"}},
                      "split-left/2": {"type": "transparent"}},
                    "snapPairs": [{"keyA": "split-left/3", "keyB": "split-left/4", "type": "neutral"}]}],
                 "composition": {"tree": {"layer": 0, "children": [{"layer": 1, "children": []}]},
                                 "overlays": []}}
                """);
        frame = Studio.open(root);
        Studio.run(() -> frame.showLayer(1, true));
        Map<String, KeyboardCanvas.KeyView> views = Studio.views(frame);
        assertEquals("Q", views.get("split-left/0").label());
        // Key 0 has no binding on Fn, so it shows Base's label, muted.
        assertTrue(views.get("split-left/0").muted());
        assertEquals("TG0", views.get("split-left/1").label());
        assertFalse(views.get("split-left/1").muted());
        // A transparent binding shows an empty label.
        assertEquals("", views.get("split-left/2").label());
        // The snap pair marks key 3 with an S badge.
        assertEquals("S", views.get("split-left/3").badge());

        Studio.run(() -> frame.showLayer(0, true));
        views = Studio.views(frame);
        assertFalse(views.get("split-left/0").muted());
        assertEquals("B", views.get("split-left/1").label());
        // Base has no snap pairs, so the badge is null, and key 1 shows Base's own keycode.
        assertEquals(null, views.get("split-left/3").badge());
    }

    @Test
    void aFlashNeverGoesToTheOtherHalfLeftInItsBootloader() throws Exception {
        Path project = root.resolve("project");
        for (String part : List.of("build.sh", "tools/bin/dfu-util.exe")) {
            Files.createDirectories(project.resolve(part).getParent());
            // COPY_ATTRIBUTES keeps the stubs' file attributes on the copies.
            Files.copy(Path.of("stubs/firmware").resolve(part), project.resolve(part),
                    StandardCopyOption.COPY_ATTRIBUTES);
        }
        Files.createDirectories(project.resolve("firmware/actif"));
        // Only the right half has an image, so a flash can only be aimed at split-right.
        Files.writeString(project.resolve("firmware/actif/split-right.bin"),
                "KEYBOARD-IMAGE 2026-12-17-10:00:00 right\n");
        // Points the program at the project folder built above.
        System.setProperty("keyboard-studio.project-dir", project.toString());
        StandIn.boards("L0001 24 cable Split left", "R0001 28 cable Split right");
        frame = Studio.open(root);
        // The left half is stranded in its bootloader, known as the left half.
        assertTrue(frame.link.enterRecovery("split-left").ok());
        // Tying serial L0001 to split-left lets the flasher know which half the stranded board is.
        frame.flasher.remember("L0001", "split-left");
        // Waits until the flasher lists L0001 in recovery, so the flash below runs with the left
        // half in its bootloader.
        StandIn.await("the left half in its bootloader", () -> frame.flasher.inRecovery().contains("L0001"));

        assertEquals("flashed", frame.boardsTab.flashNow("split-right"));
        // The left board is still in recovery, so the flash did not touch it.
        assertEquals("1", StandIn.state("L0001").get("recovery"));
        // The right board's firmware now carries the timestamp from the image written above.
        assertEquals("v1.0 2026-12-17-10:00:00", StandIn.state("R0001").get("firmware"));
    }

    @Test
    void aSchemaOneProfileOpensUpgradedWithItsCopyKept() throws Exception {
        // Schema one has no schemaVersion, keeps layers inside each device and keys bindings by
        // bare index, as with 5 here.
        Files.writeString(Files.createDirectories(root.resolve("profiles")).resolve("old.json"), """
                {"name": "Old", "devices": [{"layoutId": "split-right", "name": "Right",
                  "layers": [{"index": 0, "name": "Base",
                              "bindings": {"5": {"type": "keycode", "code": "KC_W"}}}]}]}
                """);
        frame = Studio.open(root);
        assertEquals(Profile.SCHEMA_VERSION, frame.profile().schemaVersion());
        // The bare key 5 is qualified with its device, split-right/5.
        assertEquals("Z", Studio.views(frame).get("split-right/5").label());
        try (var kept = Files.list(root.resolve("backups"))) {
            // The copy kept in backups is named after the file with a v1 marker.
            assertTrue(kept.anyMatch(p -> p.getFileName().toString().startsWith("old.v1-")));
        }
        // The file on disk is rewritten with qualified keys.
        assertTrue(Files.readString(root.resolve("profiles/old.json")).contains("split-right/5"));
    }
}
