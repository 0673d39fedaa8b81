package pro.brilano.keyboardstudio.ui;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import pro.brilano.keyboardstudio.service.SettingsStore;

/** Test helper: a frame over scratch folders, and calls on the event thread. */
final class Studio {

    private Studio() {
    }

    /** Points the home and profiles folders into {@code root} and opens the frame there. */
    static StudioFrame open(final Path root) throws Exception {
        Files.createDirectories(root.resolve("profiles"));
        System.setProperty("keyboard-studio.home", root.resolve("home").toString());
        System.setProperty("keyboard-studio.profiles-dir", root.resolve("profiles").toString());
        return onEdt(() -> {
            SettingsStore store = new SettingsStore();
            return new StudioFrame(store, store.load());
        });
    }

    static <T> T onEdt(final Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failed = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failed.set(e);
            }
        });
        if (failed.get() != null) {
            throw failed.get();
        }
        return result.get();
    }

    static void run(final Runnable step) throws Exception {
        onEdt(() -> {
            step.run();
            return null;
        });
    }

    /** What the output area shows. */
    static String output(final StudioFrame frame) throws Exception {
        Field output = StudioFrame.class.getDeclaredField("output");
        output.setAccessible(true);
        return onEdt(() -> ((JTextArea) output.get(frame)).getText());
    }

    /** Waits until the frame watches both boards, so that nothing they report is missed. */
    static void watching(final StudioFrame frame) throws Exception {
        pro.brilano.keyboardstudio.service.StandIn.await("the boards watched",
                () -> {
                    try {
                        return output(frame).contains("watching the boards: split-left, split-right");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
    }

    /** What the canvas shows on each key. */
    @SuppressWarnings("unchecked")
    static Map<String, KeyboardCanvas.KeyView> views(final StudioFrame frame) throws Exception {
        Field views = KeyboardCanvas.class.getDeclaredField("views");
        views.setAccessible(true);
        return onEdt(() -> (Map<String, KeyboardCanvas.KeyView>) views.get(frame.canvas));
    }
}
