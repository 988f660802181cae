package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;

/**
 * The plotter's guides in the world: the entry aperture with its vector and lock beam, and the dock behind
 * it, each drawn layer by layer with the pen it is handed.
 */
@OnlyIn(Dist.CLIENT)
final class PlotterGuides {

    /** The teal lit rim. */
    static final int TEAL = 0x49D9C4;
    /** The amber edging of a dock that is not lined up. */
    static final int AMBER = 0xFFB23A;
    /** The dark shadow under the edging. */
    private static final int SHADOW = 0x1C0F03;

    /** Stroke widths, in screen pixels: the lit rim, the shadow edging and the thin guide lines. */
    private static final double EDGE = 3.2;
    private static final double EDGING = 7.0;
    private static final double FINE = 2.0;

    private PlotterGuides() {
    }

    /**
     * The entry aperture: rings over the block, and the plot's vector running out through them, with a
     * dashed beam from the focus to the aperture's centre.
     *
     * @param firing The firing; when it docks, its dock is drawn at the entry too.
     * @param dockReach The reach the dock's depth is taken from.
     * @param time The animation clock.
     */
    static void entry(LightStrokes.Pen pen, BlockPos input, Plot plot, Firing firing, double dockReach,
            double time) {
        PlotGeometry.Frame frame = PlotGeometry.input(input, plot);
        double radius = plot.radius();
        // The rim's alpha swings between 0.6 and 1.0.
        double pulse = 0.8 + 0.2 * Math.sin(time * 0.15);

        // The vector is never shorter than 4 blocks. Radius 5 gives 7: it starts 4.2 behind the
        // aperture and ends 7 in front, where the arrowhead's point sits.
        double vector = Math.max(4.0, radius * 1.4);
        Vec3 from = frame.world(0, 0, -vector * 0.6);
        Vec3 to = frame.world(0, 0, vector);
        Vec3 lens = PlotGeometry.focus(input, plot);

        // Each call draws only the pen's current layer, so every layer needs its own pass; layers
        // not listed draw nothing.
        switch (pen.layer) {
            case THROUGH -> {
                LightStrokes.ring(pen, frame, radius, FINE, LightStrokes.argb(TEAL, 0.3));
                LightStrokes.stroke(pen, from, to, FINE, LightStrokes.argb(TEAL, 0.3));
            }
            case SHADE -> {
                LightStrokes.band(pen, frame, 0, radius, LightStrokes.argb(TEAL, 0.1), LightStrokes.argb(TEAL, 0.16));
                // The wide dark edging goes under the 3.2-wide lit strokes of the body layer, so a
                // dark border shows on both sides.
                LightStrokes.ring(pen, frame, radius, EDGING, LightStrokes.argb(SHADOW, 0.5));
                LightStrokes.stroke(pen, from, to, EDGING, LightStrokes.argb(SHADOW, 0.5));
                arrowhead(pen, frame, vector, radius * 0.35, EDGING, LightStrokes.argb(SHADOW, 0.5));
                // The lock, from the focus to the aperture.
                beam(pen, lens, frame.centre(), time, EDGING, LightStrokes.argb(SHADOW, 0.4));
            }
            case BODY -> {
                // The rim pulses slowly.
                int color = LightStrokes.argb(TEAL, pulse);
                LightStrokes.ring(pen, frame, radius, EDGE, color);
                LightStrokes.ring(pen, frame, radius * 0.66, FINE, LightStrokes.argb(TEAL, 0.55));
                LightStrokes.ring(pen, frame, radius * 0.33, FINE, LightStrokes.argb(TEAL, 0.4));

                // Eight spokes between the inner ring and the rim, turning slowly.
                for (int s = 0; s < 8; s++) {
                    double a = Math.PI * 2 * s / 8.0 + time * 0.01;
                    Vec3 inner = frame.world(Math.cos(a) * radius * 0.33, Math.sin(a) * radius * 0.33, 0);
                    Vec3 outer = frame.world(Math.cos(a) * radius, Math.sin(a) * radius, 0);
                    LightStrokes.stroke(pen, inner, outer, FINE, LightStrokes.argb(TEAL, 0.45));
                }

                LightStrokes.stroke(pen, from, to, EDGE, color);
                arrowhead(pen, frame, vector, radius * 0.35, EDGE, color);

                // The lock, from the focus to the aperture's centre.
                beam(pen, lens, frame.centre(), time, FINE, LightStrokes.argb(TEAL, 0.85));
            }
            case GLOW ->
                LightStrokes.ring(pen, frame, radius, 8.0, LightStrokes.argb(TEAL, 0.25));
            default -> {
            }
        }

        // This runs on every layer, because the dock does its own switch on the layer. Passing
        // false for all three flags draws it amber and not holding, with its own aperture ring.
        if (firing.dock()) {
            dock(pen, frame, radius, firing.dockRadius(radius), firing.dockDepth(dockReach),
                    false, false, false, time);
        }
    }

