package uk.co.quaronix.aerowarptics.detector;

/** How loud an arrival is at a detector: by the distance to the arrival's box, within the range. */
public final class WaveReach {
    private WaveReach() {}

    /** Straight-line distance from a point to a box; 0 inside it. */
    public static double distanceToBox(double x, double y, double z, double minX, double minY, double minZ,
                                       double maxX, double maxY, double maxZ) {
        double dx = Math.max(0, Math.max(minX - x, x - maxX));
        double dy = Math.max(0, Math.max(minY - y, y - maxY));
        double dz = Math.max(0, Math.max(minZ - z, z - maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** 15 at the detector, falling evenly to 1 at the edge of its range; 0 beyond it. */
    public static int strength(double distance, int range) {
        if (!(distance <= range) || range <= 0) return 0;
        return Math.max(1, 15 - (int) Math.floor(distance / range * 14));
    }
}
