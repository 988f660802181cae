// Stand-in for Minecraft: a readable world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    RegistryAccess registryAccess();

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    /**
     * This is always true in this stub, so every position counts as loaded, unlike Minecraft,
     * where the answer depends on which chunks are loaded.
     */
    default boolean hasChunk(int cx, int cz) { return true; }

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    default int getSeaLevel() { return 63; }

    default net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.DEFAULT; }
}
