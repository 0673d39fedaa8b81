/*
 * Lists the open profile's advanced actions and edits the one whose id is in `shown` through name,
 * kind and target fields, a cycle dialog and a checked drop-down of scripts to refresh. Every
 * control goes through `edit`, which applies a change to a fresh copy of that action from the
 * profile and passes a new action list to `frame.edit` only when the result differs. `refresh`
 * rebuilds the list model and `show` refills the fields. Both set `loading`, so the listeners
 * fired by their own calls change nothing.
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.AdvancedAction;
import pro.brilano.keyboardstudio.model.profile.Profile;

/** The profile's advanced actions: what each runs, and what it refreshes afterwards. */
final class ActionsPanel extends JPanel {

    private final StudioFrame frame;
    private final DefaultListModel<AdvancedAction> model = new DefaultListModel<>();
    private final JList<AdvancedAction> list = new JList<>(model);
    private final JTextField name = new JTextField(10);
    private final JComboBox<AdvancedAction.Kind> kind = new JComboBox<>(AdvancedAction.Kind.values());
    private final JTextField target = new JTextField(24);
    /**
     * Holds the refreshes drop-down, which `show` replaces with a new one on every call, so its
     * items and listener belong to the action last shown.
     */
    private final JPanel refreshesHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    /** Set while the view is rebuilt, so the rebuilding edits nothing. */
    private boolean loading;
    /** The id of the action the fields show: a commit on focus loss comes after a click has chosen another row. */
    private int shown = -1;

    ActionsPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        // Each row shows the id, name, the kind's JSON name and the summary, joined by middle
        // dots.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> l, final Object value,
                    final int index, final boolean selected, final boolean focus) {
                AdvancedAction a = (AdvancedAction) value;
                return super.getListCellRendererComponent(l, a.id() + " · " + a.name() + " · " + a.kind().json()
                        + " · " + a.summary(), index, selected, focus);
            }
        });
        // Adjusting events are skipped so a drag across rows fills the fields once; the `loading`
        // check mutes the selection change that `refresh` makes itself.
        list.addListSelectionListener(e -> {
            if (!loading && !e.getValueIsAdjusting()) {
                show(list.getSelectedValue());
            }
        });
        // Name and target are committed together and trimmed; an unchanged commit ends in `edit`'s
        // equality check and leaves the profile alone.
        StudioFrame.onCommit(() -> edit(a -> a.withName(name.getText().trim()).withTarget(target.getText().trim())),
                name, target);
        // This also fires when `show` sets the combo, which `edit` ignores because `loading` is
        // set then.
        kind.addActionListener(e -> edit(a -> a.withKind((AdvancedAction.Kind) kind.getSelectedItem())));

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Name"));
        fields.add(name);
        fields.add(kind);
        fields.add(new JLabel("URL or command"));
        fields.add(target);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(StudioFrame.button("Add action", this::add));
        // With no selected action or no open profile, or a null result from the dialog, nothing
        // changes; otherwise the action takes the dialog's script id and steps.
        buttons.add(StudioFrame.button("Cycle states…", () -> {
            AdvancedAction a = list.getSelectedValue();
            Profile p = frame.profile();
            CycleDialog.Result r = a == null || p == null ? null
                    : CycleDialog.edit(SwingUtilities.getWindowAncestor(this), a, p.scripts());
            if (r != null) {
                edit(x -> x.withCycle(r.scriptId(), r.steps()));
            }
        }));
        buttons.add(new JLabel("Then refresh"));
        buttons.add(refreshesHolder);
        buttons.add(StudioFrame.button("Remove", () -> {
            AdvancedAction a = list.getSelectedValue();
            if (a != null) {
                // Removes by id, so the remaining actions keep their ids and their order.
                frame.edit(p -> p.withActions(p.actions().stream().filter(x -> x.id() != a.id()).toList()));
            }
        }));
        JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /** Adds an action under the lowest free id. */
    void add() {
        Profile p = frame.profile();
        if (p == null) {
            return;
        }
        // A negative result means no id below `AdvancedAction.MAX` is free.
        int id = StudioFrame.freeId(i -> p.action(i).isPresent(), AdvancedAction.MAX);
        if (id < 0) {
            frame.log("a profile holds at most " + AdvancedAction.MAX + " actions");
            return;
        }
        List<AdvancedAction> actions = new ArrayList<>(p.actions());
        // A new action is an empty command named after its id, e.g. id 4 gives "Action 4".
        actions.add(new AdvancedAction(id, "Action " + id, AdvancedAction.Kind.COMMAND, ""));
        frame.edit(x -> x.withActions(actions));
        list.setSelectedIndex(model.size() - 1);
    }

    /** Changes the action the fields show. */
    void edit(final UnaryOperator<AdvancedAction> change) {
        Profile open = frame.profile();
        // The action is read from the current profile each time, so the change applies to its
        // latest version; a `shown` of -1 or a removed id finds nothing and the edit is dropped.
        AdvancedAction chosen = open == null ? null : open.action(shown).orElse(null);
        if (loading || chosen == null) {
            return;
        }
        AdvancedAction changed = change.apply(chosen);
        // Skipping equal results keeps a focus loss that changed nothing from editing the profile.
        if (!changed.equals(chosen)) {
            frame.edit(p -> p.withActions(p.actions().stream().map(a -> a.id() == chosen.id() ? changed : a).toList()));
        }
    }

    private void show(final @Nullable AdvancedAction a) {
        // Set before the fields are filled, so any commit after this point targets the newly shown
        // action.
        shown = a == null ? -1 : a.id();
        // The previous flag is restored, not cleared, because `refresh` calls this while already
        // loading and clears the flag itself.
        boolean was = loading;
        loading = true;
        try {
            name.setText(a == null ? "" : a.name());
            target.setText(a == null ? "" : a.target());
            kind.setSelectedItem(a == null ? AdvancedAction.Kind.COMMAND : a.kind());
            List<CheckedComboBox.Item<Integer>> items = new ArrayList<>();
            Profile p = frame.profile();
            if (p != null) {
                // One item per profile script, ticked when the action already refreshes that
                // script's id.
                p.scripts().forEach(s -> items.add(new CheckedComboBox.Item<>(s.id(), s.name(),
                        a != null && a.refreshes().contains(s.id()))));
            }
            CheckedComboBox<Integer> refreshes = new CheckedComboBox<>(items);
            refreshes.addPopupMenuListener(new PopupMenuListener() {
                @Override
                public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
                }

                @Override
                public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                    edit(x -> x.withRefreshes(refreshes.checkedValues()));
                }

                @Override
                public void popupMenuCanceled(final PopupMenuEvent e) {
                }
            });
            refreshesHolder.removeAll();
            refreshesHolder.add(refreshes);
            refreshesHolder.revalidate();
        } finally {
            loading = was;
        }
    }

    /** Shows the open profile's actions, keeping the chosen one. */
    void refresh() {
        loading = true;
        try {
            // The index is kept, not the action: if the list has shrunk past it nothing is
            // selected, e.g. index 5 with 3 actions gives -1.
            int at = list.getSelectedIndex();
            model.clear();
            Profile p = frame.profile();
            if (p != null) {
                p.actions().forEach(model::addElement);
            }
            list.setSelectedIndex(at < model.size() ? at : -1);
            // Called directly because the selection listener is muted while loading.
            show(list.getSelectedValue());
        } finally {
            loading = false;
        }
    }
}
