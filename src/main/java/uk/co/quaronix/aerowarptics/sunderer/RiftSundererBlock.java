/*
 * A horizontal kinetic block that acts as the front end of RiftSundererBlockEntity. Its rotation
 * axis follows its facing, and it takes a shaft only on the back face. On the server, neighbour
 * updates go to readSignal, held items go to the entity's fluid tanks, empty-hand use goes to
 * report, and removal to another block goes to onRemoved. The comparator reads comparatorSignal.
 * CHARGE is added on top of the parent's facing property and starts at 0.
 */
package uk.co.quaronix.aerowarptics.sunderer;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The Rift Sunderer: set in a ring of gate frame, facing out of it, with its shaft on the back.
 * A rising redstone edge fires it; a use reports whether it could; its glow and comparator follow
 * its charge.
 */
public class RiftSundererBlock extends HorizontalKineticBlock implements IBE<RiftSundererBlockEntity> {

    public static final MapCodec<RiftSundererBlock> CODEC = simpleCodec(RiftSundererBlock::new);

    /** How charged it looks, 0 (dry) to 3 (full); while running, the sequence's light stage. */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 3);

    public RiftSundererBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The Block constructor has already built the state definition through
        // createBlockStateDefinition, so CHARGE exists here and can be set.
        registerDefaultState(defaultBlockState().setValue(CHARGE, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalKineticBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super comes first so HORIZONTAL_FACING from the parent stays in the definition; CHARGE
        // is added beside it.
        builder.add(CHARGE);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // A block facing north or south turns on the Z axis; one facing east or west turns on the
        // X axis.
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Only the face opposite the facing connects: a block facing north takes its shaft on the
        // south face.
        return face == state.getValue(HORIZONTAL_FACING).getOpposite();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // Every neighbour change, not just a redstone one, makes the server-side entity read its
        // input again.
        if (!level.isClientSide) withBlockEntityDo(level, pos, RiftSundererBlockEntity::readSignal);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        RiftSundererBlockEntity sunderer = getBlockEntity(level, pos);
        // Passing lets the game fall through to the default interaction, which for the main hand
        // is useWithoutItem.
        if (sunderer == null || stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client claims success at once, without predicting the transfer; the server makes the
        // actual fluid move.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // A container that FluidUtil can fill from or empty into the entity's tanks succeeds; any
        // other item passes on.
        return FluidUtil.interactWithFluidHandler(player, hand, sunderer.fluids())
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide) withBlockEntityDo(level, pos, sunderer -> sunderer.report(player));
        // Gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        RiftSundererBlockEntity sunderer = getBlockEntity(level, pos);
        // With no block entity at this position the comparator reads 0.
        return sunderer == null ? 0 : sunderer.comparatorSignal();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A change that keeps the block, such as a new CHARGE value, does not count as removal, so
        // onRemoved is not called.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            withBlockEntityDo(level, pos, RiftSundererBlockEntity::onRemoved);
        }
        // The block entity is dropped here, after onRemoved has run against it.
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public Class<RiftSundererBlockEntity> getBlockEntityClass() {
        return RiftSundererBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftSundererBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_SUNDERER.get();
    }
}
