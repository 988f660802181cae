/*
 * Relays the ward master's redstone through the lower ring of the structure. Each base cell
 * reports the master's pulse as its direct signal and the master's comparator reading as its
 * analog output. Both read zero when stillValid fails for the cell.
 */
package uk.co.quaronix.aerowarptics.ward;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * The lower ring of a ward's structure. It relays the master's redstone and comparator output.
 */
public class RiftWardBaseBlock extends RelicBaseBlock {

    public static final MapCodec<RiftWardBaseBlock> CODEC = simpleCodec(RiftWardBaseBlock::new);

    public RiftWardBaseBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    /**
     * Only a RiftWardBlock counts as the master this base belongs to.
     */
    @Override
    protected boolean isMaster(BlockState state) { return state.getBlock() instanceof RiftWardBlock; }

    @Override
    protected ItemStack machine() { return new ItemStack(AWItems.RIFT_WARD.get()); }

    /**
     * Does nothing here, because the outputs are computed when asked for, in the two getters
     * below.
     */
    @Override
    protected void signal(Level level, BlockPos master) {}

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Gives 15 or 0, taken from the master found through master(pos, state). A cell that fails
        // stillValid gives 0.
        return stillValid(level, pos, state) ? RiftWardBlock.pulse(level, master(pos, state)) : 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Same pattern as getSignal, but it passes on the master's comparator value instead.
        return stillValid(level, pos, state) ? RiftWardBlock.reading(level, master(pos, state)) : 0;
    }
}
