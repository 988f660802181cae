// Stand-in for Ponder: helpers a scene uses for positions, selections and points in its world.
package net.createmod.ponder.api.scene;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class SceneBuildingUtil {
    private final Grid grid = new Grid();
    private final Select select = new Select();
    private final Vectors vector = new Vectors();

    public Grid grid() { return grid; }
    public Select select() { return select; }
    public Vectors vector() { return vector; }

    public static class Grid {
        public BlockPos at(int x, int y, int z) { return new BlockPos(x, y, z); }
    }

    public static class Select {
        public Selection position(BlockPos pos) { return new Selection(new LinkedHashSet<>(Set.of(pos.immutable()))); }

        public Selection fromTo(int x1, int y1, int z1, int x2, int y2, int z2) {
            Set<BlockPos> all = new LinkedHashSet<>();
            for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2))) all.add(p.immutable());
            return new Selection(all);
        }
    }

    public static class Vectors {
        public Vec3 of(double x, double y, double z) { return new Vec3(x, y, z); }
        public Vec3 centerOf(int x, int y, int z) { return centerOf(new BlockPos(x, y, z)); }
        public Vec3 centerOf(BlockPos pos) { return Vec3.atCenterOf(pos); }
        public Vec3 topOf(int x, int y, int z) { return topOf(new BlockPos(x, y, z)); }
        public Vec3 topOf(BlockPos pos) { return Vec3.atCenterOf(pos).add(0, 0.5, 0); }
        public Vec3 blockSurface(BlockPos pos, Direction face) { return Vec3.atCenterOf(pos).relative(face, 0.5); }
    }
}
