/*
 * The block is the gate's kinetic controller: its rotation axis and shaft faces both follow the
 * horizontal facing, so power comes in front or back. Server-side placement and right clicks are
 * passed to the block entity, which takes the placer as owner and the item's name, or dials or
 * hangs up.
 */
package uk.co.quaronix.aerowarptics.gate;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The rift gate's controller: set in the ring of frame, mid bottom edge, facing out of the ring.
 * It turns on a shaft along its facing, holds the gate's essence, and dials.
 */
public class RiftGateBlock extends HorizontalKineticBlock implements IBE<RiftGateBlockEntity> {

    public static final MapCodec<RiftGateBlock> CODEC = simpleCodec(RiftGateBlock::new);

    public RiftGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalKineticBlock> codec() {
        return CODEC;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // A controller facing north turns about Z, so only its north and south faces take a shaft
        // in hasShaftTowards.
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return face.getAxis() == getRotationAxis(state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placing it on the server sets owner and name; any other placer leaves the
        // gate unowned, with the default name.
        if (!level.isClientSide && placer instanceof Player player) {
            withBlockEntityDo(level, pos, gate -> gate.placedBy(player, stack));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide) {
            // All gate work runs on the server alone, so a dial or hang-up is never carried out
            // twice.
            withBlockEntityDo(level, pos, gate -> gate.use(player));
        }
        // The client reports SUCCESS so the hand swings at once, while the server reports CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public Class<RiftGateBlockEntity> getBlockEntityClass() {
        return RiftGateBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftGateBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_GATE.get();
    }
}
