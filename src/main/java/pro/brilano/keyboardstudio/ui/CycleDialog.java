/*
 * Runs a modal editor for an advanced action's states, each row pairing a state text with the
 * command that reaches it, plus a choice of colour script. Rows come from the action's steps; if
 * there are none, from the chosen script's values; otherwise one blank row is added. layoutRows
 * rebuilds the grid from the lines list after every add or remove. OK turns complete rows into
 * steps and stores them, with the script id, as the result. edit shows the dialog, blocks until it
 * closes and returns that result, which stays null after Cancel or closing the window.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.model.profile.ColorScript;

/**
 * Editing the state rotation of an advanced action: each state is paired with
 * the command that reaches it, and a colour script may be chosen whose output
 * is matched against the states.
 */
final class CycleDialog extends JDialog {

	/**
	 * scriptId is null when the no-script entry is selected.
	 */
	record Result(@Nullable Integer scriptId, List<AdvancedAction.Step> steps) {}

	private final JPanel rows = new JPanel(new GridBagLayout());

	private static final class Row {
		final JTextField state;
		final JTextField command;

		Row(final String state, final String command) {
			this.state = new JTextField(state, 12);
			this.command = new JTextField(command, 34);
			this.command.setFont(new Font("Monospaced", Font.PLAIN, this.command.getFont().getSize()));
		}
	}

	private final List<Row> lines = new ArrayList<>();
	private final JComboBox<String> reader = new JComboBox<>();
	private final List<ColorScript> scripts;
	/**
	 * Only the OK handler assigns this, so any other way of closing leaves it null.
	 */
	private @Nullable Result result;

	private CycleDialog(final Window owner, final AdvancedAction action,
			final List<ColorScript> scripts) {
		super(owner, "States of " + action.name(), ModalityType.APPLICATION_MODAL);
		this.scripts = scripts;

		this.reader.setFocusable(false);
		// Index 0 is the no-script entry, so script i sits at combo index i + 1; chosenScript
		// undoes this offset.
		this.reader.addItem("\u2014 none \u2014");
		for (final ColorScript s : scripts) {
			this.reader.addItem(s.name());
		}
		// If several scripts carry the action's id, the last match wins. A null readsScriptId
		// matches none and leaves the placeholder selected.
		for (int i = 0; i < scripts.size(); i++) {
			if (Integer.valueOf(scripts.get(i).id()).equals(action.readsScriptId())) {
				this.reader.setSelectedIndex(i + 1);
			}
		}
		this.reader.setToolTipText("What it prints is matched against the states below");
		// Choosing the reader seeds a row per state on an empty table.
		this.reader.addActionListener(e -> {
            // The constructor always leaves at least one row, so this seeds rows only after the
            // user has removed every row. The listener is attached after the initial
            // setSelectedIndex, so that selection does not seed rows before the steps load.
            if (lines.isEmpty()) {
                prefillFrom(chosenScript());
                layoutRows();
            }
        });

		for (final AdvancedAction.Step step : action.steps()) {
			this.lines.add(new Row(step.state(), step.command()));
		}
		// Script values seed rows only when the action has no steps. If the script gives no values
		// either, the blank row below keeps the table from opening empty.
		if (this.lines.isEmpty()) {
			prefillFrom(chosenScript());
		}
		if (this.lines.isEmpty()) {
			this.lines.add(new Row("", ""));
		}

		final JButton add = new JButton("Add");
		add.setFocusable(false);
		add.addActionListener(e -> {
            this.lines.add(new Row("", ""));
            layoutRows();
        });

		final JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
            final List<AdvancedAction.Step> steps = new ArrayList<>();
            for (final Row r : this.lines) {
                final String state = r.state.getText().trim();
                final String command = r.command.getText().trim();
                // A row whose state or command is blank after trimming is dropped without notice,
                // so OK can yield an empty step list.
                if (!state.isEmpty() && !command.isEmpty()) {
                    steps.add(new AdvancedAction.Step(state, command));
                }
            }
            final ColorScript chosen = chosenScript();
            this.result = new Result(chosen == null ? null : chosen.id(), steps);
            dispose();
        });
		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(ok);

		final JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		top.add(new JLabel("Where things stand, from"));
		top.add(this.reader);

		final JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		head.add(new JLabel("State"));
		head.add(Box.createHorizontalStrut(70));
		head.add(new JLabel("Command that reaches it"));

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
		buttons.add(add);
		buttons.add(cancel);
		buttons.add(ok);

		final JPanel north = new JPanel(new BorderLayout());
		north.add(top, BorderLayout.NORTH);
		north.add(head, BorderLayout.SOUTH);

		final JPanel root = new JPanel(new BorderLayout(0, 4));
		root.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		root.add(north, BorderLayout.NORTH);
		final JScrollPane scroll = new JScrollPane(this.rows);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setPreferredSize(new Dimension(620, 190));
		root.add(scroll, BorderLayout.CENTER);
		root.add(buttons, BorderLayout.SOUTH);
		setContentPane(root);

		layoutRows();
		pack();
		setLocationRelativeTo(owner);
	}

	private @Nullable ColorScript chosenScript() {
		// Subtracting one maps the placeholder (index 0) to -1 and no selection (-1) to -2. Both
		// fall outside the range and give null.
		final int at = this.reader.getSelectedIndex() - 1;
		return at >= 0 && at < this.scripts.size() ? this.scripts.get(at) : null;
	}

	private void prefillFrom(final @Nullable ColorScript script) {
		if (script == null) {
			return;
		}
		// Each script value becomes a state row with an empty command for the user to fill in.
		for (final String one : script.values()) {
			this.lines.add(new Row(one, ""));
		}
	}

	private void layoutRows() {
		// Everything is removed and re-added because rows are placed by gridy, and those positions
		// shift after a removal.
		this.rows.removeAll();
		int y = 0;
		for (final Row row : this.lines) {
			final GridBagConstraints c = new GridBagConstraints();
			c.gridy = y;
			c.insets = new Insets(2, 2, 2, 2);
			c.gridx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			this.rows.add(row.state, c);
			c.gridx = 1;
			// Only the command column takes extra width; the state field keeps its preferred
			// width.
			c.weightx = 1;
			this.rows.add(row.command, c);
			final JButton remove = new JButton("\u2715");
			remove.setFocusable(false);
			remove.setMargin(new Insets(0, 4, 0, 4));
			remove.addActionListener(e -> {
                // The handler captures its Row object rather than an index, so it still removes
                // the right line after earlier rows are gone.
                this.lines.remove(row);
                layoutRows();
            });
			c.gridx = 2;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			this.rows.add(remove, c);
			y++;
		}
		// An empty panel with weighty 1 takes the spare height, so the rows stay packed at the top
		// of the scroll area.
		final GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = y;
		filler.weighty = 1;
		this.rows.add(new JPanel(), filler);
		// Components change after the dialog has been packed, so the panel must be revalidated
		// before the new rows are laid out.
		this.rows.revalidate();
		this.rows.repaint();
	}

	/** Blocks until the dialog closes; the edited result, or null when cancelled. */
	static @Nullable Result edit(final Window owner, final AdvancedAction action,
			final List<ColorScript> scripts) {
		final CycleDialog dialog = new CycleDialog(owner, action, scripts);
		dialog.setVisible(true);
		return dialog.result;
	}
}
