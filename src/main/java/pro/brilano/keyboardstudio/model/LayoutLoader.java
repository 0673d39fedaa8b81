/*
 * Reads a device layout from a classpath JSON resource by walking its "keys" array and building
 * each key's rectangles, its optional encoder ids and its optional LED index. DeviceLayout.of then
 * derives the overall width and height from those keys. A missing resource or unreadable JSON
 * surfaces as IllegalStateException.
 */
package pro.brilano.keyboardstudio.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads device layouts from classpath resources. */
public final class LayoutLoader {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private LayoutLoader() {
    }

    public static DeviceLayout load(final String resourcePath) {
        try (InputStream in = LayoutLoader.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException("layout not found: " + resourcePath);
            }
            JsonNode root = MAPPER.readTree(in);
            List<KeyDef> keys = new ArrayList<>();
            // path() returns a missing node for an absent field, and iterating a missing node
            // yields nothing, so a layout without "keys" loads with no keys.
            for (JsonNode key : root.path("keys")) {
                List<Rectangle2D.Double> rects = new ArrayList<>(2);
                for (JsonNode r : key.path("rects")) {
                    // asDouble gives 0 for an absent coordinate, so a partial rect is filled in
                    // with zeros.
                    rects.add(new Rectangle2D.Double(r.path("x").asDouble(), r.path("y").asDouble(),
                            r.path("w").asDouble(), r.path("h").asDouble()));
                }
                // "encoder" and "led" are null both when they are absent and when they are JSON
                // null.
                JsonNode enc = key.path("encoder");
                keys.add(new KeyDef(key.path("id").asInt(), List.copyOf(rects),
                        enc.isMissingNode() || enc.isNull() ? null : new KeyDef.Encoder(
                                enc.path("ccwId").asInt(), enc.path("cwId").asInt()),
                        key.hasNonNull("led") ? key.get("led").asInt() : null));
            }
            return DeviceLayout.of(root.path("id").asText(), root.path("name").asText(),
                    root.path("ledCount").asInt(), keys);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resourcePath, e);
        }
    }
}
