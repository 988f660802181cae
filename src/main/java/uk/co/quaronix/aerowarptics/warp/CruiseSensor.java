package uk.co.quaronix.aerowarptics.warp;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.airship.Airship;

/**
 * Measures how far a vessel's box can travel horizontally along its bow direction before it
 * meets solid terrain, an unloaded chunk, or another vessel.
 *
 * <p>The sweep works against the {@link World} interface rather than a level directly, asking
 * only whether a chunk is loaded, whether a section is empty, and whether a block is solid.
 */
public final class CruiseSensor {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CruiseSensor() {}

    /** Why a sweep did not reach its end. */
    public enum Limit {
        /** It travelled the whole way. */
        CLEAR,
        /** It met solid terrain or another vessel. */
        TERRAIN,
        /** A chunk was not loaded, or the read budget ran out. */
        UNLOADED
    }

    /**
     * Where the sweep stopped, and what it stopped against.
     *
     * <p>{@code distance} is the distance the whole vessel stayed clear for.
     */
    public record Reading(double distance, Limit limit) {}

    /** The blocks a sweep reads. */
    public interface World {
        /**
         * Inclusive.
         */
        int minY();

        /** Inclusive. */
        int maxY();

        /** Whether the chunk is loaded. */
        boolean loaded(int chunkX, int chunkZ);

        /** True when the whole 16-block section at {@code (chunkX, sectionY, chunkZ)} is empty. */
        boolean sectionEmpty(int chunkX, int sectionY, int chunkZ);

        /** Whether the block at world coordinates has a collision shape. */
        boolean solid(int x, int y, int z);
    }

    /** Length of each swept slab along the path. */
    public static final double STEP = 4.0;

    /** Raises the keel's lowest row slightly, so a block the hull rests on is not read as ahead. */
    private static final double KEEL_TOLERANCE = 0.05;

    /**
     * Sweeps the box up to {@code maxDistance} along the horizontal {@code bowX/bowZ} direction,
     * a slab of {@link #STEP} at a time, and reports where it first stopped.
     */
    public static Reading ahead(double minX, double minY, double minZ, double maxX, double maxY,
                                double maxZ, double bowX, double bowZ, double maxDistance,
                                long voxelBudget, World world) {
        // Example: a hull resting at y 63.97 gives floor(64.02) = 64, so the block row 63 it sits
        // on is not read.
        int fromY = Math.max(world.minY(), (int) Math.floor(minY + KEEL_TOLERANCE));
        // Example: a maxY of 70.0 gives a top row of 69, and 70.3 gives 70. The result is clamped
        // to the world's top.
        int toY = Math.min(world.maxY(), (int) Math.ceil(maxY) - 1);
        // A single counter for the whole path, so the budget limits the sweep as a whole, not each
        // slab.
        long[] reads = {0};
        double travelled = 0.0;
        while (travelled < maxDistance) {
            // The last slab is shortened. A maxDistance of 10 gives slabs 0..4, 4..8 and 8..10.
            double next = Math.min(maxDistance, travelled + STEP);
            Limit found = uncovered(minX, minZ, maxX, maxZ, bowX, bowZ, travelled, next,
                fromY, toY, voxelBudget, reads, world);
            // The start of the blocked slab is reported, so the distance errs short by up to STEP.
            if (found != Limit.CLEAR) return new Reading(travelled, found);
            travelled = next;
        }
        return new Reading(maxDistance, Limit.CLEAR);
    }