    /**
     * The lock: a dashed line from the focus to the aperture.
     */
    private static void beam(LightStrokes.Pen pen, Vec3 from, Vec3 to, double time, double width, int color) {
        Vec3 delta = to.subtract(from);
        // One dash per 1.5 blocks, from 2 to 64 in all. Only even slots are drawn, so a 30-block
        // beam has 20 slots and 10 visible dashes.
        int dashes = (int) Math.max(2, Math.min(64, delta.length() / 1.5));
        // The dashes crawl along the beam over time.
        double march = (time * 0.08) % 2.0;

        for (int i = 0; i < dashes; i += 2) {
            // Both ends are clamped to 1 so the last dash stops at the aperture's centre. With 20
            // slots, march 1.5 and i = 18, this gives 0.975 and 1.0.
            double a = Math.min(1.0, (i + march) / dashes);
            double b = Math.min(1.0, (i + 1 + march) / dashes);
            LightStrokes.stroke(pen, from.add(delta.scale(a)), from.add(delta.scale(b)), width, color);
        }
    }

    /**
     * The dock behind an aperture: rings at its mouth, middle and far end, struts between them, a centre
     * mark, a faint lit skin and chevrons riding down its depth.
     * <p>
     * Teal is lined up, amber is not.
     *
     * @param holding Quickens the pulse and brightens the dock.
     * @param linedUp Draws the dock in teal rather than amber.
     * @param riftOpen Leaves out the aperture's own ring.
     */
    static void dock(LightStrokes.Pen pen, PlotGeometry.Frame frame, double radius, double dockR, double depth,
            boolean holding, boolean linedUp, boolean riftOpen, double time) {
        int dock = linedUp ? TEAL : AMBER;
        // The pulse runs from 0.7 to 1.0. Holding makes it faster (0.3 against 0.08 per time
        // unit). The alive factor below dims every alpha to 85% when not holding.
        double pulse = 0.85 + 0.15 * Math.sin(time * (holding ? 0.3 : 0.08));
        double alive = holding ? 1.0 : 0.85;
        // The far end and the middle, down the dock's depth.
        PlotGeometry.Frame far = translate(frame, -depth);
        PlotGeometry.Frame mid = translate(frame, -depth / 2.0);

        switch (pen.layer) {
            case THROUGH -> {
                int guide = LightStrokes.argb(dock, 0.28 * alive);
                LightStrokes.ring(pen, frame, dockR, FINE, guide);
                LightStrokes.ring(pen, far, dockR, FINE, guide);
                sides(pen, frame, dockR, depth, FINE, LightStrokes.argb(dock, 0.14));
                mark(pen, frame, radius, FINE, guide);
                if (!riftOpen) {
                    LightStrokes.ring(pen, frame, radius, FINE, LightStrokes.argb(TEAL, 0.25));
                }
            }
            case SHADE -> {
                int edging = LightStrokes.argb(SHADOW, 0.5 * alive);
                LightStrokes.ring(pen, frame, dockR, EDGING, edging);
                LightStrokes.ring(pen, far, dockR, EDGING, edging);
                sides(pen, frame, dockR, depth, EDGING * 0.7, LightStrokes.argb(SHADOW, 0.3));
                mark(pen, frame, radius, EDGING, edging);
                chevrons(pen, frame, radius, depth, time, EDGING, SHADOW, 0.45 * alive);
                if (!riftOpen) {
                    LightStrokes.ring(pen, frame, radius, EDGING, edging);
                }
                // A faint lit skin along the dock.
                LightStrokes.tube(pen, frame, dockR, -depth, 0,
                        LightStrokes.argb(dock, 0.03), LightStrokes.argb(dock, 0.08));
                // Three bands of light riding from the far end up to the mouth.
                for (int band = 0; band < 3; band++) {
                    // Each band loops every 70 time units, and the three are a third of a loop
                    // apart. At u = 0 a band sits at the far end, and as u nears 1 it reaches the
                    // mouth.
                    double u = (time / 70.0 + band / 3.0) % 1.0;
                    double at = -depth * (1.0 - u);
                    // Since sin(pi·u) is zero at both ends, each band fades in at the far end and
                    // out at the mouth.
                    double fade = Math.sin(Math.PI * u) * (holding ? 0.3 : 0.2);
                    LightStrokes.tube(pen, frame, dockR, at - 0.6, at + 0.6,
                            LightStrokes.argb(dock, 0.0), LightStrokes.argb(dock, fade));
                }
            }
            case BODY -> {
                int lit = LightStrokes.argb(dock, 0.95 * pulse * alive);
                LightStrokes.ring(pen, frame, dockR, EDGE, lit);
                LightStrokes.ring(pen, far, dockR, EDGE, lit);
                // Half way, thin.
                LightStrokes.ring(pen, mid, dockR, FINE, LightStrokes.argb(dock, 0.4 * alive));
                sides(pen, frame, dockR, depth, FINE, LightStrokes.argb(dock, 0.55 * alive));

                // The centre mark, with a soft disc behind it.
                mark(pen, frame, radius, EDGE, LightStrokes.argb(dock, 1.0));
                // The disc shares the diamond's centre and size, so it sits directly behind the
                // centre mark.
                LightStrokes.disc(pen, frame.world(0, 0, -2), 0, Math.max(0.6, radius * 0.15),
                        LightStrokes.argb(dock, 0.35), LightStrokes.argb(dock, 0));

                chevrons(pen, frame, radius, depth, time, EDGE, dock, 0.9 * alive);
                if (!riftOpen) {
                    LightStrokes.ring(pen, frame, radius, EDGE, LightStrokes.argb(TEAL, 0.9 * pulse));
                }
            }
            case GLOW -> {
                int bloom = LightStrokes.argb(dock, 0.22 * pulse);
                LightStrokes.ring(pen, frame, dockR, 8.0, bloom);
                LightStrokes.ring(pen, far, dockR, 8.0, bloom);
                LightStrokes.disc(pen, frame.world(0, 0, -2), 0, Math.max(1.2, radius * 0.3),
                        LightStrokes.argb(dock, 0.4 * pulse), LightStrokes.argb(dock, 0));
            }
            default -> {
            }
        }
    }

