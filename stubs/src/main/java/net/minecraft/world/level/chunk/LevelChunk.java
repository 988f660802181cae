// Stand-in for Minecraft: a view of one chunk column of a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }
    public Level getLevel() { return level; }
    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }

    /**
     * A new map, filtered from the level, on each call, so edits to it change nothing; Minecraft
     * returns the chunk's own map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (BlockPos p : level.blockEntityPositions())
            if (p.getX() >> 4 == pos.x && p.getZ() >> 4 == pos.z) out.put(p, level.getBlockEntity(p));
        return out;
    }

    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - (level.getMinBuildHeight() >> 4); }

    /**
     * New section views on each call; Minecraft returns the chunk's stored sections.
     */
    public LevelChunkSection[] getSections() {
        int min = level.getMinBuildHeight() >> 4;
        LevelChunkSection[] sections = new LevelChunkSection[(level.getMaxBuildHeight() >> 4) - min];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, pos.x, min + i, pos.z);
        return sections;
    }

    public boolean isEmpty() { return false; }
    /**
     * Ignores the flag; Minecraft records it so the chunk gets saved.
     */
    public void setUnsaved(boolean unsaved) { }
}
