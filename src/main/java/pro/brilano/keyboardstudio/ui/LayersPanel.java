/*
 * Shows the open profile's layer composition as a tree, with one engage checkbox per overlay. A
 * hidden root holds a "Layers" branch mirroring the composition tree and an "Overlays" branch
 * listing the overlay layers. Selecting an entry goes through choose, which shows that layer in
 * the frame and, for a tree layer, activates it as the node on the boards in the background. The
 * add and rename buttons build new Layer and Composition values and hand them to the frame as one
 * edit. refresh rebuilds everything from the profile and reselects the edited layer.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.Composition;
import pro.brilano.keyboardstudio.model.profile.Layer;
import pro.brilano.keyboardstudio.model.profile.Profile;

/**
 * The profile's layers: the composition tree, whose chosen layer is the node the boards go to,
 * and the overlays apart, which can be edited and engaged for the preview.
 */
final class LayersPanel extends JPanel {

    /** One layer in the tree view. */
    private record Entry(int layer, boolean overlay, String text) {
        /**
         * The tree's default renderer shows the user object's toString, so this is the text of
         * each row.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    private final StudioFrame frame;
    private final JTree tree = new JTree();
    private final JPanel overlays = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /** Set while the view is rebuilt, so the rebuilding selects nothing. */
    private boolean loading;

