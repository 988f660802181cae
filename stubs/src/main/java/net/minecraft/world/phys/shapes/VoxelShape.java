// Stand-in for Minecraft: a block's shape as a union of boxes (in block-local units).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public List<AABB> toAabbs() { return List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }
    public double min(Direction.Axis axis) { return isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis); }
    public double max(Direction.Axis axis) { return isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis); }
    public boolean isFullBlock() {
        return boxes.size() == 1 && boxes.get(0).minX <= 0 && boxes.get(0).minY <= 0 && boxes.get(0).minZ <= 0
                && boxes.get(0).maxX >= 1 && boxes.get(0).maxY >= 1 && boxes.get(0).maxZ >= 1;
    }
    public VoxelShape move(double x, double y, double z) {
        List<AABB> l = new ArrayList<>();
        for (AABB b : boxes) l.add(b.move(x, y, z));
        return new VoxelShape(l);
    }
    /**
     * Returns this, while Minecraft merges boxes into a simpler shape.
     */
    public VoxelShape optimize() { return this; }
    public void forAllBoxes(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
    public void forAllEdges(Shapes.DoubleLineConsumer action) {
        for (AABB b : boxes) {
            double[][] c = {{b.minX, b.minY, b.minZ}, {b.maxX, b.maxY, b.maxZ}};
            for (int i = 0; i < 2; i++)
                for (int j = 0; j < 2; j++) {
                    action.consume(c[0][0], c[i][1], c[j][2], c[1][0], c[i][1], c[j][2]);
                    action.consume(c[i][0], c[0][1], c[j][2], c[i][0], c[1][1], c[j][2]);
                    action.consume(c[i][0], c[j][1], c[0][2], c[i][0], c[j][1], c[1][2]);
                }
        }
    }
    /**
     * Takes the first box hit in list order, not the nearest, picks the face from the ray, not the
     * face struck, and never flags a start inside, unlike Minecraft.
     */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        for (AABB b : boxes) {
            var hit = b.move(pos).clip(from, to);
            if (hit.isPresent()) return new BlockHitResult(hit.get(), Direction.getNearest(from.subtract(to)), pos, false);
        }
        return null;
    }
}
