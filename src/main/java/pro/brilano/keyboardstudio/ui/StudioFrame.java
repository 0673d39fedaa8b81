package pro.brilano.keyboardstudio.ui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.DeviceLayout;
import pro.brilano.keyboardstudio.model.LayoutLoader;
import pro.brilano.keyboardstudio.model.profile.Binding;
import pro.brilano.keyboardstudio.model.profile.ColorRef;
import pro.brilano.keyboardstudio.model.profile.Composition;
import pro.brilano.keyboardstudio.model.profile.DeviceEntry;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.model.profile.Layer;
import pro.brilano.keyboardstudio.model.profile.Profile;
import pro.brilano.keyboardstudio.model.profile.SnapPair;
import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.service.ActionRunner;
import pro.brilano.keyboardstudio.service.ColorScripts;
import pro.brilano.keyboardstudio.service.FirmwareBuilder;
import pro.brilano.keyboardstudio.service.FirmwareFlasher;
import pro.brilano.keyboardstudio.service.KeyboardLink;
import pro.brilano.keyboardstudio.service.ProfileStore;
import pro.brilano.keyboardstudio.service.Settings;
import pro.brilano.keyboardstudio.service.SettingsStore;

/**
 * The main window: the keyboard canvas above, the editor tabs beside the output area below.
 * It makes the services, joins them to the panels and sets them going.
 */
public final class StudioFrame extends JFrame {

    /** The device layouts that ship, as classpath resources. */
    static final List<String> LAYOUTS = List.of("/layouts/split-left.json", "/layouts/split-right.json");

    /** The canvas shows key labels. */
    static final String KEYMAP = "keymap";
    /** The canvas also fills keys with their colour. */
    static final String LIGHTING = "lighting";

    private static final Color SNAP_BADGE = new Color(234, 88, 12);

