// Stand-in for Create: how pipes find what they connect to.
package com.simibubi.create.content.fluids;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

public final class FluidPropagator {
    private FluidPropagator() {
    }

    /** The pipe at the position, or null when there is none. */
    public static FluidTransportBehaviour getPipe(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SmartBlockEntity smart ? smart.getBehaviour(FluidTransportBehaviour.TYPE) : null;
    }

    /** Whether the block there takes or gives fluid through that side. */
    public static boolean hasFluidCapability(BlockGetter level, BlockPos pos, Direction side) {
        return level instanceof Level world && world.getCapability(Capabilities.FluidHandler.BLOCK, pos, side) != null;
    }
}
