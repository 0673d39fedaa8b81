/*
 * Lets the user assign an action to each key chosen on the canvas, for the layer the frame is
 * editing. Keycode buttons are grouped into tabs from the catalog. Those buttons, together with
 * the macro, layer-action, advanced-action, none and transparent buttons, all funnel into bind,
 * which rewrites the edited layer through the frame. A canvas selection listener calls refresh,
 * which updates the header and refills the three profile-dependent combo boxes from the open
 * profile.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.model.profile.Binding;
import pro.brilano.keyboardstudio.model.profile.Layer;
import pro.brilano.keyboardstudio.model.profile.Macro;
import pro.brilano.keyboardstudio.model.profile.Profile;

/** What the selected keys do on the layer being edited. */
final class KeyPanel extends JPanel {

    private final StudioFrame frame;
    /**
     * Header line that refresh fills with the selection count and the edited layer, e.g. "3 key(s)
     * selected, on layer 1 · Fn".
     */
    private final JLabel what = new JLabel();
    private final JComboBox<Macro> macros = new JComboBox<>();
    private final JComboBox<Binding.LayerAction.Mode> modes = new JComboBox<>(Binding.LayerAction.Mode.values());
    /**
     * Holds layer indices rather than layers, since a layer action names its target by index.
     */
    private final JComboBox<Integer> targets = new JComboBox<>();
    private final JComboBox<AdvancedAction> actions = new JComboBox<>();

    KeyPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        JTabbedPane sections = new JTabbedPane();
        for (KeycodeCatalog.Section section : KeycodeCatalog.sections()) {
            // Twelve columns, with rows added as needed because rows is zero, so a section of 30
            // codes makes three rows.
            JPanel codes = new JPanel(new GridLayout(0, 12, 2, 2));
            for (String code : section.codes()) {
                JButton key = new JButton(KeycodeLabels.forCode(code));
                key.setToolTipText(code);
                // Each button captures its own code string, so a click binds exactly that code.
                key.addActionListener(e -> bind(Binding.keycode(code)));
                codes.add(key);
            }
            // Parking the grid at the top of a BorderLayout keeps the buttons at their preferred
            // height instead of stretching them over the tab.
            JPanel top = new JPanel(new BorderLayout());
            top.add(codes, BorderLayout.NORTH);
            sections.addTab(section.name(), new JScrollPane(top));
        }
        DefaultListCellRenderer named = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list,
                    final Object value, final int index, final boolean selected, final boolean focus) {
                // Shows macros by name and advanced actions as "id · name". Any other value, such
                // as null for an empty box, is passed on unchanged.
                return super.getListCellRendererComponent(list, value instanceof Macro m ? m.name()
                        : value instanceof AdvancedAction a ? a.id() + " · " + a.name() : value, index, selected, focus);
            }
        };
        macros.setRenderer(named);
        actions.setRenderer(named);

        JPanel others = new JPanel(new GridLayout(2, 1));
        JPanel first = new JPanel(new FlowLayout(FlowLayout.LEFT));
        first.add(macros);
        first.add(StudioFrame.button("Macro", () -> {
            if (macros.getSelectedItem() instanceof Macro m) {
                bind(Binding.macro(m.id()));
            }
        }));
        first.add(modes);
        first.add(targets);
        first.add(StudioFrame.button("Layer action", () -> {
            if (targets.getSelectedItem() instanceof Integer target) {
                // The mode box is filled once with all Mode values and is not refilled by refresh,
                // so the chosen mode survives profile changes.
                bind(Binding.layer(target, (Binding.LayerAction.Mode) modes.getSelectedItem()));
            }
        }));
        JPanel second = new JPanel(new FlowLayout(FlowLayout.LEFT));
        second.add(actions);
        second.add(StudioFrame.button("Advanced action", () -> {
            if (actions.getSelectedItem() instanceof AdvancedAction a) {
                bind(Binding.advanced(a.id()));
            }
        }));
        second.add(StudioFrame.button("None", () -> bind(Binding.NONE)));
        second.add(StudioFrame.button("Transparent", () -> bind(Binding.TRANSPARENT)));
        others.add(first);
        others.add(second);

        add(what, BorderLayout.NORTH);
        add(sections, BorderLayout.CENTER);
        add(others, BorderLayout.SOUTH);
        // Keeps the header and the offered choices in step with each change of the canvas
        // selection.
        frame.canvas.addSelectionListener(keys -> refresh());
    }

    /** Writes the binding for every selected key into the layer being edited. */
    void bind(final Binding binding) {
        Set<String> keys = frame.canvas.selection();
        // With nothing selected, no edit is made, so no empty change reaches the frame's layer
        // editing.
        if (keys.isEmpty()) {
            return;
        }
        frame.editLayer(frame.edited(), l -> {
            // Copies the layer's map so the existing layer is not changed. The LinkedHashMap keeps
            // the existing key order, overwrites already bound keys in place and appends newly
            // bound keys at the end.
            Map<String, Binding> bindings = new LinkedHashMap<>(l.bindings());
            keys.forEach(k -> bindings.put(k, binding));
            // Builds a new Layer that carries every other part of the old one unchanged.
            return new Layer(l.index(), l.name(), bindings, l.lighting(), l.snapPairs());
        });
    }

    /** Offers the open profile's macros, layers and actions. */
    void refresh() {
        Profile p = frame.profile();
        int selected = frame.canvas.selection().size();
        // When a profile is open but the edited layer is missing, the name part after the dot is
        // empty.
        what.setText(p == null ? "no profile open" : selected + " key(s) selected, on layer "
                + frame.edited() + " · " + p.layer(frame.edited()).map(Layer::name).orElse(""));
        // The current choices are read before the boxes are emptied, then restored afterwards
        // where an equal item is offered again.
        Object macro = macros.getSelectedItem();
        Object target = targets.getSelectedItem();
        Object action = actions.getSelectedItem();
        macros.removeAllItems();
        targets.removeAllItems();
        actions.removeAllItems();
        if (p != null) {
            p.macros().forEach(macros::addItem);
            p.layers().forEach(l -> targets.addItem(l.index()));
            p.actions().forEach(actions::addItem);
        }
        // For these uneditable boxes, an item no longer offered leaves the selection on whatever
        // the refill chose, normally the first item added.
        macros.setSelectedItem(macro);
        targets.setSelectedItem(target);
        actions.setSelectedItem(action);
    }
}
