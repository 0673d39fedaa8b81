/*
 * Edits the lighting of the layer the frame is editing. The panel has a list of colour groups, the
 * chosen group's effect settings, and buttons to add, rename, re-key and remove groups or to set
 * the layer's default colour. Every change runs down one chain, from editEffect to editGroup to
 * editGroups to editLighting, which builds a new Layer through the frame's editLayer. refresh
 * reloads the list from the profile and calls showEffect, which fills the effect rows from the
 * chosen group. The loading flag stops widget events fired during filling from coming back as
 * edits, and shown fixes which group an edit targets.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import pro.brilano.keyboardstudio.model.DeviceLayout;
import pro.brilano.keyboardstudio.model.profile.ColorGroup;
import pro.brilano.keyboardstudio.model.profile.ColorRef;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.model.profile.KeyEffect;
import pro.brilano.keyboardstudio.model.profile.Layer;
import pro.brilano.keyboardstudio.model.profile.Lighting;
import pro.brilano.keyboardstudio.model.profile.Profile;

/** The colour groups of the layer being edited, their effects, and the layer's default colour. */
final class LightingPanel extends JPanel {

    private final StudioFrame frame;
    private final DefaultListModel<ColorGroup> model = new DefaultListModel<>();
    private final JList<ColorGroup> groups = new JList<>(model);
    private final JComboBox<KeyEffect.Kind> kind = new JComboBox<>(KeyEffect.Kind.values());
    private final JLabel firstLabel = new JLabel();
    private final JLabel secondLabel = new JLabel();
    /**
     * Times in milliseconds, 0 to 60 000 in steps of 50. Which of the two apply, and what they
     * mean, comes from the effect's labels.
     */
    private final JSpinner first = new JSpinner(new SpinnerNumberModel(0, 0, 60_000, 50));
    private final JSpinner second = new JSpinner(new SpinnerNumberModel(0, 0, 60_000, 50));
    private final ColorRefEditor primary;
    private final ColorRefEditor secondary;
    /**
     * Kept as a field because showEffect hides it for effects whose kind needs no second colour.
     */
    private final JPanel secondaryRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private final JPanel effect = new JPanel();
    private final JButton defaultColour = new JButton();
    /** Set while the view is rebuilt, so the rebuilding edits nothing. */
    private boolean loading;
    /** The group the effect rows show: a commit on focus loss comes after a click has chosen another group. */
    private int shown = -1;

    LightingPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        // Each editor reports a new colour source, which is written into the chosen group's effect
        // as its primary or secondary colour.
        primary = new ColorRefEditor(frame, ref -> editEffect(e -> e.withPrimary(ref)));
        secondary = new ColorRefEditor(frame, ref -> editEffect(e -> e.withSecondary(ref)));

