package uk.co.quaronix.aerowarptics.berth;

import org.joml.Quaterniondc;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.warp.FlightGeometry;

/**
 * Whether a ship fits in a berth, judged by the hull's extents along the berth's three axes
 * against the berth's length, width and height.
 */
public final class BerthFit {
    //  Tolerance for rounding in the size comparisons.
    private static final double EPSILON = 1e-6;

    private BerthFit() {}

    /** The hull's extents along the berth's facing, across it, and upwards. */
    public record Sitting(double along, double across, double up) {}

    /** Lays a hull of these sizes, at this attitude, in the berth's frame. */
    public static Sitting sitting(double sx, double sy, double sz, Quaterniondc orientation,
                                  BerthBox box) {
        return new Sitting(
                FlightGeometry.extentAlong(sx, sy, sz, orientation, box.facing()),
                FlightGeometry.extentAlong(sx, sy, sz, orientation, box.across()),
                FlightGeometry.extentAlong(sx, sy, sz, orientation, new Vector3d(0, 1, 0))
        );
    }

    /** Does a sitting fit the berth with {@code clearance} to spare on every face. */
    public static boolean fits(Sitting sitting, BerthBox box, double clearance) {
        // Clearance is needed on both faces of each axis, and a negative clearance counts as 0.
        // For example, an 18-long hull with clearance 1 needs a length of at least 20.
        double spare = Math.max(0, clearance) * 2;
        return sitting.along()  + spare <= box.length() + EPSILON
                && sitting.across() + spare <= box.width()  + EPSILON
                && sitting.up()     + spare <= box.height() + EPSILON;
    }

    /** {@link #fits} for a hull of these sizes at this attitude. */
    public static boolean fits(double sizeX, double sizeY, double sizeZ, Quaterniondc orientation,
                               BerthBox box, double clearance) {
        return fits(sitting(sizeX, sizeY, sizeZ, orientation, box), box, clearance);
    }
}
