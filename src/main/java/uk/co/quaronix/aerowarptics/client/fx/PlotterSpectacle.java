/*
 * Draws the rift plotter's animated light for one frame. It reads the plotter's state, geometry
 * and colours, asks PlotterChoreography for each effect's strength at the current tick, and emits
 * strokes, discs, rings, bands and bolts through LightStrokes. The same call runs once per pen
 * layer. BODY gets wide, faint shapes and returns early; the other drawn layers get the crisp
 * beam, helix, gathering rings, arcs, flash, shock and tethers. Crack and tether seeds are
 * bucketed by time, so the lightning changes shape in steps rather than every frame.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.plotter.PlotterChoreography;
import uk.co.quaronix.aerowarptics.plotter.PlotterState;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;

/**
 * The plotter's light, built from {@link LightStrokes}: the beam from the focus to the star,
 * the star itself, gathering rings, cracks, the flash, the shock band, the tethers and
 * short-lived arcs. Nothing is drawn while the plotter is idle, nor on the THROUGH and SHADE
 * layers.
 */
@OnlyIn(Dist.CLIENT)
final class PlotterSpectacle {
    /**
     * Arcs fade linearly over this many time units from birth and are skipped afterwards; an arc
     * aged 2 draws at alpha 1 - 2/5 = 0.6.
     */
    static final int ARC_LIFE = 5;
    private static final int WHITE = 0xFFFFFF;
    /**
     * Number of crack forks, spread over equal slots around the star before noise shifts each one.
     */
    private static final int CRACKS = 11;
    /**
     * Number of tether anchors, placed a quarter turn apart on the circle.
     */
    private static final int TETHERS = 4;

    /** A lightning arc from the focus to a point, with the time it was born. */
    record Arc(int seed, Vec3 to, double born) {}

    private PlotterSpectacle() {
    }

