/*
 * A floor-standing pedestal push-button that emits a full redstone signal for a fixed pulse after
 * a press. A press on the server sets POWERED and schedules a block tick PRESS_TICKS later, and
 * that tick clears POWERED. Both changes go through setPowered, which writes the state, updates
 * neighbours at the block and the block below, and then tells the block entity so its link
 * transmitter re-reads the level. The outline and signal strength are both derived from POWERED
 * alone.
 */
package uk.co.quaronix.aerowarptics.button;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * Pedestal push-button (item-less, like the vanilla stone button).
 */
public class PedestalButtonBlock extends PedestalBlock implements IBE<PedestalButtonBlockEntity> {
    public static final MapCodec<PedestalButtonBlock> CODEC = simpleCodec(PedestalButtonBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /** Vanilla stone-button pulse length (1 s = 20 ticks). */
    public static final int PRESS_TICKS = 20;

    /**
     * Both outlines are built once and shared by every instance; outline() only picks between
     * them.
     */
    private static final List<ModelPart> OUTLINE_UP = PedestalModels.pedestalButton(false);
    private static final List<ModelPart> OUTLINE_DOWN = PedestalModels.pedestalButton(true);

    public PedestalButtonBlock(BlockBehaviour.Properties properties) {
        super(properties, OUTLINE_UP);
        // FACING must already be in the state definition through the parent, or setValue here
        // would throw.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(POWERED, false));
    }

    @Override
    public List<ModelPart> outline(BlockState state) {
        // Pressed state uses the model with the button cap one pixel lower, so the hitbox follows
        // the press.
        return state.getValue(POWERED) ? OUTLINE_DOWN : OUTLINE_UP;
    }

    @Override
    protected MapCodec<PedestalButtonBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A press while powered neither restarts nor extends the pulse, so each pulse lasts
        // exactly PRESS_TICKS from the first press.
        if (state.getValue(POWERED))
            return InteractionResult.CONSUME;
        // State changes only on the server; the client just reports success so the hand swings,
        // while the server returns CONSUME.
        if (!level.isClientSide) {
            setPowered(level, pos, state.setValue(POWERED, true));
            // Releasing relies on this scheduled tick: 20 ticks later tick() clears POWERED.
            level.scheduleTick(pos, this, PRESS_TICKS);
            level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.6f, 0.6f);
            level.gameEvent(player, GameEvent.BLOCK_ACTIVATE, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick that arrives when the button is already unpowered has nothing to release.
        if (!state.getValue(POWERED))
            return;
        setPowered(level, pos, state.setValue(POWERED, false));
        level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_OFF, SoundSource.BLOCKS, 0.6f, 0.5f);
        level.gameEvent(null, GameEvent.BLOCK_DEACTIVATE, pos);
    }

    private void setPowered(Level level, BlockPos pos, BlockState state) {
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, 3);
        updateNeighbours(level, pos);
        // The link is told after the state is written, so its signal() read sees the new POWERED
        // value.
        withBlockEntityDo(level, pos, PedestalButtonBlockEntity::signalChanged);
    }

    private void updateNeighbours(Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A powered button broken or replaced by another block must update neighbours so they stop
        // receiving its signal; moves and same-block state changes skip this.
        if (!moved && !state.is(newState.getBlock()) && state.getValue(POWERED))
            updateNeighbours(level, pos);
        // Lets the shared block-entity helper handle removal of the block entity.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Weak power is 15 on every side while pressed, 0 otherwise.
        return state.getValue(POWERED) ? 15 : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong power is given only when queried with UP, the side the block beneath asks
        // through, which is why updateNeighbours also updates pos.below().
        return state.getValue(POWERED) && direction == Direction.UP ? 15 : 0;
    }

    @Override
    public Class<PedestalButtonBlockEntity> getBlockEntityClass() {
        return PedestalButtonBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PedestalButtonBlockEntity> getBlockEntityType() {
        return AWBlockEntities.PEDESTAL_BUTTON.get();
    }
}
