package uk.co.quaronix.aerowarptics.wellhead;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/** The block entity of a wellhead port; it finds the wellhead's collar through the shell. */
public class RiftWellheadPortBlockEntity extends BlockEntity {
    public RiftWellheadPortBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_WELLHEAD_PORT.get(), pos, state);
    }

    /** The collar of the wellhead this port belongs to, or {@code null} if there is no level or no collar. */
    public @Nullable RiftCollarBlockEntity collar() {
        // Null until the entity has a level, so callers must check before use.
        return this.level == null ? null : WellheadShellBlock.collar(this.level, this.worldPosition, this.getBlockState());
    }

    /** Whether this port is the hatch or the glass window. */
    public boolean isHatch() {
        // Read from the block state on each call, so it follows the state with no stored copy.
        return this.getBlockState().getValue(RiftWellheadPortBlock.HATCH);
    }
}
