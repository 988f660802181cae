package uk.co.quaronix.aerowarptics.berth;

import org.joml.Vector3d;

/**
 * A placed berth in plain terms: an {@code L × W × H} box standing on a floor, turned by a yaw.
 *
 * <p>{@link #yaw} is in degrees: at 0 the berth faces {@code (0, 0, 1)} (south), at 90 it faces
 * {@code (-1, 0, 0)} (west).
 *
 * @param centreX the x of the floor's centre.
 * @param floorY  the height of the floor.
 * @param centreZ the z of the floor's centre.
 * @param length  size along {@link #facing}.
 * @param width   size along {@link #across}.
 * @param height  size from the floor up.
 * @param yaw     the berth's rotation, in degrees.
 */
public record BerthBox(
        double centreX,
        double floorY,
        double centreZ,
        double length,
        double width,
        double height,
        double yaw
) {
    /** The way the berth faces, horizontal and unit length. */
    public Vector3d facing() {
        // Yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0), and yaw 180 gives (0, 0, -1).
        double rad = Math.toRadians(yaw);
        return new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
    }

    /** The other horizontal axis of the berth. */
    public Vector3d across() {
        Vector3d f = facing();
        // Facing turned a quarter in the horizontal plane: a facing of (0, 0, 1) gives across (-1,
        // 0, 0).
        return new Vector3d(-f.z, 0, f.x);
    }

    /** The direction a ship comes in along: {@link #facing}, or against it when stern first. */
    public Vector3d approach(boolean sternFirst) {
        return sternFirst ? facing().negate() : facing();
    }

    public double volume() {
        return length * width * height;
    }

    /** A world point in the berth's frame: across, height above the floor, then along. */
    public Vector3d local(double x, double y, double z) {
        Vector3d f  = facing();
        Vector3d ac = across();
        // Both axes are unit length and at right angles, so projecting onto them is undone exactly
        // by world().
        double   dx = x - centreX;
        double   dz = z - centreZ;
        return new Vector3d(
                dx * ac.x + dz * ac.z,
                y - floorY,
                dx * f.x + dz * f.z
        );
    }

    /** The world point at a position given in the berth's frame; the inverse of {@link #local}. */
    public Vector3d world(double across, double up, double along) {
        Vector3d f  = facing();
        Vector3d ac = this.across();
        return new Vector3d(
                centreX + ac.x * across + f.x * along,
                floorY + up,
                centreZ + ac.z * across + f.z * along
        );
    }

    /** Is the world point inside the box, its faces included. */
    public boolean contains(double x, double y, double z) {
        Vector3d at = local(x, y, z);
        // The centre is on the floor, so height runs from 0 to height, while width and length run
        // half each way.
        return Math.abs(at.x) <= width * 0.5 && at.y >= 0 && at.y <= height
                && Math.abs(at.z) <= length * 0.5;
    }

    /**
     * Where a moored hull's centre should be: over the floor's centre, raised by the clearance
     * and half the hull's height.
     */
    public Vector3d mark(double hull, double clearance) {
        return new Vector3d(centreX, floorY + clearance + hull * 0.5, centreZ);
    }

    /**
     * The approach lane: a box {@code depth} deep, of the berth's width, height and yaw, lying
     * against the berth on the side a ship comes in from.
     */
    public BerthBox lane(double depth, boolean sternFirst) {
        // A negative depth gives an empty lane.
        double reach = Math.max(0, depth);
        Vector3d inward = approach(sternFirst);
        // The lane's near face meets the berth's end. For example, length 20 and depth 10 give a
        // pull of 15, so the lane spans 10 to 20 behind the centre.
        double pull    = length * 0.5 + reach * 0.5;
        return new BerthBox(
                centreX - inward.x * pull, floorY, centreZ - inward.z * pull,
                reach, width, height, yaw
        );
    }

    /** How far the lane must reach beyond the berth for this run-out and hull span; never negative. */
    public double laneReach(double runOut, double halfExtent) {
        // For example, a run-out of 30, a half extent of 8 and a length of 20 give 30 + 8 - 10 =
        // 28.
        return Math.max(0, runOut + halfExtent - length * 0.5);
    }

    /** The axis-aligned bounds of the box, as {@code {minX, minY, minZ, maxX, maxY, maxZ}}. */
    public double[] bounds() {
        Vector3d f  = facing();
        Vector3d ac = across();
        // Half-extents of the turned rectangle are the sums of its axes' projections. At yaw 90,
        // halfX is length/2 and halfZ is width/2.
        double   halfX  = Math.abs(f.x) * length * 0.5 + Math.abs(ac.x) * width * 0.5;
        double   halfZ  = Math.abs(f.z) * length * 0.5 + Math.abs(ac.z) * width * 0.5;
        return new double[]{
                centreX - halfX, floorY, centreZ - halfZ,
                centreX + halfX, floorY + height, centreZ + halfZ
        };
    }

    /**
     * Does an axis-aligned world box meet the berth.
     *
     * <p>A separating-axis test: first on height and the world's axes, then on the berth's own
     * two horizontal axes.
     */
    public boolean overlaps(
            double x0, double y0, double z0,
            double x1, double y1, double z1
    ) {
        // Boxes that only touch at a face do not overlap: all tests are strict.
        if (y1 <= floorY || y0 >= floorY + height) return false;

        double[] mine = bounds();
        // The cheap world-axis test rejects first; the bounds alone would pass corners that lie
        // outside the turned box.
        if (x1 <= mine[0] || x0 >= mine[3]) return false;
        if (z1 <= mine[2] || z0 >= mine[5]) return false;

        //  The other box's centre relative to the berth's centre, and its half-sizes.
        double ux = (x0 + x1) * 0.5 - centreX;
        double uz = (z0 + z1) * 0.5 - centreZ;
        double hx = (x1 - x0) * 0.5;
        double hz = (z1 - z0) * 0.5;
        Vector3d f = facing();
        Vector3d r = across();
        double alongBox    = Math.abs(ux * f.x + uz * f.z);
        double alongBoxLag = hx * Math.abs(f.x) + hz * Math.abs(f.z);
        // The boxes are separated along facing when the centre gap is at least the sum of the two
        // half-extents.
        if (alongBox >= length * 0.5 + alongBoxLag) return false;

        double acrossBox    = Math.abs(ux * r.x + uz * r.z);
        double acrossBoxLag = hx * Math.abs(r.x) + hz * Math.abs(r.z);
        return acrossBox < width * 0.5 + acrossBoxLag;
    }
}
