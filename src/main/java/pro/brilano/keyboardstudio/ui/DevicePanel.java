/*
 * Edits the chosen device's DeviceSettings and the profile's BatteryIndicator. Each number field
 * is stored in `numbers` with its getter, so `refresh` can fill every field, and commits through
 * its setter into `editSettings`. `editSettings` and `editScale` apply a change to the current
 * value, store the result with `frame.edit` and, for brightness and the battery scale, send it to
 * the boards through `frame.link` in the background; `setLockColor` sends the lock colour too.
 * `refresh` rebuilds the device list and the tier controls under `loading`, which every edit path
 * checks, so filling the controls writes nothing back. The tier controls capture their index, so
 * they fit the stops only until the next `refresh`.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.BatteryIndicator;
import pro.brilano.keyboardstudio.model.profile.DeviceEntry;
import pro.brilano.keyboardstudio.model.profile.DeviceSettings;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.model.profile.Profile;

/** The settings of each device of the profile, and the profile's battery indicator. */
final class DevicePanel extends JPanel {

    private final StudioFrame frame;
    private final JComboBox<String> devices = new JComboBox<>();
    private final JComboBox<String> debounceType = new JComboBox<>();
    /** Each number field with how it reads its value from the settings. */
    private final Map<JTextField, Function<DeviceSettings, Integer>> numbers = new LinkedHashMap<>();
    private final JButton lock = new JButton();
    /** The tiers, three to a row. */
    private final JPanel tiers = new JPanel(new GridLayout(0, 3));
    private final JButton onBattery = new JButton();
    /** Set while the view is rebuilt, so the rebuilding edits nothing. */
    private boolean loading;

    DevicePanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        // Choosing another device only redraws; the flag check drops the events fired by
        // `refresh`'s own `removeAllItems` and `addItem` calls.
        devices.addActionListener(e -> {
            if (!loading) {
                refresh();
            }
        });
        // Item 0 means unset, so combo index i stands for debounce type i - 1: index 2 stores type
        // 1 and index 0 stores null.
        debounceType.addItem("—");
        for (String type : DeviceSettings.DEBOUNCE_TYPES) {
            debounceType.addItem(type);
        }
        debounceType.addActionListener(e -> editSettings(s -> s.withDebounce(
                debounceType.getSelectedIndex() <= 0 ? null : debounceType.getSelectedIndex() - 1, s.debounceTime())));
        // A picked lock colour is sent to the boards as well as stored.
        lock.addActionListener(e -> pick("Lock indicator colour", this::setLockColor));
        onBattery.addActionListener(e -> pick("On-battery colour", c -> editScale(b -> b.withOnBattery(c))));

