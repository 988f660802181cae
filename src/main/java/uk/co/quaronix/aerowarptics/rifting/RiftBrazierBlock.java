package uk.co.quaronix.aerowarptics.rifting;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A Rift Brazier: a bowl of rift essence that burns while powered by redstone. Buckets pour
 * essence in and take it out; the flame itself is drawn by GeckoLib.
 */
public class RiftBrazierBlock extends Block implements IBE<RiftBrazierBlockEntity> {
    public static final MapCodec<RiftBrazierBlock> CODEC = simpleCodec(RiftBrazierBlock::new);

    /** Burning; set by the block entity as it pays for the flame. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /** Receiving a redstone signal. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public RiftBrazierBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(LIT, false).setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, POWERED);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        return defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block neighborBlock,
                                   final BlockPos neighborPos, final boolean movedByPiston) {
        final boolean powered = level.hasNeighborSignal(pos);
        // Only POWERED follows the signal; the block entity lights or douses the flame on its next tick.
        if (powered != state.getValue(POWERED)) {
            level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        }
    }

    /** A bucket of rift essence pours in; an empty bucket takes a full bucket out. */
    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof final RiftBrazierBlockEntity brazier)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        return FluidUtil.interactWithFluidHandler(player, hand, brazier.tank())
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public Class<RiftBrazierBlockEntity> getBlockEntityClass() {
        return RiftBrazierBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftBrazierBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_BRAZIER.get();
    }
}
