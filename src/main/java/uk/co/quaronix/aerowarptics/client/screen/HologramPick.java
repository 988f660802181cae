package uk.co.quaronix.aerowarptics.client.screen;

import java.util.function.IntBinaryOperator;

import org.jetbrains.annotations.Nullable;

/// Which hologram column the player's cursor is over.
///
/// Asking where the cursor sits on the hologram means casting the ray it represents and
/// seeing what it meets first, and this class is that query with the projection already undone.
///
/// A heightfield rather than arbitrary geometry: a top either blocks the ray inside its
/// column or it does not, so the ray walks the grid one cell at a time and stops at the first hit.
public final class HologramPick {
    /**
     * x and z are cell indices in [0, side). px, py and pz are the hit point in centred block
     * coordinates.
     */
    public record Hit(int x, int z, double px, double py, double pz) {
    }

    private HologramPick() {
    }

    /// Every argument is plain data, which is what keeps the ray in this class testable.
    ///
    /// `origin` and `direction` are in block coordinates, one block to a unit, centred on the
    /// middle of the square.
    ///
    /// `top(x, z)` answers what the cursor meets. Return [#UNKNOWN][HologramMesh#UNKNOWN] to pass
    /// under a column rather than hit it.
    @Nullable
    public static Hit pick(double[] origin, double[] direction, int side, IntBinaryOperator top) {
        final int origin0 = side / 2;
        final double length = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);

        // A zero direction has no ray to cast.
        if (length < 1.0E-12) {
            return null;
        }
        final double dx = direction[0] / length;
        final double dy = direction[1] / length;
        final double dz = direction[2] / length;

        // Shift so column i spans [i, i + 1), which is what lets `floor` land on a cell.
        final double ox = origin[0] + origin0;
        final double oy = origin[1];
        final double oz = origin[2] + origin0;

        // Only x and z bound the grid; the ray's height is never clipped.
        final double[] span = clip(ox, oz, dx, dz, side);

        if (span == null) {
            return null;
        }
        // Start just inside the box: a ray grazing an edge otherwise floors into a cell past it.
        double t = Math.max(0, span[0]) + 1.0E-9;
        final double end = span[1];

        int cx = (int) Math.floor(ox + dx * t);
        int cz = (int) Math.floor(oz + dz * t);

        // A zero component still gets a step, but its next crossing is infinite, so it never
        // steps.
        final int stepX = dx > 0 ? 1 : -1;
        final int stepZ = dz > 0 ? 1 : -1;

        // Where the ray leaves the current cell along each axis, and the cost of crossing one.
        double nextX = dx == 0 ? Double.POSITIVE_INFINITY : ((stepX > 0 ? cx + 1 : cx) - ox) / dx;
        double nextZ = dz == 0 ? Double.POSITIVE_INFINITY : ((stepZ > 0 ? cz + 1 : cz) - oz) / dz;
        final double deltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dx);
        final double deltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / dz);

        double enter = t;

        // Bounded, so a coordinate that somehow stops moving cannot wedge the frame loop here.
        for (int guard = 0; guard < side * 4 + 8 && enter <= end; guard++) {
            // Walking out of the square ends the pick with no hit.
            if (cx < 0 || cz < 0 || cx >= side || cz >= side) {
                return null;
            }
            final double leave = Math.min(Math.min(nextX, nextZ), end);
            final int height = top.applyAsInt(cx, cz);

            if (height != HologramMesh.UNKNOWN) {
                // The two ends of the ray's passage through the column bracket the top.
                final double yEnter = oy + dy * enter;
                final double yLeave = oy + dy * leave;

                // This also catches an origin that starts under a column's top.
                if (yEnter <= height) {
                    // Already under it on entry: the ray meets the column's side.
                    return new Hit(cx, cz, ox + dx * enter - origin0, yEnter, oz + dz * enter - origin0);
                }

                if (yLeave <= height && dy < 0) {
                    // While dy is downward, crossing from above the height to below it is when
                    // the ray reaches the top; the guard keeps a level or upward ray from
                    // dividing here.
                    final double tTop = (height - oy) / dy;
                    return new Hit(cx, cz, ox + dx * tTop - origin0, height, oz + dz * tTop - origin0);
                }
            }

            // On a tie the z axis steps first.
            if (nextX < nextZ) {
                enter = nextX;
                nextX += deltaX;
                cx += stepX;
            } else {
                enter = nextZ;
                nextZ += deltaZ;
                cz += stepZ;
            }
        }
        return null;
    }

    /// The parameters at which the ray is inside the column square, or `null` when it never is.
    /// Only the horizontal axes can turn the ray away from the grid: once inside, it stays until
    /// one of them carries it out.
    @Nullable
    private static double[] clip(double ox, double oz, double dx, double dz, int side) {
        double near = Double.NEGATIVE_INFINITY;
        double far = Double.POSITIVE_INFINITY;

        final double[][] axes = {{ox, dx}, {oz, dz}};

        for (double[] axis : axes) {
            if (Math.abs(axis[1]) < 1.0E-12) {
                // Parallel to the faces: inside for the whole journey or not at all.
                if (axis[0] < 0 || axis[0] >= side) {
                    return null;
                }
                continue;
            }
            // The two face crossings for this axis. near keeps the latest entry and far the
            // earliest exit.
            final double a = (0 - axis[0]) / axis[1];
            final double b = (side - axis[0]) / axis[1];
            near = Math.max(near, Math.min(a, b));
            far = Math.min(far, Math.max(a, b));
        }

        // Missed entirely, or wholly behind the origin.
        if (far < Math.max(near, 0)) {
            return null;
        }
        // near can be negative when the origin starts inside; the caller clamps it to 0.
        return new double[]{near, far};
    }
}
