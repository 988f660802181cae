package uk.co.quaronix.aerowarptics.client.fx;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Vector3d;

/**
 * Where a sub-level hull roofs a world column against rain, found by sampling the column
 * in the hull's own block space.
 */
public final class RainCover {
    /**
     * The answer for a column with no roof.
     */
    public static final double NONE = Double.NEGATIVE_INFINITY;

    private RainCover() {
    }

    private static final int REFINEMENTS = 5;

    /**
     * Whether the block at ({@code blockX, blockY, blockZ}) stops rain.
     */
    @FunctionalInterface
    public interface Plot {
        boolean stops(int blockX, int blockY, int blockZ);
    }

    /**
     * The world height of the highest point in the column where the hull stops rain, or
     * {@link #NONE} when the column misses the hull's bounds or nothing in it stops rain.
     */
    public static double height(Pose3dc pose, BoundingBox3dc bounds, int blockX, int blockZ,
                    Plot plot) {
        // The column spans [blockX, blockX + 1) by [blockZ, blockZ + 1), and merely touching an
        // edge of the bounds counts as a miss.
        if (blockX + 1 <= bounds.minX() || blockX >= bounds.maxX()
            || blockZ + 1 <= bounds.minZ() || blockZ >= bounds.maxZ())
            return NONE;
        double dropped = bounds.maxY() - bounds.minY();

        // The column's centre line, top and bottom of the bounds, in the hull's local space;
        // it is walked one block at a time from the top.
        Vector3d ceiling = pose.transformPositionInverse(new Vector3d((double) blockX + 0.5, bounds.maxY(), (double) blockZ + 0.5));
        Vector3d floor = pose.transformPositionInverse(new Vector3d((double) blockX + 0.5, bounds.minY(), (double) blockZ + 0.5));
        // Samples fall 0.5, 1.5 and so on below the top. Bounds less than half a block tall are
        // never sampled and give NONE.
        for (double fallen = 0.5; fallen < dropped; fallen += 1.0) {
            // Sampling by fraction along the local segment lets a rotated hull be walked in its
            // own block space.
            if (!stops(ceiling, floor, fallen / dropped, plot)) continue;
            // Narrow down the first blocking point between the last open sample and this one.
            double near = Math.max(fallen - 1.0, 0.0);
            double far = fallen;
            for (int refinement = 0; refinement < REFINEMENTS; refinement += 1) {
                double mid = 0.5 * (near + far);
                if (stops(ceiling, floor, mid / dropped, plot)) far = mid;
                else near = mid;
            }
            // Reports the last open point, so the roof is at or just above the blocking surface.
            return bounds.maxY() - near;
        }
        return Double.NEGATIVE_INFINITY;
    }

    private static boolean stops(Vector3d ceiling, Vector3d floor, double at, Plot plot) {
        return plot.stops(floor((ceiling.x + (floor.x - ceiling.x) * at)),
            floor((ceiling.y + (floor.y - ceiling.y) * at)),
            floor((ceiling.z + (floor.z - ceiling.z) * at)));
    }

    private static int floor(double value) {
        // Floors towards negative infinity, unlike a plain cast.
        return (int) Math.floor(value);
    }
}
