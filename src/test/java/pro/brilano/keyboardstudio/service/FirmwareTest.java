package pro.brilano.keyboardstudio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pro.brilano.keyboardstudio.model.profile.DeviceEntry;
import pro.brilano.keyboardstudio.model.profile.DeviceSettings;
import pro.brilano.keyboardstudio.model.profile.Layer;
import pro.brilano.keyboardstudio.model.profile.Profile;

/** Building and flashing, through the firmware project's stand-ins and the keyboard stand-in. */
class FirmwareTest {

    /**
     * The two layout ids; a build makes one image for each.
     */
    private static final List<String> HALVES = List.of("split-left", "split-right");

    @TempDir
    Path root;

    private Profile profile;
    private Path file;

    @BeforeEach
    void project() throws Exception {
        // A copy of the stand-in project, without any image an earlier run built.
        for (String part : List.of("build.sh", "tools/bin/dfu-util.exe")) {
            Path to = root.resolve("project").resolve(part);
            Files.createDirectories(to.getParent());
            Files.copy(Path.of("stubs/firmware").resolve(part), to, StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Set before any builder or flasher is made, so they resolve the copied project and not
        // the stubs folder.
        System.setProperty("keyboard-studio.project-dir", root.resolve("project").toString());
        System.setProperty("keyboard-studio.home", root.resolve("home").toString());
        StandIn.splitBoard();
        // The build reads the newest profile where KEYBOARD_STUDIO_PROFILES points.
        Path profiles = Path.of(System.getenv("KEYBOARD_STUDIO_PROFILES"));
        // Two devices matching HALVES and a single empty Base layer: the smallest profile the
        // build accepts here.
        profile = new Profile(Profile.SCHEMA_VERSION, "Work", "",
                List.of(new DeviceEntry("split-left", "Left", null), new DeviceEntry("split-right", "Right", null)),
                List.of(Layer.empty(0, "Base")), List.of(), null, List.of());
        file = profiles.resolve("work.json");
        new ProfileStore(profiles).save(profile, file);
    }

    @Test
    void aBuildMakesAnImagePerHalfAndIsStaleOnceTheProfileChanges() throws Exception {
        FirmwareBuilder builder = new FirmwareBuilder();
        // Nothing has been recorded as built yet, so the profile counts as stale.
        assertTrue(builder.stale(profile, file, HALVES));
        List<String> lines = new ArrayList<>();
        // The name "my keys" lands in the image as "my-keys", and every output line is passed to
        // the callback as well as kept in the outcome.
        FirmwareBuilder.Outcome built = builder.build("my keys", lines::add);
        assertTrue(built.ok(), built.output().toString());
        assertEquals("split-left.bin, split-right.bin \u2014 flash to see it", built.message());
        assertEquals(built.output(), lines);
        assertTrue(Files.readString(root.resolve("project/firmware/actif/split-left.bin")).contains("my-keys"));
        assertTrue(builder.lastBuildTime().isPresent());

        // Staleness is judged against what recordBuilt stores, so it must be called after a
        // successful build.
        builder.recordBuilt(profile);
        assertFalse(builder.stale(profile, file, HALVES));
        // One added layer changes what goes into the image, so the build is stale again.
        Profile more = profile.withLayers(List.of(Layer.empty(0, "Base"), Layer.empty(1, "Fn")));
        assertTrue(builder.stale(more, file, HALVES));
        // Brightness stays out of the image, also on a device whose settings were never set; debounce goes in.
        DeviceEntry left = profile.devices().getFirst();
        DeviceSettings unset = DeviceSettings.empty();
        assertFalse(builder.stale(profile.withDevice(left.withSettings(unset.withBrightness(200))), file, HALVES));
        assertTrue(builder.stale(profile.withDevice(left.withSettings(unset.withDebounce(null, 5))), file, HALVES));
    }

    @Test
    void aBuildFailsOnAProfileItCannotRead() throws Exception {
        // "{}" is not a profile the build can read, so it fails with the short message rather than
        // an image list.
        Files.writeString(file, "{}");
        FirmwareBuilder.Outcome built = new FirmwareBuilder().build(null, line -> { });
        assertFalse(built.ok());
        assertEquals("build failed", built.message());
    }

    @Test
    void theCabledHalfIsFlashedThroughItsBootloader() throws Exception {
        FirmwareBuilder builder = new FirmwareBuilder();
        // Images must exist before the flasher is made over the builder's root.
        assertTrue(builder.build(null, line -> { }).ok());
        FirmwareFlasher flasher = new FirmwareFlasher(builder.root());
        try (KeyboardLink link = new KeyboardLink(Map.of(24, "split-left", 28, "split-right"))) {
            KeyboardLink.Channel left = link.channels().getFirst();
            // A factory board's firmware string does not match the fresh build, so it counts as
            // out of date.
            assertTrue(flasher.outOfDate("split-left", left.firmware()));

            assertTrue(link.onCable("split-left"));
            assertFalse(link.onCable("split-right"));
            // The right half sits behind the dongle, so it is refused with this message instead of
            // being sent into recovery.
            assertEquals("plug it in with its USB cable: recovery has no radio",
                    link.enterRecovery("split-right").message());
            assertTrue(link.enterRecovery("split-left").ok());
            StandIn.await("the bootloader", () -> flasher.inRecovery().equals(List.of("L0001")));
            // A serial that no bootloader shows fails without flashing anything.
            assertFalse(flasher.flash("X999", "split-left", line -> { }).ok());

            List<String> lines = new ArrayList<>();
            FirmwareFlasher.Outcome flashed = flasher.flash("L0001", "split-left", lines::add);
            assertTrue(flashed.ok(), lines.toString());
            assertTrue(lines.contains("File downloaded successfully"));
            // After flashing, the half comes back on its channel under the same serial, now
            // running the built image.
            KeyboardLink.Channel back = link.channels().getFirst();
            assertEquals("L0001", back.id());
            assertFalse(flasher.outOfDate("split-left", back.firmware()));
        }
    }
}
