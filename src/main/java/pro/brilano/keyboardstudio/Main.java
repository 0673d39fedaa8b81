package pro.brilano.keyboardstudio;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import pro.brilano.keyboardstudio.service.Settings;
import pro.brilano.keyboardstudio.service.SettingsStore;
import pro.brilano.keyboardstudio.ui.StudioFrame;

/** Application entry point: pick the look and open the window. */
public final class Main {
    /**
     * Only a static entry point, so instances are never made.
     */
    private Main() {
    }

    /**
     * The FlatLaf properties and the native-decoration switch are set before the look and feel is
     * installed, so they are in place when it installs.
     */
    public static void main(final String[] args) throws UnsupportedLookAndFeelException {
        // Draw the window title bar in the dark/light theme too.
        System.setProperty("flatlaf.useWindowDecorations", "true");
        // Embed the menu bar in the title bar instead of a bar of its own beneath it.
        System.setProperty("flatlaf.menuBarEmbedded", "true");
        FlatLaf.setUseNativeWindowDecorations(true);

        SettingsStore store = new SettingsStore();
        // Settings are loaded before anything is drawn, so the first window already uses the saved
        // light or dark theme.
        Settings settings = store.load();
        UIManager.setLookAndFeel(settings.isDark() ? new FlatDarkLaf() : new FlatLightLaf());
        // Swing components are created on the event dispatch thread, not on the main thread.
        SwingUtilities.invokeLater(() -> new StudioFrame(store, settings).setVisible(true));
    }
}
