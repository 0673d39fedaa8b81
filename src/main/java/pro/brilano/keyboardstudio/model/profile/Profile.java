package pro.brilano.keyboardstudio.model.profile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * The synced profile document.
 *
 * <p>It holds the portable parts (names, bindings, lighting, macros,
 * quick-snap, composition, actions, scripts) and the device-specific ones;
 * {@link DeviceEntry#settings()} keeps the settings per device.</p>
 */
public record Profile(int schemaVersion, String name, String description, List<DeviceEntry> devices,
                      List<Layer> layers, List<Macro> macros, @Nullable Composition composition,
                      List<AdvancedAction> actions, List<ColorScript> scripts,
                      @Nullable BatteryIndicator batteryScale) {
    /**
     * The schema this build writes.
     */
    public static final int SCHEMA_VERSION = 3;

    public Profile {
        // Null lists become empty, and every list is stored as an unmodifiable copy.
        devices = devices == null ? List.of() : List.copyOf(devices);
        // Layers are kept sorted by index, so getFirst() is the lowest layer. Duplicate indexes
        // are kept, and lookups return the first one.
        List<Layer> sorted = new ArrayList<>(layers == null ? List.of() : layers);
        sorted.sort(Comparator.comparingInt(Layer::index));
        layers = List.copyOf(sorted);
        macros = macros == null ? List.of() : List.copyOf(macros);
        actions = actions == null ? List.of() : List.copyOf(actions);
        scripts = scripts == null ? List.of() : List.copyOf(scripts);
    }

    /**
     * Construct a profile without a scripts list (scripts default to none).
     */
    public Profile(final int schemaVersion, final String name, final String description,
                   final List<DeviceEntry> devices, final List<Layer> layers, final List<Macro> macros,
                   final @Nullable Composition composition, final List<AdvancedAction> actions) {
        // Scripts default to none and the battery curve to null.
        this(schemaVersion, name, description, devices, layers, macros, composition, actions,
                List.of(), null);
    }

    /**
     * Construct a profile without a battery-indicator curve, which defaults to
     * none.
     */
    public Profile(final int schemaVersion, final String name, final String description,
                   final List<DeviceEntry> devices, final List<Layer> layers, final List<Macro> macros,
                   final @Nullable Composition composition, final List<AdvancedAction> actions,
                   final List<ColorScript> scripts) {
        this(schemaVersion, name, description, devices, layers, macros, composition, actions, scripts, null);
    }

    /**
     * The battery indicator's charge tiers — never null, the defaults when
     * none is authored.
     */
    public BatteryIndicator batteryScaleOrDefault() {
        return batteryScale == null ? BatteryIndicator.defaults() : batteryScale;
    }

    /**
     * This profile with {@code value} as its battery indicator curve — null
     * clears it.
     */
    public Profile withBatteryScale(final @Nullable BatteryIndicator value) {
        return new Profile(schemaVersion, name, description, devices, layers, macros, composition, actions, scripts,
                value);
    }

    /**
     * Look up a LED script by slot id.
     */
    public Optional<ColorScript> script(final int id) {
        // If ids repeat, the first script with that id is returned.
        return scripts.stream().filter(s -> s.id() == id).findFirst();
    }

    /**
     * This profile with {@code value} as its LED script pool — null clears it.
     */
    public Profile withScripts(final @Nullable List<ColorScript> value) {
        return new Profile(schemaVersion, name, description, devices, layers, macros, composition, actions, value,
                batteryScale);
    }

    /**
     * Slot display order: the composition tree first, then the overlays, then
     * the defined layers without a place in either.
     */
    public List<Integer> slotOrder() {
        // The defaulted composition places every defined layer, so none is missing from the order.
        Composition c = compositionOrDefault();
        List<Integer> order = new ArrayList<>(c.treeLayers());
        for (int overlay : c.overlays()) {
            // A layer that is both in the tree and an overlay is listed only once, in its tree
            // position.
            if (!order.contains(overlay)) {
                order.add(overlay);
            }
        }
        for (Layer l : layers) {
            if (!order.contains(l.index())) {
                order.add(l.index());
            }
        }
        return order;
    }

    /**
     * Look up a device entry by layout id.
     */
    public Optional<DeviceEntry> device(final String layoutId) {
        return devices.stream().filter(d -> d.layoutId().equals(layoutId)).findFirst();
    }

    /**
     * Look up a layer by index.
     */
    public Optional<Layer> layer(final int index) {
        return layers.stream().filter(l -> l.index() == index).findFirst();
    }

    /**
     * Look up an advanced action by id.
     */
    public Optional<AdvancedAction> action(final int id) {
        return actions.stream().filter(a -> a.id() == id).findFirst();
    }

    /**
     * This profile with {@code updated} replacing the entry on the same
     * hardware.
     */
    public Profile withDevice(final DeviceEntry updated) {
        // Every entry with the same layoutId is replaced; if none matches, the profile is
        // unchanged and nothing is appended.
        return new Profile(schemaVersion, name, description,
                devices.stream().map(d -> d.layoutId().equals(updated.layoutId()) ? updated : d).toList(), layers,
                macros, composition, actions, scripts, batteryScale);
    }

    /**
     * This profile with {@code value} as its layer list.
     */
    public Profile withLayers(final List<Layer> value) {
        return new Profile(schemaVersion, name, description, devices, value, macros, composition, actions, scripts,
                batteryScale);
    }

    /**
     * This profile with layer {@code index} mapped through {@code change}.
     */
    public Profile withLayer(final int index, final UnaryOperator<Layer> change) {
        // An index with no layer leaves the list as it was.
        return withLayers(layers.stream().map(l -> l.index() == index ? change.apply(l) : l).toList());
    }

    /**
     * This profile with {@code value} as its composition.
     */
    public Profile withComposition(final @Nullable Composition value) {
        return new Profile(schemaVersion, name, description, devices, layers, macros, value, actions, scripts,
                batteryScale);
    }

    /**
     * This profile with {@code value} as its advanced-action list.
     */
    public Profile withActions(final @Nullable List<AdvancedAction> value) {
        return new Profile(schemaVersion, name, description, devices, layers, macros, composition, value, scripts,
                batteryScale);
    }

    /**
     * The composition, defaulted when absent.
     *
     * <p>Default: the lowest layer heads the tree. Every defined layer missing
     * from both the tree and the overlays is added as a child of the root.
     * With no defined layers, the tree is empty.</p>
     */
    public Composition compositionOrDefault() {
        // With no layers defined, any authored composition is ignored.
        if (layers.isEmpty()) {
            return new Composition(null, List.of());
        }
        // A composition without a tree is rebuilt with the lowest layer as root and no overlays.
        Composition base = composition != null && composition.tree() != null ? composition
                : new Composition(new Composition.TreeNode(layers.getFirst().index(), List.of()), List.of());
        // Overlays count as placed, so they are never also added to the tree.
        Set<Integer> present = new HashSet<>(base.treeLayers());
        present.addAll(base.overlays());
        // Only the root's direct children are extended. For example, a tree 0→1 with layers 0 to 3
        // gets root children [1, 2, 3].
        List<Composition.TreeNode> children = new ArrayList<>(base.tree().children());
        boolean changed = false;
        for (Layer l : layers) {
            if (!present.contains(l.index())) {
                children.add(new Composition.TreeNode(l.index(), List.of()));
                changed = true;
            }
        }
        // When nothing is missing, the authored composition is returned as is, including tree
        // layers with no defined Layer.
        return changed ? new Composition(new Composition.TreeNode(base.tree().layer(), children), base.overlays())
                : base;
    }

    /**
     * Resolve the binding active for {@code keyId} under the layer stack
     * {@code active} (highest priority first): the top layer with a
     * non-inheriting binding for the key supplies it.
     */
    public @Nullable Binding resolveBinding(final List<Integer> active, final String keyId) {
        for (int index : active) {
            // A missing layer, a missing binding or an inheriting binding all fall through to the
            // next layer; if none answers, the result is null.
            Binding b = layer(index).map(l -> l.bindings().get(keyId)).orElse(null);
            if (b != null && !b.inherits()) {
                return b;
            }
        }
        return null;
    }

    /**
     * Resolve the static colour painted on {@code keyId} under {@code active}
     * — the top layer with any colour at that key.
     */
    public @Nullable KeyColor resolveColor(final List<Integer> active, final String keyId) {
        for (int index : active) {
            // The first layer that yields a colour wins. A grouped key always yields one unless
            // its colour link inherits.
            KeyColor c = layer(index).map(l -> l.lighting().colorOf(keyId)).orElse(null);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Resolve the backlight brightness active under {@code active}.
     */
    public @Nullable Integer resolveBrightness(final List<Integer> active) {
        for (int index : active) {
            // The first layer with a brightness set wins; null means no layer in the stack sets
            // one.
            Integer b = layer(index).map(l -> l.lighting().brightness()).orElse(null);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
