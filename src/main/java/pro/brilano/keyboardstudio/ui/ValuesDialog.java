package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.ColorScript;

/**
 * Modal editor for one color script's list of values. Each entry is a row (a value field plus a
 * remove button) inside a scroll pane. Returns the edited values on OK, or {@code null} on cancel.
 */
final class ValuesDialog extends JDialog {

    private final JPanel rows = new JPanel(new GridBagLayout());
    private final List<JTextField> lines = new ArrayList<>();
    /**
     * Set only by OK. Cancel or closing the window leaves it null, which edit() returns.
     */
    private @Nullable List<String> result;

    private ValuesDialog(final Window owner, final ColorScript script) {
        // The dialog is application-modal, so setVisible in edit() blocks until dispose() runs.
        super(owner, script.name(), ModalityType.APPLICATION_MODAL);
        for (String value : script.values()) {
            lines.add(new JTextField(value, 18));
        }
        // A script with no values still gets one empty field to type into.
        if (lines.isEmpty()) {
            lines.add(new JTextField("", 18));
        }

        JButton add = new JButton("Add");
        // Not focusable, so clicking Add doesn't take focus away from the fields.
        add.setFocusable(false);
        add.addActionListener(e -> {
            lines.add(new JTextField("", 18));
            // Rows are laid out first so the new field is in the dialog before it asks for focus.
            layoutRows();
            lines.getLast().requestFocusInWindow();
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            List<String> values = new ArrayList<>();
            for (JTextField field : lines) {
                // Text is trimmed before the blank and duplicate checks. " red" and "red" count as
                // the same value, and the first one keeps its place.
                String text = field.getText().trim();
                // Skip blank entries and duplicates.
                if (!text.isEmpty() && !values.contains(text)) {
                    values.add(text);
                }
            }
            // The list may be empty if every field was blank or removed. That is still distinct
            // from null, which means cancel.
            result = values;
            dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dispose());
        // Pressing Enter in a field triggers OK.
        getRootPane().setDefaultButton(ok);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 4));
        buttons.add(add);
        buttons.add(cancel);
        buttons.add(ok);

        JPanel root = new JPanel(new BorderLayout(0, 4));
        root.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(rows);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(300, 180));
        root.add(scroll, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        setContentPane(root);
        layoutRows();
        pack();
        setLocationRelativeTo(owner);
    }

    /** Rebuilds the grid of value fields and their remove buttons. */
    private void layoutRows() {
        // Every row and remove button is rebuilt on each call, with the grid row taken from the
        // field's current position in lines.
        rows.removeAll();
        int y = 0;
        for (JTextField field : lines) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = y;
            c.insets = new Insets(2, 2, 2, 2);
            c.gridx = 0;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            rows.add(field, c);
            JButton remove = new JButton("✕");
            remove.setFocusable(false);
            remove.setMargin(new Insets(0, 4, 0, 4));
            remove.addActionListener(e -> {
                // Removes this exact field wherever it now sits. Removing the last field leaves
                // only the filler.
                lines.remove(field);
                layoutRows();
            });
            c.gridx = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            rows.add(remove, c);
            y++;
        }
        // Soak up spare height so the rows pack to the top instead of spreading out.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = y;
        filler.weighty = 1;
        rows.add(new JPanel(), filler);
        // Needed after changing the children of a panel that is already shown, so the layout and
        // paint update.
        rows.revalidate();
        rows.repaint();
    }

    /** Shows the editor for the given script and returns its edited values, or {@code null} on cancel. */
    static @Nullable List<String> edit(final Window owner, final ColorScript script) {
        ValuesDialog dialog = new ValuesDialog(owner, script);
        dialog.setVisible(true);
        // Read after the modal dialog has closed.
        return dialog.result;
    }
}
