package uk.co.quaronix.aerowarptics.client.screen;

import uk.co.quaronix.aerowarptics.guide.GuideDiagram;

/**
 * The vector art of the air book.
 *
 * <p>Every picture in the book is drawn here, programmatically, from outlines and dither, and
 * animated from the tick count: greyscale ink with violet and red used like a single pencil colour,
 * and motion as the thing that explains a process (a line draws itself, a tear gathers, a figure walks).
 */
public final class GuideDiagrams {

	private static final int INK = -11914465;
	private static final int FADED = -1723190497;
	private static final int GHOST = 1145713439;
	private static final int WASH = 1433220758;
	private static final int VIOLET = -9619818;
	/**
	 * Computed once, when the class loads, from VIOLET.
	 */
	private static final int VIOLET_FADED = AWAnim.fade(VIOLET, 0.55F);
	private static final int RED = -7459296;

	private GuideDiagrams() {
	}

	/**
	 * Only the centre of the box is used. Every diagram draws at fixed pixel offsets around (cx,
	 * cy), reaching about 62 to each side, so w and h place the art but never scale it. A null id
	 * throws from the switch, and a constant with no case here draws nothing.
	 */
	public static void draw(AWDraw draw, GuideDiagram id, int x, int y, int w, int h, float ticks) {
		int cx = x + w / 2;
		int cy = y + h / 2;
		switch (id) {
			case FRONTISPIECE -> frontispiece(draw, cx, cy, ticks);
			case DRIVE -> drive(draw, cx, cy, ticks);
			case BOW -> bow(draw, cx, cy, ticks);
			case EXTENDER -> extender(draw, cx, cy, ticks);
			case BOND -> bond(draw, cx, cy, ticks);
			case ANCHOR -> anchor(draw, cx, cy, ticks);
			case CHART -> chart(draw, cx, cy, ticks);
			case NETWORK -> network(draw, cx, cy, ticks);
			case ARRIVAL -> arrival(draw, cx, cy, ticks);
			case REDSTONE -> redstone(draw, cx, cy, ticks);
			case CORRIDOR -> corridor(draw, cx, cy, ticks);
			case CRUISE -> cruise(draw, cx, cy, ticks);
			case BEACON -> beacon(draw, cx, cy, ticks);
			case STABILISER -> stabiliser(draw, cx, cy, ticks);
			case VENT -> vent(draw, cx, cy, ticks);
			case BUTTON -> button(draw, cx, cy, ticks);
			case DETECTOR -> detector(draw, cx, cy, ticks);
			case PROBE -> probe(draw, cx, cy, ticks);
			case FIX -> fix(draw, cx, cy, ticks);
			case GATE -> gate(draw, cx, cy, ticks);
			case GATE_PAIR -> gatePair(draw, cx, cy, ticks);
			case PASSAGE -> passage(draw, cx, cy, ticks);
			case TRAIN -> train(draw, cx, cy, ticks);
			case PLOTTER -> plotter(draw, cx, cy, ticks);
			case WARD -> ward(draw, cx, cy, ticks);
			case BERTH -> berth(draw, cx, cy, ticks);
			case SIPHON -> siphon(draw, cx, cy, ticks);
			case CHUTE -> chute(draw, cx, cy, ticks);
			case MODULATOR -> modulator(draw, cx, cy, ticks);
			case FLOTILLA -> flotilla(draw, cx, cy, ticks);
			case GOGGLES -> goggles(draw, cx, cy, ticks);
			case FISSURE -> fissure(draw, cx, cy, ticks);
			case WELLHEAD -> wellhead(draw, cx, cy, ticks);
			case SUNDERER -> sunderer(draw, cx, cy, ticks);
			case FAN -> fan(draw, cx, cy, ticks);
			case PEARL -> pearl(draw, cx, cy, ticks);
			case SCAR_MAP -> scarMap(draw, cx, cy, ticks);
			case CRADLE -> cradle(draw, cx, cy, ticks);
			case STORMGLASS -> stormglass(draw, cx, cy, ticks);
			case CHECKLIST -> checklist(draw, cx, cy, ticks);
		}
	}

	// region Primitives

	/** A pen line: a base stroke plus a faint offset stroke along its middle half, so it reads as hand-drawn. */
	private static void pen(AWDraw draw, int x1, int y1, int x2, int y2, int colour) {
		draw.line(x1, y1, x2, y2, colour);
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Lines shorter than 12 in |dx| + |dy| get no second stroke, so short strokes stay single.
		if (Math.abs(dx) + Math.abs(dy) < 12) return;
		// A mostly horizontal line gets its faded twin one pixel below it, otherwise one pixel to
		// the right. The twin spans only the middle half. Example: (0,0)-(20,0) adds a faded
		// stroke from (5,1) to (15,1).
		int px = Math.abs(dx) >= Math.abs(dy) ? 0 : 1;
		int py = 1 - px;
		draw.line(x1 + dx / 4 + px, y1 + dy / 4 + py, x1 + dx * 3 / 4 + px, y1 + dy * 3 / 4 + py,
			AWAnim.fade(colour, 0.35F));
	}

	/** A marching-ant line; {@code phase} scrolls so dash-walks can be animated. */
	private static void dashed(AWDraw draw, int x1, int y1, int x2, int y2, int on, int off,
							   float phase, int colour) {
		double total = Math.hypot(x2 - x1, y2 - y1);
		// A line under one pixel long is skipped, which also keeps total away from zero in the
		// divisions below.
		if (total < 1) return;
		// One period is `on` pixels of dash then `off` of gap, measured along the line's true
		// length rather than in x or y steps.
		int step = on + off;
		// Java's % keeps the sign of phase. A positive phase puts start in (-step, 0], so a dash
		// may begin before the line and is clipped by the max below. A negative phase puts start
		// in [0, step), which scrolls the dashes the other way and can leave a leading gap. The
		// fan's wind relies on this.
		double start = -(phase % step);
		for (double t = start; t < total; t += step) {
			double a = Math.max(0, t);
			double b = Math.min(total, t + on);
			// A piece clipped away entirely at either end is skipped.
			if (b <= a) continue;
			draw.line((int) Math.round(x1 + (x2 - x1) * a / total),
				(int) Math.round(y1 + (y2 - y1) * a / total),
				(int) Math.round(x1 + (x2 - x1) * b / total),
				(int) Math.round(y1 + (y2 - y1) * b / total), colour);
		}
	}

	/** One run of diagonal hatch, anchored to absolute coordinates so neighbouring cells rhyme. */
	private static void hatchSpan(AWDraw draw, int y, int xa, int xb, int spacing, int colour) {
		for (int x = xa; x < xb; x++) {
			// floorMod, not %, keeps the diagonal unbroken across negative coordinates. Because
			// the test uses absolute x + y, hatch from separate calls lines up into one pattern
			// and does not crawl when an object moves.
			if (Math.floorMod(x + y, spacing) == 0) draw.fill(x, y, x + 1, y + 1, colour);
		}
	}

	/** Diagonal ink hatch over a filled area. */
	private static void hatch(AWDraw draw, int x, int y, int w, int h, int spacing, int colour) {
		for (int yy = 0; yy < h; yy++) hatchSpan(draw, y + yy, x, x + w, spacing, colour);
	}

	/** Hatch clipped to a disc — small demo objects look drawn, not flat. */
	private static void hatchDisc(AWDraw draw, int cx, int cy, int radius, int spacing, int colour) {
		for (int dy = -radius; dy <= radius; dy++) {
			// This is the disc's half-width on this row, by Pythagoras; the +1 below makes the
			// right edge inclusive. Example: radius 5 and dy 3 give half 4, so x runs from cx - 4
			// to cx + 4.
			int half = (int) Math.round(Math.sqrt(Math.max(0, radius * radius - dy * dy)));
			hatchSpan(draw, cy + dy, cx - half, cx + half + 1, spacing, colour);
		}
	}

	/** A drawn box: outline with overshooting corners and a faint ghost hatch down its right third. */
	private static void sketchBox(AWDraw draw, int x, int y, int w, int h) {
		// The top and left edges start one pixel early and run one pixel long, so they cross at
		// the top-left like an overshooting pen. The bottom and right edges meet flush.
		draw.hLine(x - 1, y, w + 1, INK);
		draw.vLine(x, y - 1, h + 1, INK);
		draw.hLine(x, y + h - 1, w, INK);
		draw.vLine(x + w - 1, y, h, INK);
		// The ghost hatch fills the right third inside the outline, one pixel clear of the top and
		// bottom edges.
		hatch(draw, x + w * 2 / 3, y + 1, w / 3 - 1, h - 2, 3, GHOST);
	}

	/** An ellipse outline by sampling, radii in pixels. */
	private static void ellipse(AWDraw draw, int cx, int cy, int rx, int ry, int colour) {
		ellipseArc(draw, cx, cy, rx, ry, 0F, 1F, colour);
	}

	/** Part of an ellipse outline, {@code from}-{@code to} as fractions of a full turn. */
	private static void ellipseArc(AWDraw draw, int cx, int cy, int rx, int ry, float from, float to,
								   int colour) {
		// There are at least 12 samples, otherwise about five per pixel of rx + ry, so large
		// ellipses stay gap-free. Math.abs lets a negative radius through without shrinking the
		// count.
		int steps = Math.max(12, (Math.abs(rx) + Math.abs(ry)) * 5);
		// The MIN_VALUE sentinels make sure the first sample is always plotted.
		int px = Integer.MIN_VALUE;
		int py = Integer.MIN_VALUE;
		for (int i = 0; i <= steps; i++) {
			// Angle 0 is straight up and fractions run clockwise: x comes from sin, and y from
			// minus cos because screen y grows downward. So 0.75..1.25 is the upper half through
			// the top, and 0.25..0.75 is the lower half.
			double a = (from + (to - from) * i / (double) steps) * Math.PI * 2.0D;
			int x = cx + (int) Math.round(Math.sin(a) * rx);
			int y = cy - (int) Math.round(Math.cos(a) * ry);
			// Consecutive samples that land on the same pixel are plotted once.
			if (x == px && y == py) continue;
			draw.fill(x, y, x + 1, y + 1, colour);
			px = x;
			py = y;
		}
	}

	/** A stretch of ground with tufts. */
	private static void ground(AWDraw draw, int left, int y, int width) {
		pen(draw, left, y, left + width - 1, y, INK);
		for (int x = 1; x < width - 3; x += 4) draw.line(left + x, y + 2, left + x + 1, y + 1, GHOST);
	}

	/**
	 * The book's one airship: rounded balloon with ribbing, a hull hung underneath, tail fins.
	 */
	private static void airship(AWDraw draw, int cx, int deckY, int len) {
		// Example with len 36: rx 18 and ry 9. The balloon's centre sits 14 above the deck and its
		// underside 5 above it. ry is held at 4 or more, so small ships keep a round balloon.
		int rx = len / 2;
		int ry = Math.max(4, len / 4);
		int topY = deckY - ry - 5;
		ellipse(draw, cx, topY, rx, ry, INK);
		for (int dy = 1; dy < ry; dy++) {
			// This is the balloon's half-width on this row, from the ellipse equation, so the
			// ghost hatch stays inside the outline. Starting at cx - half + 1 keeps it off the
			// left edge.
			int half = (int) Math.round(rx * Math.sqrt(1.0D - (double) (dy * dy) / (ry * ry)));
			hatchSpan(draw, topY + dy, cx - half + 1, cx + half, 3, GHOST);
		}
		ellipseArc(draw, cx, topY, rx - 2, ry / 2, 0.25F, 0.75F, GHOST);
		// Two tail fins, each a thin wedge from the balloon's left end out to its top or bottom
		// height.
		int tailX = cx - rx;
		draw.line(tailX + 2, topY - 1, tailX - 3, topY - ry, INK);
		draw.line(tailX - 3, topY - ry, tailX - 2, topY - 1, INK);
		draw.line(tailX + 2, topY + 1, tailX - 3, topY + ry, INK);
		draw.line(tailX - 3, topY + ry, tailX - 2, topY + 1, INK);
		// The hull is half the balloon's length but never under 10. The two FADED lines below are
		// rigging from the balloon's underside to the deck ends.
		int hw = Math.max(10, len / 2);
		draw.line(cx - hw / 3, topY + ry, cx - hw / 2 + 1, deckY, FADED);
		draw.line(cx + hw / 3, topY + ry, cx + hw / 2 - 1, deckY, FADED);
		hull(draw, cx - hw / 2, deckY, hw);
	}

	/** A hull alone: flat deck line, hatched sides, tapered keel. */
	private static void hull(AWDraw draw, int left, int deckY, int width) {
		// The keel depth is width / 6, clamped to 3..6 rows.
		int depth = Math.max(3, Math.min(6, width / 6));
		pen(draw, left, deckY, left + width - 1, deckY, INK);
		int inset = 0;
		for (int row = 1; row <= depth; row++) {
			// Each row steps in by row²/3 + 1. Rows 1 to 6 give insets 1, 2, 4, 6, 9 and 13, so
			// the keel tapers faster the lower it goes.
			int inset2 = (row * row) / 3 + 1;
			int y = deckY + row;
			draw.fill(left + inset2 - 1, y, left + inset2, y + 1, INK);
			draw.fill(left + width - inset2, y, left + width - inset2 + 1, y + 1, INK);
			// Where a row steps in by more than one pixel, these hLines bridge the jump so the
			// side outline stays continuous.
			if (inset2 - inset > 1) {
				draw.hLine(left + inset, y, inset2 - inset - 1, INK);
				draw.hLine(left + width - inset2 + 1, y, inset2 - inset - 1, INK);
			}
			hatchSpan(draw, y, left + inset2, left + width - inset2, 3, GHOST);
			inset = inset2;
		}
		int y = deckY + depth;
		// The keel spans width minus twice the final inset. Width 14 (depth 3, inset 4) leaves 6;
		// width 36 (depth 6, inset 13) leaves 10.
		draw.hLine(left + inset, y, width - inset * 2, INK);
	}

