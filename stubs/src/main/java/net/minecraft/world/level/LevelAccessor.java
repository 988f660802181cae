// Stand-in for Minecraft: a world that can be changed.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moving);

    MinecraftServer getServer();

    RandomSource getRandom();

    long getGameTime();

    void scheduleTick(BlockPos pos, Block block, int delay);

    net.minecraft.world.ticks.LevelTicks<Block> getBlockTicks();

    void blockUpdated(BlockPos pos, Block block);
}
