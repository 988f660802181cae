// Stand-in for Minecraft: a world's height range.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * These are fixed at -64 and 384 in this stub, unlike Minecraft, where each level supplies
     * them.
     */
    default int getMinBuildHeight() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int getSectionsCount() { return getHeight() >> 4; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getMaxSection() { return (getMaxBuildHeight() - 1 >> 4) + 1; }
    default int getSectionIndex(int y) { return (y >> 4) - getMinSection(); }
}
