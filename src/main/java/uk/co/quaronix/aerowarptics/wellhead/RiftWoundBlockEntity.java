package uk.co.quaronix.aerowarptics.wellhead;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/** The block entity of a wound in the Rift's fabric. */
public class RiftWoundBlockEntity extends BlockEntity {
    public RiftWoundBlockEntity(BlockPos pos, BlockState state) {
        // Carries no data of its own; only the registered type is set.
        super(AWBlockEntities.RIFT_WOUND.get(), pos, state);
    }
}
