package pro.brilano.keyboardstudio.model;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One physical key from a device layout: its rectangles, so that irregular keys are
 * kept as what they are, an optional encoder whose two rotations have ids of their
 * own, and an optional LED index.
 */
public record KeyDef(int id, List<Rectangle2D.Double> rects, @Nullable Encoder encoder,
                     @Nullable Integer led) {
    /**
     * The two rotations have ids separate from the key's own id, so each can be bound on its own.
     */
    public record Encoder(int ccwId, int cwId) {
    }

    /** The bounding box of all the key's rectangles. */
    public Rectangle2D.Double bounds() {
        // The key must have at least one rectangle. With none, acc stays null and the return below
        // throws.
        Rectangle2D acc = null;
        for (Rectangle2D.Double r : rects) {
            acc = acc == null ? r : acc.createUnion(r);
        }
        // A new rectangle is built because, for a single-rectangle key, acc is the key's own
        // rectangle, and callers must not be able to change it.
        return new Rectangle2D.Double(acc.getX(), acc.getY(), acc.getWidth(), acc.getHeight());
    }

    /**
     * A point counts only when it lies inside one of the rectangles. The empty corner of an
     * L-shaped key is outside, even though it is inside bounds().
     */
    public boolean contains(final double x, final double y) {
        for (Rectangle2D.Double r : rects) {
            if (r.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