    private final SettingsStore settingsStore;
    private Settings settings;
    final ProfileStore profiles = new ProfileStore();
    /** The shipped layouts by id, in shipping order. */
    final Map<String, DeviceLayout> layouts = new LinkedHashMap<>();
    final ColorScripts scripts = new ColorScripts();
    final KeyboardLink link;
    final ActionRunner runner = new ActionRunner(scripts);
    final FirmwareBuilder builder = new FirmwareBuilder();
    final FirmwareFlasher flasher = new FirmwareFlasher(builder.root());
    final KeyboardCanvas canvas = new KeyboardCanvas();
    final JTabbedPane tabs = new JTabbedPane();
    private final JTextArea output = new JTextArea();
    private final JSplitPane bottom;
    private final JSplitPane main;
    private String view;
    /** Calls that block run here, never on the event thread. */
    private final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "studio-background");
        t.setDaemon(true);
        return t;
    });
    /** What each panel does when the profile or the shown layers change. */
    private final List<Runnable> parts = new ArrayList<>();

    final LayersPanel layersTab;
    final KeyPanel keyTab;
    final LightingPanel lightingTab;
    final ScriptsPanel scriptsTab;
    final ActionsPanel actionsTab;
    final DevicePanel deviceTab;
    final BoardsPanel boardsTab;

    /** Read by the boards' threads too, when an action key is pressed. */
    private volatile @Nullable Profile profile;
    private @Nullable Path file;
    private boolean changed;
    /** The tree layer the boards are on. */
    private int node;
    /** The layer being edited: the node, or an overlay chosen for editing. */
    private int edited;
    /** The overlays engaged for the preview. */
    private final Set<Integer> engaged = new HashSet<>();

    /**
     * Builds the window at its saved place and opens the first listed profile.
     *
     * @param settingsStore where the settings are saved on close
     * @param settings the settings loaded at start
     */
    public StudioFrame(final SettingsStore settingsStore, final Settings settings) {
        super("Keyboard Studio");
        this.settingsStore = settingsStore;
        this.settings = settings;
        this.view = LIGHTING.equals(settings.view()) ? LIGHTING : KEYMAP;
        for (String resource : LAYOUTS) {
            DeviceLayout layout = LayoutLoader.load(resource);
            layouts.put(layout.id(), layout);
        }
        Map<Integer, String> byLedCount = new HashMap<>();
        layouts.values().forEach(l -> byLedCount.put(l.ledCount(), l.id()));
        link = new KeyboardLink(byLedCount);

        output.setEditable(false);
        output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        bottom = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, new JScrollPane(output));
        bottom.setResizeWeight(0.7);
        main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, canvas, bottom);
        main.setResizeWeight(0.5);
        getContentPane().add(main, BorderLayout.CENTER);
        setJMenuBar(menus());

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                saveSettings();
            }
        });

        Settings.WindowBounds bounds = settings.window();
        if (bounds != null) {
            setBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
        } else {
            setSize(1280, 860);
            setLocationRelativeTo(null);
        }
        if (settings.isMaximized()) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
        }
        main.setDividerLocation(settings.sash() != null ? settings.sash() : 420);
        bottom.setDividerLocation(settings.bottomSash() != null ? settings.bottomSash() : 880);

        layersTab = new LayersPanel(this);
        addPart("Layers", layersTab, layersTab::refresh);
        keyTab = new KeyPanel(this);
        addPart("Key", keyTab, keyTab::refresh);
        lightingTab = new LightingPanel(this);
        addPart("Lighting", lightingTab, lightingTab::refresh);
        scriptsTab = new ScriptsPanel(this);
        addPart("Scripts", scriptsTab, scriptsTab::refresh);
        actionsTab = new ActionsPanel(this);
        addPart("Actions", actionsTab, actionsTab::refresh);
        deviceTab = new DevicePanel(this);
        addPart("Device", deviceTab, deviceTab::refresh);
        boardsTab = new BoardsPanel(this);
        addPart("Boards", boardsTab, boardsTab::refresh);
        scripts.watch(reading -> SwingUtilities.invokeLater(() -> reading(reading)));

        List<Path> listed = profiles.list();
        if (!listed.isEmpty()) {
            open(listed.getFirst());
        }
        watchBoards();
        Integer tab = settings.tab();
        if (tab != null && tab >= 0 && tab < tabs.getTabCount()) {
            tabs.setSelectedIndex(tab);
        }
    }

    /** Closing the window also stops the scripts and lets go of the boards. */
    @Override
    public void dispose() {
        super.dispose();
        scripts.close();
        background.shutdownNow();
        // The calls under way finish first, so that none opens the boards again after.
        try {
            background.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        link.close();
    }

    private JMenuBar menus() {
        JMenu file = new JMenu("Profile");
        JMenuItem create = new JMenuItem("New…");
        create.addActionListener(e -> create());
        JMenu openMenu = new JMenu("Open");
        // The list is read afresh each time the menu opens, so new files show up.
        openMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(final MenuEvent e) {
                openMenu.removeAll();
                for (Path path : profiles.list()) {
                    JMenuItem item = new JMenuItem(path.getFileName().toString());
                    item.addActionListener(a -> open(path));
                    openMenu.add(item);
                }
                if (openMenu.getItemCount() == 0) {
                    JMenuItem none = new JMenuItem("no profile in " + profiles.directory());
                    none.setEnabled(false);
                    openMenu.add(none);
                }
            }

            @Override
            public void menuDeselected(final MenuEvent e) {
            }

            @Override
            public void menuCanceled(final MenuEvent e) {
            }
        });
        JMenuItem save = new JMenuItem("Save");
        save.addActionListener(e -> save());
        file.add(create);
        file.add(openMenu);
        file.add(save);

        JMenu look = new JMenu("View");
        ButtonGroup shown = new ButtonGroup();
        for (String name : List.of(KEYMAP, LIGHTING)) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(
                    name.equals(KEYMAP) ? "Keymap" : "Lighting", name.equals(view));
            item.addActionListener(e -> showView(name));
            shown.add(item);
            look.add(item);
        }
        look.addSeparator();
        ButtonGroup themes = new ButtonGroup();
        for (boolean dark : new boolean[] {false, true}) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(dark ? "Dark theme" : "Light theme",
                    dark == settings.isDark());
            item.addActionListener(e -> theme(dark));
            themes.add(item);
            look.add(item);
        }

        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(look);
        return bar;
    }

    /** Switches light and dark at once, every component following. */
    void theme(final boolean dark) {
        settings = settings.withTheme(dark ? "DARK" : "LIGHT");
        try {
            UIManager.setLookAndFeel(dark ? new FlatDarkLaf() : new FlatLightLaf());
        } catch (UnsupportedLookAndFeelException e) {
            log("cannot switch the theme: " + e.getMessage());
            return;
        }
        // Re-reads the colours of every component, the canvas's theme colours among them.
        FlatLaf.updateUI();
    }

    /** Shows the keymap or the lighting view. */
    void showView(final String value) {
        view = value;
        paintKeys();
    }

    private void saveSettings() {
        boolean maximized = (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
        Settings next = settings.withMaximized(maximized).withView(view)
                .withSash(main.getDividerLocation()).withBottomSash(bottom.getDividerLocation());
        // A maximized window keeps the bounds it had before, so it restores to them.
        if (!maximized) {
            next = next.withWindow(new Settings.WindowBounds(getX(), getY(), getWidth(), getHeight()));
        }
        if (tabs.getSelectedIndex() >= 0) {
            next = next.withTab(tabs.getSelectedIndex());
        }
        settings = next;
        settingsStore.save(next);
    }

    /** Follows the boards: the node they move to, and the overlays they raise. */
    private void watchBoards() {
        background(() -> {
            // Actions first, so that no press is lost while the rest is set going.
            link.watchActions(this::pressed);
            link.watchLayers(slots -> SwingUtilities.invokeLater(() -> engageRaised(slots)));
            link.watchProfile(moved -> SwingUtilities.invokeLater(() -> showLayer(moved, true)));
            return link.openBoards();
        }, held -> log("watching the boards: " + (held.isEmpty() ? "none answering yet" : String.join(", ", held))));
    }

    /** Runs the action a board's key asked for, on a thread of its own. */
    void pressed(final int id) {
        Profile p = profile;
        AdvancedAction action = p == null ? null : p.action(id).orElse(null);
        if (action == null) {
            log("a board pressed action " + id + ", which the open profile does not have");
            return;
        }
        background.execute(() -> {
            ActionRunner.Outcome outcome = runner.run(action);
            log((outcome.ok() ? "" : "failed: ") + outcome.message());
        });
    }

    /** A script's reading: its row, the keys it colours, and the boards follow it. */
    private void reading(final ColorScripts.Reading reading) {
        Profile p = profile;
        scriptsTab.readingArrived();
        paintKeys();
        if (p == null) {
            return;
        }
        int state = !reading.ok() ? KeyboardLink.STATE_SILENT : p.script(reading.scriptId())
                .map(s -> s.indexOf(reading.output())).filter(i -> i >= 0).orElse(KeyboardLink.STATE_OTHERWISE);
        background.execute(() -> link.scriptState(reading.scriptId(), state));
    }

    /** The overlays whose slot the boards report as on show as engaged. */
    private void engageRaised(final int slots) {
        if (profile == null) {
            return;
        }
        Set<Integer> raised = new HashSet<>();
        for (int overlay : profile.compositionOrDefault().overlays()) {
            if (overlay < 32 && (slots & 1 << overlay) != 0) {
                raised.add(overlay);
            }
        }
        engageOnly(raised);
    }

    /**
     * Tells the boards which slots are mirrored overlays, and which of them each layout raises
     * through the layer actions bound on its keys.
     */
    private void mirrorOverlays(final Profile p) {
        int overlays = 0;
        for (int overlay : p.compositionOrDefault().overlays()) {
            overlays |= overlay < 32 ? 1 << overlay : 0;
        }
        Map<String, Integer> sources = new HashMap<>();
        for (DeviceLayout layout : layouts.values()) {
            int mask = 0;
            for (Layer layer : p.layers()) {
                for (String key : layout.targetIds()) {
                    Binding b = layer.bindings().get(key);
                    if (b != null && b.type() == Binding.Type.LAYER && b.layer().target() < 32) {
                        mask |= 1 << b.layer().target();
                    }
                }
            }
            sources.put(layout.id(), mask & overlays);
        }
        link.overlaySlots(overlays);
        link.overlaySources(sources);
    }

    /////////////////////////////////////////////
    // Profiles
    /////////////////////////////////////////////

    private void create() {
        String name = JOptionPane.showInputDialog(this, "Name of the new profile:", "New profile",
                JOptionPane.PLAIN_MESSAGE);
        if (name == null || name.isBlank()) {
            return;
        }
        create(name.trim());
    }

    /** Makes a profile with one device per shipped layout and one empty layer and saves it, unless its file is taken. */
    void create(final String name) {
        List<DeviceEntry> devices = layouts.values().stream()
                .map(l -> new DeviceEntry(l.id(), l.name(), null)).toList();
        Profile fresh = new Profile(Profile.SCHEMA_VERSION, name, "", devices,
                List.of(Layer.empty(0, "Base")), List.of(), null, List.of());
        Path target = profiles.directory().resolve(name.replaceAll("[^\\w. -]", "_") + ".json");
        // Saving over a taken file would lose that profile for good: backups are kept at most hourly.
        if (Files.exists(target)) {
            log("a profile is already saved as " + target + "; it stays as it is");
            return;
        }
        try {
            profiles.save(fresh, target);
        } catch (UncheckedIOException e) {
            log(e.getMessage());
            return;
        }
        open(target);
    }

    /** Opens a profile, upgraded where it was written in an older schema. */
    void open(final Path path) {
        Profile loaded;
        try {
            loaded = profiles.load(path);
        } catch (UncheckedIOException | IllegalArgumentException e) {
            log("cannot open " + path.getFileName() + ": " + e.getMessage());
            return;
        }
        profile = loaded;
        file = path;
        changed = false;
        Composition composition = loaded.compositionOrDefault();
        node = composition.tree() != null ? composition.tree().layer()
                : loaded.layers().isEmpty() ? 0 : loaded.layers().getFirst().index();
        edited = node;
        engaged.clear();
        canvas.setDevices(loaded.devices().stream().map(d -> layouts.get(d.layoutId()))
                .filter(l -> l != null).toList());
        scripts.scripts(loaded.scripts());
        mirrorOverlays(loaded);
        sendSettings(loaded);
        log("opened " + path);
        refresh();
    }

    /** What the boards take from a profile as it opens: battery scale, lock colours, brightness. */
    private void sendSettings(final Profile p) {
        background(() -> {
            List<String> said = new ArrayList<>();
            said.add(link.batteryScale(p.batteryScaleOrDefault().stops()).message());
            said.add(link.unpluggedColor(p.batteryScaleOrDefault().onBattery()).message());
            for (DeviceEntry device : p.devices()) {
                KeyColor lock = device.settingsOrEmpty().lockIndicatorColor();
                if (lock != null) {
                    said.add(link.lockColor(lock).message());
                }
                Integer brightness = device.settingsOrEmpty().brightness();
                if (brightness != null) {
                    said.add(link.brightness(brightness).message());
                }
            }
            return said;
        }, said -> log("boards: " + String.join(", ", said)));
    }

    /** Writes the open profile back to its file. */
    void save() {
        if (profile == null || file == null) {
            return;
        }
        try {
            profiles.save(profile, file);
            changed = false;
            log("saved " + file);
            refresh();
        } catch (UncheckedIOException e) {
            log(e.getMessage());
        }
    }

    /////////////////////////////////////////////
    // What the panels share
    /////////////////////////////////////////////

    /** The open profile, or null before one is opened. */
    @Nullable Profile profile() {
        return profile;
    }

    /** The open profile's file. */
    @Nullable Path file() {
        return file;
    }

    /** Whether the open profile has changes not saved yet. */
    boolean changed() {
        return changed;
    }

    /** Changes the open profile, marks it changed and refreshes every panel. */
    void edit(final UnaryOperator<Profile> change) {
        if (profile == null) {
            return;
        }
        profile = change.apply(profile);
        changed = true;
        scripts.scripts(profile.scripts());
        mirrorOverlays(profile);
        refresh();
    }

    /** Changes one layer of the open profile. */
    void editLayer(final int index, final UnaryOperator<Layer> change) {
        edit(p -> p.withLayer(index, change));
    }

    /** The layer being edited. */
    int edited() {
        return edited;
    }

    /** The tree layer the boards are on. */
    int node() {
        return node;
    }

    /** The overlays engaged for the preview. */
    Set<Integer> engaged() {
        return Set.copyOf(engaged);
    }

    /** Shows a layer: a tree layer becomes the node, an overlay is edited over the node. */
    void showLayer(final int layer, final boolean isNode) {
        if (isNode) {
            node = layer;
        }
        edited = layer;
        refresh();
    }

    /** Engages or releases an overlay in the preview. */
    void engage(final int overlay, final boolean on) {
        if (on ? engaged.add(overlay) : engaged.remove(overlay)) {
            refresh();
        }
    }

    /** Engages exactly these overlays. */
    void engageOnly(final Set<Integer> overlays) {
        if (!engaged.equals(overlays)) {
            engaged.clear();
            engaged.addAll(overlays);
            refresh();
        }
    }

    /**
     * The layers shown, highest priority first: the engaged overlays, and an overlay being
     * edited, over the path to the node.
     */
    List<Integer> stack() {
        if (profile == null) {
            return List.of();
        }
        Composition composition = profile.compositionOrDefault();
        Set<Integer> on = new HashSet<>(engaged);
        if (composition.overlays().contains(edited)) {
            on.add(edited);
        }
        return composition.activeLayers(node, List.copyOf(on));
    }

    /** Adds a panel that follows every change of the profile or of the shown layers. */
    void addPart(final String title, final Component panel, final @Nullable Runnable refresh) {
        tabs.addTab(title, panel);
        if (refresh != null) {
            parts.add(refresh);
            refresh.run();
        }
    }

    /** A button that runs an action. */
    static JButton button(final String text, final Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        return button;
    }

    /** Runs {@code commit} when Enter is pressed in any of these fields, or one loses the focus. */
    static void onCommit(final Runnable commit, final JTextField... fields) {
        for (JTextField field : fields) {
            field.addActionListener(e -> commit.run());
            field.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(final FocusEvent e) {
                    commit.run();
                }
            });
        }
    }

    /** The lowest id below {@code max} that is not taken, or -1 when all are. */
    static int freeId(final IntPredicate taken, final int max) {
        for (int id = 0; id < max; id++) {
            if (!taken.test(id)) {
                return id;
            }
        }
        return -1;
    }

    /** Runs a blocking call off the event thread and hands its result back on it. */
    <T> void background(final Supplier<T> task, final Consumer<T> done) {
        background.execute(() -> {
            T result = task.get();
            SwingUtilities.invokeLater(() -> done.accept(result));
        });
    }

    /** Appends a line to the output area; any thread may call it. */
    void log(final String line) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> log(line));
            return;
        }
        output.append(line + "\n");
        output.setCaretPosition(output.getDocument().getLength());
    }

    /** Refreshes the title, every panel and the canvas. */
    void refresh() {
        setTitle("Keyboard Studio" + (profile == null ? "" : " — " + profile.name() + (changed ? " *" : "")));
        parts.forEach(Runnable::run);
        paintKeys();
    }

    /////////////////////////////////////////////
    // The canvas
    /////////////////////////////////////////////

    /** Labels, colours and badges of every key under the shown stack. */
    void paintKeys() {
        Profile p = profile;
        if (p == null) {
            canvas.setViews(Map.of());
            return;
        }
        List<Integer> stack = stack();
        // The stack down to the edited layer: a binding found only below it is inherited.
        int at = stack.indexOf(edited);
        List<Integer> above = at < 0 ? stack : stack.subList(0, at + 1);
        Set<String> snapped = new HashSet<>();
        for (SnapPair pair : p.layer(edited).map(Layer::snapPairs).orElse(List.of())) {
            snapped.add(pair.keyA());
            snapped.add(pair.keyB());
        }
        boolean lit = LIGHTING.equals(view);
        Map<String, KeyboardCanvas.KeyView> views = new HashMap<>();
        for (DeviceEntry device : p.devices()) {
            DeviceLayout layout = layouts.get(device.layoutId());
            if (layout == null) {
                continue;
            }
            for (String key : layout.targetIds()) {
                Binding binding = p.resolveBinding(stack, key);
                KeyColor colour = lit ? colorOf(p, stack, key) : null;
                KeyboardCanvas.KeyView shown = new KeyboardCanvas.KeyView(KeycodeLabels.label(binding, p),
                        colour == null ? null : KeyColors.awt(colour));
                if (binding != null && p.resolveBinding(above, key) == null) {
                    shown = shown.dimmed();
                }
                if (snapped.contains(key)) {
                    shown = shown.withBadge("S", SNAP_BADGE);
                }
                views.put(key, shown);
            }
        }
        canvas.setViews(views);
        Set<Integer> wanted = new HashSet<>();
        for (int index : stack) {
            p.layer(index).ifPresent(l -> l.lighting().groups().forEach(g -> wanted.addAll(g.scriptIds())));
        }
        scripts.wanted(wanted);
    }

    /** The colour of a key through the stack, script colours resolved by their latest readings. */
    private @Nullable KeyColor colorOf(final Profile p, final List<Integer> stack, final String key) {
        for (int index : stack) {
            KeyColor colour = p.layer(index).map(l -> l.lighting().colorOf(key, this::resolve)).orElse(null);
            if (colour != null) {
                return colour;
            }
        }
        return null;
    }

    private ColorRef resolve(final ColorRef ref) {
        ColorScripts.Reading reading = ref.scriptId() == null ? null : scripts.reading(ref.scriptId());
        return ref.resolve(reading == null ? null : reading.output(), reading != null && reading.ok());
    }
}
