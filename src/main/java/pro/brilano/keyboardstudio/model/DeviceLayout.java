package pro.brilano.keyboardstudio.model;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The geometry of one device, as loaded from its layout: every key with its
 * rectangles, encoder and LED, plus the overall size in key units.
 */
public record DeviceLayout(String id, String name, int ledCount,
                           List<KeyDef> keys, double widthU, double heightU) {
    /** The editor's key identity for a physical key: "deviceId/hardwareId". */
    public String keyId(final int targetId) {
        // For example, device "k1" and hardware id 5 give "k1/5". Ids from different devices
        // therefore never collide.
        return id + "/" + targetId;
    }

    /** Every editor key id this keyboard answers to -- main keys + encoder rotations. */
    public List<String> targetIds() {
        // The order is each key's own id, then its encoder's counter-clockwise id, then its
        // clockwise id.
        List<String> out = new ArrayList<>();
        for (KeyDef k : keys) {
            out.add(keyId(k.id()));
            if (k.encoder() != null) {
                out.add(keyId(k.encoder().ccwId()));
                out.add(keyId(k.encoder().cwId()));
            }
        }
        return out;
    }

    /** The editor key ids of the keys themselves, without encoder rotations. */
    public List<String> keyIds() {
        return keys.stream().map(k -> keyId(k.id())).toList();
    }

    /** Computes the bounds from the keys' rectangles; the key list is copied. */
    public static DeviceLayout of(final String id, final String name, final int ledCount,
                                  final List<KeyDef> keys) {
        // Bounds start at 0 and take the largest right and bottom edges, so an empty key list
        // gives 0 by 0. A key at x 14 with width 1 makes widthU 15, whatever the smallest x is.
        double width = 0;
        double height = 0;
        for (KeyDef k : keys) {
            Rectangle2D.Double b = k.bounds();
            width = Math.max(width, b.getMaxX());
            height = Math.max(height, b.getMaxY());
        }
        // List.copyOf makes the stored list immutable and rejects null keys.
        return new DeviceLayout(id, name, ledCount, List.copyOf(keys), width, height);
    }
}
