// Stand-in for Minecraft: one 16-block cube of a chunk column, read straight from the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelChunkSection {
    private final Level level;
    private final int x0, y0, z0;

    LevelChunkSection(Level level, int chunkX, int sectionY, int chunkZ) {
        this.level = level;
        this.x0 = chunkX << 4;
        this.y0 = sectionY << 4;
        this.z0 = chunkZ << 4;
    }

    /**
     * Reads all 4096 blocks through the level on each call; Minecraft's section checks a kept
     * count of non-air blocks.
     */
    public boolean hasOnlyAir() {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    if (!level.getBlockState(pos.set(x0 + x, y0 + y, z0 + z)).isAir()) return false;
        return true;
    }
}
