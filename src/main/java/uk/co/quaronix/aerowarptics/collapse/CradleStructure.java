/*
 * Describes a 3×3×3 block structure whose master is the bottom-centre cell, local place (1, 0, 1).
 * Local places run 0..2 on each axis; offsetOf turns them into offsets from the master and placeOf
 * turns them back, while cells, covers, fits and around all work from the master's world position.
 * OFFSETS is built once with the master first, so anything iterating cells meets it before the
 * other 26.
 */
package uk.co.quaronix.aerowarptics.collapse;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public final class CradleStructure {
    public static final int SIZE = 3;

    public static final int MASTER_X = 1;
    public static final int MASTER_Y = 0;
    public static final int MASTER_Z = 1;

    private static final List<Vec3i> OFFSETS = offsetsInOrder();

    private CradleStructure() {}

    /**
     * Order is master first, then layer by layer upward, x then z within a layer; List.copyOf
     * makes the shared list unmodifiable.
     */
    private static List<Vec3i> offsetsInOrder() {
        List<Vec3i> out = new ArrayList<>(SIZE * SIZE * SIZE);
        out.add(Vec3i.ZERO);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    Vec3i offset = offsetOf(x, y, z);
                    if (!offset.equals(Vec3i.ZERO)) {
                        out.add(offset);
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    public static List<Vec3i> offsets() {
        return OFFSETS;
    }

    public static List<BlockPos> cells(BlockPos master) {
        List<BlockPos> out = new ArrayList<>(OFFSETS.size());
        for (Vec3i offset : OFFSETS) {
            out.add(master.offset(offset));
        }
        return out;
    }

    public static Vec3i offsetOf(int x, int y, int z) {
        return new Vec3i(x - MASTER_X, y - MASTER_Y, z - MASTER_Z);
    }

    public static int[] placeOf(Vec3i offset) {
        return new int[]{offset.getX() + MASTER_X, offset.getY() + MASTER_Y, offset.getZ() + MASTER_Z};
    }

    public static boolean isMaster(int x, int y, int z) {
        return x == MASTER_X && y == MASTER_Y && z == MASTER_Z;
    }

    public static boolean isPlace(int x, int y, int z) {
        return x >= 0 && x < SIZE
                && y >= 0 && y < SIZE
                && z >= 0 && z < SIZE;
    }

    /**
     * Inverse of offsetOf: a part at place (2, 1, 0) sits at master + (1, 1, −1), so subtracting
     * that offset recovers the master.
     */
    public static BlockPos master(BlockPos part, int x, int y, int z) {
        return part.subtract(offsetOf(x, y, z));
    }

    /**
     * Tests the same box as box() without building cells: one block either side horizontally, and
     * the master's layer plus the two above.
     */
    public static boolean covers(BlockPos master, BlockPos pos) {
        int dx = pos.getX() - master.getX();
        int dy = pos.getY() - master.getY();
        int dz = pos.getZ() - master.getZ();
        return Math.abs(dx) <= 1
                && Math.abs(dz) <= 1
                && dy >= 0 && dy < SIZE;
    }

    /**
     * Rejects when the top layer would reach maxY: master y 10 fits under maxY 13 but not under
     * 12. The master cell itself is not tested, only the other 26.
     */
    public static boolean fits(BlockPos master, int minY, int maxY, Predicate<BlockPos> replaceable) {
        if (master.getY() < minY || master.getY() + SIZE > maxY) return false;
        for (Vec3i offset : OFFSETS) {
            if (offset.equals(Vec3i.ZERO)) continue;
            if (!replaceable.test(master.offset(offset))) return false;
        }
        return true;
    }

    /**
     * Every block sharing a face with the structure but lying outside it, deduplicated in
     * first-seen order; for this cube that is 9 per side, 54 in all.
     */
    public static List<BlockPos> around(BlockPos master) {
        Set<BlockPos> ring = new LinkedHashSet<>();
        for (BlockPos cell : cells(master)) {
            for (Direction facing : Direction.values()) {
                BlockPos neighbour = cell.relative(facing);
                if (!covers(master, neighbour)) ring.add(neighbour);
            }
        }
        return List.copyOf(ring);
    }

    public static boolean bottom(BlockPos master, BlockPos pos) {
        return covers(master, pos) && pos.getY() == master.getY();
    }

    /**
     * Accepts a connection on the master's down face, or on the outward face of one of its four
     * horizontal neighbours, where from points away from the master: the north neighbour accepts
     * from NORTH.
     */
    public static boolean shaftTowards(BlockPos master, BlockPos cell, Direction from) {
        if (cell.equals(master)) return from == Direction.DOWN;
        return from.getAxis().isHorizontal() && cell.relative(from.getOpposite()).equals(master);
    }

    /**
     * The five cells shaftTowards can accept: the master and its four horizontal neighbours.
     */
    public static List<BlockPos> inputs(BlockPos master) {
        List<BlockPos> out = new ArrayList<>(5);
        out.add(master);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            out.add(master.relative(side));
        }
        return out;
    }

    /**
     * Bounds in blocks relative to the master: from (−1, 0, −1) to (2, 3, 2).
     */
    public static double[] box() {
        return new double[]{
                -MASTER_X,
                -MASTER_Y,
                -MASTER_Z,
                SIZE - MASTER_X,
                SIZE - MASTER_Y,
                SIZE - MASTER_Z
        };
    }
}