	/** The airship's hull seen from above: flat stern, tapered bow, hatched deck. */
	private static void hullFromAbove(AWDraw draw, int cx, int cy, int length, int beam) {
		int half = length / 2;
		for (int x = -half; x <= half; x++) {
			// u runs from 0 at the stern to 1 at the bow. Over the last 30% the half-beam shrinks
			// with the square root of what remains, so the bow narrows to a point.
			float u = (x + half) / (float) length;
			float bow = u > 0.7F ? (1F - u) / 0.3F : 1F;
			int w = Math.max(0, Math.round(beam / 2F * (float) Math.sqrt(Math.max(0F, bow))));
			// Where the width rounds to 0, a single ink pixel marks the bow tip.
			if (w == 0) {
				draw.fill(cx + x, cy, cx + x + 1, cy + 1, INK);
				continue;
			}
			draw.fill(cx + x, cy - w, cx + x + 1, cy - w + 1, INK);
			draw.fill(cx + x, cy + w, cx + x + 1, cy + w + 1, INK);
			for (int dy = -w + 1; dy < w; dy++) {
				// The deck hatch uses absolute coordinates, like hatchSpan, so it holds still
				// while the hull slides.
				if (Math.floorMod(cx + x + cy + dy, 3) == 0) {
					draw.fill(cx + x, cy + dy, cx + x + 1, cy + dy + 1, GHOST);
				}
			}
		}
		// The stern is a flat vertical line across the full beam.
		draw.vLine(cx - half, cy - beam / 2, beam + 1, INK);
	}

	/** A rift of the void: a wobbling teardrop, wide at the seam, tapering to nothing. */
	private static void tear(AWDraw draw, int cx, int cy, int halfHeight, float scale) {
		tear(draw, cx, cy, halfHeight, scale, WASH, VIOLET);
	}

	private static void tear(AWDraw draw, int cx, int cy, int halfHeight, float scale, int wash,
							 int edge) {
		// A zero or negative height or scale draws nothing, so callers can pass a ramp that has
		// run down to 0.
		if (halfHeight <= 0 || scale <= 0F) return;
		for (int dy = -halfHeight; dy <= halfHeight; dy++) {
			float falloff = (float) Math.cos(dy / (double) halfHeight * Math.PI / 2.0D);
			// The wobble is a fixed per-row offset in -2..2. Adding 5 and taking % 5 a second time
			// lifts Java's negative remainders, for rows above the centre, into 0..4. Example: dy
			// = -3 gives -111 % 5 = -1, then 4, then 2. Rows within two of the centre get no
			// wobble, so the seam stays smooth.
			int wobble = Math.abs(dy) > 2 ? ((dy * 37 % 5) + 5) % 5 - 2 : 0;
			// The half-width follows cos² of the row's position, so the tear is widest at dy = 0
			// and falls to nothing at the tips. With halfHeight 10 and scale 1 the centre row is
			// round(5.5) = 6 pixels each side. The wobble is truncated after scaling, so any scale
			// below 0.5 drops it entirely.
			int half = Math.round(falloff * falloff * halfHeight * 0.55F * scale) + (int) (wobble * scale);
			if (half <= 0) continue;
			int y = cy + dy;
			// A one-pixel row becomes a single edge pixel at the centre. The general path below
			// would paint three pixels there.
			if (half == 1) {
				draw.fill(cx, y, cx + 1, y + 1, edge);
				continue;
			}
			draw.fill(cx - half, y, cx + half + 1, y + 1, wash);
			draw.fill(cx - half, y, cx - half + 1, y + 1, edge);
			draw.fill(cx + half, y, cx + half + 1, y + 1, edge);
			// The inner hatch covers only the middle half of the row, and only on rows more than 2
			// pixels wide each side.
			if (half > 2) hatchSpan(draw, y, cx - half / 2, cx + half / 2 + 1, 2, AWAnim.fade(edge, 0.45F));
		}
	}

	/** A drawn cog: outline ring, hatched disc, at least six teeth; {@code turn} advances the teeth. */
	private static void cog(AWDraw draw, int cx, int cy, int radius, float turn) {
		draw.circle(cx, cy, radius, INK);
		draw.circle(cx, cy, 2, INK);
		hatchDisc(draw, cx, cy, radius - 2, 3, GHOST);
		// There is one tooth per pixel of radius, never fewer than six. turn is a fraction of a
		// full revolution, added to every tooth.
		int teeth = Math.max(6, radius);
		for (int i = 0; i < teeth; i++) {
			double a = (i / (double) teeth + turn) * Math.PI * 2.0D;
			int tx = cx + (int) Math.round(Math.sin(a) * (radius + 1));
			int ty = cy - (int) Math.round(Math.cos(a) * (radius + 1));
			// Teeth are 2×2 blocks sitting one pixel outside the rim.
			draw.fill(tx, ty, tx + 2, ty + 2, INK);
		}
	}

	/** A small drawn person in a few strokes: head, body, swinging legs and arms — {@code stride} animates. */
	private static void figure(AWDraw draw, int cx, int footY, float stride, int colour) {
		// footY is the lowest row. The 3×3 head sits 10 to 12 rows above it.
		draw.fill(cx - 1, footY - 12, cx + 2, footY - 9, colour);
		draw.vLine(cx, footY - 9, 5, colour);
		// swing runs -2..2 once per unit of stride. reach is kept at 1 or more, so the legs never
		// close into one line at mid-stride. The arms spread by half the swing, which integer
		// division cuts to ±1.
		int swing = Math.round((float) Math.sin(stride * Math.PI * 2D) * 2F);
		int reach = Math.max(1, Math.abs(swing));
		draw.line(cx, footY - 4, cx - reach, footY - 1, colour);
		draw.line(cx, footY - 4, cx + reach, footY - 1, colour);
		draw.line(cx, footY - 8, cx - 2 - swing / 2, footY - 5, colour);
		draw.line(cx, footY - 8, cx + 2 + swing / 2, footY - 5, colour);
	}

	/** A cross, for a survey marker or a point that will not resolve. */
	private static void cross(AWDraw draw, int cx, int cy, int radius, int colour) {
		draw.line(cx - radius, cy - radius, cx + radius, cy + radius, colour);
		draw.line(cx - radius, cy + radius, cx + radius, cy - radius, colour);
	}

	/** A callout leader: dots from a subject out to where its name is written, ending in a cross. */
	private static void leader(AWDraw draw, int x1, int y1, int x2, int y2) {
		dashed(draw, x1, y1, x2, y2, 1, 2, 0F, FADED);
		cross(draw, x2, y2, 1, INK);
	}

	/** A four-point compass rose for the margins of map-diagrams. */
	private static void compassRose(AWDraw draw, int cx, int cy, int radius) {
		pen(draw, cx, cy - radius, cx, cy + radius, INK);
		pen(draw, cx - radius, cy, cx + radius, cy, INK);
		int r2 = radius * 2 / 3;
		draw.line(cx - r2, cy - r2, cx + r2, cy + r2, GHOST);
		draw.line(cx - r2, cy + r2, cx + r2, cy - r2, GHOST);
		draw.circle(cx, cy, radius / 2, FADED);
		draw.fill(cx - 1, cy - radius, cx + 2, cy - radius + 2, RED);
	}

	/** A plotted survey sheet: a noisy field whose iso-lines are drawn one scan-row at a time. */
	private static void contours(AWDraw draw, int x, int y, int w, int h, float phase, int scan) {
		// Only the first `scan` rows are drawn, so raising scan plots the sheet from top to
		// bottom.
		for (int yy = 0; yy < Math.min(scan, h); yy++) {
			for (int xx = 0; xx < w; xx++) {
				int c = level(xx, yy, phase);
				// A pixel is inked where the level changes to its right or below it. Neighbours
				// outside w×h are never compared, so the sheet's edge adds no false contour.
				if ((xx + 1 < w && level(xx + 1, yy, phase) != c)
					|| (yy + 1 < h && level(xx, yy + 1, phase) != c)) {
					draw.fill(x + xx, y + yy, x + xx + 1, y + yy + 1, c < 0 ? FADED : INK);
				}
			}
		}
	}

	private static int level(int x, int y, float phase) {
		double value = Math.sin(x * 0.12D + phase) + Math.cos(y * 0.1D - phase * 0.7D)
			+ 0.7D * Math.sin((x + y) * 0.07D + phase * 1.3D);
		// The three waves sum to at most 2.7 in size, so floor(value × 1.7) yields levels -5 to 4,
		// and negative levels are drawn faded. Each diagram passes its own fixed phase, so its map
		// stays still.
		return (int) Math.floor(value * 1.7D);
	}

	/** A sheet of writing/survey paper with a turned corner. */
	private static void sheet(AWDraw draw, int x, int y, int w, int h) {
		draw.hLine(x, y, w - 5, INK);
		draw.vLine(x, y, h, INK);
		draw.hLine(x, y + h - 1, w, INK);
		draw.vLine(x + w - 1, y + 5, h - 5, INK);
		draw.line(x + w - 5, y, x + w - 1, y + 4, INK);
		draw.line(x + w - 5, y, x + w - 5, y + 4, FADED);
		draw.hLine(x + w - 5, y + 4, 4, FADED);
	}

	/** A jar; {@code level} 0..1 fills it with hatch and a brighter meniscus. */
	private static void jar(AWDraw draw, int x, int y, int w, int h, float level) {
		// Fill rows count up from just above the bottom line, at most h - 4 of them.
		int fill = Math.round((h - 4) * AWAnim.clamp(level));
		for (int i = 0; i < fill; i++) {
			int yy = y + h - 2 - i;
			draw.fill(x + 1, yy, x + w - 1, yy + 1, WASH);
			hatchSpan(draw, yy, x + 1, x + w - 1, 3, VIOLET_FADED);
		}
		// The brighter meniscus sits on the row above the topmost fill. An empty jar gets none.
		if (fill > 0) draw.hLine(x + 1, y + h - 2 - fill, w - 2, VIOLET);
		draw.vLine(x, y + 2, h - 2, INK);
		draw.vLine(x + w - 1, y + 2, h - 2, INK);
		draw.hLine(x, y + h - 1, w, INK);
		// The rim is inset two pixels, with a single pixel at each corner, which rounds the
		// shoulders.
		draw.hLine(x + 2, y, w - 4, INK);
		draw.fill(x + 1, y + 1, x + 2, y + 2, INK);
		draw.fill(x + w - 2, y + 1, x + w - 1, y + 2, INK);
	}

	/** A block drawn as an outline, hatched inside when large enough. */
	private static void frameBlock(AWDraw draw, int x, int y, int size) {
		draw.outline(x, y, size, size, INK);
		// Blocks of size 3 or smaller are drawn as an outline only.
		if (size > 3) hatch(draw, x + 1, y + 1, size - 2, size - 2, 2, GHOST);
	}

	/** A rectangular ring of blocks. */
	private static void ring(AWDraw draw, int cx, int cy, int rx, int ry, int block) {
		// The ring has at least 2×2 blocks. Example: rx = ry = 20 with block 4 gives a 10×10 ring
		// spanning cx - 20 to cx + 20.
		int cols = Math.max(2, rx * 2 / block);
		int rows = Math.max(2, ry * 2 / block);
		int left = cx - cols * block / 2;
		int top = cy - rows * block / 2;
		for (int c = 0; c < cols; c++) {
			frameBlock(draw, left + c * block, top, block);
			frameBlock(draw, left + c * block, top + (rows - 1) * block, block);
		}
		// The side columns skip their first and last rows, which the top and bottom rows already
		// drew.
		for (int r = 1; r < rows - 1; r++) {
			frameBlock(draw, left, top + r * block, block);
			frameBlock(draw, left + (cols - 1) * block, top + r * block, block);
		}
	}

	/** A ring's opening: a wash with wavy lines drifting through it. */
	private static void aperture(AWDraw draw, int cx, int cy, int rx, int ry, float ticks, float power) {
		draw.fill(cx - rx, cy - ry, cx + rx, cy + ry, AWAnim.fade(WASH, power));
		int spacing = 6;
		// drift moves the line rows through one spacing per sweep. floorMod keeps the starting row
		// inside the opening.
		int drift = Math.round(AWAnim.sweep(ticks, 40F) * spacing);
		for (int y = -ry + Math.floorMod(drift, spacing); y < ry; y += spacing) {
			for (int x = -rx + 1; x < rx - 1; x += 2) {
				int wave = (int) Math.round(Math.sin((x + ticks * 0.15D) * 0.5D));
				int yy = cy + y + wave;
				// Rows that the sine wave pushes outside the opening are skipped.
				if (yy < cy - ry || yy >= cy + ry) continue;
				draw.fill(cx + x, yy, cx + x + 1, yy + 1, AWAnim.fade(VIOLET, 0.6F * power));
			}
		}
	}

