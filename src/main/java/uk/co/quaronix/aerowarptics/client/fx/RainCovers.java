package uk.co.quaronix.aerowarptics.client.fx;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The sub-levels over a patch of columns, gathered once with their poses, so that each
 * column's rain roof can be asked for without querying the container again.
 * <p>
 * Poses are either the render pose (for what is drawn this frame) or the logical pose
 * (for what was last ticked).
 */
final class RainCovers {
    private static final double ANY_HEIGHT = 1.0E7;
    /**
     * With no ships, over() never reaches stops, so the null level is never read.
     */
    private static final RainCovers NOTHING = new RainCovers(null, List.of(), false);

    private final ClientLevel level;
    private final List<SubLevel> ships;
    private final Pose3dc[] poses;
    private final RainCover.Plot plot = this::stops;
    /**
     * The cursor and chunk cache are mutated on each lookup, so one instance serves one thread at
     * a time.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private LevelChunk chunk;
    private int chunkX;
    private int chunkZ;

    private RainCovers(ClientLevel level, List<SubLevel> ships, boolean render) {
        this.level = level;
        this.ships = ships;
        // poses[i] belongs to ships.get(i), and over() relies on that index pairing.
        this.poses = new Pose3dc[ships.size()];
        for (int i = 0; i < poses.length; i++) {
            SubLevel ship = ships.get(i);
            // Only client sub-levels have a render pose; others use the logical pose even when
            // rendering.
            this.poses[i] = render && ship instanceof ClientSubLevel client
                ? client.renderPose()
                : ship.logicalPose();
        }
    }

    /**
     * The columns as the renderer is drawing them this frame.
     */
    static RainCovers drawn(ClientLevel level, int blockX, int blockZ, int radius) {
        return about(level, blockX, blockZ, radius, true);
    }

    /**
     * The columns as the ticker last simulated them.
     */
    static RainCovers ticked(ClientLevel level, int blockX, int blockZ, int radius) {
        return about(level, blockX, blockZ, radius, false);
    }

    private static RainCovers about(ClientLevel level, int blockX, int blockZ, int radius, boolean render) {
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return NOTHING;
        // Spans every height, with the far edges one past the last column so the outermost columns
        // count. For example, radius 2 around x 10 covers 8 to 13.
        BoundingBox3d footprint = new BoundingBox3d(
            blockX - radius, -ANY_HEIGHT, blockZ - radius,
            blockX + radius + 1, ANY_HEIGHT, blockZ + radius + 1);

        List<SubLevel> ships = null;
        for (SubLevel ship : container.queryIntersecting(footprint)) {
            // Removed sub-levels still returned by the query are dropped here.
            if (ship.isRemoved()) continue;
            if (ships == null) ships = new ArrayList<>();
            ships.add(ship);
        }
        return ships == null ? NOTHING : new RainCovers(level, ships, render);
    }

    /**
     * The roof over this column, or {@link RainCover#NONE}.
     */
    double over(int blockX, int blockZ) {
        // Stays NEGATIVE_INFINITY, equal to RainCover.NONE, when no ship roofs the column.
        double highest = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < poses.length; i++) {
            highest = Math.max(highest, RainCover.height(
                poses[i], ships.get(i).boundingBox(), blockX, blockZ, plot));
        }
        return highest;
    }

    /**
     * Whether the block at this position stops rain, reusing the last chunk looked up.
     */
    private boolean stops(int blockX, int blockY, int blockZ) {
        // The arithmetic shift floors negatives, so block -1 maps to chunk -1, not 0.
        int section = blockX >> 4;
        int column = blockZ >> 4;
        // Consecutive samples down a column mostly hit the same chunk, so the lookup is redone
        // only when the chunk changes.
        if (chunk == null || section != chunkX || column != chunkZ) {
            chunk = level.getChunk(section, column);
            chunkX = section;
            chunkZ = column;
        }
        BlockState state = chunk.getBlockState(cursor.set(blockX, blockY, blockZ));
        // Solid blocks and fluids both stop rain.
        return state.blocksMotion() || !state.getFluidState().isEmpty();
    }
}
