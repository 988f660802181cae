/*
 * Ties a base block to a rift plotter master. The inherited relic-base logic asks it which block
 * state counts as its master, which machine item it stands for, and where to pass a signal read,
 * which it hands to the plotter block's static reader at the master's position.
 */
package uk.co.quaronix.aerowarptics.plotter;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * The plotter's base, keyed to a {@link RiftPlotterBlock} master; the shared relic base handles
 * breaking it.
 */
public class RiftPlotterBaseBlock extends RelicBaseBlock {

	public static final MapCodec<RiftPlotterBaseBlock> CODEC = simpleCodec(RiftPlotterBaseBlock::new);

	public RiftPlotterBaseBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	/**
	 * Matches on block class alone, so any state of the plotter block qualifies as the master.
	 */
	@Override
	protected boolean isMaster(BlockState state) {
		return state.getBlock() instanceof RiftPlotterBlock;
	}

	@Override
	protected ItemStack machine() {
		return new ItemStack(AWItems.RIFT_PLOTTER.get());
	}

	@Override
	protected void signal(Level level, BlockPos master) {
		RiftPlotterBlock.readSignal(level, master);
	}
}