	/** Only draw x-pixels inside {@code [minX, maxX)} (for half-open ring crossings). */
	private static AWDraw clipX(AWDraw draw, int minX, int maxX) {
		// This is a half-open clip: minX is inclusive and maxX exclusive, matching fill's
		// exclusive right edge. Pass Integer.MIN_VALUE or MAX_VALUE to leave one side open.
		return (x0, y0, x1, y1, colour) -> {
			int a = Math.max(x0, minX);
			int b = Math.min(x1, maxX);
			if (b > a) draw.fill(a, y0, b, y1, colour);
		};
	}

	/**
	 * These use the same convention as ellipseArc: angle 0 points up, and a larger angle turns
	 * clockwise.
	 */
	private static int xOn(int cx, double a, int r) {
		return cx + (int) Math.round(Math.sin(a) * r);
	}

	private static int yOn(int cy, double a, int r) {
		return cy - (int) Math.round(Math.cos(a) * r);
	}

	// endregion

	// region Diagrams

	private static void frontispiece(AWDraw draw, int cx, int cy, float ticks) {
		float breath = AWAnim.pulse(ticks, 90F);
		for (int c = 0; c < 3; c++) {
			// Three clouds cross 104 pixels every 420 ticks. Offsets of 140 ticks put them a third
			// of a sweep apart.
			float drift = AWAnim.sweep(ticks + c * 140F, 420F);
			int x = cx - 52 + Math.round(drift * 104F);
			int y = cy - 20 + c * 17;
			for (int lobe = 0; lobe < 3; lobe++) {
				// Each cloud has three upper half-arcs; the middle lobe is 2 pixels larger.
				int r = 3 + (lobe == 1 ? 2 : 0);
				ellipseArc(draw, x + (lobe - 1) * 6, y, r, r, 0.75F, 1.25F, GHOST);
			}
			draw.hLine(x - 9, y + 1, 18, GHOST);
		}
		int bx = cx;
		int by = cy - 13;
		for (int ray = 0; ray < 8; ray++) {
			double a = ray * Math.PI / 4D + 0.3D;
			int len = 9 + (ray % 3) * 2 + Math.round(breath * 2F);
			// Each ray bends at a knee pushed 0.25 rad to alternating sides. Its length breathes
			// by up to 2 pixels with the same pulse that swells the rift.
			double wob = a + (ray % 2 == 0 ? 0.25D : -0.25D);
			int kx = xOn(cx, wob, len / 2 + 3);
			int ky = yOn(by, wob, len / 2);
			draw.line(cx, by, kx, ky, FADED);
			draw.line(kx, ky, xOn(cx, a, len + 4), yOn(by, a, len), FADED);
		}
		tear(draw, bx, by, 10, 0.95F + 0.25F * breath);
		int bob = Math.round((float) Math.sin(ticks / 25D) * 1.5F);
		airship(draw, cx + 4, cy + 21 + bob, 36);
		compassRose(draw, cx - 56, cy + 19, 6);
		compassRose(draw, cx + 56, cy - 19, 5);
	}

	private static void drive(AWDraw draw, int cx, int cy, float ticks) {
		int deck = cy + 9;
		hull(draw, cx - 50, deck, 100);
		int bx = cx + 2;
		int by = deck - 20;
		sketchBox(draw, bx, by, 20, 20);
		// The rift swells as the charge builds; the belt and cog show the drive turning.
		float grow = AWAnim.sweep(ticks, 160F);
		tear(draw, bx + 9, by + 10, 6, 0.4F + 0.6F * grow);
		pen(draw, cx - 13, deck - 11, cx + 2, deck - 11, INK);
		pen(draw, cx - 13, deck - 9, cx + 2, deck - 9, INK);
		cog(draw, cx - 21, deck - 10, 7, ticks / 60F);
		leader(draw, cx + 23, by + 3, cx + 42, by - 6);
	}

	/** The bow: a compass dial whose arrow steps a quarter turn at a time, beside a hull. */
	private static void bow(AWDraw draw, int cx, int cy, float ticks) {
		int bx = cx - 14;
		int r = 18;
		draw.circle(bx, cy, r, INK);
		draw.circle(bx, cy, r - 3, FADED);
		for (int i = 0; i < 16; i++) {
			double a = i * Math.PI / 8D;
			int len = i % 4 == 0 ? r - 6 : r - 4;
			draw.line(xOn(bx, a, len), yOn(cy, a, len), xOn(bx, a, r - 3), yOn(cy, a, r - 3),
				i % 4 == 0 ? INK : GHOST);
		}
		// An arrow swings between the four quarters, easing into each, then rests.
		float span = AWAnim.sweep(ticks, 320F);
		// The sweep is split into four quarters.
		int step = (int) (span * 4F);
		// Within each quarter the arrow turns during the first 40% (the fraction × 2.5, capped at
		// 1) and rests for the remainder. Example: span 0.3 is quarter 1 with fraction 0.2, so the
		// arrow is easeOut(0.5) of the way from 90° to 180°.
		float swing = AWAnim.easeOut(Math.min(1F, (span * 4F - step) * 2.5F));
		double heading = (step + swing) * Math.PI / 2D;
		int tx = xOn(bx, heading, r - 6);
		int ty = yOn(cy, heading, r - 6);
		int tail = xOn(bx, heading + Math.PI, r - 9);
		int tailY = yOn(cy, heading + Math.PI, r - 9);
		draw.line(bx, cy, tail, tailY, INK);
		draw.line(bx, cy, tx, ty, RED);
		draw.fill(tx - 1, ty - 1, tx + 1, ty + 1, RED);
		draw.disc(bx, cy, 1, INK);
		hull(draw, cx + 10, cy - 3, 44);
		leader(draw, cx + 53, cy - 4, cx + 60, cy - 15);
	}

	/** The extender: a cube drawn edge by edge beside the drive, then driving a cog. */
	private static void extender(AWDraw draw, int cx, int cy, float ticks) {
		float grow = AWAnim.sweep(ticks, 260F);
		int s = 26;
		int off = 8;
		int fx = cx - s / 2 - off / 2 - 6;
		int fy = cy - s / 2 + off / 2;
		int bx = fx + off;
		int by = fy - off;
		// The drive box and its rift.
		sketchBox(draw, cx - 9, cy - 4, 9, 9);
		tear(draw, cx - 5, cy, 3, 0.8F);
		// The cube's twelve edges, laid one at a time (front face first, then the depth).
		int[][] st = {
			{fx, fy, fx + s, fy}, {fx, fy, fx, fy + s}, {fx, fy + s, fx + s, fy + s}, {fx + s, fy, fx + s, fy + s},
			{fx, fy, bx, by}, {fx + s, fy, bx + s, by}, {fx + s, fy + s, bx + s, by + s},
			{bx, by, bx + s, by}, {bx + s, by, bx + s, by + s}, {bx, by, bx, by + s},
			{bx, by + s, bx + s, by + s}, {fx, fy + s, bx, by + s}
		};
		// Edges are laid at 1.6 times the sweep's pace, so all twelve are in by grow = 0.625 and
		// the cube stays whole for the rest of the cycle. Example: at grow 0.3, round down 5.76 to
		// 5 edges.
		int struts = Math.min(st.length, (int) (grow * 1.6F * st.length));
		for (int i = 0; i < st.length; i++) {
			int[] a = st[i];
			// Indices 9 to 11 are the back edges and are drawn faded. Edges not yet laid show as
			// ghost.
			pen(draw, a[0], a[1], a[2], a[3], i < struts ? (i >= 9 ? FADED : INK) : GHOST);
		}
		boolean open = struts == st.length;
		if (open) {
			// Once whole, the side face is hatched and the belt drives the cog.
			for (int y = 1; y < s; y++)
				hatchSpan(draw, fy + y, fx + s + 1, fx + s + Math.max(1, off - y / 4), 3, GHOST);
			pen(draw, fx + s + 4, cy + 2, cx + 38, cy + 2, INK);
			pen(draw, fx + s + 4, cy + 4, cx + 38, cy + 4, INK);
			cog(draw, cx + 45, cy + 3, 7, ticks / 60F);
		} else {
			draw.circle(cx + 45, cy + 3, 7, GHOST);
		}
	}

	/** The bond: two hulls, a post on each, linked while the rift above is open. */
	private static void bond(AWDraw draw, int cx, int cy, float ticks) {
		float cycle = AWAnim.sweep(ticks, 240F);
		boolean taut = cycle > 0.35F && cycle < 0.9F;
		// latch ramps from 0 to 1 over 0.35..0.5, holds until 0.75, and falls back by 0.9. taut
		// covers the same 0.35..0.9 window, so the link line and the tear come and go together.
		float latch = cycle < 0.35F ? 0F : cycle < 0.5F ? (cycle - 0.35F) / 0.15F
			: cycle < 0.75F ? 1F : cycle < 0.9F ? 1F - (cycle - 0.75F) / 0.15F : 0F;
		int rookBob = Math.round((float) Math.sin(ticks / 22D) * 1.5F);
		// While taut, the tender bobs with the first hull, so the linked ships move as one.
		int pawnBob = taut ? rookBob : Math.round((float) Math.sin(ticks / 15D + 1.7D) * 2F);
		int deck = cy + 6 + rookBob;
		int tenderDeck = cy + 8 + pawnBob;
		hull(draw, cx - 58, deck, 62);
		hull(draw, cx + 12, tenderDeck, 42);
		int t1x = cx - 30;
		int t1y = deck - 4;
		int t2x = cx + 32;
		int t2y = tenderDeck - 4;
		for (int[] tenter : new int[][]{{t1x, t1y}, {t2x, t2y}}) {
			int gx = tenter[0];
			int gy = tenter[1];
			draw.outline(gx - 2, gy - 1, 5, 4, INK);
			draw.fill(gx, gy - 3, gx + 1, gy - 1, taut ? VIOLET : INK);
		}
		if (taut) dashed(draw, t1x, t1y - 4, t2x, t2y - 4, 2, 2, ticks * 0.3F, VIOLET);
		if (latch > 0F) tear(draw, cx + 2, cy - 13, 8, latch);
	}

	/** The anchor: a block on the ground sending rings out above it. */
	private static void anchor(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 16;
		ground(draw, cx - 44, groundY, 88);
		sketchBox(draw, cx - 6, groundY - 14, 12, 14);
		float pulse = AWAnim.pulse(ticks, 50F);
		draw.outline(cx - 3, groundY - 20, 6, 6, INK);
		hatch(draw, cx - 2, groundY - 19, 4, 4, 2, AWAnim.fade(VIOLET, 0.3F + 0.6F * pulse));
		draw.hLine(cx - 4, groundY - 21, 8, INK);
		for (int ring = 0; ring < 3; ring++) {
			float t = AWAnim.sweep(ticks + ring * 30F, 90F);
			int r = 3 + Math.round(t * 9F);
			ellipse(draw, cx, groundY - 28, r + 2, Math.max(1, r / 2), AWAnim.fade(VIOLET, 0.9F * (1F - t)));
		}
		leader(draw, cx + 8, groundY - 8, cx + 30, groundY - 14);
	}

