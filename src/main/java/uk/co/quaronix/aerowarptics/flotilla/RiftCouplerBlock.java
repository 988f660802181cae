/*
 * Keeps the coupler's POWERED state in step with its redstone input and acts on the block entity
 * it owns: on placement it records a placing player as owner, and on a rising signal it asks a
 * flagship coupler's muster for a REDSTONE call. The order matters: the new POWERED value is
 * stored before the muster is called, so each signal rise is acted on once. Using the block with
 * an empty hand does nothing on the server directly; the client sends an open request for the
 * server to answer.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The rift coupler: set beside a rift drive, it links that drive's ship into a flotilla. Use opens
 * its panel, the one who sets it down commands it, and a rising redstone signal calls the fold.
 */
public class RiftCouplerBlock extends Block implements IBE<RiftCouplerBlockEntity> {
    /**
     * Built from block properties alone, as the block holds no other construction data.
     */
    public static final MapCodec<RiftCouplerBlock> CODEC = simpleCodec(RiftCouplerBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public RiftCouplerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Unpowered by default; placement replaces this with the live signal.
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Starting powered when set down against a live signal means the first neighbour update
        // sees no change, so placing into power is never a rising edge. For example, with a lever
        // already on, POWERED starts true and neighborChanged returns early.
        return defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player becomes owner; any other placer leaves the owner unset here.
        if (placer instanceof Player player) withBlockEntityDo(level, pos, coupler -> coupler.setOwner(player.getUUID()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        // State changes and fold calls happen only on the server.
        if (!(level instanceof ServerLevel serverLevel)) return;
        boolean powered = level.hasNeighborSignal(pos);
        // An unchanged signal returns here, so repeated neighbour updates while the signal is held
        // do not call the fold again.
        if (powered == state.getValue(POWERED)) return;
        // UPDATE_CLIENTS sends the new state to clients without notifying neighbours.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        // Only the rising edge calls the fold, and only a flagship's muster answers it.
        if (!powered) return;
        withBlockEntityDo(level, pos, coupler -> {
            // Escort couplers, and flagships whose muster is null, ignore the signal.
            FleetMuster muster = coupler.role() == CouplerRole.FLAGSHIP ? coupler.muster() : null;
            if (muster != null) muster.call(serverLevel, null, FleetMuster.Call.REDSTONE);
        });
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Lets the block entity be cleaned up when the block changes, before the usual removal
        // runs.
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server answers with the panel, which the client hooks open.
        if (level.isClientSide) PacketDistributor.sendToServer(ServerboundCouplerPacket.open(pos));
        // SUCCESS on the client swings the hand; the server returns CONSUME and waits for the
        // packet.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<RiftCouplerBlockEntity> getBlockEntityClass() {
        return RiftCouplerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftCouplerBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_COUPLER.get();
    }
}
