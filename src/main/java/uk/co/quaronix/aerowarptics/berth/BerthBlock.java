/*
 * A berth post's block, which keeps its facing and the slip's state in the block state and hands
 * everything else to its BerthBlockEntity through IBE, whose withBlockEntityDo acts only when that
 * entity is present. Placement, every neighbour update and removal are passed on to the entity.
 * Use and comparator reads are answered from the entity and the STATE property. Use opens the
 * settings screen on the client for a player the entity lets edit. For any other player the server
 * has the entity describe the berth instead.
 */
package uk.co.quaronix.aerowarptics.berth;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A berth post: it marks a slip beside a warp anchor where ships are drawn in and moored. It
 * faces the one who set it down, shows the slip's state, casts off on a redstone pulse and gives
 * the state as a comparator signal. Use opens its settings for who may edit, else says its status.
 */
public class BerthBlock extends Block implements IBE<BerthBlockEntity> {
    public static final MapCodec<BerthBlock> CODEC = simpleCodec(BerthBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The slip's state is stored on the block itself, so the comparator signal can be read from
     * the state alone.
     */
    public static final EnumProperty<BerthState> STATE = EnumProperty.create("state", BerthState.class);

    public BerthBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh post faces north and shows an empty slip until placement or the entity changes
        // these values.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(STATE, BerthState.EMPTY));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, STATE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placer: a player looking north sets down a post facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player is passed as the placer; a post set down by anything else gets null.
        withBlockEntityDo(level, pos, berth -> berth.placed(placer instanceof Player player ? player : null, state.getValue(FACING)));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // The current powered flag is passed on every neighbour update, whether or not it changed.
        // The block keeps no record of earlier power, so any telling of a pulse from steady power
        // happens in the entity.
        withBlockEntityDo(level, pos, berth -> berth.signalled(level.hasNeighborSignal(pos)));
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the post is replaced by a different block. Changing this block's own
        // FACING or STATE also calls onRemove, and that must not count as breaking the berth.
        if (!newState.is(this)) withBlockEntityDo(level, pos, BerthBlockEntity::broken);
        // broken is called first, while the block entity still exists to receive it.
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BerthBlockEntity berth = getBlockEntity(level, pos);
        if (berth == null) return InteractionResult.PASS;
        // The edit check runs on both sides, so the client opens the screen and the server stays
        // silent for the same player.
        if (berth.mayEdit(player)) {
            if (level.isClientSide) AWClientHooks.openBerth(berth);
        } else if (!level.isClientSide) {
            berth.describe(player);
        }
        // Gives SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Each BerthState gives its own comparator strength.
        return state.getValue(STATE).signal();
    }

    @Override
    public Class<BerthBlockEntity> getBlockEntityClass() {
        return BerthBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BerthBlockEntity> getBlockEntityType() {
        return AWBlockEntities.BERTH.get();
    }
}
