/*
 * A block whose only use of a held item is moving fluid between a container and the essence tank
 * of its block entity. The transfer happens on the server, and IBE supplies the block entity class
 * and type.
 */
package uk.co.quaronix.aerowarptics.probe;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/** The Rift Probe. A bucket fills or empties its essence. */
public class RiftProbeBlock extends Block implements IBE<RiftProbeBlockEntity> {
    /**
     * Built from the constructor through simpleCodec; codec() returns it.
     */
    public static final MapCodec<RiftProbeBlock> CODEC = simpleCodec(RiftProbeBlock::new);

    public RiftProbeBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hit) {
        // An empty hand, or a position with no probe block entity, falls through to the default
        // block interaction.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof final RiftProbeBlockEntity probe)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without touching the tank. The server does the transfer, and
        // the block entity's tank sends the new contents back.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // Fills or drains through the probe's handler. When nothing moves, the interaction passes
        // on, so the held item can still act in its usual way.
        return FluidUtil.interactWithFluidHandler(player, hand, probe.tank())
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
                            final boolean movedByPiston) {
        // Removal goes to the IBE helper with the old and new states. super.onRemove is not called
        // here.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<RiftProbeBlockEntity> getBlockEntityClass() {
        return RiftProbeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftProbeBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_PROBE.get();
    }
}
