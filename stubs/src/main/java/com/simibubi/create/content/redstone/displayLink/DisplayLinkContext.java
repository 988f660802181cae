// Stand-in for Create: what a Display Link passes a source: the level and the block it reads.
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DisplayLinkContext {
    private final Level level;
    private final BlockPos sourcePos;
    private final net.minecraft.nbt.CompoundTag sourceConfig = new net.minecraft.nbt.CompoundTag();

    public DisplayLinkContext(Level level, BlockPos sourcePos) {
        this.level = level;
        this.sourcePos = sourcePos;
    }

    public Level level() { return level; }
    public BlockPos getSourcePos() { return sourcePos; }
    public BlockEntity getSourceBlockEntity() { return level.getBlockEntity(sourcePos); }
    /** What the link's configuration line set for its source (e.g. the chosen mode). */
    public net.minecraft.nbt.CompoundTag sourceConfig() { return sourceConfig; }
}
