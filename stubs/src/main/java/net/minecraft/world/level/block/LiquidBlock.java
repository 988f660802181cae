// Stand-in for Minecraft: the block a placed fluid is in the world.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

public class LiquidBlock extends Block {
    protected final FlowingFluid fluid;

    public LiquidBlock(FlowingFluid fluid, Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    public FlowingFluid getFluid() { return fluid; }

    /**
     * Always gives the source fluid's state, unlike Minecraft, which reads the block's level
     * property.
     */
    @Override
    protected FluidState getFluidState(BlockState state) { return fluid.getSource().defaultFluidState(); }
}
