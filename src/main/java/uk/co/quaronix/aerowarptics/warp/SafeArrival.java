package uk.co.quaronix.aerowarptics.warp;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import uk.co.quaronix.aerowarptics.airship.Airship;

/** Where an arriving ship sits, and whether that space is free of blocks and other ships. */
public final class SafeArrival {
    private SafeArrival() {}

    public enum Clearance { CLEAR, OBSTRUCTED, UNPROVEN }

    /** Which cells and boxes within the checked bounds count. */
    public interface Within {
        boolean cell(int x, int y, int z);

        boolean box(BoundingBox3dc other);
    }

    /** Counts everything in the bounds. */
    private static final Within ALL = new Within() {
        @Override
        public boolean cell(int x, int y, int z) {
            return true;
        }

        @Override
        public boolean box(BoundingBox3dc other) {
            return true;
        }
    };

    /**
     * A ship arriving beside another: its offset from the leader's arrival centre, its bounds now,
     * the heading it comes in on and how far back along it its hull runs out.
     */
    public record Companion(Airship ship, Vector3d step, BoundingBox3d bounds, Vector3d heading, double lags) {
        /** Its swept arrival box when the leader's centre comes to rest at {@code leader}. */
        public BoundingBox3d lane(Vector3dc leader, double clearance) {
            Vector3d now = bounds.center(new Vector3d());
            Vector3d to = new Vector3d(leader).add(step).sub(now);
            BoundingBox3d at = new BoundingBox3d(bounds.minX() + to.x, bounds.minY() + to.y, bounds.minZ() + to.z,
                    bounds.maxX() + to.x, bounds.maxY() + to.y, bounds.maxZ() + to.z);
            BoundingBox3d lane = sweep(at, heading, lags);
            lane.expand(clearance);
            return lane;
        }
    }

    /** The hull's world bounds once arrived. */
    public record Result(BoundingBox3d bounds) {
        public Vector3d centre() {
            return bounds.center(new Vector3d());
        }
    }

    /**
     * The ship set down straight over {@code target}, its keel {@code arrivalHeight} above it, keeping
     * the size it has now. Null for a ship with no blocks.
     */
    @Nullable
    public static Result straightIn(Airship airship, BlockPos target, Quaterniondc orientation, int arrivalHeight) {
        if (airship.shipBounds() == null) return null;
        BoundingBox3dc now = airship.worldBounds();
        double halfX = (now.maxX() - now.minX()) / 2, halfZ = (now.maxZ() - now.minZ()) / 2;
        double height = now.maxY() - now.minY();
        double cx = target.getX() + 0.5, cz = target.getZ() + 0.5, keel = target.getY() + arrivalHeight;
        return new Result(new BoundingBox3d(cx - halfX, keel, cz - halfZ, cx + halfX, keel + height, cz + halfZ));
    }

    public static Clearance clearance(Airship airship, ServerLevel level, BoundingBox3d bounds) {
        return clearanceWithin(airship, level, bounds, ALL);
    }

    /**
     * Whether the bounds hold no block and no ship outside this ship's vessel, counting only what
     * {@code within} lets in. Unloaded ground cannot be proven clear.
     */
    public static Clearance clearanceWithin(Airship airship, ServerLevel level, BoundingBox3d bounds, Within within) {
        Set<SubLevel> own = airship.assemblySubLevels();
        for (SubLevel other : Sable.HELPER.getAllIntersecting(level, bounds)) {
            if (!own.contains(other) && within.box(other.boundingBox())) return Clearance.OBSTRUCTED;
        }
        int minX = (int) Math.floor(bounds.minX()), minY = (int) Math.floor(bounds.minY()), minZ = (int) Math.floor(bounds.minZ());
        int maxX = (int) Math.ceil(bounds.maxX()) - 1, maxY = (int) Math.ceil(bounds.maxY()) - 1, maxZ = (int) Math.ceil(bounds.maxZ()) - 1;
        boolean unproven = false;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    if (!within.cell(x, y, z)) continue;
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.isLoaded(pos)) {
                        unproven = true;
                    } else if (!level.getBlockState(pos).isAir()) {
                        return Clearance.OBSTRUCTED;
                    }
                }
            }
        }
        return unproven ? Clearance.UNPROVEN : Clearance.CLEAR;
    }

    /** The box stretched {@code distance} back along {@code direction}: the space it sweeps on its way in. */
    public static BoundingBox3d sweep(BoundingBox3dc box, Vector3dc direction, double distance) {
        Vector3d back = new Vector3d(direction).normalize().mul(-distance);
        BoundingBox3d swept = new BoundingBox3d(box);
        return swept.expandTo(new BoundingBox3d(box.minX() + back.x, box.minY() + back.y, box.minZ() + back.z,
                box.maxX() + back.x, box.maxY() + back.y, box.maxZ() + back.z));
    }
}
