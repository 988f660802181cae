package uk.co.quaronix.aerowarptics.button;

import java.util.List;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One box of the button model, in 16-scale block coordinates, optionally rotated about a
 * pivot. Collision shapes are built from it as slices along the z axis.
 */
public record ModelPart(double[] from, double[] to, double[] pivot, double angle) {
    /**
     * Upright parts never turn (angle 0), so this pivot is only a placeholder.
     */
    private static final double[] NO_PIVOT = new double[] {8, 8, 8};

    public static ModelPart upright(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new ModelPart(new double[] {x1, y1, z1}, new double[] {x2, y2, z2}, NO_PIVOT, 0);
    }

    public static ModelPart tilted(double[] from, double[] to, double[] pivot, double angle) {
        return new ModelPart(from, to, pivot, angle);
    }

    /** The eight corners, spun about the pivot when tilted. */
    public double[][] corners() {
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i picks x, bit 1 picks y and bit 2 picks z. Corner 0 is from and corner 7
            // is to.
            double[] corner = new double[] {
                    (i & 1) == 0 ? from[0] : to[0],
                    (i & 2) == 0 ? from[1] : to[1],
                    (i & 4) == 0 ? from[2] : to[2]};
            corners[i] = angle == 0 ? corner : CoverGeometry.turn(corner, pivot, angle);
        }
        return corners;
    }

    /**
     * The part as boxes stacked along z, each at most {@code thickness} deep. An upright part
     * is a single box.
     *
     * @param clampToTile clamp the boxes to the block's 0..16 bounds
     */
    public VoxelShape slices(double thickness, boolean clampToTile) {
        double[][] corners = corners();
        double zMin = Double.MAX_VALUE, zMax = -Double.MAX_VALUE;
        for (double[] c : corners) {
            zMin = Math.min(zMin, c[2]);
            zMax = Math.max(zMax, c[2]);
        }
        // An upright part skips slicing and uses from/to directly.
        if (angle == 0) return box(from[0], from[1], from[2], to[0], to[1], to[2], clampToTile);

        // Each slice gets the height span of the rotated side face (corners 0, 2, 6, 4) across
        // its z range.
        double[][] quad = {corners[0], corners[2], corners[6], corners[4]};
        // Corners 0, 2, 6 and 4 all start at x = from[0] and go round that face in order. The
        // epsilon stops an exact multiple gaining a slice: depth 4 at thickness 1 gives 4 slices,
        // and depth 4.5 at thickness 2 gives 3 slices of 1.5.
        int slices = Math.max(1, (int) Math.ceil((zMax - zMin) / thickness - 1e-9));
        double step = (zMax - zMin) / slices;
        VoxelShape shape = Shapes.empty();
        for (int i = 0; i < slices; i++) {
            double z0 = zMin + step * i;
            // The last slice ends exactly at zMax so rounding leaves no gap.
            double z1 = i == slices - 1 ? zMax : z0 + step;
            double[] span = heightSpan(quad, z0, z1);
            // Only y and z follow the turn. Every slice keeps the part's unturned x range.
            shape = Shapes.or(shape, box(from[0], span[0], z0, to[0], span[1], z1, clampToTile));
        }
        return shape;
    }

    /** Lowest and highest height of the quad anywhere across [z0, z1]. */
    private static double[] heightSpan(double[][] quad, double z0, double z1) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (int i = 0; i < quad.length; i++) {
            double[] a = quad[i], b = quad[(i + 1) % quad.length];
            // Corners inside the range count, as do points where each edge crosses either boundary
            // plane.
            if (a[2] >= z0 && a[2] <= z1) {
                lo = Math.min(lo, a[1]);
                hi = Math.max(hi, a[1]);
            }
            for (double plane : new double[] {z0, z1}) {
                double dz = b[2] - a[2];
                // An edge parallel to the planes has no crossing. Its ends are covered by the
                // corner test.
                if (Math.abs(dz) < 1e-12) continue;
                double t = (plane - a[2]) / dz;
                if (t < 0 || t > 1) continue;
                double y = a[1] + (b[1] - a[1]) * t;
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
        }
        return new double[] {lo, hi};
    }

    private static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2,
                                  boolean clampToTile) {
        if (clampToTile) {
            x1 = clamp(x1); y1 = clamp(y1); z1 = clamp(z1);
            x2 = clamp(x2); y2 = clamp(y2); z2 = clamp(z2);
        }
        // Boxes thinner than 1e-6 on any axis are dropped.
        if (x2 - x1 < 1e-6 || y2 - y1 < 1e-6 || z2 - z1 < 1e-6) {
            // Degenerate, or clamped away entirely.
            return Shapes.empty();
        }
        // Model coordinates are 16 per block, while shapes use block units.
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    private static double clamp(double v) { return Math.max(0, Math.min(16, v)); }

    /** The union of a model's slices. */
    public static VoxelShape shapeOf(List<ModelPart> parts, double thickness, boolean clampToTile) {
        VoxelShape shape = Shapes.empty();
        for (ModelPart part : parts) shape = Shapes.or(shape, part.slices(thickness, clampToTile));
        // optimize merges the many slice boxes of the union.
        return shape.optimize();
    }
}
