package pro.brilano.keyboardstudio.model.profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One layer page: its bindings, its lighting, and its quick-snap pairs.
 *
 * @param bindings  address → binding. Addresses the layer doesn't list inherit
 *                  through the composition tree; the empty map is a fully
 *                  inheriting layer.
 * @param lighting  colour groups and brightness.
 * @param snapPairs quick-snap pairs.
 */
public record Layer(int index, String name, Map<String, Binding> bindings, Lighting lighting,
                    List<SnapPair> snapPairs) {
    public Layer {
        // LinkedHashMap keeps the caller's key order, and the copy keeps later caller edits out of
        // the layer.
        bindings = bindings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(bindings);
        // A null value means every lighting field inherits.
        lighting = lighting == null ? Lighting.inherited() : lighting;
        snapPairs = snapPairs == null ? new ArrayList<>() : new ArrayList<>(snapPairs);
    }

    /**
     * A fresh layer that inherits everything.
     */
    public static Layer empty(final int index, final String name) {
        // The canonical constructor copies these immutable empties into mutable collections.
        return new Layer(index, name, Map.of(), Lighting.inherited(), List.of());
    }
}
