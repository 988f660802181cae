// Stand-in for Minecraft: where a level's chunks come from (every chunk is there).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public LevelChunk getChunkNow(int x, int z) { return new LevelChunk(level, new ChunkPos(x, z)); }
    public boolean hasChunk(int x, int z) { return true; }
}
