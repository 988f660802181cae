/*
 * Plane (x, z) geometry for pushing a point out of circular fields. `deflect` handles one circle:
 * it stops a straight path at the rim, or else pushes the point out radially. `settle` repeats
 * that against the nearest holding circle, grown by a clearance, for up to MOST_TURNS turns. It
 * then falls back to walking outward from the centroid of the circles that turned it. `standing`
 * and `met` scale a field's strength by storm thinning and penetration.
 */
package uk.co.quaronix.aerowarptics.ward;

import java.util.ArrayList;
import java.util.List;

public final class WardField {

    public static final int MOST_TURNS = 8;

    private static final double EDGE = 1.0e-6;

    private WardField() {
    }

    public record Point(double x, double z) {
        public double distanceTo(Point other) {
            return Math.hypot(x - other.x, z - other.z);
        }
    }

    public record Circle(double x, double z, double radius) {

        /**
         * Strict inequality, so a point exactly on the rim is outside, and a zero or negative
         * radius holds nothing.
         */
        public boolean contains(double px, double pz) {
            double dx = px - x;
            double dz = pz - z;
            return radius > 0 && dx * dx + dz * dz < radius * radius;
        }

        public boolean contains(Point point) {
            return contains(point.x(), point.z());
        }
    }

    /**
     * `turnedBy` holds indexes into the list given to `settle`, in first-hit order without
     * repeats. `settled` is false only for the final fallback point.
     */
    public record Turned(Point at, List<Integer> turnedBy, boolean settled) {

        public boolean moved() {
            return !turnedBy.isEmpty();
        }
    }

    /**
     * A negative setting counts as 0; set 10 in a storm with thinning 0.3 gives 3.
     */
    public static double standing(double set, boolean storm, double thinning) {
        return Math.max(0.0, set) * (storm ? clamp01(thinning) : 1.0);
    }

    public static double met(double standing, double penetration) {
        // Penetration 0.25 leaves 75% of the standing strength; penetration 1 or more leaves
        // nothing.
        return Math.max(0.0, standing) * (1.0 - clamp01(penetration));
    }

    /**
     * A target not held by the circle is returned unchanged. Otherwise the result lies on the rim
     * grown by `clearance`.
     */
    public static Point deflect(Circle field, Point from, Point target, double clearance) {
        if (!field.contains(target)) return target;
        double reach = field.radius() + Math.max(0.0, clearance);

        // Coming from outside: stop where the straight path first meets the grown rim.
        if (from != null) {
            double fx = from.x() - field.x();
            double fz = from.z() - field.z();
            double dx = target.x() - from.x();
            double dz = target.z() - from.z();
            double a = dx * dx + dz * dz;
            boolean outside = fx * fx + fz * fz > reach * reach;
            if (outside && a > 1e-9) {
                double b = 2.0 * (fx * dx + fz * dz);
                double c = fx * fx + fz * fz - reach * reach;
                double discriminant = b * b - 4.0 * a * c;
                if (discriminant >= 0.0) {
                    // The smaller root of |f + t·d|² = reach² is the entry point. With centre
                    // (0,0), reach 10, `from` (-20,0) and target (0,0): a 400, b -800, c 300,
                    // discriminant 160000, so t = 0.5 and the result is (-10,0).
                    double t = (-b - Math.sqrt(discriminant)) / (2.0 * a);
                    if (t >= 0.0 && t <= 1.0) {
                        return new Point(from.x() + dx * t, from.z() + dz * t);
                    }
                }
            }
        }
        // Reached when there is no usable `from`, `from` is already within the grown rim, the path
        // has zero length, or the entry falls outside the segment.
        return radial(field, target, from, reach);
    }

    /**
     * Projects the target out from the centre to distance `reach`. A target at the centre takes
     * its direction from `from`, and failing that uses +x.
     */
    private static Point radial(Circle field, Point target, Point from, double reach) {
        double dx = target.x() - field.x();
        double dz = target.z() - field.z();
        double length = Math.hypot(dx, dz);
        if (length < EDGE && from != null) {
            dx = from.x() - field.x();
            dz = from.z() - field.z();
            length = Math.hypot(dx, dz);
        }
        if (length < EDGE) {
            dx = 1.0; dz = 0.0; length = 1.0;
        }
        return new Point(field.x() + dx / length * reach, field.z() + dz / length * reach);
    }

