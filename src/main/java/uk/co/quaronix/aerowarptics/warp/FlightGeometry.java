/*
 * Derives one ship's warp dimensions and timing from its box size, orientation and heading. `of`
 * measures the oriented box along the flattened bow, across it and vertically. It turns the
 * cross-section into hull and rift radii and adds a margin to the length to get the transit run.
 * `transitTicks` and `emergeDistance` are also used by FleetPassage, so single ships and fleets
 * follow the same rules.
 */
package uk.co.quaronix.aerowarptics.warp;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record FlightGeometry(
        double hullSpan,
        double crossSpan,
        double height,
        double hullRadius,
        double riftRadius,
        double transitRun,
        int transitTicks,
        double emergeDistance
) {

    public static final double TRANSIT_MARGIN = 4.0;
    public static final double MINIMUM_HULL_RADIUS = 4.0;

    public static FlightGeometry of(double sizeX, double sizeY, double sizeZ, Quaterniondc orientation,
                                    Vector3dc bow, double riftRadiusFactor, int transitTicks, int emergeTicks,
                                    double emergeDistanceFactor) {
        Vector3d along = horizontal(bow);
        Vector3d across = new Vector3d(-along.z, 0, along.x);
        Vector3d up = new Vector3d(0, 1, 0);

        // Example: an unrotated 3 by 4 by 5 box measured along (0, 0, -1) gives a hull span of 5.
        double hullSpan = extentAlong(sizeX, sizeY, sizeZ, orientation, along);
        double crossSpan = extentAlong(sizeX, sizeY, sizeZ, orientation, across);
        double height = extentAlong(sizeX, sizeY, sizeZ, orientation, up);
        // Half the cross-section diagonal, at least 4. A ship 6 wide and 8 high gives hypot 10, so
        // radius 5.
        double hullRadius = Math.max(MINIMUM_HULL_RADIUS, Math.hypot(crossSpan, height) * 0.5);
        double riftRadius = hullRadius * riftRadiusFactor;
        double transitRun = hullSpan + TRANSIT_MARGIN;
        int ticks = transitTicks(transitTicks);
        return new FlightGeometry(hullSpan, crossSpan, height, hullRadius, riftRadius, transitRun, ticks,
                emergeDistance(hullSpan, transitRun, ticks, emergeTicks, emergeDistanceFactor));
    }

    public static int transitTicks(int configured) {
        return Math.max(5, configured);
    }

    public static double emergeDistance(double hullSpan, double transitRun, int transitTicks,
                                        int emergeTicks, double emergeDistanceFactor) {
        double passage = transitRun / Math.max(1, transitTicks);
        // Settle is passage speed times emerge ticks halved, which equals the distance covered
        // slowing evenly to rest. Example: hull 20 and run 24 over 12 ticks give 2 per tick, and
        // 10 emerge ticks give settle 10. With factor 1.5 the result is max(8, 30, 34) = 34.
        double settle = passage * Math.max(1, emergeTicks) * 0.5;
        return Math.max(8.0,
                Math.max(hullSpan * emergeDistanceFactor, transitRun + settle));
    }

    public FlightGeometry flownWith(double transitRun, int transitTicks, double emergeDistance) {
        return new FlightGeometry(hullSpan, crossSpan, height, hullRadius, riftRadius,
                transitRun, transitTicks, emergeDistance);
    }

    public static double extentAlong(double sizeX, double sizeY, double sizeZ, Quaterniondc orientation,
                                      Vector3dc direction) {
        Vector3d axisX = orientation.transform(new Vector3d(1, 0, 0));
        Vector3d axisY = orientation.transform(new Vector3d(0, 1, 0));
        Vector3d axisZ = orientation.transform(new Vector3d(0, 0, 1));
        // Summing each box axis's size times its alignment with the direction gives the box's
        // width projected onto that direction. A 90 degree turn about Y swaps the X and Z sizes.
        return Math.abs(sizeX) * Math.abs(axisX.dot(direction))
                + Math.abs(sizeY) * Math.abs(axisY.dot(direction))
                + Math.abs(sizeZ) * Math.abs(axisZ.dot(direction));
    }

    public double apertureMargin() {
        return Math.max(0, riftRadius - hullRadius);
    }

    public double passageSpeed() {
        return transitRun / transitTicks;
    }

    static Vector3d horizontal(Vector3dc bow) {
        Vector3d flat = new Vector3d(bow.x(), 0, bow.z());
        // A bow with no horizontal part falls back to (0, 0, -1), so the result is always a
        // horizontal unit vector.
        if (flat.lengthSquared() < 1.0e-12) return new Vector3d(0, 0, -1);
        return flat.normalize();
    }
}
