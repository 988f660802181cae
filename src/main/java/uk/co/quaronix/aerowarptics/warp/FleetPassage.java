/*
 * Plans one shared warp passage for a group of hulls flying together. `of` flattens the bow into a
 * horizontal heading and measures the group's length along it. It derives shared transit and
 * emergence timing through FlightGeometry and fits an elliptical entry rift ahead of the foremost
 * hull. `arriving` later returns a copy that adds an exit rift fitted to the resting hulls and a
 * start tick. `aperture` fits both rifts, and `inside` tests points against a fitted rift.
 */
package uk.co.quaronix.aerowarptics.warp;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FleetPassage(
        Vector3d heading,
        double span,
        double transitRun,
        int transitTicks,
        int corridorTicks,
        int emergeTicks,
        double emergeDistance,
        double approach,
        WarpFlight.Rift entry,
        @Nullable WarpFlight.Rift exit,
        long startTick
) {

    public static final int START_DELAY_TICKS = 10;

    /**
     * Rim points tested on each hull's circle when sizing an ellipse. 72 puts them 5 degrees
     * apart, so a rim can bulge slightly past the fit between samples.
     */
    private static final int RIM_SAMPLES = 72;
    /**
     * Each hull's rift radius is grown by 0.2 percent plus one block before fitting, so radius 10
     * becomes 11.02.
     */
    private static final double FIT_PAD = 1.0;
    private static final double FIT_PAD_FRACTION = 0.002;
    /**
     * The aspect is 10 raised to an exponent in this range, so the ellipse may be from about 0.032
     * to 31.6 times as tall as it is wide.
     */
    private static final double MIN_ASPECT_EXPONENT = -1.5;
    private static final double MAX_ASPECT_EXPONENT = 1.5;
    /**
     * The coarse pass tries 61 exponents 0.05 apart. The fine pass tries 41 exponents 0.0025
     * apart, spanning one coarse step either side of the coarse best.
     */
    private static final int COARSE_STEPS = 60;
    private static final int FINE_STEPS = 40;

    public static FleetPassage of(Vector3dc bow, List<Hull> departing, double lead, double tolerance,
                                  int transitTicks, int corridorTicks, int emergeTicks, double emergeDistanceFactor) {
        // An empty list would leave front at negative and back at positive infinity, so it is
        // refused before any arithmetic.
        if (departing.isEmpty()) throw new IllegalArgumentException("a passage with nobody in it");
        Vector3d heading = FlightGeometry.horizontal(bow);
        // The span runs from the rearmost to the foremost hull end along the heading, plus
        // tolerance at each end; a negative tolerance counts as zero. Example: hulls covering
        // 0..30 and 40..60 with tolerance 2 give 60 + 4 = 64.
        double span = front(heading, departing) - back(heading, departing) + 2 * Math.max(0, tolerance);
        double transitRun = span + FlightGeometry.TRANSIT_MARGIN;
        int ticks = FlightGeometry.transitTicks(transitTicks);
        double emergeDistance = FlightGeometry.emergeDistance(span, transitRun, ticks, emergeTicks, emergeDistanceFactor);
        WarpFlight.Rift entry = aperture(heading, entryPlane(heading, departing, lead), departing);
        return new FleetPassage(heading, span, transitRun, ticks,
                Math.max(1, corridorTicks), Math.max(1, emergeTicks), emergeDistance, lead, entry, null, 0);
    }

    public FleetPassage arriving(List<Hull> resting, long startTick) {
        if (resting.isEmpty()) throw new IllegalArgumentException("a passage with nobody in it");
        return new FleetPassage(heading, span, transitRun, transitTicks, corridorTicks, emergeTicks,
                emergeDistance, approach, entry, aperture(heading, exitPlane(resting), resting), startTick);
    }

    public static double entryPlane(Vector3dc heading, List<Hull> departing, double lead) {
        return front(heading, departing) + lead;
    }

    public double exitPlane(List<Hull> resting) {
        // The exit plane sits emergeDistance behind the foremost resting hull end, then 2 blocks
        // forward. Example: front 100 and emergeDistance 34 give 68.
        return front(heading, resting) - emergeDistance + 2.0;
    }

    public double passageSpeed() {
        return transitRun / transitTicks;
    }

    public FlightGeometry flownBy(FlightGeometry own) {
        // Keeps this hull's own size and radii but substitutes the group's run, ticks and
        // emergence distance, so every member moves on the same timing.
        return own.flownWith(transitRun, transitTicks, emergeDistance);
    }

    static double front(Vector3dc heading, List<Hull> hulls) {
        double front = Double.NEGATIVE_INFINITY;
        for (Hull hull : hulls) front = Math.max(front, hull.centre().dot(heading) + hull.span() * 0.5);
        return front;
    }

    static double back(Vector3dc heading, List<Hull> hulls) {
        double back = Double.POSITIVE_INFINITY;
        for (Hull hull : hulls) back = Math.min(back, hull.centre().dot(heading) - hull.span() * 0.5);
        return back;
    }

    static WarpFlight.Rift aperture(Vector3dc heading, double plane, List<Hull> hulls) {
        Vector3d across = new Vector3d(-heading.z(), 0, heading.x());
        int count = hulls.size();
        double[] u = new double[count];
        double[] v = new double[count];
        double[] r = new double[count];
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY;
        double maxV = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            Hull hull = hulls.get(i);
            u[i] = hull.centre().dot(across);
            v[i] = hull.centre().y();
            r[i] = hull.riftRadius() * (1.0 + FIT_PAD_FRACTION) + FIT_PAD;
            minU = Math.min(minU, u[i] - r[i]);
            maxU = Math.max(maxU, u[i] + r[i]);
            minV = Math.min(minV, v[i] - r[i]);
            maxV = Math.max(maxV, v[i] + r[i]);
        }
        // The ellipse centre is fixed at the middle of the bounding box of all circles; only the
        // aspect is searched.
        double midU = (minU + maxU) * 0.5;
        double midV = (minV + maxV) * 0.5;

        // Search the aspect exponent for the smallest ellipse enclosing every hull, coarse pass then fine pass.
        double bestExponent = 0;
        double bestArea = Double.POSITIVE_INFINITY;
        double step = (MAX_ASPECT_EXPONENT - MIN_ASPECT_EXPONENT) / COARSE_STEPS;
        for (int i = 0; i <= COARSE_STEPS; i++) {
            double exponent = MIN_ASPECT_EXPONENT + step * i;
            double area = area(exponent, midU, midV, u, v, r);
            if (area < bestArea) {
                bestArea = area;
                bestExponent = exponent;
            }
        }
        // Example: a coarse best of 0.25 makes the fine pass cover 0.2 to 0.3, clamped to the
        // search range.
        double from = bestExponent - step;
        double fine = 2 * step / FINE_STEPS;
        for (int i = 0; i <= FINE_STEPS; i++) {
            double exponent = Math.max(MIN_ASPECT_EXPONENT, Math.min(MAX_ASPECT_EXPONENT, from + fine * i));
            double area = area(exponent, midU, midV, u, v, r);
            if (area < bestArea) {
                bestArea = area;
                bestExponent = exponent;
            }
        }

        // Example: a single hull with rift radius 10 ends at exponent 0, aspect 1, a circle of
        // radius 11.02. Any other aspect raises the area.
        double aspect = Math.pow(10.0, bestExponent);
        double width = widthFor(aspect, midU, midV, u, v, r);
        Vector3d centre = new Vector3d(across).mul(midU).add(0, midV, 0).add(new Vector3d(heading).mul(plane));
        return new WarpFlight.Rift(centre, new Vector3d(heading), width, aspect);
    }

    private static double area(double exponent, double midU, double midV,
                               double[] u, double[] v, double[] r) {
        double aspect = Math.pow(10.0, exponent);
        double width = widthFor(aspect, midU, midV, u, v, r);
        return width * width * aspect;
    }

    private static double widthFor(double aspect, double midU, double midV,
                                   double[] u, double[] v, double[] r) {
        double width = 0;
        for (int i = 0; i < u.length; i++) {
            for (int k = 0; k < RIM_SAMPLES; k++) {
                double angle = k * (Math.PI * 2 / RIM_SAMPLES);
                double du = u[i] + r[i] * Math.cos(angle) - midU;
                // Dividing heights by aspect maps an ellipse with horizontal radius w and vertical
                // radius w times aspect onto a circle of radius w. The largest distance over all
                // rim samples is therefore the smallest enclosing w.
                double dv = (v[i] + r[i] * Math.sin(angle) - midV) / aspect;
                width = Math.max(width, Math.hypot(du, dv));
            }
        }
        return width;
    }

    public static boolean inside(WarpFlight.Rift rift, Vector3dc point) {
        // Uses the same frame as aperture. Distance along the normal is ignored, so the point is
        // tested against an infinite elliptical cylinder through the rift.
        Vector3d heading = FlightGeometry.horizontal(rift.normal());
        Vector3d across = new Vector3d(-heading.z, 0, heading.x);
        Vector3d offset = new Vector3d(point).sub(rift.centre());
        double du = offset.dot(across) / rift.radius();
        double dv = offset.y / (rift.radius() * rift.aspect());
        return du * du + dv * dv <= 1.0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // Only X and Z are written; load rebuilds the heading through horizontal(), which
        // normalises it.
        tag.putDouble("HeadingX", heading.x);
        tag.putDouble("HeadingZ", heading.z);
        tag.putDouble("Span", span);
        tag.putDouble("TransitRun", transitRun);
        tag.putInt("TransitTicks", transitTicks);
        tag.putInt("CorridorTicks", corridorTicks);
        tag.putInt("EmergeTicks", emergeTicks);
        tag.putDouble("EmergeDistance", emergeDistance);
        tag.putDouble("Approach", approach);
        tag.put("Entry", entry.save());
        if (exit != null) tag.put("Exit", exit.save());
        tag.putLong("Start", startTick);
        return tag;
    }

    public static @Nullable FleetPassage load(@Nullable CompoundTag tag) {
        // A tag without Entry is read as no passage at all.
        if (tag == null || !tag.contains("Entry")) return null;
        return new FleetPassage(
                FlightGeometry.horizontal(new Vector3d(tag.getDouble("HeadingX"), 0, tag.getDouble("HeadingZ"))),
                tag.getDouble("Span"),
                tag.getDouble("TransitRun"),
                FlightGeometry.transitTicks(tag.getInt("TransitTicks")),
                Math.max(1, tag.getInt("CorridorTicks")),
                Math.max(1, tag.getInt("EmergeTicks")),
                tag.getDouble("EmergeDistance"),
                tag.getDouble("Approach"),
                WarpFlight.Rift.load(tag.getCompound("Entry")),
                tag.contains("Exit") ? WarpFlight.Rift.load(tag.getCompound("Exit")) : null,
                tag.getLong("Start")
        );
    }

    @Nullable
    public WarpFlight.Rift exit() {
        return exit;
    }

    public record Hull(Vector3dc centre, double span, double riftRadius) {

        public Hull at(Vector3dc elsewhere) {
            return new Hull(new Vector3d(elsewhere), span, riftRadius);
        }
    }
}
