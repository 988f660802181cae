package uk.co.quaronix.aerowarptics.ward;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.collapse.StructurePartBlock;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** An invisible part of the ward's structure above its base ring. Its `x`/`y`/`z` state gives its place in the
 * structure (WardStructure), from which the master is found. Use, sneak-wrenching, goggle information, redstone and
 * comparator output are passed on to or taken from the master. */
public class RiftWardPartBlock extends StructurePartBlock {
    public static final MapCodec<RiftWardPartBlock> CODEC = simpleCodec(RiftWardPartBlock::new);

    public RiftWardPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Where this part's ward stands, given the part's own encoding. */
    public static BlockPos master(BlockPos pos, BlockState state) {
        return WardStructure.master(pos, state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    /** A part is valid only while its master is a ward. */
    public static boolean stillValid(BlockGetter level, BlockPos pos, BlockState state) {
        return state.getBlock() instanceof RiftWardPartBlock
                && level.getBlockState(master(pos, state)).getBlock() instanceof RiftWardBlock;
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
        return AWItems.RIFT_WARD.get();
    }

    /** The master's pulse, so redstone can be taken from any cell, as from the base ring. */
    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return stillValid(level, pos, state) ? RiftWardBlock.pulse(level, master(pos, state)) : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return stillValid(level, pos, state) ? RiftWardBlock.reading(level, master(pos, state)) : 0;
    }
}