    public static Turned settle(List<Circle> fields, Point from, Point target, double clearance) {
        // This check uses the ungrown fields, so a target held only by the clearance margin comes
        // back unchanged.
        if (nearestHolding(fields, target) < 0) {
            return new Turned(target, List.of(), true);
        }

        double margin = Math.max(0.0, clearance);
        List<Circle> grown = new ArrayList<>(fields.size());
        for (Circle field : fields) {
            // Circles with no radius are kept as they are, so indexes still match `fields`.
            grown.add(field.radius() > 0 ? new Circle(field.x(), field.z(), field.radius() + margin) : field);
        }

        Point at = target;
        List<Integer> turnedBy = new ArrayList<>();
        for (int turn = 0; turn < MOST_TURNS; turn++) {
            int nearest = nearestHolding(grown, at);
            if (nearest < 0) return new Turned(at, List.copyOf(turnedBy), true);

            // Pushes just past the grown rim, by EDGE, so the same circle does not hold the point
            // again. Moving out of one circle can land the point in another, hence the repeated
            // turns.
            at = deflect(grown.get(nearest), from, at, EDGE);
            if (!turnedBy.contains(nearest)) {
                turnedBy.add(nearest);
            }
        }

        if (nearestHolding(grown, at) < 0) {
            return new Turned(at, List.copyOf(turnedBy), true);
        }

        // Still trapped: walk outwards from the centre of the fields that turned it.
        double mx = 0.0;
        double mz = 0.0;
        for (int index : turnedBy) {
            mx += fields.get(index).x() / turnedBy.size();
            mz += fields.get(index).z() / turnedBy.size();
        }
        double dx = at.x() - mx;
        double dz = at.z() - mz;
        double length = Math.hypot(dx, dz);
        if (length < EDGE) {
            dx = 1.0; dz = 0.0; length = 1.0;
        }

        // Every grown circle lies within `furthest` of the centroid.
        double furthest = 0.0;
        for (Circle field : grown) {
            furthest = Math.max(furthest, Math.hypot(field.x() - mx, field.z() - mz) + field.radius());
        }

        // Probes along the ray from the centroid through the current point, one unit at a time.
        for (double out = 0.0; out <= furthest + 1.0; out += 1.0) {
            Point walked = new Point(mx + dx / length * out, mz + dz / length * out);
            if (nearestHolding(grown, walked) < 0) {
                return new Turned(walked, List.copyOf(turnedBy), true);
            }
        }

        // Strictly beyond every grown rim, since no circle reaches past `furthest`.
        return new Turned(new Point(mx + dx / length * (furthest + 1.0),
                mz + dz / length * (furthest + 1.0)),
                List.copyOf(turnedBy), false);
    }

    /**
     * Returns the index of the holding field whose centre is closest, or -1 when none holds the
     * point. Ties keep the lower index.
     */
    public static int nearestHolding(List<Circle> fields, Point at) {
        int nearest = -1;
        double best = Double.MAX_VALUE;
        for (int index = 0; index < fields.size(); index++) {
            Circle field = fields.get(index);
            if (!field.contains(at)) continue;
            double distance = Math.hypot(at.x() - field.x(), at.z() - field.z());
            if (distance < best) {
                best = distance;
                nearest = index;
            }
        }
        return nearest;
    }

    public static boolean inside(List<Circle> fields, double x, double z) {
        for (Circle field : fields) {
            if (field.contains(x, z)) return true;
        }
        return false;
    }

    /**
     * Walks a circle whose radius is the distance from the centre to `first`, not the field's
     * radius. It alternates sides: -1 step, +1 step, -2, +2, and so on, giving 2·steps points. For
     * example, 20 degrees and 4 steps give offsets from ±20 to ±80 degrees.
     */
    public static List<Point> rimWalk(Circle field, Point first, double stepDegrees, int steps) {
        double dx = first.x() - field.x();
        double dz = first.z() - field.z();
        double reach = Math.hypot(dx, dz);
        double angle = Math.atan2(dz, dx);
        List<Point> out = new ArrayList<>(steps * 2);
        for (int step = 1; step <= steps; step++) {
            for (int side = -1; side <= 1; side += 2) {
                double at = angle + side * Math.toRadians(stepDegrees) * step;
                out.add(new Point(field.x() + Math.cos(at) * reach, field.z() + Math.sin(at) * reach));
            }
        }
        return out;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
