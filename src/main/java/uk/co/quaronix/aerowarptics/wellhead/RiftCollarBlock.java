package uk.co.quaronix.aerowarptics.wellhead;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The Rift Collar: set into one face of a wellhead frame, facing out, it seats the crystal and takes
 * its shaft from outside on that face. Use with a crystal seats it; sneak-use empty-handed takes it
 * back; any other use opens the panel, or says why the frame will not form.
 */
public class RiftCollarBlock extends HorizontalKineticBlock implements IBE<RiftCollarBlockEntity> {
    public static final MapCodec<RiftCollarBlock> CODEC = simpleCodec(RiftCollarBlock::new);

    /** Whether the frame round the fissure has formed. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public RiftCollarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FORMED);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    /** The shaft comes in from outside the frame, on the collar's own side only. */
    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return face == state.getValue(HORIZONTAL_FACING);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        if (RiftCollarBlockEntity.tierOf(stack) == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) withBlockEntityDo(level, pos, collar -> collar.seat(player, hand, stack));
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) withBlockEntityDo(level, pos, collar -> {
            if (player.isShiftKeyDown() && player.getMainHandItem().isEmpty()) collar.unseat(player);
            else collar.report(player);
        });
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos,
            boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        // Only redstone is read here: the frame is surveyed each second by the collar, since forming
        // itself changes the collar's neighbours.
        if (!level.isClientSide) withBlockEntityDo(level, pos, RiftCollarBlockEntity::readSignal);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        RiftCollarBlockEntity collar = getBlockEntity(level, pos);
        return collar == null ? 0 : collar.comparatorSignal();
    }

    /** Hands block events (the fed items) to the collar's block entity. */
    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        BlockEntity be = level.getBlockEntity(pos);
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!level.isClientSide && !newState.is(this)) withBlockEntityDo(level, pos, RiftCollarBlockEntity::onCollarRemoved);
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public Class<RiftCollarBlockEntity> getBlockEntityClass() {
        return RiftCollarBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftCollarBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_COLLAR.get();
    }
}
