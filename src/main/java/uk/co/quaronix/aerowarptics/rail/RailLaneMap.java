package uk.co.quaronix.aerowarptics.rail;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.gate.RiftGateShape;

/** Maps between track positions and cells of a rift gate's opening. */
public final class RailLaneMap {

    /**
     * Only static helpers, so no instances.
     */
    private RailLaneMap() {
    }

    /** Why a track position cannot head a lane. */
    public enum Refusal {
        /** The direction toward the portal is not along the gate's normal. */
        WRONG_AXIS,
        /** The cell in front of the track is not an open cell of the gate's plane. */
        NOT_IN_OPENING,
        /** The cell is open, but not the lowest open cell of its column. */
        NOT_BOTTOM_ROW
    }

    /** The opening cell in front of a track, its column within the opening, and the heading into it. */
    public record Near(BlockPos cell, int across, Direction heading) {
    }

    /** Either the cell, or the reason there is none; {@code near} is null when {@code refusal} is set. */
    public record NearResult(@Nullable Near near, @Nullable Refusal refusal) {
    }

    /**
     * The checks run in order: axis, then plane and opening, then bottom row. The first failure is
     * the refusal reported.
     */
    public static NearResult near(RiftGateShape shape, BlockPos track, Direction towardPortal) {
        if (towardPortal.getAxis() != shape.normal()) {
            return new NearResult(null, Refusal.WRONG_AXIS);
        }
        BlockPos cell = track.relative(towardPortal);
        // The column is worked out before the plane check, but it is only used once the cell is
        // known to lie on the plane.
        int across = acrossOf(shape, cell);
        int up = cell.getY() - shape.minY();
        if (!onPlane(shape, cell) || !shape.openAt(across, up)) {
            return new NearResult(null, Refusal.NOT_IN_OPENING);
        }
        // An open cell directly below means the track is not on the opening's bottom row.
        if (shape.openAt(across, up - 1)) {
            return new NearResult(null, Refusal.NOT_BOTTOM_ROW);
        }
        return new NearResult(new Near(cell.immutable(), across, towardPortal), null);
    }

    /** The world cell at column {@code across} and row {@code up} of the gate's opening. */
    public static BlockPos cellAt(RiftGateShape shape, int across, int up) {
        // With a span of X, minX 10, across 2 and up 1, the cell is (12, minY + 1, minZ). The
        // plane coordinate is always the minimum on the other horizontal axis.
        return shape.span() == Direction.Axis.X
                ? new BlockPos(shape.minX() + across, shape.minY() + up, shape.minZ())
                : new BlockPos(shape.minX(), shape.minY() + up, shape.minZ() + across);
    }

    /** The column within the opening a world position lands on. */
    public static int acrossOf(RiftGateShape shape, BlockPos pos) {
        // The inverse of cellAt along the span. Positions outside the opening give a negative
        // column or one at least the width.
        return shape.span() == Direction.Axis.X ? pos.getX() - shape.minX() : pos.getZ() - shape.minZ();
    }

    private static boolean onPlane(RiftGateShape shape, BlockPos pos) {
        // A position is on the plane only when its coordinate across the span equals the shape's
        // minimum.
        return shape.span() == Direction.Axis.X ? pos.getZ() == shape.minZ() : pos.getX() == shape.minX();
    }

    /** The lowest open cell of {@code across}'s column, or -1 when the column has none at all. */
    public static int lowestOpen(RiftGateShape shape, int across) {
        // Scanning from row 0 upward, so the first open row found is the lowest.
        for (int up = 0; up < shape.height(); up++) {
            if (shape.openAt(across, up)) {
                return up;
            }
        }
        return -1;
    }

    /**
     * The nearest column to {@code across} (itself, then outwards) that has an open cell, or -1 when no
     * column has one.
     */
    public static int nearestColumnWithOpening(RiftGateShape shape, int across) {
        // At equal distance the lower column is tried first. For across 3 the order runs 3, 3, 2,
        // 4, 1, 5, and so on. Candidates outside 0 to width - 1 are skipped.
        for (int distance = 0; distance < shape.width(); distance++) {
            for (int candidate : new int[] { across - distance, across + distance }) {
                if (candidate >= 0 && candidate < shape.width() && lowestOpen(shape, candidate) >= 0) {
                    return candidate;
                }
            }
        }
        return -1;
    }
}
