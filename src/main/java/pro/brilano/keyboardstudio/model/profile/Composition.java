package pro.brilano.keyboardstudio.model.profile;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * How layers overlay one another.
 *
 * <p>The <b>tree</b> declares which layer stacks beneath which: a child sits
 * above (wins over) its parent, and every path from the root down to a leaf is
 * one "stack". {@link #tree} may be {@code null}, in which case there is no
 * base stack. Any number of layers may branch out from a common ancestor into
 * several stacks sharing the lower layers.</p>
 *
 * <p><b>Overlays</b> are the parallel states: they have no place in the layer
 * tree and are kept as a flat, profile-level list. Any number can be engaged
 * at once; a later overlay in the list wins over an earlier one.</p>
 */
public record Composition(@Nullable TreeNode tree, List<Integer> overlays) {

    /**
     * One node of the layer tree. {@code children} are the layers stacked
     * directly above this one.
     */
    public record TreeNode(int layer, List<TreeNode> children) {
        public TreeNode {
            // A null list becomes empty, and the list is copied so later edits to the caller's
            // list don't reach this node.
            children = children == null ? new ArrayList<>() : new ArrayList<>(children);
        }
    }

    public Composition {
        overlays = overlays == null ? new ArrayList<>() : new ArrayList<>(overlays);
    }

    /**
     * The root-to-leaf path to {@code layer} — the stack that makes it the
     * topmost layer — or {@code null} when it isn't in the tree.
     */
    public @Nullable List<Integer> pathTo(int layer) {
        return tree == null ? null : path(tree, layer, new ArrayList<>());
    }

    /**
     * Depth-first search that uses prefix as a shared stack. The first match in pre-order wins if
     * a layer appears twice in the tree.
     */
    private static @Nullable List<Integer> path(TreeNode node, int layer, List<Integer> prefix) {
        prefix.add(node.layer());
        if (node.layer() == layer) {
            // Snapshot the path, because prefix keeps changing as the search backtracks.
            return List.copyOf(prefix);
        }
        for (TreeNode child : node.children()) {
            List<Integer> found = path(child, layer, prefix);
            if (found != null) {
                return found;
            }
        }
        // Pop this node before returning, so the sibling searched next starts from the parent's
        // path.
        prefix.removeLast();
        return null;
    }

    /** All layer indices present in the tree. */
    public List<Integer> treeLayers() {
        List<Integer> out = new ArrayList<>();
        if (tree != null) {
            collect(tree, out);
        }
        return out;
    }

    /**
     * Pre-order: a parent comes before its children, and siblings keep their list order.
     */
    private static void collect(TreeNode node, List<Integer> out) {
        out.add(node.layer());
        for (TreeNode child : node.children()) {
            collect(child, out);
        }
    }

    /**
     * The layers lit at one moment, highest priority first: the engaged
     * overlays (later in {@link #overlays} on top) ahead of the path to
     * {@code node} (its highest layer first).
     */
    public List<Integer> activeLayers(int node, List<Integer> engagedOverlays) {
        List<Integer> out = new ArrayList<>();
        // Walk backwards so the later overlay, which wins, comes first.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (engagedOverlays.contains(overlays.get(i))) {
                out.add(overlays.get(i));
            }
        }
        // A node not in the tree adds nothing, leaving only the engaged overlays.
        List<Integer> path = pathTo(node);
        if (path != null) {
            for (int i = path.size() - 1; i >= 0; i--) {
                out.add(path.get(i));
            }
        }
        return out;
    }
}
