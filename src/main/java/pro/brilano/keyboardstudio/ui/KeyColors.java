/*
 * Converts between KeyColor hue, saturation and value bytes and AWT colours, and paints 22-pixel
 * rounded swatch icons. A Swatch either fills the square with one colour or splits it along the
 * diagonal from top right to bottom left, one colour per half. A null colour paints as a
 * grey-and-white chequer, and a darker outline is drawn on top.
 */
package pro.brilano.keyboardstudio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

import org.jspecify.annotations.Nullable;

import pro.brilano.keyboardstudio.model.profile.KeyColor;

/** Conversions between key colours and AWT colours, and swatch painting. */
final class KeyColors {

	private KeyColors() {}

	static Color awt(final KeyColor c) {
		// A null value channel means full brightness, 255. Each channel maps 0–255 onto the 0–1
		// range HSB expects, so h = 51 gives hue 0.2.
		final int v = c.v() == null ? 255 : c.v();
		return Color.getHSBColor(c.h() / 255f, c.s() / 255f, v / 255f);
	}

	static KeyColor of(final Color color) {
		final float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
		// Full brightness is stored back as a null value, mirroring awt. Pure red, for example,
		// gives (0, 255, null).
		final int v = Math.round(hsb[2] * 255);
		return new KeyColor(Math.round(hsb[0] * 255), Math.round(hsb[1] * 255), v == 255 ? null : v);
	}

	/**
	 * A square colour icon; a null colour is drawn as chequers. Given two
	 * colours the square is split diagonally, one colour per half.
	 */
	record Swatch(@Nullable Color color, @Nullable Color second, boolean pair) implements Icon {

		Swatch(final @Nullable Color color) {
			this(color, null, false);
		}

		Swatch(final @Nullable Color color, final @Nullable Color second) {
			this(color, second, true);
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
			final int w = getIconWidth();
			final int h = getIconHeight();
			final Graphics2D g2 = (Graphics2D) g.create();
			// The caller's clip is kept so the rounded clip can be undone before the outline is
			// drawn.
			final Shape outer = g2.getClip();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.clip(new RoundRectangle2D.Float(x, y, w, h, 6, 6));
				// The first half is the top-left triangle. In single form whole is true, and the
				// colour fills the entire rounded square instead.
				paintHalf(g2, this.color, x, y, new Polygon(new int[] {x, x + w, x}, new int[] {y, y, y + h}, 3), !this.pair);
				if (this.pair) {
					paintHalf(g2, this.second, x, y, new Polygon(
							new int[] {x + w, x + w, x}, new int[] {y, y + h, y + h}, 3), false);
					g2.setColor(new Color(0, 0, 0, 80));
					// A translucent black line marks the diagonal between the two halves.
					g2.drawLine(x + w, y, x, y + h);
				}
				// The outline is drawn after the caller's clip is restored so the rounded clip does not
				// trim it.
				g2.setClip(outer);
				g2.setColor(edge());
				g2.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
			} finally {
				g2.dispose();
			}
		}

		private void paintHalf(final Graphics2D g, final @Nullable Color paint, final int x, final int y,
				final Polygon region, final boolean whole) {
			// The clip is saved and restored so that one half's triangle does not narrow the clip
			// for the next paint.
			final Shape keep = g.getClip();
			if (!whole) {
				g.clip(region);
			}
			if (paint == null) {
				paintChequers(g, x, y);
			} else {
				g.setColor(paint);
				g.fillRect(x, y, getIconWidth(), getIconHeight());
			}
			g.setClip(keep);
		}

		private Color edge() {
			// The outline darkens the first colour, or in pair form the second when the first is
			// null; failing both, it is a mid grey.
			final Color base = this.color != null ? this.color : this.pair ? this.second : null;
			return base == null ? new Color(0x88, 0x88, 0x88) : base.darker();
		}

		private void paintChequers(final Graphics g, final int x, final int y) {
			g.setColor(Color.WHITE);
			g.fillRect(x, y, getIconWidth(), getIconHeight());
			g.setColor(new Color(0xC8, 0xC8, 0xC8));
			for (int row = 0; row < getIconHeight(); row += 5) {
				// Cells are 5 pixels. Odd rows start 5 pixels in and columns step by 10, so grey
				// and white squares alternate. On a 22-pixel icon, rows start at 0, 5, 10, 15 and
				// 20, and the last row is cut off by the clip.
				for (int col = (row / 5 % 2) * 5; col < getIconWidth(); col += 10) {
					g.fillRect(x + col, y + row, 5, 5);
				}
			}
		}

		@Override
		public int getIconWidth() {
			return 22;
		}

		@Override
		public int getIconHeight() {
			return 22;
		}
	}
}
