// Stand-in for Sable: a sub-level's plot, a square of chunks in its level's plot grid.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    private final Level level;
    private final ChunkPos min;
    private final ChunkPos max;

    public LevelPlot(Level level, ChunkPos min, ChunkPos max) {
        this.level = level;
        this.min = min;
        this.max = max;
    }

    public ChunkPos getChunkMin() { return min; }
    public ChunkPos getChunkMax() { return max; }

    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= min.x && chunkX <= max.x && chunkZ >= min.z && chunkZ <= max.z;
    }

    public boolean contains(BlockPos pos) { return contains(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The blocks standing in the plot, inclusive; null when it holds none. */
    @Nullable
    public BoundingBox3ic getBoundingBox() {
        int[] b = null;
        for (Map.Entry<BlockPos, BlockState> e : level.blocksView().entrySet()) {
            BlockPos p = e.getKey();
            if (e.getValue().isAir() || !contains(p)) continue;
            if (b == null) b = new int[] {p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()};
            b[0] = Math.min(b[0], p.getX());
            b[1] = Math.min(b[1], p.getY());
            b[2] = Math.min(b[2], p.getZ());
            b[3] = Math.max(b[3], p.getX());
            b[4] = Math.max(b[4], p.getY());
            b[5] = Math.max(b[5], p.getZ());
        }
        return b == null ? null : new BoundingBox3i(b[0], b[1], b[2], b[3], b[4], b[5]);
    }
}
