/*
 * Lists the profile's colour scripts with their settings and latest reading. The chosen script can
 * be edited through name, command and poll fields, and buttons add scripts, edit values, remove a
 * script or query the boards. Selecting a row calls show, which fills the fields and records the
 * script's id in shown. edit then looks that id up in the open profile and writes the changed
 * script back through the frame. refresh rebuilds the list from the profile, and readingArrived
 * repaints it so the renderer fetches fresh readings.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.ColorScript;
import pro.brilano.keyboardstudio.model.profile.Profile;
import pro.brilano.keyboardstudio.service.ColorScripts;

/** The profile's colour scripts: their commands, poll times, values and latest readings. */
final class ScriptsPanel extends JPanel {

    private final StudioFrame frame;
    private final DefaultListModel<ColorScript> model = new DefaultListModel<>();
    private final JList<ColorScript> list = new JList<>(model);
    private final JTextField name = new JTextField(10);
    private final JTextField command = new JTextField(24);
    /**
     * Seconds between polls, 0 to 86 400 (one day), starting at the script default.
     */
    private final JSpinner poll = new JSpinner(new SpinnerNumberModel(ColorScript.DEFAULT_POLL_SECONDS, 0, 86_400, 1));
    /** Set while the view is rebuilt, so the rebuilding edits nothing. */
    private boolean loading;
    /** The id of the script the fields show: a commit on focus loss comes after a click has chosen another row. */
    private int shown = -1;

    ScriptsPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> l, final Object value,
                    final int index, final boolean selected, final boolean focus) {
                ColorScript s = (ColorScript) value;
                // Each paint fetches the reading anew, which is why readingArrived only needs to
                // repaint.
                ColorScripts.Reading r = frame.scripts.reading(s.id());
                // Three cases: no reading yet, a good reading shown as its output, or an error
                // shown with its output, or "no answer" when there is none.
                String reading = r == null ? "no reading yet" : r.ok() ? "reads " + r.output()
                        : "error: " + (r.output() == null ? "no answer" : r.output());
                // One line per script: id, name, command, poll time, then the values and the
                // reading, e.g. "2 · Temp · temp.sh · every 5 s · ".
                return super.getListCellRendererComponent(l, s.id() + " · " + s.name() + " · " + s.command()
                        + " · every " + s.pollSeconds() + " s · " + s.values() + " · " + reading, index, selected, focus);
            }
        });
        list.addListSelectionListener(e -> {
            if (!loading && !e.getValueIsAdjusting()) {
                show(list.getSelectedValue());
            }
        });
        // Name and command are committed together, both trimmed, from whichever field commits.
        StudioFrame.onCommit(() -> edit(s -> s.withName(name.getText().trim()).withCommand(command.getText().trim())),
                name, command);
        // This listener also fires when show sets the value; loading makes that call return early.
        poll.addChangeListener(e -> edit(s -> s.withPollSeconds((Integer) poll.getValue())));

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Name"));
        fields.add(name);
        fields.add(new JLabel("Command"));
        fields.add(command);
        fields.add(new JLabel("Every (s)"));
        fields.add(poll);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(StudioFrame.button("Add script", this::add));
        buttons.add(StudioFrame.button("Values…", () -> {
            ColorScript s = list.getSelectedValue();
            // A null result, or no chosen script, leaves the values as they are.
            List<String> values = s == null ? null : ValuesDialog.edit(SwingUtilities.getWindowAncestor(this), s);
            if (values != null) {
                edit(x -> x.withValues(values));
            }
        }));
        buttons.add(StudioFrame.button("Remove", () -> {
            ColorScript s = list.getSelectedValue();
            if (s != null) {
                // Removes by id, so the script with the chosen id goes whatever its position.
                frame.edit(p -> p.withScripts(p.scripts().stream().filter(x -> x.id() != s.id()).toList()));
            }
        }));
        buttons.add(StudioFrame.button("State on the boards", () -> {
            ColorScript s = list.getSelectedValue();
            if (s != null) {
                // The board query runs in the background, and its answer is logged with the script
                // id.
                frame.background(() -> frame.link.scriptStateOnBoards(s.id()),
                        states -> frame.log("script " + s.id() + " on the boards: " + states));
            }
        }));
        JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /** Adds a script under the lowest free id. */
    void add() {
        Profile p = frame.profile();
        if (p == null) {
            return;
        }
        // Passes the profile's lookup as the taken test and MAX as the limit. A negative answer is
        // treated as a full profile.
        int id = StudioFrame.freeId(i -> p.script(i).isPresent(), ColorScript.MAX);
        if (id < 0) {
            frame.log("a profile holds at most " + ColorScript.MAX + " scripts");
            return;
        }
        List<ColorScript> scripts = new ArrayList<>(p.scripts());
        // A new script gets a numbered name, an empty command, the default poll time and no
        // values.
        scripts.add(new ColorScript(id, "Script " + id, "", ColorScript.DEFAULT_POLL_SECONDS, List.of()));
        frame.edit(x -> x.withScripts(scripts));
        // Chooses the last row, since the new script is appended at the end of the script list.
        list.setSelectedIndex(model.size() - 1);
    }

    /** Changes the script the fields show. */
    void edit(final UnaryOperator<ColorScript> change) {
        Profile open = frame.profile();
        // Looks the script up by id rather than by row, so an edit still reaches the right script
        // after rows move, and finds nothing once the script is removed.
        ColorScript chosen = open == null ? null : open.script(shown).orElse(null);
        if (loading || chosen == null) {
            return;
        }
        ColorScript changed = change.apply(chosen);
        // Unchanged results are dropped, so a commit with nothing altered makes no profile edit.
        if (!changed.equals(chosen)) {
            // Replaces only the script with the matching id and keeps the list order.
            frame.edit(p -> p.withScripts(p.scripts().stream().map(s -> s.id() == chosen.id() ? changed : s).toList()));
        }
    }

    private void show(final @Nullable ColorScript s) {
        // shown is set before the flag is raised, so it follows the selection even while refresh
        // runs.
        shown = s == null ? -1 : s.id();
        // The previous flag is restored rather than cleared, since refresh calls this with loading
        // already set.
        boolean was = loading;
        loading = true;
        try {
            name.setText(s == null ? "" : s.name());
            command.setText(s == null ? "" : s.command());
            // With no script chosen, the fields reset to empty text and the default poll time.
            poll.setValue(s == null ? ColorScript.DEFAULT_POLL_SECONDS : s.pollSeconds());
        } finally {
            loading = was;
        }
    }

    /** Shows the open profile's scripts, keeping the chosen one. */
    void refresh() {
        loading = true;
        try {
            // Read before the model is cleared, since clearing drops the selection. It is kept if
            // it is still in range; otherwise -1 clears it.
            int at = list.getSelectedIndex();
            model.clear();
            Profile p = frame.profile();
            if (p != null) {
                p.scripts().forEach(model::addElement);
            }
            list.setSelectedIndex(at < model.size() ? at : -1);
            // show runs even with no selection, so the fields clear and shown becomes -1.
            show(list.getSelectedValue());
        } finally {
            loading = false;
        }
    }

    /** Shows a new reading in the list. */
    void readingArrived() {
        list.repaint();
    }
}