    /** Draws the whole plotter visual for one rendered frame. */
    static void draw(LightStrokes.Pen pen, RiftPlotterBlockEntity plotter, double ticks, double time,
                     double spin, List<Arc> arcs) {
        PlotterState state = plotter.state();
        if (state == PlotterState.IDLE || pen.layer == LightStrokes.Layer.THROUGH
                || pen.layer == LightStrokes.Layer.SHADE) {
            return;
        }
        // While REACHING, charge counts as full, so every curve below is evaluated as if charging
        // had finished.
        double charged = state == PlotterState.REACHING ? 1.0 : plotter.charged();
        PlotGeometry.Frame entry = plotter.entryFrame();
        double radius = plotter.plot().radius();
        // The beam runs from this focus to the entry frame's centre, which is where the star is
        // drawn.
        Vec3 ball = PlotGeometry.focus(plotter.getBlockPos(), plotter.plot());
        Vec3 star = entry.centre();
        int cold = plotter.riftColour();
        int hot = plotter.riftAccent();
        // Whitened version of the rift colour, mixed toward white by 0.55, used for the brightest
        // parts.
        int core = LightStrokes.mix(cold, WHITE, 0.55);

        // Each value below is a strength, or for reach and shock a distance scaled by the plot
        // radius; an effect is drawn only while its value is above zero.
        double beam = PlotterChoreography.beam(state, charged, ticks);
        double reach = PlotterChoreography.star(state, charged, ticks) * radius;
        double drift = PlotterChoreography.starGlow(state, charged, ticks);
        double gather = PlotterChoreography.gather(state, charged, ticks);
        double cracks = PlotterChoreography.cracks(state, ticks);
        double crackle = PlotterChoreography.crackGlow(state, ticks);
        double flash = PlotterChoreography.flash(state, ticks);
        double shock = PlotterChoreography.shock(state, ticks) * radius;
        double shockAlpha = PlotterChoreography.shockGlow(state, ticks);
        double drape = PlotterChoreography.tethers(state, ticks);
        // The product of two sines at unrelated speeds wobbles irregularly; 0.9 + 0.1 times a
        // value in -1..1 keeps flicker within 0.8..1.0.
        double flicker = 0.9 + 0.1 * Math.sin(time * 1.7) * Math.sin(time * 0.53);

        // The BODY pass draws only these broad versions and returns, so nothing further down
        // reaches it.
        if (pen.layer == LightStrokes.Layer.BODY) {
            if (beam > 0.0) {
                // Width grows from 2.0 with beam (4.0 at beam 0.5). The focus end stays fainter
                // (0.35) than the star end (0.65).
                LightStrokes.stroke(pen, ball, star, LightStrokes.width(pen, ball, 2.0 + 4.0 * beam),
                    LightStrokes.width(pen, star, 2.0 + 4.0 * beam),
                    LightStrokes.argb(cold, 0.35 * beam), LightStrokes.argb(cold, 0.65 * beam));
            }
            if (drift > 0.0) {
                LightStrokes.disc(pen, star, 0.0, reach,
                    LightStrokes.argb(core, 0.85 * drift * flicker), LightStrokes.argb(cold, 0.0));
            }
            if (cracks > 0.0 && crackle > 0.0) {
                cracks(pen, entry, radius, cracks, time, 3.0, LightStrokes.argb(cold, 0.8 * crackle));
            }
            if (shock > 0.0) {
                // The band's inner edge trails the front by 0.6 radius, clamped at zero; with
                // shock at 0.3 radius the band covers 0 to 0.3 radius.
                LightStrokes.band(pen, entry, Math.max(0.0, shock - radius * 0.6), shock,
                    LightStrokes.argb(cold, 0.0), LightStrokes.argb(cold, 0.5 * shockAlpha));
            }
            if (flash > 0.0) {
                LightStrokes.disc(pen, star, 0.0, radius * 2.4,
                    LightStrokes.argb(WHITE, 0.6 * flash), LightStrokes.argb(cold, 0.0));
            }
            if (drape > 0) {
                tethers(pen, entry, radius, ball, spin, time, 2.5, LightStrokes.argb(cold, 0.45 * drape));
            }
            return;
        }
        if (beam > 0.0) {
            // Thickness at the star end is the larger of 0.3 and 1.2 times the star's reach, so
            // reach 0.5 gives 0.6.
            double through = Math.max(0.3, reach * 1.2);
            LightStrokes.stroke(pen, ball, star, 0.2 + 0.3 * beam, through,
                LightStrokes.argb(cold, 0.3 * beam), LightStrokes.argb(cold, 0.45 * beam));
            // A thin, near-opaque core line laid over the wider glow stroke.
            LightStrokes.stroke(pen, ball, star, 0.05 + 0.1 * beam, 0.08 + 0.12 * beam,
                LightStrokes.argb(core, 0.95 * beam * flicker), LightStrokes.argb(core, 0.95 * beam * flicker));
            helix(pen, ball, star, beam, time, LightStrokes.argb(hot, 0.6 * beam));
        }
        if (drift > 0.0) {
            LightStrokes.disc(pen, star, 0.0, reach * 2.4,
                LightStrokes.argb(core, drift * flicker), LightStrokes.argb(cold, 0.0));
            LightStrokes.disc(pen, star, 0.0, reach * 0.55,
                LightStrokes.argb(WHITE, drift), LightStrokes.argb(core, 0.6 * drift));
        }
        if (gather > 0.0) {
            // One gather period is the time a ring takes to travel inward; the three rings are
            // offset by a third of a period each.
            double tick = PlotterChoreography.gatherPeriod(charged);
            for (int i = 0; i < 3; i++) {
                double phase = ((time / tick) + i / 3.0) % 1.0;
                // As phase goes from 0 to 1, a ring shrinks from 1.8 radius to zero while
                // sin(pi*phase) fades it in and out; at phase 0.25 it sits at 1.35 radius with
                // alpha about 0.57 times gather.
                double distance = radius * 1.8 * (1.0 - phase);
                double alpha = gather * Math.sin(Math.PI * phase) * 0.8;
                // Rings never draw smaller than the star's reach, so they stop at its edge.
                LightStrokes.ring(pen, entry, Math.max(reach, distance), 2.5,
                    LightStrokes.argb(hot, alpha));
            }
        }
        if (cracks > 0.0 && crackle > 0.0) {
            cracks(pen, entry, radius, cracks, time, 3.5, LightStrokes.argb(core, crackle));
            LightStrokes.ring(pen, entry, radius, 3.0, LightStrokes.argb(cold, 0.6 * crackle * cracks));
        }
        for (Arc arc : arcs) {
            double age = time - arc.born();
            // This skips arcs that are not yet born or older than ARC_LIFE; the list itself is not
            // pruned here.
            if (age < 0.0 || age > ARC_LIFE) continue;
            double alpha = 1.0 - age / ARC_LIFE;
            // Jitter is 0.08 per block of arc length, capped at 0.8, so any arc longer than 10
            // blocks gets the full cap.
            LightStrokes.bolt(pen, ball, arc.to(), arc.seed(),
                Math.min(0.8, ball.distanceTo(arc.to()) * 0.08), 2.5, LightStrokes.argb(core, alpha));
        }
        if (flash > 0.0) {
            LightStrokes.disc(pen, star, 0.0, radius * 3.2, LightStrokes.argb(WHITE, flash),
                LightStrokes.argb(cold, 0.0));
        }
        if (shock > 0.0) {
            LightStrokes.band(pen, entry, Math.max(0.0, shock - radius * 0.5), shock,
                LightStrokes.argb(cold, 0.0), LightStrokes.argb(hot, 0.8 * shockAlpha));
            LightStrokes.ring(pen, entry, shock, 4.0, LightStrokes.argb(core, 0.8 * shockAlpha));
        }
        if (drape > 0) {
            tethers(pen, entry, radius, ball, spin, time, 3.0, LightStrokes.argb(core, 0.7 * drape * flicker));
            for (int anchor = 0; anchor < TETHERS; anchor++) {
                // Each anchor gets a glow disc that grows with the plot: 0.5 + 0.06 radius, or 1.1
                // at radius 10.
                LightStrokes.disc(pen, anchor(entry, radius, spin, anchor), 0.0, 0.5 + radius * 0.06,
                    LightStrokes.argb(core, 0.8 * drape), LightStrokes.argb(cold, 0.0));
            }
        }
    }