    LayersPanel(final StudioFrame frame) {
        super(new BorderLayout());
        this.frame = frame;
        tree.setRootVisible(false);
        // Clicks on the two branch nodes are ignored because their user objects are plain strings,
        // not entries.
        tree.addTreeSelectionListener(e -> {
            if (!loading && tree.getLastSelectedPathComponent() instanceof DefaultMutableTreeNode n
                    && n.getUserObject() instanceof Entry entry) {
                // Overlays are shown for editing without becoming the node; only tree layers are
                // made the node.
                choose(entry.layer(), !entry.overlay());
            }
        });
        JButton under = new JButton("Add layer under");
        under.addActionListener(e -> ask(false));
        JButton overlay = new JButton("Add overlay");
        overlay.addActionListener(e -> ask(true));
        JButton rename = new JButton("Rename…");
        rename.addActionListener(e -> {
            String name = JOptionPane.showInputDialog(this, "New name of the layer:",
                    frame.profile() == null ? "" : frame.profile().layer(frame.edited()).map(Layer::name).orElse(""));
            // Cancel gives null and blank input is refused, so neither one renames the layer.
            if (name != null && !name.isBlank()) {
                rename(name.trim());
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(under);
        buttons.add(overlay);
        buttons.add(rename);
        JPanel south = new JPanel(new BorderLayout());
        south.add(overlays, BorderLayout.NORTH);
        south.add(buttons, BorderLayout.SOUTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
    }

    /** Shows a layer; a tree layer becomes the node, and the boards are told. */
    void choose(final int layer, final boolean isNode) {
        // The frame is updated first, so the view changes at once while the board call runs in the
        // background.
        frame.showLayer(layer, isNode);
        if (isNode) {
            // The result is logged with the layer number, as "layer 2: " followed by the message.
            frame.background(() -> frame.link.activateNode(layer), r -> frame.log("layer " + layer + ": " + r.message()));
        }
    }

    /** Rebuilds the tree and the engaged overlays from the open profile. */
    void refresh() {
        loading = true;
        try {
            Profile p = frame.profile();
            DefaultMutableTreeNode root = new DefaultMutableTreeNode();
            overlays.removeAll();
            TreePath chosen = null;
            if (p != null) {
                Composition composition = p.compositionOrDefault();
                DefaultMutableTreeNode layers = new DefaultMutableTreeNode("Layers");
                root.add(layers);
                // A composition may have no tree, in which case the Layers branch stays empty.
                if (composition.tree() != null) {
                    layers.add(node(p, composition.tree()));
                }
                DefaultMutableTreeNode apart = new DefaultMutableTreeNode("Overlays");
                root.add(apart);
                Set<Integer> engaged = frame.engaged();
                // Each overlay gets both a tree entry and a checkbox. The checkbox starts from the
                // frame's engaged set and writes back through frame.engage.
                for (int overlay : composition.overlays()) {
                    apart.add(new DefaultMutableTreeNode(new Entry(overlay, true, label(p, overlay))));
                    JCheckBox on = new JCheckBox("engage " + label(p, overlay), engaged.contains(overlay));
                    on.addActionListener(e -> frame.engage(overlay, on.isSelected()));
                    overlays.add(on);
                }
                if (composition.overlays().isEmpty()) {
                    overlays.add(new JLabel("no overlay"));
                }
                // Searched on the new root before it becomes the model. With no match the path is
                // null, and setting it clears the selection.
                chosen = find(root, frame.edited());
            }
            tree.setModel(new DefaultTreeModel(root));
            // getRowCount grows as rows expand, so this loop opens every level, not only the
            // first.
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
            // This fires the tree listener while loading is still true, so choose is not called
            // again.
            tree.setSelectionPath(chosen);
            overlays.revalidate();
            overlays.repaint();
        } finally {
            loading = false;
        }
    }

    private static DefaultMutableTreeNode node(final Profile p, final Composition.TreeNode layer) {
        // Recursively mirrors the composition subtree, one tree node per layer, in child order.
        DefaultMutableTreeNode out = new DefaultMutableTreeNode(new Entry(layer.layer(), false, label(p, layer.layer())));
        layer.children().forEach(child -> out.add(node(p, child)));
        return out;
    }

    private static String label(final Profile p, final int layer) {
        // A layer index the profile does not define is shown as "(undefined)", e.g. "7 ·
        // (undefined)".
        return layer + " · " + p.layer(layer).map(Layer::name).orElse("(undefined)");
    }

    private static @Nullable TreePath find(final DefaultMutableTreeNode root, final int layer) {
        // The enumeration is postorder and the Layers branch comes first. An index present in both
        // the tree and the overlays therefore selects the tree entry.
        for (var e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() instanceof Entry entry && entry.layer() == layer) {
                return new TreePath(n.getPath());
            }
        }
        return null;
    }

    private void ask(final boolean overlay) {
        String name = JOptionPane.showInputDialog(this, overlay ? "Name of the new overlay:"
                : "Name of the new layer, above layer " + frame.node() + ":");
        if (name != null && !name.isBlank()) {
            addLayer(name.trim(), overlay);
        }
    }

    /** Adds a layer at the next free index, as an overlay or under the node in the tree. */
    void addLayer(final String name, final boolean overlay) {
        Profile p = frame.profile();
        if (p == null) {
            return;
        }
        // The next index is one past the highest in use, not the first gap: indices 0, 1 and 4
        // give 5, and an empty profile gives 0.
        int next = p.layers().stream().mapToInt(Layer::index).max().orElse(-1) + 1;
        List<Layer> layers = new ArrayList<>(p.layers());
        layers.add(Layer.empty(next, name));
        Composition c = p.compositionOrDefault();
        List<Integer> over = new ArrayList<>(c.overlays());
        Composition.TreeNode top = c.tree();
        if (overlay) {
            over.add(next);
        } else {
            // With no tree, the new layer becomes the root; otherwise it is appended under the
            // current node.
            top = top == null ? new Composition.TreeNode(next, List.of()) : withChild(top, frame.node(), next);
        }
        // The new layer and its place in the composition are handed to the frame in a single edit
        // call.
        Composition changed = new Composition(top, over);
        frame.edit(x -> x.withLayers(layers).withComposition(changed));
    }

    private static Composition.TreeNode withChild(final Composition.TreeNode node, final int parent, final int child) {
        // Rebuilds the whole tree, since TreeNode values are replaced rather than changed. Every
        // node whose layer equals parent gets the child appended after its existing children. If
        // no node matches, the result has the same shape as the input.
        List<Composition.TreeNode> children = new ArrayList<>();
        node.children().forEach(c -> children.add(withChild(c, parent, child)));
        if (node.layer() == parent) {
            children.add(new Composition.TreeNode(child, List.of()));
        }
        return new Composition.TreeNode(node.layer(), children);
    }

    /** Renames the layer being edited. */
    void rename(final String name) {
        // Keeps the index, bindings, lighting and snap pairs; only the name changes.
        frame.editLayer(frame.edited(), l -> new Layer(l.index(), name, l.bindings(), l.lighting(), l.snapPairs()));
    }
}
