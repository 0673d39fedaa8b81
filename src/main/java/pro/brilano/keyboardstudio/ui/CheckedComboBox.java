/*
 * Shows a drop-down of labelled values, each with a tick box, and flips an item's tick whenever it
 * is chosen while the popup is open. The action listener toggles the item and sets keepOpen, and
 * the overridden setPopupVisible uses that flag to skip the close that follows a selection. The
 * renderer draws tick boxes in the list. For the closed box it shows summary(), the ticked labels
 * joined by commas.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose items each carry a checkbox; the popup stays open while
 * entries are ticked.
 */
public final class CheckedComboBox<T> extends JComboBox<CheckedComboBox.Item<T>> {

	public static final class Item<T> {

		final T value;
		final String label;
		boolean checked;

		public Item(final T value, final String label, final boolean checked) {
			this.value = value;
			this.label = label;
			this.checked = checked;
		}
	}

	/**
	 * Set by a toggle and cleared by the next hide request, so only that one close is skipped.
	 */
	private boolean keepOpen;

	public CheckedComboBox(final List<Item<T>> items) {
		super(new DefaultComboBoxModel<>(new Vector<>(items)));
		setFocusable(false);
		setRenderer(new Renderer());
		addActionListener(e -> {
            // A selection made while the popup is hidden leaves every tick unchanged.
            if (!isPopupVisible()) {
                return;
            }
            final Item<T> item = (Item<T>) getSelectedItem();
            if (item == null) {
                return;
            }
            item.checked = !item.checked;
            keepOpen = true;
            // The list paints from each item's checked field, so the popup, found as accessible
            // child 0, is repainted to show the new tick.
            final Object popup = getAccessibleContext().getAccessibleChild(0);
            if (popup instanceof ComboPopup p) {
                p.getList().repaint();
            }
            repaint();
        });
	}

	@Override
	public void setPopupVisible(final boolean visible) {
		// The hide request right after a toggle is dropped and the flag is reset, so the following
		// hide request does close the popup.
		if (!visible && keepOpen) {
			keepOpen = false;
			return;
		}
		super.setPopupVisible(visible);
	}

	public List<T> checkedValues() {
		final List<T> out = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++) {
			final Item<T> item = getItemAt(i);
			if (item.checked) {
				out.add(item.value);
			}
		}
		return out;
	}

	public String summary() {
		final List<String> labels = new ArrayList<>();
		for (int i = 0; i < getItemCount(); i++) {
			final Item<T> item = getItemAt(i);
			if (item.checked) {
				labels.add(item.label);
			}
		}
		// With nothing ticked the closed box shows a dash placeholder instead of blank text.
		return labels.isEmpty() ? "\u2014" : labels.stream().collect(Collectors.joining(", "));
	}

	private final class Renderer implements ListCellRenderer<Item<T>> {

		private final JCheckBox box = new JCheckBox();
		private final JLabel closed = new JLabel();

		@Override
		public Component getListCellRendererComponent(
				final JList<? extends Item<T>> list, final Item<T> value,
				final int index, final boolean isSelected, final boolean cellHasFocus) {
			// Index -1 is the closed box's own display, which shows the summary instead of a tick
			// box.
			if (index < 0) {
				closed.setText(summary());
				return closed;
			}
			box.setText(value == null ? "" : value.label);
			box.setSelected(value != null && value.checked);
			box.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			box.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			box.setOpaque(true);
			return box;
		}
	}
}
