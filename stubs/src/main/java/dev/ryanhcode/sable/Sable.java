// Stand-in for Sable: the entry point and its helper for finding sub-levels.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        /** The sub-level whose plot holds this block, if any. */
        @Nullable
        public SubLevel getContaining(Level level, BlockPos pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            return container == null ? null : container.getContaining(pos);
        }

        /** The live sub-levels whose world bounds meet the box. */
        public List<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
            List<SubLevel> out = new ArrayList<>();
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return out;
            for (SubLevel sub : container.getAllSubLevels()) {
                if (!sub.isRemoved() && sub.boundingBox().intersects(box)) out.add(sub);
            }
            return out;
        }

        /** Whether the block entity stands in the plot grid. */
        public boolean isInPlotGrid(BlockEntity blockEntity) {
            BlockPos pos = blockEntity.getBlockPos();
            return pos.getX() >> 4 >= SubLevelContainer.PLOT_GRID_ORIGIN && pos.getZ() >> 4 >= SubLevelContainer.PLOT_GRID_ORIGIN;
        }

        /** The sub-level the entity rides in (its vehicle sits in a plot) or stands on. */
        @Nullable
        public SubLevel getTrackingOrVehicleSubLevel(Entity entity) {
            Level level = entity.level();
            Entity vehicle = entity.getVehicle();
            SubLevel riding = vehicle == null ? null : getContaining(level, vehicle.blockPosition());
            if (riding != null) return riding;
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) return null;
            Vec3 feet = entity.position();
            for (SubLevel sub : container.getAllSubLevels()) {
                BoundingBox3dc box = sub.boundingBox();
                if (!sub.isRemoved() && feet.x >= box.minX() && feet.x <= box.maxX() && feet.z >= box.minZ()
                        && feet.z <= box.maxZ() && feet.y >= box.minY() && feet.y <= box.maxY() + 1) return sub;
            }
            return null;
        }
    }
}