    /**
     * Reads the volume the box's leading faces sweep while moving from offset {@code from} to
     * {@code to}.
     *
     * <p>The reads tally across the whole path against the budget.
     */
    private static Limit uncovered(double minX, double minZ, double maxX, double maxZ,
                                   double bowX, double bowZ, double from, double to,
                                   int fromY, int toY, long voxelBudget, long[] reads,
                                   World world) {
        // A box with no whole block row inside the world's height reads nothing and stays clear.
        if (fromY > toY) return Limit.CLEAR;
        double x0 = bowX * from;
        double x1 = bowX * to;
        double z0 = bowZ * from;
        double z1 = bowZ * to;
        double spanMinX = minX + Math.min(x0, x1);
        double spanMaxX = maxX + Math.max(x0, x1);
        double spanMinZ = minZ + Math.min(z0, z1);
        double spanMaxZ = maxZ + Math.max(z0, z1);
        // Only the slabs swept by the faces moving forward on each axis are read.
        if (Math.abs(bowX) > 1e-9) {
            // Example: moving +X with maxX 10 from 0 to 4 reads x 10..14. Moving −X, the min
            // face's new span is read instead.
            double lo = bowX > 0 ? maxX + x0 : minX + x1;
            double hi = bowX > 0 ? maxX + x1 : minX + x0;
            // The Z range covers the box's full width across the slab, including its sideways
            // drift.
            Limit limit = scan(lo, hi, spanMinZ, spanMaxZ, fromY, toY, voxelBudget, reads, world);
            if (limit != Limit.CLEAR) return limit;
        }
        if (Math.abs(bowZ) > 1e-9) {
            double lo = bowZ > 0 ? maxZ + z0 : minZ + z1;
            double hi = bowZ > 0 ? maxZ + z1 : minZ + z0;
            return scan(spanMinX, spanMaxX, lo, hi, fromY, toY, voxelBudget, reads, world);
        }
        return Limit.CLEAR;
    }

    /** Every block in the slab, skipping empty sections whole. */
    private static Limit scan(double loX, double hiX, double loZ, double hiZ, int fromY, int toY,
                              long voxelBudget, long[] reads, World world) {
        int fromX = (int) Math.floor(loX);
        // The end is exclusive. A hiX of 14.0 reads up to block 13, so a slab ending on a block
        // boundary does not read the next block.
        int toX = (int) Math.ceil(hiX) - 1;
        int fromZ = (int) Math.floor(loZ);
        int toZ = (int) Math.ceil(hiZ) - 1;
        if (fromX > toX || fromZ > toZ) return Limit.CLEAR;
        // The arithmetic shift floors negatives, so x -1 falls in chunk -1.
        for (int cx = fromX >> 4; cx <= toX >> 4; cx++) {
            for (int cz = fromZ >> 4; cz <= toZ >> 4; cz++) {
                // An unloaded chunk ends the sweep even if nothing solid has been read yet.
                if (!world.loaded(cx, cz)) return Limit.UNLOADED;
                for (int sy = fromY >> 4; sy <= toY >> 4; sy++) {
                    // Empty sections are skipped without counting against the budget.
                    if (world.sectionEmpty(cx, sy, cz)) continue;
                    int ax = Math.max(fromX, cx << 4);
                    int bx = Math.min(toX, (cx << 4) + 15);
                    int ay = Math.max(fromY, sy << 4);
                    int by = Math.min(toY, (sy << 4) + 15);
                    int az = Math.max(fromZ, cz << 4);
                    int bz = Math.min(toZ, (cz << 4) + 15);
                    for (int x = ax; x <= bx; x++) {
                        for (int z = az; z <= bz; z++) {
                            for (int y = ay; y <= by; y++) {
                                // Once the budget is used up, the sweep reports UNLOADED and stops
                                // before reading the block.
                                if (++reads[0] > voxelBudget) return Limit.UNLOADED;
                                if (world.solid(x, y, z)) return Limit.TERRAIN;
                            }
                        }
                    }
                }
            }
        }
        return Limit.CLEAR;
    }

