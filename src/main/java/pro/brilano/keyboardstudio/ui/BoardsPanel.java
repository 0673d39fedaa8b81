/*
 * Shows the channels and board states last fetched from `frame.link`, a firmware status line, and
 * buttons to fetch again, build firmware and flash a board. `reload` fetches both lists in the
 * background and then calls `refresh`, which only redraws from the cached lists and the open
 * profile. `build` and `flash` hand their work to `frame.background` and log the result.
 * `flashNow` sends a board into its bootloader, polls for its serial number and passes it to the
 * flasher.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pro.brilano.keyboardstudio.model.profile.BatteryIndicator;
import pro.brilano.keyboardstudio.model.profile.DeviceEntry;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.model.profile.Profile;
import pro.brilano.keyboardstudio.service.FirmwareBuilder;
import pro.brilano.keyboardstudio.service.FirmwareFlasher;
import pro.brilano.keyboardstudio.service.KeyboardLink;

/**
 * The boards on the bus and what they report, with building the firmware for the open profile
 * and flashing it to a board.
 */
final class BoardsPanel extends JPanel {

    /** How long a board may take to show up in its bootloader. */
    private static final long RECOVERY_WAIT_MILLIS = 15_000;

    private final StudioFrame frame;
    private final JPanel rows = new JPanel();
    private final JLabel firmware = new JLabel();
    private final JButton build = new JButton("Build firmware");
    /**
     * These two lists are replaced only by `reload`'s callback and read by `refresh`; until the
     * first answer both are empty and the panel shows "no board found".
     */
    private List<KeyboardLink.Channel> channels = List.of();
    private List<KeyboardLink.BoardState> states = List.of();

    BoardsPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        JButton reload = new JButton("Refresh boards");
        reload.addActionListener(e -> reload());
        build.addActionListener(e -> build());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(reload);
        top.add(build);
        top.add(firmware);
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
        rows.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(rows), BorderLayout.CENTER);
        // The constructor starts the first fetch itself.
        reload();
    }

    /** What the boards answered when last asked. */
    private record Seen(List<KeyboardLink.Channel> channels, List<KeyboardLink.BoardState> states) {}

    /** Asks the boards afresh, off the event thread. */
    void reload() {
        // Both lists come from one background task and are swapped in together, so a redraw never
        // mixes channels from one query with states from another.
        frame.background(() -> new Seen(frame.link.channels(), frame.link.boardStates()), seen -> {
            channels = seen.channels();
            states = seen.states();
            refresh();
        });
    }

    /** Shows the boards as last asked, and the firmware's state for the open profile. */
    void refresh() {
        Profile profile = frame.profile();
        FirmwareBuilder builder = frame.builder;
        FirmwareFlasher flasher = frame.flasher;
        // The build reads the saved profile, so unsaved changes would not be in its image.
        build.setEnabled(builder.available() && profile != null && !frame.changed());
        StringBuilder status = new StringBuilder();
        // Only the first of these cases that matches is shown; with no profile, or a saved profile
        // that has no file, only the build time (if any) appears.
        if (!builder.available()) {
            status.append("no firmware project found");
        } else if (profile != null && frame.changed()) {
            status.append("unsaved changes: save the profile before building");
        } else if (profile != null && frame.file() != null) {
            status.append(builder.stale(profile, frame.file(), layoutIds(profile))
                    ? "firmware stale for this profile" : "firmware up to date");
        }
        // For example, a last build that took 12345 ms shows as " · last build 12.3 s".
        builder.lastBuildTime().ifPresent(d -> status.append(String.format(" · last build %.1f s", d.toMillis() / 1000.0)));
        firmware.setText(status.toString());

        rows.removeAll();
        for (KeyboardLink.Channel c : channels) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            // A channel with no layout id is never marked out of date and gets no Flash button.
            boolean stale = c.layoutId() != null && flasher.outOfDate(c.layoutId(), c.firmware());
            row.add(new JLabel(c.name() + " · " + c.kind() + " · " + c.id() + " · "
                    + (c.answers() ? "answering" : "not answering")
                    + (c.firmware() != null ? " · " + c.firmware() : "")
                    + (c.layoutId() != null ? " · " + c.layoutId() : "")
                    + (c.activeLink() ? " · active link" : "")
                    + (stale ? " · out of date" : "")));
            // The Flash button appears only when the flasher is available and has an image for
            // this board's layout.
            if (c.layoutId() != null && flasher.available() && flasher.firmwareFor(c.layoutId()) != null) {
                JButton flash = new JButton("Flash");
                String layoutId = c.layoutId();
                flash.addActionListener(e -> flash(layoutId));
                row.add(flash);
            }
            row.setAlignmentX(LEFT_ALIGNMENT);
            // Capping each row at its preferred size stops BoxLayout from stretching it over the
            // panel's height.
            row.setMaximumSize(row.getPreferredSize());
            rows.add(row);
        }
        // With no profile open, the default scale picks the battery colours.
        BatteryIndicator scale = profile == null ? BatteryIndicator.defaults() : profile.batteryScaleOrDefault();
        for (KeyboardLink.BoardState s : states) {
            // A board that reports no battery percent gets an empty swatch.
            KeyColor tier = s.batteryPercent() == null ? null : scale.colorFor(s.batteryPercent());
            JLabel label = new JLabel((s.layoutId() == null ? "unknown board" : s.layoutId()) + ": " + s.summary(),
                    new KeyColors.Swatch(tier == null ? null : KeyColors.awt(tier)), JLabel.LEFT);
            label.setAlignmentX(LEFT_ALIGNMENT);
            rows.add(label);
        }
        if (channels.isEmpty() && states.isEmpty()) {
            rows.add(new JLabel("no board found"));
        }
        // The glue takes the spare height, so the rows stay at the top.
        rows.add(Box.createVerticalGlue());
        rows.revalidate();
        rows.repaint();
    }

    private static List<String> layoutIds(final Profile profile) {
        return profile.devices().stream().map(DeviceEntry::layoutId).toList();
    }

    private void build() {
        Profile profile = frame.profile();
        if (profile == null) {
            return;
        }
        // Disabled while the build runs; the `refresh` at the end enables it again if building is
        // still allowed.
        build.setEnabled(false);
        frame.log("building firmware for " + profile.name());
        frame.background(() -> frame.builder.build(profile.name(), frame::log), outcome -> {
            if (outcome.ok()) {
                // Only a successful build is recorded with the builder.
                frame.builder.recordBuilt(profile);
            }
            frame.log(outcome.message());
            refresh();
        });
    }

    private void flash(final String layoutId) {
        frame.log("flashing " + layoutId);
        frame.background(() -> flashNow(layoutId), message -> {
            frame.log(message);
            // This calls `reload`, not `refresh`, so the boards are asked again for their firmware
            // after the flash.
            reload();
        });
    }

    /** Sends the cabled board into its bootloader, waits for it there, and flashes it. */
    String flashNow(final String layoutId) {
        KeyboardLink link = frame.link;
        FirmwareFlasher flasher = frame.flasher;
        // Asked before the bootloader, which a refused flash would leave the board stranded in.
        if (flasher.firmwareFor(layoutId) == null) {
            return "no firmware built for " + layoutId;
        }
        // A board that is not on the cable is only asked into recovery, and that result is
        // returned; no flash follows.
        if (!link.onCable(layoutId)) {
            return link.enterRecovery(layoutId).message();
        }
        KeyboardLink.Result recovery = link.enterRecovery(layoutId);
        if (!recovery.ok()) {
            return recovery.message();
        }
        // Polls every half second until a serial is found or 15 seconds have passed.
        long deadline = System.currentTimeMillis() + RECOVERY_WAIT_MILLIS;
        String serial = null;
        while (serial == null && System.currentTimeMillis() < deadline) {
            List<String> waiting = flasher.inRecovery();
            // A board known for another layout is never taken: it may be the other half, stranded there.
            serial = waiting.stream().filter(s -> layoutId.equals(flasher.boardOf(s))).findFirst()
                    .orElse(waiting.stream().filter(s -> flasher.boardOf(s) == null).findFirst().orElse(null));
            if (serial == null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return "interrupted";
                }
            }
        }
        if (serial == null) {
            return "no board showed up in its bootloader";
        }
        // The serial is tied to this layout before flashing, so a later search can match it to the
        // layout directly.
        flasher.remember(serial, layoutId);
        return flasher.flash(serial, layoutId, frame::log).message();
    }
}
