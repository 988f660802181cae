/*
 * Adapts the generic relic base to the Collapse Cradle: it accepts cradle blocks as its master,
 * names the cradle item as its machine, and passes signal reads to the cradle.
 */
package uk.co.quaronix.aerowarptics.collapse;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.registry.AWItems;

/** The Collapse Cradle's base, a {@link RelicBaseBlock} whose master is the
 * cradle itself. */
public class CollapseCradleBaseBlock extends RelicBaseBlock {
    public static final MapCodec<CollapseCradleBaseBlock> CODEC = simpleCodec(CollapseCradleBaseBlock::new);

    public CollapseCradleBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * True for any state whose block is a CollapseCradleBlock, subclasses included, because the
     * test uses instanceof.
     */
    @Override
    protected boolean isMaster(BlockState state) {
        return state.getBlock() instanceof CollapseCradleBlock;
    }

    @Override
    protected ItemStack machine() {
        return new ItemStack(AWItems.COLLAPSE_CRADLE.get());
    }

    /**
     * Passes the master's position straight to the cradle's static reader and adds no signal logic
     * of its own.
     */
    @Override
    protected void signal(Level level, BlockPos master) {
        CollapseCradleBlock.readSignal(level, master);
    }
}
