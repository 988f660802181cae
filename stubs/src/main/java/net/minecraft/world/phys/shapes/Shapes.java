// Stand-in for Minecraft: making and joining shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    public static final double EPSILON = 1.0E-7;

    private Shapes() {
    }

    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }
    public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
    public static VoxelShape create(double x1, double y1, double z1, double x2, double y2, double z2) { return box(x1, y1, z1, x2, y2, z2); }
    public static VoxelShape or(VoxelShape first, VoxelShape... rest) {
        List<AABB> l = new ArrayList<>(first.boxes);
        for (VoxelShape s : rest) l.addAll(s.boxes);
        return new VoxelShape(l);
    }
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        // Only OR is real here: ONLY_FIRST and other ops return a, and AND returns a or empty,
        // while Minecraft computes true differences and intersections.
        return op == BooleanOp.OR ? or(a, b) : op == BooleanOp.ONLY_FIRST ? a : op == BooleanOp.AND ? (a.isEmpty() || b.isEmpty() ? EMPTY : a) : a;
    }

    public interface DoubleLineConsumer {
        void consume(double x1, double y1, double z1, double x2, double y2, double z2);
    }
}