    /**
     * Distance at which a box moving along the bow direction first overlaps another box, or
     * {@code reach} when it does not within that distance or the two never share a height.
     */
    public static double boxHitDistance(double minX, double minY, double minZ, double maxX,
                                        double maxY, double maxZ, double bowX, double bowZ,
                                        double oMinX, double oMinY, double oMinZ, double oMaxX,
                                        double oMaxY, double oMaxZ, double reach) {
        // Heights that only touch do not count as sharing a height.
        if (maxY <= oMinY || minY >= oMaxY) return reach;
        double[] x = interval(minX, maxX, oMinX, oMaxX, bowX);
        double[] z = interval(minZ, maxZ, oMinZ, oMaxZ, bowZ);
        // Clamped to 0 so a box already overlapping reports a distance of 0.
        double enter = Math.max(0.0, Math.max(x[0], z[0]));
        double leave = Math.min(x[1], z[1]);
        // Example: with x overlapping over 3..7 and z always overlapping, the hit distance is 3 if
        // it is within reach.
        return enter < leave && enter <= reach ? enter : reach;
    }

    /**
     * The range of travel distances over which {@code [min, max]}, moving by {@code step} per
     * unit, overlaps {@code [oMin, oMax]}.
     */
    private static double[] interval(double min, double max, double oMin, double oMax, double step) {
        if (Math.abs(step) < 1e-9) {
            // Not moving on this axis: either always overlapping or never.
            return max > oMin && min < oMax
                ? new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY}
                : new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        }
        // Example: [0,2] moving +1 against [5,7] gives a = 3 and b = 7. A negative step swaps
        // them, which is why min and max are taken.
        double a = (oMin - max) / step;
        double b = (oMax - min) / step;
        return new double[]{Math.min(a, b), Math.max(a, b)};
    }

    /** The terrain and other vessels ahead of the ship. */
    public static Reading ahead(Airship airship, ServerLevel level, Vector3dc bow, double maxDistance,
                                long voxelBudget) {
        BoundingBox3dc hull = airship.worldBounds();
        Reading blocks = ahead(hull.minX(), hull.minY(), hull.minZ(), hull.maxX(), hull.maxY(),
            hull.maxZ(), bow.x(), bow.z(), maxDistance, voxelBudget, new LevelWorld(level));
        // Other vessels in the swept path, not part of this ship's assembly, also limit the reading.
        BoundingBox3d swept = SafeArrival.sweep(hull, new Vector3d(bow).negate(), blocks.distance());
        Set<SubLevel> own = airship.assemblySubLevels();
        // The terrain distance serves as the reach, so only a vessel nearer than the terrain
        // changes the result.
        double nearest = blocks.distance();
        for (SubLevel other : Sable.HELPER.getAllIntersecting(level, swept)) {
            if (own.contains(other)) continue;
            BoundingBox3dc box = other.boundingBox();
            nearest = Math.min(nearest, boxHitDistance(
                hull.minX(), hull.minY(), hull.minZ(), hull.maxX(), hull.maxY(), hull.maxZ(),
                bow.x(), bow.z(),
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(),
                blocks.distance()));
        }
        // A nearer vessel is reported as TERRAIN.
        return nearest < blocks.distance() ? new Reading(nearest, Limit.TERRAIN) : blocks;
    }

    /** A live level's blocks. */
    private record LevelWorld(ServerLevel level) implements World {
        @Override
        public int minY() {
            return level.getMinBuildHeight();
        }

        @Override
        public int maxY() {
            // Inclusive, matching World.maxY.
            return level.getMaxBuildHeight() - 1;
        }

        @Override
        public boolean loaded(int chunkX, int chunkZ) {
            return level.getChunkSource().getChunkNow(chunkX, chunkZ) != null;
        }

        @Override
        public boolean sectionEmpty(int chunkX, int sectionY, int chunkZ) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            // An unloaded chunk is treated as not empty.
            if (chunk == null) return false;
            int index = chunk.getSectionIndexFromSectionY(sectionY);
            LevelChunkSection[] sections = chunk.getSections();
            // Sections outside the chunk's range count as empty, so rows beyond the world are
            // skipped.
            return index < 0 || index >= sections.length || sections[index].hasOnlyAir();
        }

        @Override
        public boolean solid(int x, int y, int z) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            // Air is ruled out before its collision shape is fetched.
            return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
        }
    }

}
