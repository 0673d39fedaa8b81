/*
 * Builds a GridBag form for one ColorRef and rebuilds all of it on each `set` call. It never
 * changes the ref it shows; each edit goes to `onChange` as a new ref derived from the one last
 * set. Row 0 holds a source drop-down (Fixed, Battery, Transparent, then each profile script) and
 * a swatch for fixed and battery sources. A script source adds a row per script value, then rows
 * for any other value and for no answer, each a colour or transparent. The controls show a change
 * only after `set` is called again with it.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.ColorRef;
import pro.brilano.keyboardstudio.model.profile.ColorScript;
import pro.brilano.keyboardstudio.model.profile.KeyColor;
import pro.brilano.keyboardstudio.model.profile.Profile;

/**
 * Edits where one colour comes from: a fixed colour, the battery, nothing (transparent), or a
 * script of the profile, with a colour for each of its values, a fallback and a silent one.
 */
final class ColorRefEditor extends JPanel {

    private static final String FIXED = "Fixed";
    private static final String BATTERY = "Battery";
    private static final String TRANSPARENT = "Transparent";

    private final StudioFrame frame;
    private final Consumer<ColorRef> onChange;
    /**
     * The ref last passed to `set`; the source and swatch listeners build their new ref from this
     * field.
     */
    private ColorRef ref = ColorRef.underneath();

    ColorRefEditor(final StudioFrame frame, final Consumer<ColorRef> onChange) {
        super(new GridBagLayout());
        this.frame = frame;
        this.onChange = onChange;
    }

    /** Shows this ref. */
    void set(final ColorRef value) {
        ref = value;
        removeAll();
        Profile p = frame.profile();
        JComboBox<Object> source = new JComboBox<>();
        source.addItem(FIXED);
        source.addItem(BATTERY);
        source.addItem(TRANSPARENT);
        if (p != null) {
            p.scripts().forEach(source::addItem);
        }
        source.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list,
                    final Object item, final int index, final boolean selected, final boolean focus) {
                return super.getListCellRendererComponent(list,
                        item instanceof ColorScript s ? "Script: " + s.name() : item, index, selected, focus);
            }
        });
        // Null when the ref names a script the profile no longer has; then no item is selected and
        // only the "any other value" and "no answer" rows appear.
        ColorScript script = value.isScript() && p != null && value.scriptId() != null
                ? p.script(value.scriptId()).orElse(null) : null;
        source.setSelectedItem(switch (value.source()) {
            case FIXED -> FIXED;
            case BATTERY -> BATTERY;
            case TRANSPARENT -> TRANSPARENT;
            case SCRIPT -> script;
        });
        source.addActionListener(e -> {
            Object chosen = source.getSelectedItem();
            // The ref's colour (`colorOrBlack`) carries over when switching between fixed and
            // battery.
            KeyColor colour = ref.colorOrBlack();
            // Choosing a script goes through `withScript` on the current ref; the other choices
            // build a new ref.
            onChange.accept(chosen instanceof ColorScript s ? ref.withScript(s.id())
                    : FIXED.equals(chosen) ? ColorRef.fixed(colour)
                    : BATTERY.equals(chosen) ? ColorRef.battery(colour) : ColorRef.underneath());
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        top.add(source);
        if (value.source() == ColorRef.Source.FIXED || value.source() == ColorRef.Source.BATTERY) {
            top.add(swatch(value.color(), c -> onChange.accept(ref.withColor(c))));
            if (value.source() == ColorRef.Source.BATTERY) {
                top.add(new JLabel("fallback"));
            }
        }
        // Captions go in column 0 and bodies in column 1; row 0 has no caption.
        row(0, null, top);
        if (value.isScript()) {
            int y = 1;
            if (script != null) {
                for (String output : script.values()) {
                    ColorRef shown = value.caseOf(output);
                    // A value with no case of its own shows the "otherwise" colour, so the first
                    // edit there creates the case starting from that colour.
                    row(y++, "“" + output + "”", terminal(shown == null ? value.otherwise() : shown,
                            r -> ref.withCase(output, r)));
                }
            }
            row(y++, "any other value", terminal(value.otherwise(), ref::withOtherwise));
            // With a script of three values, rows 1 to 3 hold them, row 4 "any other value" and
            // row 5 "no answer".
            row(y, "no answer", terminal(value.silent(), ref::withSilent));
        }
        revalidate();
        repaint();
    }

    private void row(final int y, final @Nullable String caption, final JPanel body) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        if (caption != null) {
            add(new JLabel(caption), c);
        }
        c.gridx = 1;
        add(body, c);
    }

    /** A fixed colour or nothing, for one answer of a script. */
    private JPanel terminal(final ColorRef shown, final Function<ColorRef, ColorRef> apply) {
        JPanel out = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        // `apply` turns the chosen terminal into the whole new ref, e.g. `ref.withCase(output, …)`
        // for a value row.
        out.add(swatch(shown.displayColor(), c -> onChange.accept(apply.apply(ColorRef.fixed(c)))));
        JCheckBox none = new JCheckBox("transparent", shown.inherits());
        none.addActionListener(e -> onChange.accept(apply.apply(none.isSelected()
                ? ColorRef.underneath() : ColorRef.fixed(shown.colorOrBlack()))));
        out.add(none);
        return out;
    }

    /** A swatch that opens a colour chooser. */
    private JButton swatch(final @Nullable KeyColor colour, final Consumer<KeyColor> chosen) {
        JButton button = new JButton(new KeyColors.Swatch(colour == null ? null : KeyColors.awt(colour)));
        button.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, "Colour",
                    colour == null ? Color.WHITE : KeyColors.awt(colour));
            if (picked != null) {
                chosen.accept(KeyColors.of(picked));
            }
        });
        return button;
    }
}