	/** The chart: a survey grid assembling, then the land plotted onto the sheet. */
	private static void chart(AWDraw draw, int cx, int cy, float ticks) {
		float lay = AWAnim.sweep(ticks, 220F);
		// The grid assembles over the first half of the sweep (lay × 2, eased).
		float build = AWAnim.easeOut(Math.min(1F, lay * 2F));
		// The surveyor's grid: nine cells that walk onto the sheet and assemble.
		int cell = 8;
		int gx = cx - 52;
		int gy = cy - 12;
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// Each cell's scattered start is a fixed scramble of its index: x within -8..8 and
				// y within -5..5, shrinking to 0 as build reaches 1. Example: cell 4 starts 52 %
				// 17 - 8 = -7 across and 28 % 11 - 5 = 1 down.
				int ox = (r * 3 + c) * 13 % 17 - 8;
				int oy = (r * 3 + c) * 7 % 11 - 5;
				int x = gx + c * cell + Math.round(ox * (1F - build));
				int y = gy + r * cell + Math.round(oy * (1F - build));
				draw.outline(x, y, cell - 1, cell - 1, INK);
				hatch(draw, x + 1, y + 1, cell - 3, cell - 3, 3, GHOST);
			}
		}
		// The sheet, the contours plotted row by row, and a marked destination once it is done.
		int mx = cx + 2;
		int my = cy - 18;
		int s = 36;
		sheet(draw, mx - 2, my - 2, s + 4, s + 4);
		// Contours start only once the grid is built. They run from lay 0.5 at four times the
		// pace, so the sheet is full by 0.75 and the marker and route show for the last quarter.
		int scan = build < 1F ? 0 : Math.round(Math.min(1F, (lay - 0.5F) * 4F) * s);
		contours(draw, mx, my, s, s, 1.3F, scan);
		if (scan >= s) draw.circle(mx + 26, my + 10, 2, RED);
		if (scan >= s) {
			float weave = ticks * 0.2F;
			dashed(draw, mx + 4, my + s - 5, mx + 26 - 2, my + 12, 2, 2, weave, RED);
		}
		pen(draw, gx + 27, cy, mx - 4, cy, GHOST);
	}

	/** The network: three anchors each laying a line to the seal. */
	private static void network(AWDraw draw, int cx, int cy, float ticks) {
		// The seal stands where the three lines converge.
		int rx = cx;
		int ry = cy + 3;
		int nodes = 3;
		int[][] placed = {{cx - 46, cy + 8}, {cx + 46, cy + 8}, {cx, cy - 14}};
		float lay = AWAnim.sweep(ticks, 300F);
		for (int i = 0; i < nodes; i++) {
			int nx = placed[i][0];
			int ny = placed[i][1];
			sketchBox(draw, nx - 4, ny - 5, 8, 10);
			draw.hLine(nx - 5, ny - 6, 10, INK);
			// A line is laid from each place to the seal, in turn.
			float when = AWAnim.clamp(lay * 4F - i);
			int lx = Math.round(AWAnim.lerp(nx, rx, when));
			// The top node's line starts from the bottom of its box (ny + 5) rather than its
			// centre.
			int ly = Math.round(AWAnim.lerp(i == 2 ? ny + 5 : ny, ry, when));
			if (when > 0F) pen(draw, nx, i == 2 ? ny + 5 : ny, lx, ly, when < 1F ? FADED : INK);
		}
		draw.line(rx - 3, ry + 4, rx - 6, ry + 11, RED);
		draw.line(rx + 3, ry + 4, rx + 6, ry + 11, RED);
		draw.disc(rx, ry, 5, AWAnim.fade(RED, 0.35F));
		draw.circle(rx, ry, 5, RED);
		draw.circle(rx, ry, 2, RED);
	}

	/** The arrival: the airship stepping down out of a rift, the drop to the ground measured. */
	private static void arrival(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 19;
		ground(draw, cx - 60, groundY, 120);
		float settle = AWAnim.sweep(ticks, 200F);
		// The hull finishes sinking at settle 0.625 and then holds. The rift it left shrinks over
		// the first quarter only.
		float sink = AWAnim.easeOut(Math.min(1F, settle * 1.6F));
		int deck = Math.round(AWAnim.lerp(cy - 14, cy + 1, sink));
		if (settle < 0.25F) tear(draw, cx - 6, deck - 1, 6, 1F - settle * 4F);
		hull(draw, cx - 34, deck, 56);
		// The drop is measured out beside the hull: keel and ground, with cadence ticks.
		int keelY = deck + 6;
		int gaugeX = cx + 36;
		draw.vLine(gaugeX, keelY, groundY - keelY, INK);
		draw.hLine(gaugeX - 2, keelY, 5, INK);
		draw.hLine(gaugeX - 2, groundY - 1, 5, INK);
		int span = groundY - keelY;
		// Five ticks split the drop from keel to ground into sixths.
		for (int i = 1; i < 6; i++) draw.hLine(gaugeX + 1, keelY + span * i / 6, 2, FADED);
		dashed(draw, cx + 24, keelY, gaugeX - 3, keelY, 1, 2, 0F, GHOST);
		// A tree for scale.
		int px = cx - 48;
		draw.vLine(px, groundY - 4, 4, INK);
		draw.line(px - 5, groundY - 4, px, groundY - 15, FADED);
		draw.line(px + 5, groundY - 4, px, groundY - 15, FADED);
		draw.hLine(px - 5, groundY - 4, 11, FADED);
		draw.line(px - 3, groundY - 9, px + 3, groundY - 9, GHOST);
	}

	/** Redstone: the switch thrown, power crossing the distance, the drive waking. */
	private static void redstone(AWDraw draw, int cx, int cy, float ticks) {
		int wireY = cy + 6;
		int leverX = cx - 44;
		int blockX = cx + 22;
		ground(draw, cx - 56, wireY + 11, 112);
		float throw_ = AWAnim.sweep(ticks, 110F);
		// The lever reads as thrown between 0.05 and 0.85 of the cycle.
		boolean energised = throw_ > 0.05F && throw_ < 0.85F;
		// The base, the arm, and the handle that swings between its resting stops.
		sketchBox(draw, leverX - 6, wireY + 2, 12, 8);
		pen(draw, leverX, wireY + 2, leverX + (energised ? 5 : -5), wireY - 7, INK);
		draw.disc(leverX + (energised ? 5 : -5), wireY - 7, 1, energised ? RED : INK);
		// The dashed line is the wire; a bead of power runs it when the switch is in.
		dashed(draw, leverX + 7, wireY + 6, blockX - 1, wireY + 6, 3, 2, 0F, AWAnim.fade(RED, 0.5F));
		// The power bead rides the wire at twice the sweep's pace. It reaches the block at 0.5,
		// where it is removed and the block's rift starts to pulse.
		float ride = AWAnim.clamp(throw_ * 2F);
		if (throw_ < 0.5F) {
			int bx = Math.round(AWAnim.lerp(leverX + 7, blockX - 3, ride));
			draw.fill(bx - 2, wireY + 5, bx + 2, wireY + 8, RED);
		}
		sketchBox(draw, blockX, wireY - 10, 20, 20);
		float glow = throw_ > 0.5F ? 0.5F + 0.5F * AWAnim.pulse(ticks, 20F) : 0.2F;
		tear(draw, blockX + 9, wireY, 6, glow);
	}

	/** The corridor: rings stretching away to a rift, an airship flying through them. */
	private static void corridor(AWDraw draw, int cx, int cy, float ticks) {
		int farX = cx + 48;
		tear(draw, farX, cy, 8, 0.8F + 0.2F * AWAnim.pulse(ticks, 40F));
		// Rings drift out of the far rift and grow as they near.
		for (int i = 0; i < 5; i++) {
			// Offsets of 36 ticks on a 180-tick sweep space the five rings a fifth of a sweep
			// apart. Size grows with u², so rings swell fastest as they near. Opacity ramps in
			// over the first third of u and drops to half at the near end.
			float u = AWAnim.sweep(ticks + i * 36F, 180F); // 0 = at the rift, 1 = nearest
			float depth = 0.15F + u * u * 0.85F;
			int ry = Math.max(2, Math.round(22F * depth));
			int rx = Math.max(1, ry / 3);
			int x = Math.round(AWAnim.lerp(farX, cx - 54, u));
			ellipse(draw, x, cy, rx, ry, AWAnim.fade(INK, Math.min(1F, u * 3F) * (1F - u * 0.5F)));
		}
		// The corridor's walls, converging on the rift.
		draw.line(cx - 60, cy - 22, farX - 6, cy - 5, GHOST);
		draw.line(cx - 60, cy + 22, farX - 6, cy + 5, GHOST);
		int bob = Math.round((float) Math.sin(ticks / 30D) * 1.5F);
		airship(draw, cx - 10, cy + 9 + bob, 30);
	}

	/** Cruise: scrolling terrain under the running hull, a dial showing the heading. */
	private static void cruise(AWDraw draw, int cx, int cy, float ticks) {
		int horizon = cy + 17;
		int drift = Math.round(ticks * 0.6F);
		for (int x = 0; x < 120; x++) {
			int wx = x + drift;
			// Terrain is sampled at x + drift, so the hills scroll left at 0.6 pixels per tick.
			int rise = (int) Math.round(Math.sin(wx * 0.08D) * 2D + Math.sin(wx * 0.031D) * 2D);
			draw.fill(cx - 60 + x, horizon - rise, cx - 59 + x, horizon - rise + 1, FADED);
		}
		int hx = cx + 18;
		// A fading trail of where the hull has been.
		for (int t = 6; t >= 1; t--) {
			// Each trail mark re-evaluates the hull's height at a tick 10 × t earlier, so the
			// marks lie where the hull actually was. Older marks are fainter.
			float back = ticks - t * 10F;
			int gy = cy - 2 + Math.round((float) Math.sin(back / 40D) * 6F);
			draw.fill(hx - 16 - t * 7, gy, hx - 14 - t * 7, gy + 1, AWAnim.fade(INK, 0.15F + 0.1F * (6 - t)));
		}
		int hy = cy - 2 + Math.round((float) Math.sin(ticks / 40D) * 6F);
		hull(draw, hx - 15, hy, 30);
		draw.triangle(hx + 22, hy + 2, 3, true, INK);
		// The dial, its needle swinging with the course.
		int rx = cx - 52;
		int ry = cy - 12;
		draw.circle(rx, ry, 8, INK);
		// The needle follows the hull's climb rate. The hull's height uses sin(ticks / 40), and
		// the needle swings ±0.6 rad about east with its derivative, cos.
		double course = Math.PI / 2D - Math.cos(ticks / 40D) * 0.6D;
		draw.line(rx, ry, xOn(rx, course, 6), yOn(ry, course, 6), RED);
		draw.disc(rx, ry, 1, INK);
	}

	/** Beacon: a figure with the beacon, a sight line to the target, a rift and a ship arriving there. */
	private static void beacon(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 19;
		ground(draw, cx - 60, groundY, 120);
		float cycle = AWAnim.sweep(ticks, 220F);
		// The beacon on its post, a figure beside it.
		int fx = cx - 50;
		int fy = cy + 2;
		draw.outline(fx - 3, fy - 6, 7, 8, INK);
		hatch(draw, fx - 2, fy - 5, 5, 6, 2, VIOLET_FADED);
		draw.vLine(fx, fy + 2, 8, INK);
		draw.vLine(fx + 1, fy + 2, 8, FADED);
		figure(draw, fx - 6, groundY - 1, 0F, FADED);
		// The sight line reaching out to the target, which opens under it.
		int tx = cx + 38;
		int ty = groundY - 4;
		// The sight line reaches the target by 0.35 and is gone from 0.85.
		float aim = AWAnim.clamp(cycle / 0.35F);
		if (cycle < 0.85F) dashed(draw, fx + 4, fy - 3, Math.round(AWAnim.lerp(fx + 4, tx, aim)),
			Math.round(AWAnim.lerp(fy - 3, ty, aim)), 2, 2, 0F, FADED);
		cross(draw, tx, ty + 2, 2, RED);
		if (cycle > 0.35F) {
			// The tear opens over 0.35..0.5, stays open until 0.7 and closes by 0.9. Past 0.9 this
			// goes negative, and the max below holds it at 0, which tear draws as nothing. The
			// hull shows from 0.5 on.
			float open = cycle < 0.5F ? (cycle - 0.35F) / 0.15F : cycle < 0.7F ? 1F : 1F - (cycle - 0.7F) / 0.2F;
			tear(draw, tx, cy - 6, 12, Math.max(0F, open));
		}
		if (cycle > 0.5F) hull(draw, tx - 14, cy - 4, 28);
	}

	/** The stabiliser: a smoothed climb drawn over a noisy one, the airship at its head. */
	private static void stabiliser(AWDraw draw, int cx, int cy, float ticks) {
		int x0 = cx - 56;
		int y0 = cy + 18;
		int w = 92;
		int h = 34;
		draw.vLine(x0, y0 - h, h, INK);
		draw.hLine(x0, y0, w, INK);
		for (int i = 1; i < 6; i++) draw.hLine(x0 - 2, y0 - i * h / 6, 2, FADED); // altitude ticks
		// The raw, noisy climb as a ghost.
		int px = x0;
		int py = y0;
		for (int i = 1; i <= 8; i++) {
			int nx = x0 + i * w / 8;
			// Noisy points alternate +4 and -3 around a climb that tops out at i = 6. Each is
			// clamped inside the plot, and py keeps the clamped value so the next segment starts
			// where this one ended.
			int ny = y0 - Math.round(h * Math.min(1F, i / 6F)) + (i % 2 == 0 ? 4 : -3);
			draw.line(px, py, nx, Math.max(y0 - h, Math.min(y0, ny)), GHOST);
			px = nx;
			py = Math.max(y0 - h, Math.min(y0, ny));
		}
		// The smooth curve drawing itself onto the plot, followed by the hull at its head.
		float draw_ = AWAnim.sweep(ticks, 160F);
		px = x0;
		py = y0;
		for (int i = 0; i <= Math.round(w * draw_); i++) {
			float t = i / (float) w;
			// This is smoothstep, 3t² - 2t³, scaled to 90% of the plot height. The loop's bound
			// grows with the sweep, so the curve draws itself and py and px end at its head, where
			// the hull is placed.
			float ease = t * t * (3F - 2F * t);
			int ny = y0 - Math.round(h * 0.9F * ease);
			draw.line(x0 + Math.max(0, i - 1), py, x0 + i, ny, INK);
			py = ny;
			px = x0 + i;
		}
		hull(draw, px - 7, py - 7, 14);
		// The stabiliser block with its light.
		sketchBox(draw, cx + 44, cy - 6, 12, 12);
		draw.disc(cx + 50, cy, 2, AWAnim.fade(RED, 0.4F + 0.5F * AWAnim.pulse(ticks, 30F)));
	}

	/** The vent: the drive with a louvred vent puffing smoke, a timer running down. */
	private static void vent(AWDraw draw, int cx, int cy, float ticks) {
		int bx = cx - 44;
		sketchBox(draw, bx, cy - 10, 20, 20);
		tear(draw, bx + 9, cy, 5, 0.6F);
		int vx = bx + 20;
		draw.outline(vx, cy - 8, 14, 16, INK); // the vent, louvres drawn across its face
		for (int i = 0; i < 4; i++) {
			int ly = cy - 6 + i * 4;
			draw.line(vx + 2, ly + 2, vx + 11, ly, INK);
		}
		// A timer running down, and puffs drifting off as they fade.
		float exhale = AWAnim.sweep(ticks, 120F);
		draw.circle(bx + 10, cy - 17, 4, GHOST);
		draw.arc(bx + 10, cy - 17, 4, 0F, 1F - exhale, INK);
		for (int i = 0; i < 5; i++) {
			// Puffs start 24 ticks apart on a 120-tick sweep, a fifth of a cycle. Each grows and
			// fades as it drifts.
			float t = AWAnim.sweep(ticks + i * 24F, 120F);
			int px = vx + 18 + Math.round(t * 36F);
			int py = cy - Math.round(t * 12F) + (i % 2) * 3;
			int r = 2 + Math.round(t * 4F);
			draw.circle(px, py, r, AWAnim.fade(INK, 0.6F * (1F - t)));
		}
	}

	/** The button: a cover lifted, the button pressed, the drive stopping. */
	private static void button(AWDraw draw, int cx, int cy, float ticks) {
		float press = AWAnim.sweep(ticks, 200F);
		// The panel, and the cover that swings open on its hinge.
		int hx = cx - 36;
		int hy = cy + 8;
		sketchBox(draw, hx - 14, hy, 28, 10);
		// The cover eases open over the first quarter, stays open until 0.7 and eases shut by 0.9.
		float open = press < 0.25F ? AWAnim.easeOut(press / 0.25F)
			: press < 0.7F ? 1F : 1F - AWAnim.easeOut(Math.min(1F, (press - 0.7F) / 0.2F));
		// The button on the panel itself: a drawn dome that presses in once the cover is open.
		boolean down = press > 0.35F && press < 0.5F;
		int domeY = hy - 2 + (down ? 2 : 0);
		draw.disc(hx, domeY, 5, AWAnim.fade(RED, 0.35F));
		ellipseArc(draw, hx, domeY, 5, 4, 0.75F, 1.25F, RED);
		draw.hLine(hx - 5, hy - 1, 11, RED);
		// The cover: a stroke swinging out from the hinge.
		double swing = -open * Math.PI * 0.6D;
		int hingeX = hx - 12;
		int hingeY = hy - 1;
		int plate = 24;
		int px = hingeX + (int) Math.round(Math.cos(swing) * plate);
		int py = hingeY + (int) Math.round(Math.sin(swing) * plate);
		draw.line(hingeX, hingeY, px, py, INK);
		// The cover's lip, with a ghost stroke inside so it reads as a lid.
		int fx = px + (int) Math.round(Math.sin(swing) * 5D);
		int fy = py - (int) Math.round(Math.cos(swing) * 5D);
		draw.line(px, py, fx, fy, INK);
		draw.line(hingeX + (int) Math.round(Math.cos(swing) * 3D), hingeY + (int) Math.round(Math.sin(swing) * 3D),
			fx - (int) Math.round(Math.cos(swing) * 3D), fy - (int) Math.round(Math.sin(swing) * 3D), GHOST);
		draw.disc(hingeX, hingeY, 1, INK);

		// The drive it stops.
		int bcx = cx + 22;
		sketchBox(draw, bcx, cy - 10, 20, 20);
		if (press < 0.4F) tear(draw, bcx + 9, cy, 6, 0.8F + 0.2F * AWAnim.pulse(ticks, 15F));
		else cross(draw, bcx + 9, cy, 3, RED);
		dashed(draw, hx + 15, hy + 4, bcx - 2, cy + 4, 2, 3, 0F, GHOST);
	}

	/** The detector: rifts opening at different distances, its ladder showing how near. */
	private static void detector(AWDraw draw, int cx, int cy, float ticks) {
		int px = cx - 42;
		sketchBox(draw, px, cy - 6, 14, 14);
		draw.disc(px + 6, cy + 1, 2, FADED);
		float ride = AWAnim.sweep(ticks, 270F);
		// Three arrivals in turn, each at its own distance from the detector.
		int stage = (int) (ride * 3F);
		float drop = (ride * 3F) - stage;
		int[] distances = {16, 52, 34};
		int bx = px + 14 + distances[stage];
		int by = cy - 2;
		if (drop < 0.3F) tear(draw, bx, by, 6, 1F - drop / 0.3F);
		for (int ring = 0; ring < 2; ring++) {
			// The second ring starts a quarter behind the first. Rings outside the open range 0..1
			// are skipped.
			float t = AWAnim.clamp(drop * 1.6F - ring * 0.25F);
			if (t <= 0F || t >= 1F) continue;
			draw.circle(bx, by, 2 + Math.round(t * 12F), AWAnim.fade(VIOLET, 1F - t));
		}
		// The ladder: more rungs lit the nearer the arrival.
		int rungs = 8;
		// The number of lit rungs is 8 - distance × 8 / 60, at least 1, shown only during
		// 0.2..0.85 of each arrival. Distance 16 lights 6 rungs, 52 lights 2 and 34 lights 4.
		int closeness = drop > 0.2F && drop < 0.85F
			? Math.max(1, rungs - distances[stage] * rungs / 60) : 0;
		int lx = cx - 60;
		for (int i = 0; i < rungs; i++) {
			int ry = cy + 18 - i * 4;
			draw.hLine(lx, ry, 6, i < closeness ? RED : GHOST);
		}
		draw.vLine(lx - 1, cy - 11, 30, FADED);
		draw.vLine(lx + 6, cy - 11, 30, FADED);
	}

	/** The probe: a sweeping dial, the survey sheet filling row by row. */
	private static void probe(AWDraw draw, int cx, int cy, float ticks) {
		// The dial on the left, its hand sweeping.
		int vx = cx - 28;
		int vr = 18;
		draw.circle(vx, cy, vr, INK);
		for (int i = 0; i < 8; i++) {
			double a = i * Math.PI / 4D;
			draw.line(xOn(vx, a, vr - 4), yOn(cy, a, vr - 4), xOn(vx, a, vr - 1), yOn(cy, a, vr - 1), INK);
		}
		float sweep = AWAnim.sweep(ticks, 160F);
		double head = sweep * Math.PI * 2D;
		draw.arc(vx, cy, vr - 6, 0F, sweep, FADED);
		draw.line(vx, cy, xOn(vx, head, vr - 3), yOn(cy, head, vr - 3), RED);
		draw.disc(vx, cy, 1, INK);
		// The survey sheet on the right, plotted as the sweep goes round.
		int mx = cx + 8;
		int my = cy - 18;
		int s = 36;
		sheet(draw, mx - 2, my - 2, s + 4, s + 4);
		// Plotted rows follow the dial's sweep. The violet scan line marks the next row and
		// disappears once the sheet is full.
		int counted = Math.round(sweep * s);
		contours(draw, mx, my, s, s, 2.4F, counted);
		if (counted < s) dashed(draw, mx, my + counted, mx + s - 1, my + counted, 2, 2, ticks * 0.5F, VIOLET);
		dashed(draw, vx + vr + 2, cy, mx - 4, cy, 2, 2, ticks * 0.3F, GHOST);
	}

	/** The fix: a spot marked on the map, a route drawn to it. */
	private static void fix(AWDraw draw, int cx, int cy, float ticks) {
		int s = 40;
		int mx = cx - s / 2 + 4;
		int my = cy - s / 2;
		sheet(draw, mx - 2, my - 1, s + 4, s + 2);
		contours(draw, mx, my + 1, s, s - 2, 3.7F, s);
		int tx = mx + s * 2 / 3;
		int ty = my + s / 3;
		float pulse = AWAnim.pulse(ticks, 45F);
		// The marked spot, pulsing.
		cross(draw, tx, ty, 2 + Math.round(pulse), RED);
		draw.circle(tx, ty, 5, AWAnim.fade(RED, 0.5F + 0.4F * pulse));
		// A route stepped off from a start point to the spot.
		dashed(draw, cx - 56, ty + 12, tx - 4, ty + 4, 2, 3, ticks * 0.25F, INK);
		draw.circle(cx - 57, ty + 12, 2, INK);
		compassRose(draw, cx + 50, cy - 10, 8);
	}

	/** The gate: one ring of blocks with its opening. */
	private static void gate(AWDraw draw, int cx, int cy, float ticks) {
		ground(draw, cx - 40, cy + 19, 80);
		ring(draw, cx, cy - 1, 20, 20, 4);
		aperture(draw, cx, cy - 1, 16, 16, ticks, 1F);
		leader(draw, cx + 22, cy - 12, cx + 44, cy - 20);
		leader(draw, cx - 22, cy + 10, cx - 44, cy + 4);
	}

	/** The pair: someone walks into one ring and out of the other. */
	private static void gatePair(AWDraw draw, int cx, int cy, float ticks) {
		int r1 = cx - 30;
		int r2 = cx + 36;
		int groundY = cy + 19;
		ground(draw, cx - 62, groundY, 124);
		ring(draw, r1, cy + 1, 15, 18, 3);
		aperture(draw, r1, cy + 1, 12, 15, ticks, 1F);
		ring(draw, r2, cy + 7, 10, 12, 3);
		aperture(draw, r2, cy + 7, 7, 9, ticks, 1F);
		float walk = AWAnim.sweep(ticks, 140F);
		// The figure is clipped at the first ring's centre, so it vanishes into that ring. Between
		// 0.45 and 0.55 nothing is drawn while it is in passage.
		if (walk < 0.45F) {
			float t = walk / 0.45F;
			int fx = Math.round(AWAnim.lerp(r1 - 34, r1 - 2, t));
			figure(clipX(draw, Integer.MIN_VALUE, r1), fx, groundY - 1, t * 4F, INK);
		} else if (walk > 0.55F) {
			float t = (walk - 0.55F) / 0.45F;
			int fx = Math.round(AWAnim.lerp(r2 - 2, r2 + 22, t));
			// On the way out it is clipped to the right of the second ring's centre, so it appears
			// to step out of that ring.
			figure(clipX(draw, r2, Integer.MAX_VALUE), fx, groundY - 1, t * 3F, INK);
		}
	}

	/** The passage: a walker enters one ring, waits at the other while the sand runs, then steps out. */
	private static void passage(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 19;
		ground(draw, cx - 62, groundY, 124);
		int rx = cx - 40;
		int fx = cx + 40;
		ring(draw, rx, cy + 3, 11, 15, 3);
		aperture(draw, rx, cy + 3, 8, 12, ticks, 0.8F);
		ring(draw, fx, cy + 3, 11, 15, 3);
		aperture(draw, fx, cy + 3, 8, 12, ticks, 0.8F);
		float walk = AWAnim.sweep(ticks, 220F);
		// Each phase of the walk is clipped like the pair, so the figure vanishes into the
		// first ring and comes out of the second.
		if (walk < 0.25F) {
			float t = walk / 0.25F;
			int ex = Math.round(AWAnim.lerp(rx - 22, rx - 1, t));
			figure(clipX(draw, Integer.MIN_VALUE, rx), ex, groundY - 1, t * 3F, INK);
		} else if (walk < 0.75F) {
			float t = (walk - 0.25F) / 0.5F;
			int hx = fx - 1;
			figure(draw, hx, groundY - 1, 0F, FADED);
			for (int band = 0; band < 3; band++) {
				double ang = ticks / 18D + band * 2.1D;
				int a1 = 7 + band * 2;
				int b1 = 10 + band;
				ellipseArc(draw, fx, cy + 3, a1, b1, (float) (ang / (Math.PI * 2D)),
					(float) (ang / (Math.PI * 2D)) + 0.4F, VIOLET);
			}
			hourglass(draw, cx, cy - 6, t); // the sand falling while the passage holds
		} else {
			float t = (walk - 0.75F) / 0.25F;
			int ex = Math.round(AWAnim.lerp(fx + 1, fx + 20, t));
			figure(clipX(draw, fx, Integer.MAX_VALUE), ex, groundY - 1, t * 3F, INK);
			hourglass(draw, cx, cy - 6, 1F);
		}
	}

	private static void hourglass(AWDraw draw, int cx, int cy, float progress) {
		// An hourglass: two lobes, a neck, the sand falling with time.
		draw.hLine(cx - 5, cy - 9, 11, INK);
		draw.hLine(cx - 5, cy + 9, 11, INK);
		draw.line(cx - 4, cy - 8, cx, cy, INK);
		draw.line(cx + 4, cy - 8, cx, cy, INK);
		draw.line(cx - 4, cy + 8, cx, cy, INK);
		draw.line(cx + 4, cy + 8, cx, cy, INK);
		// The top sand loses rows as progress rises, from 6 rows down to none. Each row widens
		// with distance above the neck, so the pile is narrow where it drains.
		int topSand = Math.round(6F * (1F - progress));
		for (int i = 0; i < topSand; i++) {
			int span = Math.max(0, (i + 1) / 2);
			draw.hLine(cx - span, cy - 1 - i, span * 2 + 1, FADED);
		}
		int bottomSand = Math.round(6F * progress);
		for (int i = 0; i < bottomSand; i++) {
			// The bottom pile gains rows, widest at the base (7 pixels) and narrowing upward.
			int span = 3 - i / 2;
			draw.hLine(cx - span, cy + 7 - i, span * 2 + 1, FADED);
		}
	}

	/** The train: two rings over a railway, a carriage passing through them. */
	private static void train(AWDraw draw, int cx, int cy, float ticks) {
		int rail = cy + 16;
		for (int x = cx - 62; x < cx + 62; x += 4) draw.vLine(x, rail - 1, 4, GHOST); // sleepers
		pen(draw, cx - 62, rail, cx + 61, rail, INK);
		pen(draw, cx - 62, rail + 2, cx + 61, rail + 2, FADED);
		int r1 = cx - 16;
		int r2 = cx + 26;
		ring(draw, r1, cy + 2, 8, 17, 3);
		aperture(draw, r1, cy + 2, 5, 14, ticks, 0.8F);
		ring(draw, r2, cy + 2, 8, 17, 3);
		aperture(draw, r2, cy + 2, 5, 14, ticks, 0.8F);
		// The carriage runs into the near ring and out of the far one.
		float ride = AWAnim.sweep(ticks, 200F);
		int carW = 22;
		// In the first half the car runs until its left edge reaches r1. Everything from r1 - 4
		// rightwards is clipped, so the car disappears fully into the near ring.
		if (ride < 0.5F) {
			int x = Math.round(AWAnim.lerp(cx - 60, r1 + carW, ride / 0.5F));
			carriage(clipX(draw, cx - 62, r1 - 4), x - carW, rail, carW, ticks);
		} else {
			// In the second half the car starts with its right edge at r2, hidden by the clip that
			// starts at r2 + 4, and runs out to the edge of the scene.
			int x = Math.round(AWAnim.lerp(r2 - carW, cx + 62 - carW, (ride - 0.5F) / 0.5F));
			carriage(clipX(draw, r2 + 4, cx + 62), x, rail, carW, ticks);
		}
	}

	private static void carriage(AWDraw draw, int x, int rail, int w, float ticks) {
		draw.outline(x, rail - 14, w, 10, INK);
		hatch(draw, x + 1, rail - 13, w - 2, 8, 3, GHOST);
		draw.outline(x + 3, rail - 12, 5, 4, INK);
		draw.outline(x + w - 8, rail - 12, 5, 4, INK);
		for (int wheel = 0; wheel < 2; wheel++) {
			int wx = x + 5 + wheel * (w - 10);
			draw.circle(wx, rail - 3, 2, INK);
			// The wheel's dot goes once around every 8π, about 25 ticks.
			double turn = ticks / 4D;
			draw.fill(xOn(wx, turn, 1), yOn(rail - 3, turn, 1), xOn(wx, turn, 1) + 1, yOn(rail - 3, turn, 1) + 1, INK);
		}
	}

	/** The plotter: a dish, an arc plotted from one rift to the next, a ship flying along it. */
	private static void plotter(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 19;
		ground(draw, cx - 62, groundY, 124);
		// The plotter's dish on its stand, with a spinning ball.
		int ox = cx - 50;
		int oy = cy + 4;
		ellipseArc(draw, ox, oy, 6, 12, 0.5F, 1F, INK);
		draw.line(ox, oy + 1, ox, groundY - 2, INK);
		draw.hLine(ox - 5, groundY - 2, 11, INK);
		hatch(draw, ox - 4, groundY - 1 - 1, 9, 1, 2, FADED);
		int sx = ox + 6;
		draw.circle(sx, oy, 2, INK);
		double rock = ticks / 8D;
		draw.fill(xOn(sx, rock, 2), yOn(oy, rock, 2), xOn(sx, rock, 2) + 1, yOn(oy, rock, 2) + 1, RED);
		// A rift at the near end, the ship flying an arc to the far end, where a rift answers.
		int nx = cx - 28;
		int fx = cx + 46;
		tear(draw, nx, oy, 10, 0.9F);
		float ask = AWAnim.sweep(ticks, 180F);
		int peak = cy - 19;
		for (int i = 0; i < 40; i += 2) { // the faint arc, drawn before anything moves along it
			float u = i / 40F;
			int x = Math.round(AWAnim.lerp(nx, fx, u));
			// The dots and the ship use the same path: a lerp from the near rift down to the far
			// point, minus a half-sine bump of oy - peak. So the hull rides exactly on the dotted
			// arc. Stepping by 2 of 40 gives 20 dots.
			int y = Math.round(AWAnim.lerp(oy, groundY - 8, u) - (float) Math.sin(u * Math.PI) * (oy - peak));
			draw.fill(x, y, x + 1, y + 1, GHOST);
		}
		int sxp = Math.round(AWAnim.lerp(nx, fx, ask));
		int syp = Math.round(AWAnim.lerp(oy, groundY - 8, ask) - (float) Math.sin(ask * Math.PI) * (oy - peak));
		hull(draw, sxp - 5, syp - 2, 10);
		// The far rift grows over 0.65..0.9 of the flight. Until then a faded cross marks the
		// target.
		float answer = AWAnim.clamp((ask - 0.65F) / 0.25F);
		if (answer > 0F) tear(draw, fx, groundY - 8, 9, answer);
		else cross(draw, fx, groundY - 8, 2, FADED);
	}

	/** The ward: a stack of stones under a dotted dome; a ship coming in strikes the dome and slides off it. */
	private static void ward(AWDraw draw, int cx, int cy, float ticks) {
		int groundY = cy + 19;
		ground(draw, cx - 62, groundY, 124);
		// The stacked ward stones, gently breathing.
		float hum = AWAnim.pulse(ticks, 60F);
		for (int i = 0; i < 3; i++) {
			int w = 10 - i * 2;
			int h = 5;
			int y = groundY - 6 - i * 6 - Math.round(i * hum);
			draw.outline(cx - w / 2, y, w, h, INK);
			hatch(draw, cx - w / 2 + 1, y + 1, w - 2, h - 2, 2, GHOST);
		}
		// The dome, its dots marching round.
		int rx = 50;
		int ry = 34;
		int steps = 60;
		for (int i = 0; i < steps; i++) {
			// One dot in three is skipped, and the skipped set shifts every 6 ticks, so the gaps
			// march round the dome.
			if ((i + Math.round(ticks / 6F)) % 3 == 0) continue;
			// a runs from -π/2 to π/2 over 60 dots, from the dome's left foot to its right foot,
			// with the same up-is-zero convention as xOn/yOn.
			double a = -Math.PI / 2D + i / (double) steps * Math.PI;
			int x = cx + (int) Math.round(Math.sin(a) * rx);
			int y = groundY - 1 - (int) Math.round(Math.cos(a) * ry);
			draw.fill(x, y, x + 1, y + 1, VIOLET_FADED);
		}
		// The approach: a line flown in to the dome, then the head sliding down its side.
		float grip = AWAnim.sweep(ticks, 200F);
		// The strike point is halfway up the dome's left side, 45° from the top.
		double contact = -Math.PI / 4D;
		int contactX = cx + (int) Math.round(Math.sin(contact) * rx);
		int contactY = groundY - 1 - (int) Math.round(Math.cos(contact) * ry);
		int ex = cx - 62;
		int ey = cy - 21;
		int hx;
		int hy;
		if (grip < 0.4F) {
			float t = grip / 0.4F;
			hx = Math.round(AWAnim.lerp(ex, contactX, t));
			hy = Math.round(AWAnim.lerp(ey, contactY, t));
			dashed(draw, ex, ey, hx, hy, 2, 2, 0F, RED);
			dashed(draw, hx, hy, cx, groundY - 10, 1, 3, 0F, GHOST);
		} else {
			// After the strike at 0.4, the head slides, eased, down to the dome's left foot over
			// the next 0.3.
			float slide = AWAnim.easeOut(AWAnim.clamp((grip - 0.4F) / 0.3F));
			double ang = AWAnim.lerp((float) contact, (float) (-Math.PI / 2D), slide);
			hx = cx + (int) Math.round(Math.sin(ang) * rx);
			hy = groundY - 1 - (int) Math.round(Math.cos(ang) * ry);
			dashed(draw, ex, ey, contactX, contactY, 2, 2, 0F, AWAnim.fade(RED, 0.4F));
		}
		// From 0.7 the head is gone, and the ship drops out of a fading rift just outside the dome
		// on the left.
		if (grip > 0.7F) {
			// Turned aside: the ship drops out of a rift outside the dome.
			tear(draw, cx - rx - 2, groundY - 8, 6, 1F - (grip - 0.7F) / 0.3F);
			hull(draw, cx - rx - 10, groundY - 10, 14);
		} else {
			draw.disc(hx, hy, 2, RED);
		}
	}

	/** The berth: a slip seen from above, a ship easing into it and tying up. */
	private static void berth(AWDraw draw, int cx, int cy, float ticks) {
		// The slip's dashed outline, open on the near side.
		int top = cy - 15;
		int left = cx - 6;
		int width = 56;
		int height = 30;
		dashed(draw, left, top, left + width, top, 3, 2, 0F, INK);
		dashed(draw, left, top + height, left + width, top + height, 3, 2, 0F, INK);
		dashed(draw, left + width, top, left + width, top + height, 3, 2, 0F, INK);
		// An inner margin.
		draw.outline(left + 3, top + 3, width - 5, height - 5, GHOST);
		// The mooring post at the slip's corner.
		draw.disc(left - 2, top - 2, 3, AWAnim.fade(INK, 0.3F));
		draw.circle(left - 2, top - 2, 3, INK);
		draw.disc(left - 2, top - 2, 1, INK);
		// The approach line into the slip.
		dashed(draw, cx - 62, cy, left - 2, cy, 1, 3, ticks * 0.2F, GHOST);
		float settle = AWAnim.sweep(ticks, 220F);
		// The easing finishes at 0.7 of the cycle. The mooring line is drawn only after that,
		// while the ship sits centred in the slip.
		float drift = AWAnim.easeInOut(AWAnim.clamp(settle / 0.7F));
		int craftX = Math.round(AWAnim.lerp(cx - 40, left + width / 2, drift));
		hullFromAbove(draw, craftX, cy, 40, 14);
		if (drift >= 1F) draw.line(craftX - 20, cy - 4, left - 1, top - 1, FADED);
	}

	/** The siphon: rifts caught one by one, filling a jar aboard. */
	private static void siphon(AWDraw draw, int cx, int cy, float ticks) {
		int deck = cy + 14;
		hull(draw, cx - 42, deck, 84);
		float cycle = AWAnim.sweep(ticks, 240F);
		// The jar fills a step with each catch; bubbles rise through it.
		int catchFull = (int) (cycle * 5F);
		jar(draw, cx + 4, deck - 28, 18, 28, catchFull / 5F + 0.05F);
		for (int crystal = 0; crystal < 3; crystal++) {
			float fall = AWAnim.sweep(ticks + crystal * 40F, 100F);
			int wx = cx + 8 + crystal * 5;
			int level = Math.round(24F * (catchFull / 5F + 0.05F));
			// Bubbles need a level above 4, which the first catch reaches: 24 × 0.25 = 6, against
			// 1 with no catch.
			if (level > 4) draw.circle(wx, deck - 3 - Math.round(fall * (level - 2)), 1,
				AWAnim.fade(INK, 0.6F * (1F - fall)));
		}
		// A rift fading with each catch.
		float fall = (cycle * 5F) % 1F;
		if (fall < 0.45F) tear(draw, cx - 34, cy - 6, 12, 1F - fall / 0.45F);
		leader(draw, cx + 23, deck - 20, cx + 44, deck - 26);
	}

	/** The chute: an item passing between a hopper on the ground and one aboard. */
	private static void chute(AWDraw draw, int cx, int cy, float ticks) {
		int shipX = cx - 46;
		int homeX = cx + 24;
		int bob = Math.round((float) Math.sin(ticks / 25D) * 1.5F);
		// A hopper on the ground, another on the ship; the item runs whichever way the phase says.
		ground(draw, cx - 62, cy + 19, 50);
		hopper(draw, shipX, cy + 2);
		hull(draw, homeX - 14, cy + 12 + bob, 42);
		hopper(draw, homeX, cy - 2 + bob);
		float cycle = AWAnim.sweep(ticks, 100F);
		// In the first half the item slides over the ground hopper, in the second over the ship's.
		// The rift on the active side is drawn at 0.9 and the other at 0.4.
		boolean up = cycle < 0.5F;
		float slide = (up ? cycle : cycle - 0.5F) * 2F;
		tear(draw, shipX + 18, cy + 2, 5, up ? 0.9F : 0.4F);
		tear(draw, homeX - 4, cy - 2 + bob, 5, up ? 0.4F : 0.9F);
		int vx = up ? Math.round(AWAnim.lerp(shipX + 3, shipX + 16, slide))
			: Math.round(AWAnim.lerp(homeX - 4, homeX + 12, slide));
		int vy = up ? cy - 6 : cy - 13 + bob;
		draw.outline(vx, vy, 4, 4, INK);
		hatch(draw, vx + 1, vy + 1, 2, 2, 2, FADED);
	}

	private static void hopper(AWDraw draw, int x, int y) {
		// A hopper: box, flared mouth, hatched side.
		draw.outline(x, y - 4, 14, 14, INK);
		draw.line(x - 2, y - 8, x, y - 4, INK);
		draw.line(x + 15, y - 8, x + 13, y - 4, INK);
		draw.hLine(x - 2, y - 8, 18, INK);
		hatch(draw, x + 9, y - 3, 4, 12, 3, GHOST);
	}

	/** The modulator: a palette, the picked colour fed into the block, the rift taking it on. */
	private static void modulator(AWDraw draw, int cx, int cy, float ticks) {
		int[] palette = {RED, -5215704, -4679110, -10585554, -13735334, -13739382, -12961142,
			VIOLET, -7718278, -6661542, -9811414, -11908534, -8750486, -11900294, -8758646, -14013910};
		// Sixteen swatches; the picked one changes every fifty ticks.
		int px = cx - 54;
		int py = cy - 14;
		int cell = 7;
		// A new swatch is picked every 50 ticks, cycling through all 16. ticks must not be
		// negative here, or the index drops below zero.
		int selected = (int) (ticks / 50F) % palette.length;
		for (int i = 0; i < palette.length; i++) {
			// Swatches sit in 4 columns of 7-pixel cells, indexed row by row.
			int sx = px + (i % 4) * cell;
			int sy = py + (i / 4) * cell;
			int shaded = palette[i];
			draw.fill(sx + 1, sy + 1, sx + cell - 1, sy + cell - 1, AWAnim.fade(shaded, 0.4F));
			draw.outline(sx, sy, cell, cell, i == selected ? INK : GHOST);
		}
		int selX = px + (selected % 4) * cell;
		int selY = py + (selected / 4) * cell;
		draw.outline(selX - 1, selY - 1, cell + 2, cell + 2, INK);
		sketchBox(draw, cx - 8, cy + 2, 14, 14);
		int tint = palette[selected];
		draw.outline(cx - 8, cy - 7, 14, 8, INK);
		hatch(draw, cx - 7, cy - 6, 12, 6, 2, AWAnim.fade(tint, 0.6F));
		dashed(draw, px + cell * 4 + 2, selY + cell / 2, cx - 10, cy - 3, 1, 2, 0F, GHOST);
		// The rift, tinted the picked colour.
		tear(draw, cx + 36, cy, 18, 0.9F + 0.1F * AWAnim.pulse(ticks, 60F),
			AWAnim.fade(tint, 0.35F), tint);
	}

	/** Flotilla: followers falling into station behind the flagship. */
	private static void flotilla(AWDraw draw, int cx, int cy, float ticks) {
		// The flagship and its pennant.
		int target = cx + 32;
		int targetY = cy - 4;
		hull(draw, target - 14, targetY, 28);
		draw.vLine(target, targetY - 7, 7, INK);
		draw.fill(target + 1, targetY - 7, target + 5, targetY - 4, RED); // the pennant
		float p = AWAnim.sweep(ticks, 240F);
		// Followers moving into their stations, one after another.
		int[][] slots = {{cx - 6, cy - 14}, {cx - 6, cy + 9}, {cx - 38, cy - 3}};
		int[][] starts = {{cx - 50, cy - 18}, {cx - 58, cy + 12}, {cx - 64, cy - 8}};
		for (int i = 0; i < slots.length; i++) {
			int ex = slots[i][0];
			int ey = slots[i][1];
			// The station, marked by two dashed lines.
			dashed(draw, ex - 11, ey - 2, ex + 11, ey - 2, 2, 2, 0F, GHOST);
			dashed(draw, ex - 11, ey + 6, ex + 11, ey + 6, 2, 2, 0F, GHOST);
			// Followers arrive in turn, at p × 2 - 0.3 i. Follower 0 is in station at p 0.5,
			// follower 1 at 0.65 and follower 2 at 0.8.
			float arrive = AWAnim.easeOut(AWAnim.clamp(p * 2F - i * 0.3F));
			int sx = Math.round(AWAnim.lerp(starts[i][0] + 11, ex, arrive));
			int sy = Math.round(AWAnim.lerp(starts[i][1], ey, arrive));
			// Clipping to ±66 stops hulls that start beyond the left edge from drawing past the
			// scene.
			hull(clipX(draw, cx - 66, cx + 66), sx - 10, sy, 20);
			// A link appears only after 0.65, and only for a follower already in station.
			if (arrive >= 1F && p > 0.65F) { // once in station, a wavering dotted link to the flagship
				for (int seg = 0; seg < 6; seg++) {
					// Six dashes run from the follower's bow end to the flagship's stern, wavering
					// by a rounded sine.
					int dx = sx + 12 + seg * (target - 16 - sx - 12) / 6;
					int dy = sy + 2 + (int) Math.round(Math.sin(seg + ticks / 6D)) + (targetY - sy) * seg / 6;
					draw.fill(dx, dy, dx + 2, dy + 1, VIOLET_FADED);
				}
			}
		}
	}

	/** The goggles: two lenses, each showing a rift with a drifting spark. */
	private static void goggles(AWDraw draw, int cx, int cy, float ticks) {
		int lens = 12;
		int off = 16;
		// The strap either side.
		draw.line(cx - 62, cy + 3, cx - off - lens, cy - 1, INK);
		draw.line(cx - 62, cy + 6, cx - off - lens, cy + 2, FADED);
		draw.line(cx + off + lens, cy - 1, cx + 61, cy + 3, INK);
		draw.line(cx + off + lens, cy + 2, cx + 61, cy + 6, FADED);
		ellipseArc(draw, cx, cy - 1, off - lens + 2, 3, 0.75F, 1.25F, INK); // over the nose
		for (int side = -1; side <= 1; side += 2) {
			int lx = cx + side * off;
			// The rift seen through the glass, with a spark drifting across it.
			tear(draw, lx, cy, 7, 0.55F + 0.15F * AWAnim.pulse(ticks + side * 20F, 70F));
			float t = AWAnim.sweep(ticks + side * 40F, 120F);
			int sx = lx + Math.round((t - 0.5F) * 12F);
			draw.fill(sx, cy - 6, sx + 1, cy - 5, AWAnim.fade(VIOLET, 1F - t));
			draw.circle(lx, cy, lens, INK);
			draw.circle(lx, cy, lens - 2, FADED);
			ellipseArc(draw, lx, cy, lens - 4, lens - 4, 0.8F, 0.95F, GHOST);
		}
		// Faint lines beneath.
		draw.hLine(cx - 60, cy + 16, 30, GHOST);
		draw.hLine(cx + 30, cy + 16, 30, GHOST);
	}

	/** The fissure: a rift drained into a jar until it closes. */
	private static void fissure(AWDraw draw, int cx, int cy, float ticks) {
		float seal = AWAnim.sweep(ticks, 240F);
		int pivotX = cx - 24;
		ground(draw, cx - 56, cy + 20, 112);
		// A broken ring of blocks around the fissure.
		float open = seal < 0.2F ? 1F : seal > 0.9F ? 0F : 1F - (seal - 0.2F) / 0.7F;
		for (int i = 0; i < 22; i++) {
			float a = i / 22F;
			// This skips blocks 7 to 10 of 22 (fractions 0.32 to 0.45), leaving the gap. Two
			// fallen blocks lie below it.
			if (a > 0.3F && a < 0.5F) continue; // the gap in the ring
			double ang = a * Math.PI * 2D;
			// Here y adds cos rather than subtracting it, so angle 0 is at the bottom, unlike
			// xOn/yOn. That puts the gap at the upper right.
			frameBlock(draw, pivotX + (int) Math.round(Math.sin(ang) * 16D) - 1,
				cy + (int) Math.round(Math.cos(ang) * 16D) - 1, 3);
		}
		frameBlock(draw, pivotX + 20, cy + 17, 3); // the fallen blocks
		frameBlock(draw, pivotX + 25, cy + 16, 3);
		if (open > 0F) { // the rift, shrinking as it drains
			// The height is held at 2 or more, so the rift is still visible until open reaches 0.
			tear(draw, pivotX, cy, Math.max(2, Math.round(12F * open)), 0.6F + 0.5F * open);
		} else {
			draw.disc(pivotX, cy, 2, VIOLET); // drained: a single point of light
			draw.circle(pivotX, cy, 4, VIOLET_FADED);
		}
		// The jar filling as the rift drains.
		jar(draw, cx + 24, cy - 2, 16, 22, 1F - open);
		if (open > 0F && open < 1F) { // motes flying from the rift to the jar
			for (int i = 0; i < 4; i++) {
				float t = AWAnim.sweep(ticks + i * 15F, 60F);
				int mx = Math.round(AWAnim.lerp(pivotX + 10, cx + 22, t));
				draw.fill(mx, cy + 2, mx + 3, cy + 3, AWAnim.fade(VIOLET, 1F - Math.abs(t - 0.5F)));
			}
		}
	}

	/** The wellhead: a frame over a rift, motes piped into a jar. */
	private static void wellhead(AWDraw draw, int cx, int cy, float ticks) {
		int size = 26;
		int off = 8;
		int fx = cx - 36;
		int fy = cy - 8;
		int bx = fx + off;
		int by = fy - off;
		// The rift inside the frame, with a glint on the front face.
		tear(draw, fx + size / 2 + off / 2, fy + size / 2 - off / 2, 9, 0.8F + 0.2F * AWAnim.pulse(ticks, 50F));
		draw.line(fx + 4, fy + 8, fx + 9, fy + 3, GHOST);
		draw.line(fx + 6, fy + 10, fx + 11, fy + 5, GHOST);
		// The frame, and the back square it leans away from, joined at the corners.
		int[][] st = {
			{fx, fy, fx + size, fy}, {fx, fy, fx, fy + size}, {fx, fy + size, fx + size, fy + size}, {fx + size, fy, fx + size, fy + size},
			{fx, fy, bx, by}, {fx + size, fy, bx + size, by}, {fx + size, fy + size, bx + size, by + size},
			{bx, by, bx + size, by}, {bx + size, by, bx + size, by + size}
		};
		// These are the nine visible edges; the three hidden ones are dashed below. Each edge gets
		// a faded twin, offset one pixel down and right, for weight.
		for (int[] a : st) {
			pen(draw, a[0], a[1], a[2], a[3], INK);
			pen(draw, a[0] + 1, a[1] + 1, a[2] + 1, a[3] + 1, FADED);
		}
		// The hidden edges, dashed.
		dashed(draw, bx, by, bx, by + size, 2, 2, 0F, GHOST);
		dashed(draw, bx, by + size, bx + size, by + size, 2, 2, 0F, GHOST);
		dashed(draw, fx, fy + size, bx, by + size, 2, 2, 0F, GHOST);
		int wx = fx + size / 2;
		int wy = fy + size / 2 + 4;
		draw.outline(wx - 4, wy - 3, 8, 7, INK);
		draw.line(wx, wy - 2, wx - 2, wy, VIOLET);
		draw.line(wx, wy - 2, wx + 2, wy, VIOLET);
		draw.line(wx - 2, wy, wx, wy + 2, VIOLET);
		draw.line(wx + 2, wy, wx, wy + 2, VIOLET);
		// A block dropping into the frame.
		float trip = AWAnim.sweep(ticks, 80F);
		// The block lowers 7 pixels over the trip and is hidden for the last 20%.
		int hoist = Math.round(trip * 7F);
		if (trip < 0.8F) {
			int bot = by - 5 + hoist;
			draw.outline(bx + size / 2 - 5, bot, 5, 5, INK);
		}
		int pipeY = fy + size / 2;
		pen(draw, fx + size + 2, pipeY, cx + 32, pipeY, INK);
		pen(draw, fx + size + 2, pipeY + 3, cx + 32, pipeY + 3, INK);
		for (int i = 0; i < 4; i++) { // motes running down the pipe
			float t = AWAnim.sweep(ticks + i * 12F, 48F);
			int mx = Math.round(AWAnim.lerp(fx + size + 3, cx + 30, t));
			draw.fill(mx, pipeY + 1, mx + 2, pipeY + 3, VIOLET);
		}
		jar(draw, cx + 34, cy - 10, 18, 28, 0.35F + 0.5F * AWAnim.sweep(ticks, 400F));
	}

	/** The sunderer: part of a ring spirals into a growing seed, which implodes into a rift. */
	private static void sunderer(AWDraw draw, int cx, int cy, float ticks) {
		float cycle = AWAnim.sweep(ticks, 300F);
		int sx = cx - 8;
		int r = 17;
		int edges = 18;
		float seed = AWAnim.clamp((cycle - 0.10F) / 0.25F);
		float harden = AWAnim.clamp((cycle - 0.35F) / 0.35F);
		boolean bursting = cycle > 0.72F;
		// The ring of blocks; one side of it is pulled in towards the seed.
		for (int e = 0; e < edges; e++) {
			double a = e / (double) edges * Math.PI * 2D;
			// Blocks 6 to 11 of 18, a third of the ring, are the pulled ones.
			boolean copied = e >= 6 && e < 12;
			if (copied && !bursting) {
				// the pulled blocks spiral inward
				double climb = a + harden * Math.PI * 2.5D;
				int d = Math.round(r * (1F - harden));
				if (d > 2) frameBlock(draw, xOn(sx, climb, d) - 1, yOn(cy, climb, d) - 1, 3);
				continue;
			}
			if (copied) continue; // swallowed once it implodes
			frameBlock(draw, xOn(sx, a, r) - 1, yOn(cy, a, r) - 1, 3);
		}
		draw.outline(sx - 2, cy + r - 2, 5, 5, INK);
		// A fade of 0 puts the red light out once the ring bursts.
		draw.fill(sx - 1, cy + r - 1, sx + 2, cy + r + 2, AWAnim.fade(RED, bursting ? 0 : 0.7F));
		if (!bursting) {
			int heart = Math.max(1, Math.round(1F + seed * 3F));
			draw.disc(sx, cy, heart, INK);
			for (int d = 1; d <= 2; d++) {
				draw.circle(sx, cy, heart + d * 3 + Math.round(AWAnim.pulse(ticks, 20F) * 2F),
					AWAnim.fade(INK, seed * 0.3F / d));
			}
		} else {
			// The flash ring expands over the 0.08 of the cycle after the burst.
			float flash = AWAnim.clamp((cycle - 0.72F) / 0.08F);
			if (flash < 1F) draw.circle(sx, cy, 4 + Math.round(flash * 10F), AWAnim.fade(VIOLET, 1F - flash));
			tear(draw, sx, cy, 10, 0.8F);
		}
		leader(draw, sx + r + 3, cy - 8, cx + 40, cy - 16);
		figure(draw, cx + 50, cy + 18, 0F, FADED);
	}

	/** The fan: its blades driving wind into a rift, an object blown through and falling out the far side. */
	private static void fan(AWDraw draw, int cx, int cy, float ticks) {
		int ground = cy + 19;
		ground(draw, cx - 62, ground, 124);
		// the fan: a box with turning blades, the wind streaking away from it
		int fx = cx - 58;
		sketchBox(draw, fx, cy - 9, 16, 16);
		double turn = ticks / 3D;
		for (int b = 0; b < 2; b++) {
			double a = turn + b * Math.PI / 2D;
			draw.line(xOn(fx + 7, a, 6), yOn(cy - 1, a, 6), xOn(fx + 7, a + Math.PI, 6),
				yOn(cy - 1, a + Math.PI, 6), INK);
		}
		for (int lane = -1; lane <= 1; lane++) {
			// A negative phase makes the dashes scroll away from the fan, towards the rift.
			dashed(draw, fx + 18, cy - 1 + lane * 5, cx + 52, cy - 1 + lane * 5, 3, 5, -ticks * 0.8F, GHOST);
		}
		// the rift in the wind's path
		int clx = cx - 4;
		tear(draw, clx, cy - 1, 15, 0.9F + 0.1F * AWAnim.pulse(ticks, 50F));
		// the object carried into the rift, then falling out the other side
		float gale = AWAnim.sweep(ticks, 120F);
		if (gale < 0.5F) {
			int sx = Math.round(AWAnim.lerp(fx + 18, clx - 2, gale / 0.5F));
			draw.circle(sx, cy - 1, 3, INK);
			draw.line(sx - 1, cy - 2, sx + 1, cy - 2, FADED);
		} else {
			float fall = (gale - 0.5F) / 0.5F;
			int sx = Math.round(AWAnim.lerp(clx + 2, cx + 48, fall));
			// The fall follows fall², a parabola from the rift's height down to 4 above the
			// ground.
			int sy = cy - 1 + Math.round(fall * fall * (ground - 4 - (cy - 1)));
			draw.circle(sx, sy, 3, VIOLET);
			draw.fill(sx - 1, sy - 1, sx + 2, sy + 2, VIOLET_FADED);
		}
	}

	/** The pearl: thrown at a figure, it sends the figure along an arc to a new spot. */
	private static void pearl(AWDraw draw, int cx, int cy, float ticks) {
		int ground = cy + 19;
		ground(draw, cx - 62, ground, 124);
		float cycle = AWAnim.sweep(ticks, 180F);
		int tx = cx - 54;
		int ty = cy + 4;
		int hx = cx;
		int rx2 = cx + 4;
		int fx = cx + 40;
		figure(draw, tx - 4, ground - 1, 0F, FADED);
		if (cycle < 0.45F) { // the pearl's arcing throw
			float a = cycle / 0.45F;
			int ox = Math.round(AWAnim.lerp(tx, hx, a));
			int oy = Math.round(AWAnim.lerp(ty, ground - 7, a) - (float) Math.sin(a * Math.PI) * 18F);
			draw.disc(ox, oy, 2, AWAnim.fade(VIOLET, 0.5F));
			draw.circle(ox, oy, 2, INK);
			figure(draw, rx2, ground - 1, 0F, INK);
		} else if (cycle < 0.55F) { // the burst, and the dotted arc to where the figure lands
			// The burst lasts 0.1 of the cycle. From 0.55 the figure has landed and the arc fades
			// over the rest.
			float burst = (cycle - 0.45F) / 0.10F;
			draw.circle(rx2 + 1, ground - 6, 2 + Math.round(burst * 6F), AWAnim.fade(VIOLET, 1F - burst));
			for (int s = 0; s < 8; s++) {
				float a = s / 8F;
				int mx = Math.round(AWAnim.lerp(rx2, fx, a));
				int my = ground - 6 - Math.round((float) Math.sin(a * Math.PI) * 14F);
				draw.fill(mx, my, mx + 1, my + 1, GHOST);
			}
		} else { // landed, the arc fading behind
			figure(draw, fx, ground - 1, 0F, INK);
			float bal = 1F - (cycle - 0.55F) / 0.45F;
			draw.circle(fx + 1, ground - 6, 6, AWAnim.fade(VIOLET, 0.6F * bal));
			for (int s = 0; s < 8; s++) {
				float a = s / 8F;
				int mx = Math.round(AWAnim.lerp(rx2, fx, a));
				int my = ground - 6 - Math.round((float) Math.sin(a * Math.PI) * 14F);
				draw.fill(mx, my, mx + 1, my + 1, AWAnim.fade(GHOST, bal));
			}
		}
	}

	/** The scar map: a ridge and contours on a sheet, a dotted route drawn to a marked spot,
	 * compass roses at the edges. */
	private static void scarMap(AWDraw draw, int cx, int cy, float ticks) {
		// a hatched ridge on the left, contours on the right
		int ox = cx - 40;
		int oy = cy - 20;
		int w = 80;
		int h = 40;
		sheet(draw, ox, oy, w, h);
		int last = oy + 30;
		for (int i = 2; i < 30; i++) {
			// The ridge rises 0.6 per column with a ±3 sine ripple. Its hatch starts two rows
			// below the crest.
			int ry = oy + 30 - (int) Math.round(Math.sin(i * 0.3D) * 3D + i * 0.6D);
			draw.line(ox + i - 1, last, ox + i, ry, INK);
			hatchSpan(draw, ry + 2, ox + 1, ox + i, 3, GHOST);
			last = ry;
		}
		contours(draw, ox + 40, oy + 4, 30, 20, 5.1F, 20);
		// the route drawing itself out from the start point
		int fx = ox + 10;
		int fy = oy + 12;
		int tx = ox + 60;
		int ty = oy + 28;
		draw.circle(fx, fy, 2, INK);
		// march runs at 1.4 times the sweep, reaching the end at about 0.71 and holding there.
		float march = AWAnim.clamp(AWAnim.sweep(ticks, 200F) * 1.4F);
		int wx = Math.round(AWAnim.lerp(fx, tx, march));
		int wy = Math.round(AWAnim.lerp(fy, ty, march) - (float) Math.sin(march * Math.PI) * 6F);
		int step = Math.round(march * 20F);
		int px = fx;
		int py = fy;
		// The route is cut into 20 segments and only the odd ones are drawn, which gives dashes.
		// The same path formula places the moving head.
		for (int i = 1; i <= step; i++) {
			float u = i / 20F;
			int ss = Math.round(AWAnim.lerp(fx, tx, u));
			int it = Math.round(AWAnim.lerp(fy, ty, u) - (float) Math.sin(u * Math.PI) * 6F);
			if (i % 2 == 1) draw.line(px, py, ss, it, RED);
			px = ss;
			py = it;
		}
		if (march >= 1F) {
			cross(draw, tx, ty, 3, RED); // the destination
			draw.circle(tx, ty, 5, FADED);
		} else {
			draw.fill(wx, wy, wx + 1, wy + 1, RED);
		}
		compassRose(draw, ox + w + 8, cy + 10, 6);
		compassRose(draw, ox - 10, cy - 10, 6);
	}

	/** The cradle: a spinning core on its stand, fed with motes from a depot on either side. */
	private static void cradle(AWDraw draw, int cx, int cy, float ticks) {
		// the core's stand
		int coreY = cy - 2;

		draw.line(cx - 22, cy + 20, cx - 14, cy + 12, INK);
		draw.line(cx + 22, cy + 20, cx + 14, cy + 12, INK);
		draw.hLine(cx - 24, cy + 20, 49, INK);
		double spin = ticks / 30D;
		// Each ring's width or height follows |cos| or |sin|, so the rings seem to turn edge-on.
		// max(1) keeps the radius at 1 or more as the value passes zero.
		ellipse(draw, cx, coreY, Math.max(1, (int) Math.round(Math.abs(Math.cos(spin)) * 19D)), 19, INK);
		ellipse(draw, cx, coreY, 14, Math.max(1, (int) Math.round(Math.abs(Math.cos(spin * 1.3D + 1D)) * 14D)), INK);
		ellipse(draw, cx, coreY, Math.max(1, (int) Math.round(Math.abs(Math.sin(spin * 0.8D)) * 9D)), 9, FADED);
		draw.disc(cx, coreY, 3, WASH);
		draw.circle(cx, coreY, 3, VIOLET);
		// a depot either side, motes arcing from each into the core
		for (int side = -1; side <= 1; side += 2) {
			int sx = cx + side * 50;
			draw.outline(sx - 6, cy + 14, 13, 6, INK);
			draw.line(sx - 2, cy + 13, sx, cy + 10, VIOLET);
			draw.line(sx + 2, cy + 13, sx, cy + 10, VIOLET);
			for (int m = 0; m < 3; m++) {
				// Three motes per depot start a third of a sweep apart.
				float t = AWAnim.sweep(ticks + m * 30F + (side + 1) * 15F, 90F);
				int mx = Math.round(AWAnim.lerp(sx, cx + side * 4, t));
				int my = Math.round(AWAnim.lerp(cy + 10, coreY, t) - (float) Math.sin(t * Math.PI) * 6F);
				draw.fill(mx, my, mx + 1, my + 1, AWAnim.fade(VIOLET, 0.3F + 0.6F * t));
			}
		}
	}

	/** The stormglass: rain falling around a glass vessel in which fronds grow. */
	private static void stormglass(AWDraw draw, int cx, int cy, float ticks) {
		// rain streaks, kept clear of the vessel
		for (int i = 0; i < 22; i++) {
			// i × 37 % 120 scatters the 22 streaks across the width. Streaks within 12 of the
			// vessel's centre, or outside the scene, are skipped.
			int dx = i * 37 % 120;
			float fall = AWAnim.sweep(ticks + i * 13F, 40F);
			int rx = cx - 60 + dx - Math.round(fall * 8F);
			int ry = cy - 21 + Math.round(fall * 36F);
			if (rx > cx - 63 && rx < cx + 60 && (rx < cx - 12 || rx > cx + 12)) {
				draw.line(rx + 2, ry, rx, ry + 4, VIOLET_FADED);
			}
		}
		// the vessel: body, shoulders, neck, stopper, liquid
		int bx = cx - 8;
		int by = cy - 9;
		int bw = 16;
		int bh = 26;
		draw.vLine(bx, by, bh - 2, INK);
		draw.vLine(bx + bw - 1, by, bh - 2, INK);
		draw.hLine(bx + 2, by + bh - 1, bw - 4, INK);
		draw.fill(bx + 1, by + bh - 2, bx + 2, by + bh - 1, INK);
		draw.fill(bx + bw - 2, by + bh - 2, bx + bw - 1, by + bh - 1, INK);
		draw.line(bx, by, bx + 4, by - 4, INK);
		draw.line(bx + bw - 1, by, bx + bw - 5, by - 4, INK);
		draw.vLine(bx + 4, by - 9, 5, INK);
		draw.vLine(bx + bw - 5, by - 9, 5, INK);
		draw.outline(bx + 3, by - 12, bw - 6, 4, INK);
		hatch(draw, bx + 4, by - 11, bw - 8, 2, 2, FADED);
		int waterline = by + 8;
		for (int row = waterline; row < by + bh - 1; row++)
			hatchSpan(draw, row, bx + 1, bx + bw - 1, 3, VIOLET_FADED);
		draw.hLine(bx + 1, waterline, bw - 2, VIOLET);
		// fronds growing up from the bottom of the glass
		float grow = AWAnim.sweep(ticks, 260F);
		for (int f = 0; f < 3; f++) {
			int fx = bx + 4 + f * 4;
			// Fronds grow to 10, 13 and 16 pixels at the end of each sweep.
			int h = Math.round(grow * (10 + f * 3));
			int fy = by + bh - 2;
			draw.vLine(fx, fy - h, h, INK);
			for (int seg = 2; seg < h; seg += 3) {
				draw.fill(fx - 1, fy - seg, fx, fy - seg + 1, FADED);
				draw.fill(fx + 1, fy - seg - 1, fx + 2, fy - seg, FADED);
			}
		}
		leader(draw, bx + bw + 2, by + 4, cx + 36, cy - 14);
	}

	/** The checklist: rows ticked off one by one, the last one failing. */
	private static void checklist(AWDraw draw, int cx, int cy, float ticks) {
		int bx = cx - 42;
		int by = cy - 21;
		int lines = 5;
		sheet(draw, bx - 6, by - 3, 96, lines * 8 + 4);
		float progress = AWAnim.sweep(ticks, 220F);
		// progress × 6 ticks off a row every sixth of the cycle, but done is capped at 4, so the
		// last row never passes. From progress 2/3 that row shows a cross pulsing between faded
		// and red.
		int done = Math.min(lines - 1, (int) (progress * (lines + 1)));
		for (int i = 0; i < lines; i++) {
			int iy = by + i * 8;
			boolean pass = i < done;
			boolean fail = i == lines - 1 && done >= lines - 1;
			draw.outline(bx, iy, 6, 6, INK);
			if (pass) { // a drawn tick
				draw.line(bx + 1, iy + 3, bx + 2, iy + 5, INK);
				draw.line(bx + 2, iy + 5, bx + 6, iy - 1, INK);
			} else if (fail) {
				cross(draw, bx + 3, iy + 3, 2, AWAnim.blend(FADED, RED, AWAnim.pulse(ticks, 30F)));
			}
			// % binds before +, so line lengths are 46 + (i × 13 % 22): 46 to 67 pixels.
			int wl = 46 + i * 13 % 22;
			for (int x = 0; x < wl; x++) {
				int wiggle = (int) Math.round(Math.sin((x + i * 7) * 0.9D) * 1.2D);
				// Every ninth pixel is a word gap, staggered from row to row.
				if ((x + i * 3) % 9 == 8) continue;
				draw.fill(bx + 10 + x, iy + 3 + wiggle, bx + 11 + x, iy + 4 + wiggle,
					pass ? FADED : fail ? AWAnim.fade(RED, 0.7F) : GHOST);
			}
		}
	}

	// endregion
}
