package pro.brilano.keyboardstudio.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.DeviceLayout;
import pro.brilano.keyboardstudio.model.KeyDef;

/**
 * Draws one or more device layouts side by side on a shared key-unit grid, each with its name above
 * it. An encoder is shown as a round body with a CCW and a CW pill above it, each joined to the body
 * by a stem.
 *
 * <p>Selection: click, ctrl-click to toggle, shift-click for a reading-order range from the anchor,
 * a rubber band (plain, ctrl to toggle, shift to add), Ctrl+A to select all and Escape to clear.
 *
 * <p>Emits {@link #addSelectionListener(Consumer)} and renders externally computed {@link KeyView}s.
 */
public final class KeyboardCanvas extends JPanel {

    /** Margins, in key units. */
    private static final double PAD_U = 0.6;

    /** Room above each device for its title. */
    private static final double TITLE_U = 1.0;

    /** Band above the keys reserved for the encoder CW/CCW pills and their stems. */
    private static final double KNOB_U = 0.95;

    /** Gap between two devices, in key units. */
    private static final double GAP_U = 1.5;

    /** Gap around keycaps, so plates do not touch. */
    private static final double KEY_GAP_U = 0.06;

    /** Selection blue, also the rubber band colour. */
    private static final Color SELECTION = new Color(59, 130, 246);

    /** The devices shown on the canvas, left to right. */
    private final List<DeviceLayout> devices = new ArrayList<>();

    /** Selection as {@code keyId} refs. */
    private final Set<String> selection = new LinkedHashSet<>();

    private final List<Consumer<Set<String>>> selectionListeners = new ArrayList<>();

    /**
     * Per-ref surface state: a legend and fill, a small corner badge, and a muted flag that dims the
     * legend.
     *
     * @param fill       null to keep the default keycap fill
     * @param badge      the corner marker text, null for no badge
     * @param badgeColor its background colour
     * @param muted      whether the legend is drawn dimmed
     */
    public record KeyView(String label, @Nullable Color fill, @Nullable String badge, @Nullable Color badgeColor, boolean muted) {
        /** A plain (not badged, not muted) legend view. */
        public KeyView(final String label, final @Nullable Color fill) {
            this(label, fill, null, null, false);
        }

        /** The same view with its corner badge filled in. */
        public KeyView withBadge(final String badge, final Color badgeColor) {
            return new KeyView(label, fill, badge, badgeColor, muted);
        }

        /** The same view with its legend dimmed. */
        public KeyView dimmed() {
            return new KeyView(label, fill, badge, badgeColor, true);
        }
    }

    /** Renderer takeover, keyed by ref; wins over the layout-derived label and fill. */
    private Map<String, KeyView> views = Map.of();

    /** Theme colours, resolved on {@link #updateUI()} so the canvas follows light and dark alike. */
    private Color keyFill;
    private Color keyBorder;
    private Color keyText;
    private Color titleText;