    /** Eight struts at the dock's radius, running down its depth. */
    private static void sides(LightStrokes.Pen pen, PlotGeometry.Frame frame, double dockR, double depth,
            double width, int color) {
        for (int s = 0; s < 8; s++) {
            double a = Math.PI * 2 * s / 8.0;
            Vec3 top = frame.world(Math.cos(a) * dockR, Math.sin(a) * dockR, 0);
            Vec3 bottom = frame.world(Math.cos(a) * dockR, Math.sin(a) * dockR, -depth);
            LightStrokes.stroke(pen, top, bottom, width, color);
        }
    }

    /** A diamond two blocks behind the aperture, sized from its radius. */
    private static void mark(LightStrokes.Pen pen, PlotGeometry.Frame frame, double radius, double width,
            int color) {
        Vec3 centre = frame.world(0, 0, -2);
        double s = Math.max(0.6, radius * 0.15);
        Vec3 up = frame.up().scale(s);
        Vec3 right = frame.right().scale(s);
        LightStrokes.stroke(pen, centre.add(up), centre.add(right), width, color);
        LightStrokes.stroke(pen, centre.add(right), centre.subtract(up), width, color);
        LightStrokes.stroke(pen, centre.subtract(up), centre.subtract(right), width, color);
        LightStrokes.stroke(pen, centre.subtract(right), centre.add(up), width, color);
    }

    /**
     * Chevrons crawling along the dock's depth, faded in and out at its ends.
     */
    private static void chevrons(LightStrokes.Pen pen, PlotGeometry.Frame frame, double radius, double depth,
            double time, double width, int colour, double peak) {
        // Chevrons are at least 4 blocks apart and at least 1 block in size.
        double gap = Math.max(4.0, depth / 5.0);
        double size = Math.max(1.0, radius * 0.35);
        // Z shrinks as time grows, so the chevrons move toward the mouth at the beam's speed.
        double march = (time * 0.08) % gap;
        // The loop stops before the point comes within one chevron size of the mark at depth 2. If
        // the depth is at most 2 + size, no chevrons are drawn.
        for (double z = depth - march; z > 2.0 + size; z -= gap) {
            // Fade ramps over one gap at each end. With depth 30, gap 6 and size 1: z = 30 gives
            // 0, z = 24 gives 1, z = 6 gives 0.5.
            double fade = Math.min(1.0, Math.min((depth - z) / gap, (z - 2.0 - size) / gap));
            arrowhead(pen, frame, -z, size, width, LightStrokes.argb(colour, peak * Math.max(0, fade)));
        }
    }

    /** A hollow arrowhead whose point is at the given depth down the axis. */
    private static void arrowhead(LightStrokes.Pen pen, PlotGeometry.Frame frame, double z, double size,
            double width, int color) {
        Vec3 tip = frame.world(0, 0, z);
        // The arms spread 0.7 × size off the axis and reach back size along it. A positive z
        // points outward; the negative z used by the chevrons points toward the mouth.
        Vec3 left = frame.world(size * 0.7, 0, z - size);
        Vec3 right = frame.world(-size * 0.7, 0, z - size);
        Vec3 up = frame.world(0, size * 0.7, z - size);
        Vec3 down = frame.world(0, -size * 0.7, z - size);
        LightStrokes.stroke(pen, tip, left, width, color);
        LightStrokes.stroke(pen, tip, right, width, color);
        LightStrokes.stroke(pen, tip, up, width, color);
        LightStrokes.stroke(pen, tip, down, width, color);
    }

    /** The same aperture moved along its axis. */
    private static PlotGeometry.Frame translate(PlotGeometry.Frame frame, double along) {
        // Only the centre moves; normal, up and right are kept, so rings drawn on the result stay
        // parallel.
        return new PlotGeometry.Frame(frame.world(0, 0, along), frame.normal(), frame.up(), frame.right());
    }
}
