package uk.co.quaronix.aerowarptics.airship;

import java.util.function.UnaryOperator;

import org.joml.Vector3d;

/**
 * Widens a world-space bound by a box's corners carried through a frame.
 */
public final class VesselBox {

    private VesselBox() {}

    /**
     * Widens {@code box} ({@code minX, minY, minZ, maxX, maxY, maxZ}) to the eight corners of the given box, each
     * carried through {@code intoFrame}. Corners the frame maps to {@code null} or to non-finite values are skipped.
     */
    public static void include(double[] box, double minX, double minY, double minZ, double maxX, double maxY,
            double maxZ, UnaryOperator<Vector3d> intoFrame) {

        // Bits 0, 1 and 2 pick max over min for x, y and z. Corner 5 (binary 101) is (maxX, minY,
        // maxZ).
        for (int corner = 0; corner < 8; corner++) {
            Vector3d placed = intoFrame.apply(new Vector3d(
                    (corner & 1) == 0 ? minX : maxX,
                    (corner & 2) == 0 ? minY : maxY,
                    (corner & 4) == 0 ? minZ : maxZ));
            // A skipped corner leaves the box as it was. If every corner is skipped, the caller's
            // starting values come back unchanged.
            if ((placed == null) || !placed.isFinite()) continue;

            // The box only ever widens. It needs at least six slots, in min-then-max order.
            box[0] = Math.min(box[0], placed.x);
            box[1] = Math.min(box[1], placed.y);
            box[2] = Math.min(box[2], placed.z);
            box[3] = Math.max(box[3], placed.x);
            box[4] = Math.max(box[4], placed.y);
            box[5] = Math.max(box[5], placed.z);
        }
    }
}