    /** A three-strand helix wound around the beam from the focus to the star. */
    private static void helix(LightStrokes.Pen pen, Vec3 from, Vec3 to, double beam, double time, int argb) {
        Vec3 along = to.subtract(from);
        double distance = along.length();
        // A beam of near-zero length has no direction to wind around.
        if (distance < 0.001) return;
        // Crossing with world up gives a perpendicular. For a vertical beam that cross product
        // vanishes, so the x axis stands in.
        Vec3 axis = along.cross(new Vec3(0, 1, 0));
        if (axis.lengthSqr() < 1.0E-9) axis = new Vec3(1, 0, 0);
        axis = axis.normalize();
        // Completes a pair of perpendicular unit axes around the beam for the cos/sin circle.
        Vec3 bitangent = along.cross(axis).normalize();
        int segments = 28;
        for (int strand = 0; strand < 3; strand++) {
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                double f = i / (double) segments;
                // Winds 1.3 radians per block of beam length, drifts slowly with time, and sets
                // the three strands 120 degrees apart.
                double angle = f * distance * 1.3 + time * 0.25 + strand * Math.PI * 2.0 / 3.0;
                // sin(pi*f) pinches the helix to nothing at both ends and makes it widest midway
                // along the beam.
                double radius = (0.12 + 0.3 * beam) * Math.sin(Math.PI * f);
                Vec3 point = from.add(along.scale(f))
                    .add(axis.scale(Math.cos(angle) * radius))
                    .add(bitangent.scale(Math.sin(angle) * radius));
                // The first point of each strand only seeds previous; each later point closes one
                // segment.
                if (previous != null) {
                    LightStrokes.stroke(pen, previous, point, 1.8, argb);
                }
                previous = point;
            }
        }
    }

    /** Forks of lightning from the star outwards across the entry plane. */
    private static void cracks(LightStrokes.Pen pen, PlotGeometry.Frame entry, double radius,
                               double reach, double time, double pixels, int argb) {
        // Time is bucketed into 3-unit steps. Adding the bucket to the seed re-rolls each bolt's
        // zigzag per step, while angles and lengths stay fixed.
        int crackle = (int) (time / 3.0);
        Vec3 star = entry.centre();
        for (int i = 0; i < CRACKS; i++) {
            // The seed comes from the star's position, so the crack layout is stable for one
            // plotter. The i * 7919 offset gives each fork its own noise.
            int seed = RiftShatter.seedFor(star.x, star.y, star.z) + i * 7919;
            // Fork i sits in slot i of CRACKS equal slots, pushed along by noise scaled to 0.6 of
            // a slot.
            double angle = Math.TAU * (i + RiftShatter.noise(seed, 0) * 0.6) / CRACKS;
            // Fork length is radius times reach, scaled by 0.7 plus 0.3 times the noise.
            double distance = radius * reach * (0.7 + 0.3 * RiftShatter.noise(seed, 1));
            // A zero third coordinate keeps every fork end on the entry plane.
            Vec3 end = entry.world(Math.cos(angle) * distance, Math.sin(angle) * distance, 0.0);
            LightStrokes.bolt(pen, star, end, seed + crackle * 31, distance * 0.1, pixels, argb);
        }
    }

    /** Lightning from the focus to the circle's spinning anchors. */
    private static void tethers(LightStrokes.Pen pen, PlotGeometry.Frame entry, double radius,
                                Vec3 focus, double spin, double time, double pixels, int argb) {
        // Tether bolts re-roll every 2 time units, and each anchor gets its own seed offset.
        int crackle = (int) (time / 2.0);
        for (int anchor = 0; anchor < TETHERS; anchor++) {
            Vec3 point = anchor(entry, radius, spin, anchor);
            // Jitter is 0.03 per block from focus to anchor, capped at 0.5.
            LightStrokes.bolt(pen, focus, point, crackle * 17 + anchor * 101,
                Math.min(0.5, focus.distanceTo(point) * 0.03), pixels, argb);
        }
    }

    /** One world-space anchor on the circle, advancing with the spin. */
    private static Vec3 anchor(PlotGeometry.Frame entry, double radius, double spin, int anchor) {
        // Anchors turn at a quarter of the spin rate. With spin 0, anchor 1 sits at angle pi/2,
        // which is (0, radius) in the frame's plane.
        double angle = spin * 0.25 + Math.TAU * anchor / TETHERS;
        return entry.world(Math.cos(angle) * radius, Math.sin(angle) * radius, 0.0);
    }
}