        JPanel device = new JPanel(new FlowLayout(FlowLayout.LEFT));
        device.add(new JLabel("Device"));
        device.add(devices);
        device.add(new JLabel("Brightness"));
        device.add(number(DeviceSettings::brightness, (s, v) -> s.withBrightness(v)));
        device.add(new JLabel("Debounce"));
        device.add(debounceType);
        device.add(number(DeviceSettings::debounceTime, (s, v) -> s.withDebounce(s.debounceType(), v)));
        device.add(new JLabel("ms"));
        JPanel timers = new JPanel(new FlowLayout(FlowLayout.LEFT));
        timers.add(new JLabel("Backlight off after (s)"));
        timers.add(number(DeviceSettings::backlightOffSeconds, DeviceSettings::withBacklightOff));
        timers.add(new JLabel("Sleep after (s)"));
        timers.add(number(DeviceSettings::autoSleepSeconds, DeviceSettings::withAutoSleep));
        timers.add(new JLabel("Switch A"));
        timers.add(number(DeviceSettings::switchPositionA, (s, v) -> s.withSwitchPositions(v, s.switchPositionB())));
        timers.add(new JLabel("Switch B"));
        timers.add(number(DeviceSettings::switchPositionB, (s, v) -> s.withSwitchPositions(s.switchPositionA(), v)));
        timers.add(new JLabel("Lock indicator"));
        timers.add(lock);
        JButton noLock = new JButton("Clear");
        // Clearing only unsets the lock colour in the profile; nothing goes to the boards.
        noLock.addActionListener(e -> editSettings(s -> s.withLockIndicator(null)));
        timers.add(noLock);
        JPanel battery = new JPanel(new FlowLayout(FlowLayout.LEFT));
        battery.add(new JLabel("Battery indicator"));
        battery.add(tiers);
        JPanel more = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton add = new JButton("Add tier");
        // A new tier starts at 50% with a fixed starting colour, and is ignored once the scale
        // already has `MAX_STOPS` tiers.
        add.addActionListener(e -> addTier(50, new KeyColor(85, 255, null)));
        more.add(add);
        more.add(new JLabel("On battery"));
        more.add(onBattery);
        JButton steady = new JButton("None");
        // Sets the on-battery colour to null, which `editScale` then sends to the boards.
        steady.addActionListener(e -> editScale(b -> b.withOnBattery(null)));
        more.add(steady);
        // The rows keep their height at the top rather than spreading over the panel.
        JPanel rows = new JPanel();
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.add(device);
        rows.add(timers);
        rows.add(battery);
        rows.add(more);
        JPanel top = new JPanel(new BorderLayout());
        top.add(rows, BorderLayout.NORTH);
        add(new JScrollPane(top), BorderLayout.CENTER);
    }

    /** A field for one whole-number setting; left empty, the setting is unset. */
    private JTextField number(final Function<DeviceSettings, Integer> read,
                              final BiFunction<DeviceSettings, @Nullable Integer, DeviceSettings> write) {
        JTextField field = new JTextField(4);
        numbers.put(field, read);
        // Empty text stores null and so unsets the value; "12" stores 12, while text like "1.5" is
        // only logged and stays in the field until the next `refresh`.
        StudioFrame.onCommit(() -> {
            String text = field.getText().trim();
            try {
                Integer value = text.isEmpty() ? null : Integer.valueOf(text);
                editSettings(s -> write.apply(s, value));
            } catch (NumberFormatException e) {
                frame.log("not a whole number: " + text);
            }
        }, field);
        return field;
    }

    private void pick(final String title, final Consumer<KeyColor> chosen) {
        // The chooser always starts at white, not at the current colour.
        Color picked = JColorChooser.showDialog(this, title, Color.WHITE);
        if (picked != null) {
            chosen.accept(KeyColors.of(picked));
        }
    }

    private @Nullable DeviceEntry device() {
        Profile p = frame.profile();
        int at = devices.getSelectedIndex();
        // The combo index is also the index into `p.devices()`, because `refresh` adds one item
        // per device in order.
        return p == null || at < 0 || at >= p.devices().size() ? null : p.devices().get(at);
    }

    /** Changes the chosen device's settings; brightness and lock colour also go to the boards. */
    void editSettings(final UnaryOperator<DeviceSettings> change) {
        DeviceEntry d = device();
        if (loading || d == null) {
            return;
        }
        DeviceSettings before = d.settingsOrEmpty();
        DeviceSettings after = change.apply(before);
        // Unchanged settings stop here, so nothing is stored or sent.
        if (after.equals(before)) {
            return;
        }
        frame.edit(p -> p.withDevice(d.withSettings(after)));
        // Brightness goes to the boards only when it is set and differs from before; clearing it
        // sends nothing.
        if (after.brightness() != null && !after.brightness().equals(before.brightness())) {
            frame.background(() -> frame.link.brightness(after.brightness()), r -> frame.log(r.message()));
        }
    }

    /** Sets the chosen device's lock indicator colour, on the boards too. */
    void setLockColor(final KeyColor color) {
        editSettings(s -> s.withLockIndicator(color));
        // This is sent even when `editSettings` returned early, e.g. with no device chosen or
        // while loading.
        frame.background(() -> frame.link.lockColor(color), r -> frame.log(r.message()));
    }

    /** Changes the battery indicator and sends it to the boards. */
    void editScale(final UnaryOperator<BatteryIndicator> change) {
        Profile p = frame.profile();
        if (loading || p == null) {
            return;
        }
        // No equality check here: the scale is stored and sent whole after every call.
        BatteryIndicator scale = change.apply(p.batteryScaleOrDefault());
        frame.edit(x -> x.withBatteryScale(scale));
        frame.background(() -> {
            // The unplugged colour's result is dropped; only the battery-scale result is logged.
            frame.link.unpluggedColor(scale.onBattery());
            return frame.link.batteryScale(scale.stops());
        }, r -> frame.log("battery indicator: " + r.message()));
    }

    /** Adds a tier, while there is room for one. */
    void addTier(final int atLeast, final KeyColor color) {
        editScale(b -> {
            List<BatteryIndicator.Stop> stops = new ArrayList<>(b.stops());
            // At `MAX_STOPS` the stops come back unchanged, but `editScale` still stores and sends
            // them.
            if (stops.size() < BatteryIndicator.MAX_STOPS) {
                stops.add(new BatteryIndicator.Stop(atLeast, color));
            }
            return b.withStops(stops);
        });
    }

    /**
     * `at` counts tiers as they were at the last `refresh`; a null stop removes that tier.
     */
    private void editStop(final int at, final BatteryIndicator.@Nullable Stop stop) {
        editScale(b -> {
            List<BatteryIndicator.Stop> stops = new ArrayList<>(b.stops());
            if (stop == null) {
                stops.remove(at);
            } else {
                stops.set(at, stop);
            }
            return b.withStops(stops);
        });
    }

    /** Shows the chosen device's settings and the battery tiers. */
    void refresh() {
        loading = true;
        try {
            Profile p = frame.profile();
            // Keeps the chosen index across the rebuild: with index 2 chosen and two devices left,
            // the first is chosen, and with no devices none is; a -1 index is read as 0.
            int at = Math.max(0, devices.getSelectedIndex());
            devices.removeAllItems();
            if (p != null) {
                p.devices().forEach(d -> devices.addItem(d.name() + " (" + d.layoutId() + ")"));
                devices.setSelectedIndex(at < p.devices().size() ? at : p.devices().isEmpty() ? -1 : 0);
            }
            DeviceEntry d = device();
            DeviceSettings s = d == null ? DeviceSettings.empty() : d.settingsOrEmpty();
            // A setting with no value shows as an empty field.
            numbers.forEach((field, read) -> field.setText(read.apply(s) == null ? "" : read.apply(s).toString()));
            // A null debounce type selects the "—" item at index 0.
            debounceType.setSelectedIndex(s.debounceType() == null ? 0 : s.debounceType() + 1);
            lock.setIcon(swatch(s.lockIndicatorColor()));

            BatteryIndicator scale = p == null ? BatteryIndicator.defaults() : p.batteryScaleOrDefault();
            tiers.removeAll();
            for (int i = 0; i < scale.stops().size(); i++) {
                int index = i;
                BatteryIndicator.Stop stop = scale.stops().get(i);
                // The spinner runs from 0 to 100 in steps of 5, starting at the stored threshold;
                // each step is an edit that is sent to the boards.
                JSpinner atLeast = new JSpinner(new SpinnerNumberModel(stop.atLeast(), 0, 100, 5));
                atLeast.addChangeListener(e -> editStop(index,
                        new BatteryIndicator.Stop((Integer) atLeast.getValue(), stop.color())));
                JButton colour = new JButton("≥", swatch(stop.color()));
                colour.addActionListener(e -> pick("Tier colour",
                        c -> editStop(index, new BatteryIndicator.Stop(stop.atLeast(), c))));
                JButton remove = new JButton("✕");
                // The index was captured when the tier was built, so this removes the tier at that
                // position.
                remove.addActionListener(e -> editStop(index, null));
                JPanel tier = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
                tier.add(colour);
                tier.add(atLeast);
                tier.add(remove);
                tiers.add(tier);
            }
            onBattery.setIcon(swatch(scale.onBattery()));
            tiers.revalidate();
            tiers.repaint();
        } finally {
            loading = false;
        }
    }

    private static KeyColors.Swatch swatch(final @Nullable KeyColor color) {
        return new KeyColors.Swatch(color == null ? null : KeyColors.awt(color));
    }
}
