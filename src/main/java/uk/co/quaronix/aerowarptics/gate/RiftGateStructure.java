package uk.co.quaronix.aerowarptics.gate;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the opening a ring of wall encloses. Pure: blocks are read through predicates.
 */
public final class RiftGateStructure {

    /** The most cells an opening may have on one side. */
    public static final int MOST_SIDE = 32;

    private RiftGateStructure() {
    }

    /** An enclosed opening. */
    public record Opening(RiftGateShape shape) {
    }

    /**
     * The opening next to {@code centre} (itself open, or a piece of the wall, such as a controller
     * set in the ring), flood-filled in the X plane and then the Z plane. Null when no plane holds
     * an opening closed all round by wall, within {@link #MOST_SIDE} either way, with nothing but
     * open cells inside.
     */
    @Nullable
    public static Opening find(BlockPos centre, Predicate<BlockPos> wall, Predicate<BlockPos> open) {
        for (Direction.Axis span : new Direction.Axis[] { Direction.Axis.X, Direction.Axis.Z }) {
            Direction low = Direction.get(Direction.AxisDirection.NEGATIVE, span);
            BlockPos[] seeds = wall.test(centre)
                    ? new BlockPos[] { centre.above(), centre.below(), centre.relative(low), centre.relative(low.getOpposite()) }
                    : new BlockPos[] { centre };
            for (BlockPos seed : seeds) {
                if (wall.test(seed) || !open.test(seed)) continue;
                RiftGateShape shape = fill(seed, span, wall, open);
                if (shape != null) return new Opening(shape);
            }
        }
        return null;
    }

    @Nullable
    private static RiftGateShape fill(BlockPos seed, Direction.Axis span, Predicate<BlockPos> wall,
                                      Predicate<BlockPos> open) {
        Direction low = Direction.get(Direction.AxisDirection.NEGATIVE, span);
        Direction[] steps = { Direction.UP, Direction.DOWN, low, low.getOpposite() };
        Set<BlockPos> cells = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        cells.add(seed.immutable());
        queue.add(seed.immutable());
        int minX = seed.getX(), minY = seed.getY(), minZ = seed.getZ();
        int maxX = minX, maxY = minY, maxZ = minZ;
        while (!queue.isEmpty()) {
            BlockPos cell = queue.poll();
            for (Direction step : steps) {
                BlockPos next = cell.relative(step);
                if (cells.contains(next) || wall.test(next)) continue;
                // Anything neither wall nor open inside the ring spoils it.
                if (!open.test(next)) return null;
                minX = Math.min(minX, next.getX());
                minY = Math.min(minY, next.getY());
                minZ = Math.min(minZ, next.getZ());
                maxX = Math.max(maxX, next.getX());
                maxY = Math.max(maxY, next.getY());
                maxZ = Math.max(maxZ, next.getZ());
                if (maxX - minX >= MOST_SIDE || maxY - minY >= MOST_SIDE || maxZ - minZ >= MOST_SIDE) return null;
                cells.add(next);
                queue.add(next);
            }
        }
        return new RiftGateShape(span, minX, minY, minZ, maxX, maxY, maxZ, cells);
    }
}