    public KeyboardCanvas() {
        setFocusable(true);
        installMouse();
        installKeys();
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent e) {
                // Only re-flow when the preferred height differs from the current one.
                if (Math.abs(getPreferredSize().height - getHeight()) > 1) {
                    revalidate();
                }
            }
        });
    }

    /** Fits the panel's width and lets the keys decide the height. */
    @Override
    public Dimension getPreferredSize() {
        final double[] units = totalUnits();
        if (units == null) {
            return new Dimension(1100, 320);
        }
        int w = getWidth();
        // Before the first layout the width is 0, so the parent's width is used, and failing that
        // 1100.
        if (w <= 0 && getParent() != null) {
            w = getParent().getWidth();
        }
        if (w <= 0) {
            w = 1100;
        }
        // The height follows the grid's aspect ratio at the current width. Example: 1100 px wide
        // over 16.2 × 8.15 units gives ceil(553.4) = 554.
        return new Dimension(w, (int) Math.ceil(w * units[1] / units[0]));
    }

    /////////////////////////////////////////////
    // Data
    /////////////////////////////////////////////

    /** Total grid size in key units for the current devices, or null when empty. */
    private double @Nullable [] totalUnits() {
        if (devices.isEmpty()) {
            return null;
        }
        double w = 0;
        double h = 0;
        boolean knobs = false;
        for (final DeviceLayout d : devices) {
            w += d.widthU() + GAP_U;
            h = Math.max(h, d.heightU());
            for (final KeyDef k : d.keys()) {
                knobs |= k.encoder() != null;
            }
        }
        // Each device added a trailing gap, so n devices leave n − 1 gaps once the last one is
        // removed.
        w -= GAP_U;
        // Worked example: one 15 × 5u device with an encoder gives 15 + 1.2 = 16.2 wide and 5 + 1
        // + 0.95 + 1.2 = 8.15 high. These sums must stay identical to geometry(), or the preferred
        // height will not match the drawn grid.
        return new double[] {w + 2 * PAD_U, h + TITLE_U + (knobs ? KNOB_U : 0) + 2 * PAD_U};
    }

    /** Shows the canvas over an arrangement, selection reset (the space may have changed). */
    public void setDevices(final List<DeviceLayout> devices) {
        this.devices.clear();
        this.devices.addAll(devices);
        // Listeners are told about the now empty selection.
        selection.clear();
        anchor = null;
        fireSelection();
        repaint();
    }

    public void addSelectionListener(final Consumer<Set<String>> listener) {
        selectionListeners.add(listener);
    }

    /** Replaces the selection, keeping the given order. */
    public void setSelection(final Collection<String> keyRefs) {
        selection.clear();
        selection.addAll(keyRefs);
        anchor = null;
        fireSelection();
        repaint();
    }

    public Set<String> selection() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(selection));
    }

    /** Colours and badges for the renderer, keyed by {@code keyId}. */
    public void setViews(final Map<String, KeyView> views) {
        // The copy keeps later edits to the caller's map from reaching the canvas.
        this.views = Map.copyOf(views);
        repaint();
    }

    /** Re-reads the theme colours so the drawing flips with light and dark alike. */
    @Override
    public void updateUI() {
        super.updateUI();
        // A look and feel may lack these keys, which gives null and the fallbacks below.
        keyFill = UIManager.getColor("Button.background");
        keyBorder = UIManager.getColor("Component.borderColor");
        keyText = UIManager.getColor("Label.disabledForeground");
        titleText = UIManager.getColor("Label.foreground");
        if (keyFill == null) {
            keyFill = Color.GRAY;
        }
        if (keyBorder == null) {
            keyBorder = Color.DARK_GRAY;
        }
        if (keyText == null) {
            keyText = Color.LIGHT_GRAY;
        }
        if (titleText == null) {
            titleText = Color.WHITE;
        }
    }

    /////////////////////////////////////////////
    // Geometry
    /////////////////////////////////////////////

    private record Placement(DeviceLayout device, int index, double originXU) {}

    private record Geometry(double unitPx, double offsetX, double offsetY, double bandU, List<Placement> placements) {
        Rectangle2D.Double toPixels(final Placement p, final Rectangle2D.Double r) {
            // Layout rects are relative to each device's origin. y is pushed below the title and
            // the encoder band.
            return new Rectangle2D.Double(offsetX + (PAD_U + p.originXU() + r.x) * unitPx,
                    offsetY + (PAD_U + TITLE_U + bandU + r.y) * unitPx, r.width * unitPx, r.height * unitPx);
        }
    }

    private record Selectable(String ref, Shape shape, String label, Rectangle2D labelBox, boolean ring,
            @Nullable Shape connector, int deviceIndex, double orderY, double orderX) {}

    private @Nullable Geometry geometry() {
        // Null means nothing to draw or no size yet. Every caller treats that as a no-op.
        if (devices.isEmpty() || getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        final List<Placement> placements = new ArrayList<>();
        double totalW = 0;
        double maxH = 0;
        boolean knobs = false;
        for (int i = 0; i < devices.size(); i++) {
            final DeviceLayout dev = devices.get(i);
            placements.add(new Placement(dev, i, totalW));
            totalW += dev.widthU() + GAP_U;
            maxH = Math.max(maxH, dev.heightU());
            for (final KeyDef k : dev.keys()) {
                knobs |= k.encoder() != null;
            }
        }
        final double bandU = knobs ? KNOB_U : 0;
        totalW -= GAP_U;
        totalW += 2 * PAD_U;
        final double totalH = maxH + TITLE_U + bandU + 2 * PAD_U;
        // One scale for both axes keeps keys square. The grid is then centred in the leftover
        // space. Example: a 1100 × 554 panel with a 16.2 × 8.15u grid gives min(67.9, 68.0) = 67.9
        // px per unit and offsetY ≈ 0.3.
        final double unitPx = Math.min(getWidth() / totalW, getHeight() / totalH);
        return new Geometry(unitPx, (getWidth() - totalW * unitPx) / 2, (getHeight() - totalH * unitPx) / 2,
                bandU, placements);
    }

    /**
     * Every clickable element with its ref and display shape. An encoder contributes three: its CCW
     * pill, its own body, then its CW pill.
     */
    private List<Selectable> selectables(final Geometry geo) {
        final List<Selectable> out = new ArrayList<>();
        for (final Placement p : geo.placements()) {
            for (final KeyDef key : p.device().keys()) {
                final Rectangle2D.Double first = key.rects().getFirst();
                if (key.encoder() != null) {
                    addEncoder(out, geo, p, key, first);
                    continue;
                }
                out.add(new Selectable(p.device().keyId(key.id()), keycapShape(geo, p, key),
                        Integer.toString(key.id()), geo.toPixels(p, first), false, null,
                        p.index(), first.y, first.x + first.width / 2));
            }
        }
        return out;
    }

    /** A round body keycap plus two small CCW/CW pills above it, stems pointing down to the body. */
    private void addEncoder(final List<Selectable> out, final Geometry geo, final Placement p,
            final KeyDef key, final Rectangle2D.Double cellU) {
        final Rectangle2D.Double cell = geo.toPixels(p, cellU);
        final double gap = KEY_GAP_U * geo.unitPx();
        // The body's diameter is the cell's shorter side minus the key gap on both sides, so it
        // stays round in non-square cells.
        final double d = Math.min(cell.width, cell.height) - 2 * gap;
        final double cx = cell.getCenterX();
        final double cy = cell.getCenterY();

        final double btn = 1.7 * geo.unitPx();
        final double btnH = 0.589 * geo.unitPx();
        final double pairGap = 0.12 * geo.unitPx();
        // top of the pill row
        final double btnY = geo.offsetY() + 1.695 * geo.unitPx();
        final double deviceLeft = geo.offsetX() + (PAD_U + p.originXU()) * geo.unitPx();
        final double deviceRight = deviceLeft + p.device().widthU() * geo.unitPx();
        double pairX = cx - btn - pairGap / 2; // the pair, centred over the body
        // This clamps the pair, which is 2 × btn + pairGap = 3.52u wide, inside its own device's
        // width. An encoder near a device edge therefore keeps its pills off the neighbouring
        // device.
        pairX = Math.max(deviceLeft, Math.min(pairX, deviceRight - 2 * btn - pairGap));

        // CCW on the left; the stem aims at the body's top centre.
        addPill(out, p, key.encoder().ccwId(), "↺", pairX, btnY, btn, btnH, cx, cy - d / 2, cellU, 0.15);
        // the body keycap
        out.add(new Selectable(p.device().keyId(key.id()), new Ellipse2D.Double(cx - d / 2, cy - d / 2, d, d),
                Integer.toString(key.id()), new Rectangle2D.Double(cx - d / 2, cy - d / 2, d, d), false,
                null, p.index(), cellU.y, cellU.x + cellU.width * 0.5));
        // CW on the right; the stem aims at the body's top centre.
        addPill(out, p, key.encoder().cwId(), "↻", pairX + btn + pairGap, btnY, btn, btnH, cx, cy - d / 2,
                cellU, 0.85);
    }

    private void addPill(final List<Selectable> out, final Placement p, final int id, final String label,
            final double x, final double y, final double w, final double h, final double toX, final double toY,
            final Rectangle2D.Double cellU, final double orderX) {
        final Rectangle2D.Double box = new Rectangle2D.Double(x, y, w, h);
        // the stem, from the pill's bottom centre to the body's top centre
        final Shape stem = new Line2D.Double(box.getCenterX(), box.getMaxY(), toX, toY);
        out.add(new Selectable(p.device().keyId(id), new RoundRectangle2D.Double(x, y, w, h, h * 0.7, h * 0.7),
                label, box, true, stem, p.index(), cellU.y - 1, cellU.x + cellU.width * orderX));
    }

    /** The keycap outline: each rect inset by the key gap, with rounded corners. */
    private Shape keycapShape(final Geometry geo, final Placement p, final KeyDef key) {
        final double gap = KEY_GAP_U * geo.unitPx();
        // corner radius of the drawn keycap
        final double r = Math.max(2.5, geo.unitPx() * 0.11);
        final Area plate = new Area();
        for (final Rectangle2D.Double r0 : key.rects()) {
            final Rectangle2D.Double cell = geo.toPixels(p, r0);
            // Each rect is inset by the key gap plus half the corner radius, and the round stroke
            // of width r below adds that half radius back. The result is a gap-inset plate with
            // corners of radius r/2. For example, at unitPx 60: gap 3.6, r 6.6, a 1u cell gives a
            // 46.2 px core and a 52.8 px keycap, which is 60 − 2 × 3.6. Math.max(1, …) keeps each
            // area non-empty at tiny scales.
            plate.add(new Area(new Rectangle2D.Double(cell.x + gap + r / 2, cell.y + gap + r / 2,
                    Math.max(1, cell.width - 2 * gap - r), Math.max(1, cell.height - 2 * gap - r))));
        }
        // union of the insets, closed off by a round stroke at the plate edge
        final Area keycap = new Area(plate);
        keycap.add(new Area(new BasicStroke((float) r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(plate)));
        return keycap;
    }

    /////////////////////////////////////////////
    // Painting
    /////////////////////////////////////////////

    @Override
    protected void paintComponent(final Graphics g0) {
        super.paintComponent(g0);
        final Geometry geo = geometry();
        if (geo == null) {
            return;
        }
        // This draws on a copy so hints and strokes do not leak into the caller's Graphics. It is
        // released at the end.
        final Graphics2D g = (Graphics2D) g0.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        for (final Placement p : geo.placements()) {
            paintTitle(g, geo, p);
        }
        for (final Selectable s : selectables(geo)) {
            paintSelectable(g, geo, s);
        }
        if (band != null) {
            g.setColor(SELECTION);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f,
                    new float[] {4f, 4f}, 0));
            g.draw(band);
        }
        g.dispose();
    }

    private void paintTitle(final Graphics2D g, final Geometry geo, final Placement p) {
        g.setColor(titleText);
        g.setFont(getFont().deriveFont(Font.BOLD, (float) Math.max(11.0, geo.unitPx() * 0.30)));
        final int x = (int) (geo.offsetX() + (PAD_U + p.originXU()) * geo.unitPx());
        // The title baseline sits 0.72u below the top margin, inside the TITLE_U band.
        final int y = (int) (geo.offsetY() + (PAD_U + 0.72) * geo.unitPx());
        g.drawString(p.device().name(), x, y);
    }

    private void paintSelectable(final Graphics2D g, final Geometry geo, final Selectable s) {
        final boolean selected = selection.contains(s.ref());
        final boolean hover = s.ref().equals(hoverRef);
        final KeyView view = views.get(s.ref());

        // the encoder stem goes down first, under the caps
        if (s.connector() != null) {
            g.setColor(keyBorder);
            g.setStroke(new BasicStroke(1.1f));
            g.draw(s.connector());
        }

        // Fill precedence: the view's fill, then pills a touch lighter toward the title colour,
        // then the theme keycap fill.
        Color fill = (view != null && view.fill() != null) ? view.fill()
                : s.ring() ? blend(keyFill, titleText, 0.05f) : keyFill;
        if (hover) {
            fill = blend(fill, titleText, 0.15f);
        }
        g.setColor(fill);
        g.fill(s.shape());
        g.setColor(keyBorder);
        g.setStroke(new BasicStroke(1f));
        g.draw(s.shape());

        if (selected) {
            // the selection outline is drawn on top of the key's own colour
            g.setColor(SELECTION);
            // A wide blue stroke followed by a thin white one leaves a blue halo with a white line
            // along the outline.
            g.setStroke(new BasicStroke(3.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(s.shape());
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(1.1f));
            g.draw(s.shape());
        }

        // corner badge: a little coloured disc with its text in the key's corner
        if (view != null && view.badge() != null && view.badgeColor() != null && geo.unitPx() >= 20) {
            final double d = Math.max(9.0, geo.unitPx() * 0.32);
            final double bx = s.labelBox().getMaxX() - d - geo.unitPx() * 0.08;
            final double by = s.labelBox().getMinY() + geo.unitPx() * 0.08;
            final Ellipse2D.Double badge = new Ellipse2D.Double(bx, by, d, d);
            g.setColor(view.badgeColor());
            g.fill(badge);
            g.setColor(contrastText(view.badgeColor()));
            g.setFont(getFont().deriveFont(Font.BOLD, (float) (d * 0.62)));
            final int tw = g.getFontMetrics().stringWidth(view.badge());
            // Adding a fraction of the ascent to the centre places the baseline so the glyphs sit
            // roughly centred in the disc.
            g.drawString(view.badge(), (int) (badge.getCenterX() - tw / 2.0), (int) (badge.getCenterY() + g.getFontMetrics().getAscent() / 2.6));
        }

        String label = view != null ? view.label() : s.label();
        if (s.ring()) {
            // the pills show their arrow, followed by the view's label when there is one
            label = (view == null || view.label().isEmpty()) ? s.label() : s.label() + " " + view.label();
        }
        if (label == null || label.isEmpty()) {
            return;
        }
        // Below 26 px per unit for keys, or 22 for pills, legends are left out rather than drawn
        // unreadably small.
        double minPx = s.ring() ? 22 : 26;
        if (geo.unitPx() < minPx) {
            return;
        }
        final Color text = contrastText(fill);
        g.setColor((view != null && view.muted()) ? blend(text, fill, 0.55f) : text);
        double size = Math.max(8.0, geo.unitPx() * (s.ring() ? 0.20 : 0.24));
        g.setFont(getFont().deriveFont(Font.PLAIN, (float) size));
        // long legends shrink to fit the keycap instead of overlapping their neighbours
        final double fitW = s.labelBox().getWidth() * 0.92;
        final int textW = g.getFontMetrics().stringWidth(label);
        if (textW > fitW) {
            // The font shrinks in proportion to the overflow. Example: size 15.6 with an 80 px
            // label in a 60 px box gives fitW 55.2 and a size of 10.8. The floor of 7 can still
            // leave the text wider than the box.
            size = Math.max(7.0, size * fitW / textW);
            g.setFont(getFont().deriveFont(Font.PLAIN, (float) size));
        }
        final int w = g.getFontMetrics().stringWidth(label);
        g.drawString(label, (int) (s.labelBox().getCenterX() - w / 2.0), (int) (s.labelBox().getCenterY() + g.getFontMetrics().getAscent() / 2.4));
    }

    /** Dark text on light fills, light text on dark ones. */
    private static Color contrastText(final Color fill) {
        // Perceived brightness uses the 0.299, 0.587 and 0.114 weights. Fills above 150 of 255 get
        // dark text.
        final int luma = (int) (0.299 * fill.getRed() + 0.587 * fill.getGreen() + 0.114 * fill.getBlue());
        return luma > 150 ? new Color(32, 32, 32) : Color.WHITE;
    }

    private static Color blend(final Color a, final Color b, final float t) {
        final float s = 1 - t;
        // t is the share of b, so t = 0 returns a. The result is always opaque.
        return new Color(Math.round(a.getRed() * s + b.getRed() * t),
                Math.round(a.getGreen() * s + b.getGreen() * t), Math.round(a.getBlue() * s + b.getBlue() * t));
    }

    /////////////////////////////////////////////
    // Interaction
    /////////////////////////////////////////////

    private @Nullable String hoverRef;

    /** Last clicked ref for shift-range selection, reading order. */
    private @Nullable String anchor;

    /** Pixel position where the current press started, null when no press is in progress. */
    private @Nullable Point2D pressAt;

    /** The rubber band in pixels, only shown after the drag threshold is crossed. */
    private @Nullable Rectangle2D band;

    private boolean bandToggles;

    private boolean bandAdds;

    private void installMouse() {
        final MouseAdapter m = new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Taking focus on press lets Ctrl+A and Escape, bound WHEN_FOCUSED, work right
                // after a click.
                requestFocusInWindow();
                pressAt = new Point2D.Double(e.getX(), e.getY());
                // The band uses the modifiers held at press time. A plain click reads them again
                // at release.
                bandToggles = e.isControlDown();
                bandAdds = e.isShiftDown();
                band = null;
            }

            @Override
            public void mouseDragged(final MouseEvent e) {
                if (pressAt == null) {
                    return;
                }
                // Once the band exists it stays a band, even if the pointer returns within 5 px of
                // the press.
                if (band == null && pressAt.distance(e.getX(), e.getY()) < 5) {
                    return; // still a click, not a band
                }
                band = new Rectangle2D.Double(Math.min(pressAt.getX(), e.getX()), Math.min(pressAt.getY(), e.getY()),
                        Math.abs(e.getX() - pressAt.getX()), Math.abs(e.getY() - pressAt.getY()));
                repaint();
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // A release with no recorded press, such as a drag that started outside the panel,
                // does nothing.
                if (band != null) {
                    applyBand(band);
                    band = null;
                } else if (pressAt != null) {
                    applyClick(e.getX(), e.getY(), e.isControlDown(), e.isShiftDown());
                }
                pressAt = null;
                repaint();
            }

            @Override
            public void mouseMoved(final MouseEvent e) {
                final String hit = refAt(e.getX(), e.getY());
                if (Objects.equals(hit, hoverRef)) {
                    return;
                }
                hoverRef = hit;
                repaint();
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                if (hoverRef == null) {
                    return;
                }
                hoverRef = null;
                repaint();
            }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    private void installKeys() {
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "selectAll");
        getActionMap().put("selectAll", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Geometry geo = geometry();
                if (geo == null) {
                    return;
                }
                for (final Selectable s : selectables(geo)) {
                    selection.add(s.ref());
                }
                fireSelection();
                repaint();
            }
        });
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "clear");
        getActionMap().put("clear", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                selection.clear();
                anchor = null;
                fireSelection();
                repaint();
            }
        });
    }

    private @Nullable String refAt(final int px, final int py) {
        final Geometry geo = geometry();
        if (geo == null) {
            return null;
        }
        for (final Selectable s : selectables(geo)) {
            // The first hit in selectables order wins. For an encoder, a pill is tested before the
            // body.
            if (s.shape().contains(px, py)) {
                return s.ref();
            }
        }
        return null;
    }

    private void applyClick(final int px, final int py, final boolean additive, final boolean ranged) {
        final String ref = refAt(px, py);
        if (ref == null) {
            if (!additive && !ranged) {
                selection.clear();
                anchor = null;
            }
        } else if (ranged && anchor != null) {
            applyRange(ref, additive);
        } else if (additive) {
            // remove returns false when the ref was absent, so this toggles membership.
            if (!selection.remove(ref)) {
                selection.add(ref);
            }
            anchor = ref;
        } else {
            selection.clear();
            selection.add(ref);
            anchor = ref;
        }
        fireSelection();
    }

    /** All selectables in reading order: leftmost device first, then top to bottom, then column order. */
    private List<Selectable> inReadingOrder(final Geometry geo) {
        final List<Selectable> out = new ArrayList<>(selectables(geo));
        // Device index dominates, so a range never interleaves keys of two devices.
        out.sort(Comparator.comparingInt(Selectable::deviceIndex).thenComparingDouble(Selectable::orderY)
                .thenComparingDouble(Selectable::orderX));
        return out;
    }

    /**
     * Selects the reading-order range between the anchor and the clicked key, across device
     * boundaries if needed.
     */
    private void applyRange(final String refTo, final boolean additive) {
        final Geometry geo = geometry();
        if (geo == null) {
            return;
        }
        final List<Selectable> all = inReadingOrder(geo);
        int from = -1;
        int to = -1;
        for (int i = 0; i < all.size(); i++) {
            final String r = all.get(i).ref();
            if (r.equals(anchor)) {
                from = i;
            }
            if (r.equals(refTo)) {
                to = i;
            }
        }
        // If the anchor is not among the current selectables, this falls back to selecting just
        // the clicked key, which becomes the new anchor.
        if (from < 0 || to < 0) {
            selection.clear();
            selection.add(refTo);
            anchor = refTo;
            return;
        }
        if (!additive) {
            selection.clear();
        }
        // The range includes both ends and works whichever of anchor and target comes first.
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            selection.add(all.get(i).ref());
        }
    }

    private void applyBand(final Rectangle2D band) {
        final Geometry geo = geometry();
        if (geo == null) {
            return;
        }
        // Only a plain band replaces the selection; ctrl toggles and shift adds.
        if (!bandToggles && !bandAdds) {
            selection.clear();
        }
        for (final Selectable s : selectables(geo)) {
            // Partial overlap is enough; a key need not lie wholly inside the band.
            if (!s.shape().intersects(band)) {
                continue;
            }
            if (bandToggles) {
                if (!selection.remove(s.ref())) {
                    selection.add(s.ref());
                }
            } else {
                selection.add(s.ref());
            }
        }
        fireSelection();
    }

    private void fireSelection() {
        // Listeners get a copy that later selection changes cannot alter, in selection order.
        final Set<String> snapshot = Collections.unmodifiableSet(new LinkedHashSet<>(selection));
        for (final Consumer<Set<String>> l : selectionListeners) {
            l.accept(snapshot);
        }
    }
}
