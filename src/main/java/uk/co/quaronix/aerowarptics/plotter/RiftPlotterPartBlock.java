package uk.co.quaronix.aerowarptics.plotter;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.collapse.StructurePartBlock;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** An invisible part of the rift plotter structure. Its `x`/`y`/`z` state gives its place in the structure
 * (PlotterStructure), from which the master is found. Use, sneak-wrenching, goggle information and redstone are passed
 * on to the master. */
public class RiftPlotterPartBlock extends StructurePartBlock {
    public static final MapCodec<RiftPlotterPartBlock> CODEC = simpleCodec(RiftPlotterPartBlock::new);

    public RiftPlotterPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Where this part's machine stands, given the part's own encoding. */
    public static BlockPos master(BlockPos pos, BlockState state) {
        return PlotterStructure.master(pos, state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    /** A part is valid only while its master is a plotter. */
    public static boolean stillValid(BlockGetter level, BlockPos pos, BlockState state) {
        // Only checks that a plotter stands at the decoded position, not that this part belongs to
        // its structure.
        return state.getBlock() instanceof RiftPlotterPartBlock
                && level.getBlockState(master(pos, state)).getBlock() instanceof RiftPlotterBlock;
    }
    @Override
    protected BlockPos masterOf(BlockPos pos, BlockState state) {
        return master(pos, state);
    }

    @Override
    protected boolean valid(BlockGetter level, BlockPos pos, BlockState state) {
        return stillValid(level, pos, state);
    }

    @Override
    protected ItemLike machine() {
        return AWItems.RIFT_PLOTTER.get();
    }

    /** Redstone changes at any part are read by the master. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        if (!level.isClientSide && stillValid(level, pos, state)) RiftPlotterBlock.readSignal(level, master(pos, state));
    }
}
