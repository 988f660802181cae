// Stand-in for Catnip: one block shape turned to face each direction.
package net.createmod.catnip.math;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VoxelShaper {
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    /** The shape, drawn facing {@code from}, turned about the block's vertical centre line to each horizontal direction. */
    public static VoxelShaper forHorizontal(VoxelShape shape, Direction from) {
        VoxelShaper shaper = new VoxelShaper();
        for (Direction to : Direction.Plane.HORIZONTAL) {
            int turns = Math.floorMod(to.get2DDataValue() - from.get2DDataValue(), 4);
            VoxelShape turned = shape;
            for (int k = 0; k < turns; k++) turned = clockwise(turned);
            shaper.shapes.put(to, turned);
        }
        return shaper;
    }

    public VoxelShape get(Direction direction) { return shapes.getOrDefault(direction, Shapes.empty()); }

    /** A quarter turn clockwise seen from above: north goes to east. */
    private static VoxelShape clockwise(VoxelShape shape) {
        List<AABB> boxes = new ArrayList<>();
        for (AABB b : shape.toAabbs()) boxes.add(new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX));
        if (boxes.isEmpty()) return Shapes.empty();
        VoxelShape out = Shapes.create(boxes.get(0));
        for (int k = 1; k < boxes.size(); k++) out = Shapes.or(out, Shapes.create(boxes.get(k)));
        return out;
    }
}
