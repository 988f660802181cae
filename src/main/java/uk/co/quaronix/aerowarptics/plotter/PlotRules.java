package uk.co.quaronix.aerowarptics.plotter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The acceptance and abort rules, with every fact they are written against taken as a parameter.
 */
public final class PlotRules {

    /** Rings and spokes per ring at which a disc is sampled for burial. */
    private static final int RINGS = 3;
    /**
     * samples therefore returns 1 + RINGS * SPOKES points, 25 with these values.
     */
    private static final int SPOKES = 8;

    private PlotRules() {}

    /** The facts {@link #preflight} gates on. */
    public record Situation(boolean enabled, boolean busy, boolean targetSet, boolean turning, boolean insideBorder,
                            double exitY, int minBuildHeight, int maxBuildHeight) {
    }

    /**
     * The first reason a plot cannot start, checked in order, or {@link PlotFailure#NONE}.
     */
    public static PlotFailure preflight(Situation at) {
        if (!at.enabled()) {
            return PlotFailure.DISABLED;
        }
        if (at.busy()) {
            return PlotFailure.BUSY;
        }
        if (!at.targetSet()) {
            return PlotFailure.NO_TARGET;
        }
        if (!at.turning()) {
            return PlotFailure.NOT_TURNING;
        }
        // The checks run in order and the first failure wins. A plotter that is both disabled and
        // busy reports DISABLED.
        return outside(at.insideBorder(), at.exitY(), at.minBuildHeight(), at.maxBuildHeight())
                ? PlotFailure.OUTSIDE_WORLD : PlotFailure.NONE;
    }

    /** Whether the exit lies outside the world border or the build height. */
    public static boolean outside(boolean insideBorder, double exitY, int minBuildHeight, int maxBuildHeight) {
        // The negated comparisons make a NaN height count as outside. The lower bound is inclusive
        // and the upper bound exclusive.
        return !insideBorder || !(exitY >= minBuildHeight) || !(exitY < maxBuildHeight);
    }

    /**
     * The far-end checks, in order: world bounds, then exit burial, then entry burial.
     */
    public static PlotFailure farEnd(boolean insideBorder, double exitY, int minBuildHeight, int maxBuildHeight,
                                     boolean exitBuried, boolean entryBuried) {
        if (outside(insideBorder, exitY, minBuildHeight, maxBuildHeight)) {
            return PlotFailure.OUTSIDE_WORLD;
        }
        if (exitBuried) {
            return PlotFailure.EXIT_BURIED;
        }
        return entryBuried ? PlotFailure.ENTRY_BURIED : PlotFailure.NONE;
    }

    /** Whether more than half of the sampled points are solid; never when nothing was sampled. */
    public static boolean buried(int solid, int sampled) {
        // The test is strictly more than half, so a tie such as 4 of 8 is not buried.
        return sampled > 0 && solid * 2 > sampled;
    }

    /**
     * The world-space points a disc is sampled at: its centre and staggered rings of spokes.
     */
    public static List<Vec3> samples(PlotGeometry.Frame frame, double radius) {
        List<Vec3> points = new ArrayList<>(1 + RINGS * SPOKES);
        points.add(frame.centre());
        for (int ring = 1; ring <= RINGS; ring++) {
            // the outermost ring stays inside the rim
            double out = radius * ring / (RINGS + 0.5);
            for (int spoke = 0; spoke < SPOKES; spoke++) {
                // odd rings are turned half a spoke against even ones
                double angle = 2 * Math.PI * (spoke + ring % 2 * 0.5) / SPOKES;
                // A transit distance of 0 keeps every sample on the plane itself.
                points.add(frame.world(Math.cos(angle) * out, Math.sin(angle) * out, 0));
            }
        }
        return points;
    }
}