        groups.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value,
                    final int index, final boolean selected, final boolean focus) {
                // The list model holds only ColorGroup values, so the cast holds.
                ColorGroup g = (ColorGroup) value;
                // Produces text such as "Desk (4 keys)". The superclass sets the colours and
                // selection look, and then the swatch icon is added on top.
                super.getListCellRendererComponent(list, g.name() + " (" + g.keys().size() + " keys)",
                        index, selected, focus);
                Color one = KeyColors.awt(g.displayColor());
                // Effects whose kind needs a second colour get a two-part swatch; the rest show
                // one colour.
                setIcon(g.effect().kind().needsSecondary()
                        ? new KeyColors.Swatch(one, KeyColors.awt(g.effect().secondaryOrPrimary().colorOrBlack()))
                        : new KeyColors.Swatch(one));
                return this;
            }
        });
        groups.addListSelectionListener(e -> {
            // Skips rebuild events, intermediate adjusting events and cleared selections. Choosing
            // a group selects its keys on the canvas, then shows its effect.
            if (!loading && !e.getValueIsAdjusting() && groups.getSelectedValue() != null) {
                frame.canvas.setSelection(groups.getSelectedValue().keys());
                showEffect();
            }
        });

        // Changing the kind converts the existing effect through asKind rather than starting from
        // a blank one.
        kind.addActionListener(e -> editEffect(x -> x.asKind((KeyEffect.Kind) kind.getSelectedItem())));
        // Each spinner writes only its own time and reads the other from the current effect, so
        // one change does not reset the other.
        first.addChangeListener(e -> editEffect(x -> x.withTimes((Integer) first.getValue(), x.secondMillis())));
        second.addChangeListener(e -> editEffect(x -> x.withTimes(x.firstMillis(), (Integer) second.getValue())));
        JButton swap = new JButton("Swap colours");
        swap.addActionListener(e -> editEffect(KeyEffect::swapped));

        JPanel kindRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        kindRow.add(new JLabel("Effect"));
        kindRow.add(kind);
        kindRow.add(firstLabel);
        kindRow.add(first);
        kindRow.add(secondLabel);
        kindRow.add(second);
        // Five columns leave room for the largest value, 60000.
        for (JSpinner spinner : List.of(first, second)) {
            ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(5);
        }
        JPanel primaryRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        primaryRow.add(new JLabel("Colour"));
        primaryRow.add(primary);
        primaryRow.add(swap);
        secondaryRow.add(new JLabel("Second colour"));
        secondaryRow.add(secondary);
        effect.setLayout(new BoxLayout(effect, BoxLayout.Y_AXIS));
        effect.add(kindRow);
        effect.add(primaryRow);
        effect.add(secondaryRow);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(StudioFrame.button("New group from selection", () -> {
            String name = JOptionPane.showInputDialog(this, "Name of the group:");
            if (name != null && !name.isBlank()) {
                groupFromSelection(name.trim());
            }
        }));
        buttons.add(StudioFrame.button("Rename…", () -> {
            ColorGroup g = groups.getSelectedValue();
            // With no group chosen, no dialog opens and name stays null, so nothing is renamed.
            String name = g == null ? null : JOptionPane.showInputDialog(this, "New name of the group:", g.name());
            if (name != null && !name.isBlank()) {
                editGroup(x -> x.withName(name.trim()));
            }
        }));
        // Only real keys from the selection are taken, so an empty selection leaves the group with
        // no keys.
        buttons.add(StudioFrame.button("Keys from selection", () -> editGroup(x -> x.withKeys(selectedKeys()))));
        buttons.add(StudioFrame.button("Remove", () -> {
            int at = groups.getSelectedIndex();
            if (at >= 0) {
                editGroups(list -> {
                    // remove with an int argument removes by position, here the row chosen in the
                    // list.
                    list.remove(at);
                    return list;
                });
            }
        }));
        buttons.add(new JLabel("  Layer default colour"));
        defaultColour.addActionListener(e -> {
            // The chooser opens on white rather than on the current default. Cancel gives null and
            // changes nothing.
            Color picked = JColorChooser.showDialog(this, "Default colour", Color.WHITE);
            if (picked != null) {
                editLighting(l -> l.withDefaultColor(KeyColors.of(picked)));
            }
        });
        buttons.add(defaultColour);
        // Passing null takes the default colour away, so the swatch then shows no colour.
        buttons.add(StudioFrame.button("Clear", () -> editLighting(l -> l.withDefaultColor(null))));

        JScrollPane list = new JScrollPane(groups);
        list.setPreferredSize(new Dimension(220, 100));
        effect.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
        add(list, BorderLayout.WEST);
        // The effect's rows keep their height at the top rather than spreading over the panel.
        JPanel top = new JPanel(new BorderLayout());
        top.add(effect, BorderLayout.NORTH);
        add(new JScrollPane(top), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** The selected keys that are keys, not encoder rotations. */
    private List<String> selectedKeys() {
        List<String> keys = new ArrayList<>();
        // Collects the ids of all keys in every layout the frame holds. Selection entries not
        // among them are dropped, and the stream's order is kept.
        for (DeviceLayout layout : frame.layouts.values()) {
            keys.addAll(layout.keyIds());
        }
        return frame.canvas.selection().stream().filter(keys::contains).toList();
    }

    /** Makes a solid white group of the selected keys and chooses it. */
    void groupFromSelection(final String name) {
        List<String> keys = selectedKeys();
        if (keys.isEmpty()) {
            frame.log("select keys first: a group holds keys, not encoder rotations");
            return;
        }
        // The new group is appended, so its index is the current row count, e.g. 3 when three
        // groups exist.
        int at = model.size();
        editGroups(list -> {
            list.add(new ColorGroup(name, keys, KeyEffect.solid(ColorRef.fixed(new KeyColor(0, 0, null)))));
            return list;
        });
        groups.setSelectedIndex(at);
    }

    /** Sets where the chosen group's primary colour comes from. */
    void setPrimary(final ColorRef ref) {
        // Uses the same chain as the colour editors, so it does nothing while loading or when no
        // group is shown.
        editEffect(e -> e.withPrimary(ref));
    }

    private void editEffect(final UnaryOperator<KeyEffect> change) {
        editGroup(g -> g.withEffect(change.apply(g.effect())));
    }

    private void editGroup(final UnaryOperator<ColorGroup> change) {
        // Reads the shown index rather than the list selection. Nothing happens while loading or
        // when shown is -1.
        int at = shown;
        if (loading || at < 0) {
            return;
        }
        editGroups(list -> {
            // Replaces the group at that position with the changed copy, leaving the others in
            // order.
            list.set(at, change.apply(list.get(at)));
            return list;
        });
    }

    private void editGroups(final UnaryOperator<List<ColorGroup>> change) {
        // The copy gives the change a mutable list, so the layer's own list is not modified.
        editLighting(l -> l.withGroups(change.apply(new ArrayList<>(l.groups()))));
    }

    private void editLighting(final UnaryOperator<Lighting> change) {
        if (loading) {
            return;
        }
        // Only the lighting part of the layer is replaced; the index, name, bindings and snap
        // pairs are carried over.
        frame.editLayer(frame.edited(), l -> new Layer(l.index(), l.name(), l.bindings(),
                change.apply(l.lighting()), l.snapPairs()));
    }

    /** Shows the groups of the layer being edited, keeping the chosen one. */
    void refresh() {
        loading = true;
        try {
            // Read before the model is cleared, since clearing drops the selection.
            int at = groups.getSelectedIndex();
            Profile p = frame.profile();
            Lighting lighting = p == null ? Lighting.inherited()
                    : p.layer(frame.edited()).map(Layer::lighting).orElse(Lighting.inherited());
            model.clear();
            lighting.groups().forEach(model::addElement);
            // The previous index is kept while it still exists; e.g. index 2 survives when three
            // or more groups remain. Otherwise nothing is chosen and showEffect hides the effect
            // rows.
            groups.setSelectedIndex(at < model.size() ? at : -1);
            KeyColor d = lighting.defaultColor();
            // A null default colour gives an empty swatch.
            defaultColour.setIcon(new KeyColors.Swatch(d == null ? null : KeyColors.awt(d)));
            showEffect();
        } finally {
            loading = false;
        }
    }

    private void showEffect() {
        // Saves the flag and restores it afterwards, because showEffect runs both inside refresh,
        // where loading is already set, and from the list listener, where it is not.
        boolean was = loading;
        loading = true;
        try {
            // Recorded here so later edits target this group even after the list selection moves.
            shown = groups.getSelectedIndex();
            ColorGroup g = groups.getSelectedValue();
            effect.setVisible(g != null);
            if (g == null) {
                return;
            }
            KeyEffect e = g.effect();
            // Setting the widgets fires their listeners. With loading set, the editEffect chain
            // returns before editing anything.
            kind.setSelectedItem(e.kind());
            firstLabel.setText(e.firstLabel());
            secondLabel.setText(e.secondLabel());
            // A null label means the effect has no such time, so the label and its spinner are
            // hidden together.
            firstLabel.setVisible(e.firstLabel() != null);
            first.setVisible(e.firstLabel() != null);
            secondLabel.setVisible(e.secondLabel() != null);
            second.setVisible(e.secondLabel() != null);
            first.setValue(e.firstMillis());
            second.setValue(e.secondMillis());
            primary.set(e.primary());
            secondaryRow.setVisible(e.kind().needsSecondary());
            secondary.set(e.secondaryOrPrimary());
            effect.revalidate();
        } finally {
            loading = was;
        }
    }
}
