package uk.co.quaronix.aerowarptics.collapse;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlock;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterPartBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlock;
import uk.co.quaronix.aerowarptics.ward.RiftWardPartBlock;

/**
 * Cell blocks around a relic floor. Breaking or wrenching any of them acts on the
 * master instead, interactions are forwarded to it through {@link #master}, and a cell
 * whose master is gone removes itself on its next tick.
 * <p>
 * Every cell carries two properties that give its offset from the master.
 */
public abstract class RelicBaseBlock extends KineticBlock implements IBE<RelicBaseBlockEntity> {
    /** Cell offset of the floor along x. */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 2);
    /** Cell offset of the floor along z. */
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 2);

    protected RelicBaseBlock(Properties properties) {
        super(properties);
        // A new cell points at offset 0, 0 until placement sets its real offsets with at().
        registerDefaultState(defaultBlockState()
                .setValue(X, 0)
                .setValue(Z, 0));
    }

    // == Contract with the concrete block ==

    /**
     * Whether {@code state} is the relic floor itself rather than one of the blocks
     * around it.
     */
    protected abstract boolean isMaster(BlockState state);

    /** The item picked for this block. */
    protected abstract ItemStack machine();

    /**
     * Tells the master at {@code master} that a neighbour of one of its cells changed.
     */
    protected abstract void signal(Level level, BlockPos master);

    // == Cell ==

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The kinetic properties from super stay, and the offsets are added alongside them.
        super.createBlockStateDefinition(builder);
        builder.add(X, Z);
    }

    /** The blockstate of the cell at the given offsets from the master. */
    public BlockState at(int x, int z) {
        // Both offsets must lie in 0 to 2, or setValue throws IllegalArgumentException.
        return defaultBlockState().setValue(X, x).setValue(Z, z);
    }

    /** World position of the master a cell of this block points at. */
    public static BlockPos master(BlockPos pos, BlockState state) {
        // The vertical offset passed is always 0, so a cell never points above or below its own
        // layer.
        return CradleStructure.master(pos, state.getValue(X), 0, state.getValue(Z));
    }

    /**
     * Whether this block at {@code pos} still points at a standing master.
     */
    public boolean stillValid(BlockGetter level, BlockPos pos, BlockState state) {
        // The block check rejects a stale state after this cell was replaced. Any master state
        // that isMaster refuses counts as gone.
        return state.getBlock() == this && isMaster(level.getBlockState(master(pos, state)));
    }

    /**
     * Resolves a cell, part or master of any of these structures to the master's position. Returns
     * null for any other block.
     */
    @Nullable
    public static BlockPos masterOf(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof RelicBaseBlock)
            return master(pos, state);

        if (state.getBlock() instanceof CollapseCradleBlock || state.getBlock() instanceof RiftPlotterBlock
                || state.getBlock() instanceof RiftWardBlock)
            return pos;

        if (state.getBlock() instanceof RiftWardPartBlock)
            return RiftWardPartBlock.master(pos, state);
        if (state.getBlock() instanceof CollapseCradlePartBlock)
            return CollapseCradlePartBlock.master(pos, state);
        if (state.getBlock() instanceof RiftPlotterPartBlock)
            return RiftPlotterPartBlock.master(pos, state);

        return null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn for a cell itself.
        return RenderShape.INVISIBLE;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    /** Only towards the faces the structure marks as shaft ends, and none once the master is gone. */
    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        if (!stillValid(level, pos, state))
            return false;
        return CradleStructure.shaftTowards(master(pos, state), pos, face);
    }

    // == Access ==
    // Interactions with a cell are forwarded to the master.

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // FAIL when orphaned, so the click does nothing else here.
        if (!stillValid(level, pos, state))
            return ItemInteractionResult.FAIL;
        BlockPos master = master(pos, state);
        // The hit is moved onto the master's position so the master handles it as its own. The
        // click location and face stay as they were.
        return level.getBlockState(master)
                .useItemOn(stack, level, player, hand, hit.withPosition(master));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        if (!stillValid(level, pos, state))
            return InteractionResult.FAIL;
        BlockPos master = master(pos, state);
        return level.getBlockState(master)
                .useWithoutItem(level, player, hit.withPosition(master));
    }

    // == Signal ==

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from,
            boolean moving) {
        super.neighborChanged(state, level, pos, neighbor, from, moving);
        // Only the server signals, and only while the master still stands.
        if (!level.isClientSide && stillValid(level, pos, state))
            signal(level, master(pos, state));
    }

    // == Clone ==

    /** A cell is not a machine: give back the block that can actually be placed. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos,
            Player player) {
        return machine();
    }

    // == Break ==

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // Plain wrenching does nothing on a cell.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        // An orphaned cell passes, so the wrench does nothing on it.
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!stillValid(level, pos, state))
            return InteractionResult.PASS;

        BlockPos master = master(pos, state);
        // The context is rebuilt with the master as the clicked block, so the sneak-wrench removal
        // acts on the master. The player, hand, item, face and click location are kept.
        UseOnContext onMaster = new UseOnContext(level, context.getPlayer(), context.getHand(),
                context.getItemInHand(),
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(), master,
                        context.isInside()));
        return super.onSneakWrenched(level.getBlockState(master), onMaster);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (stillValid(level, pos, state)) {
            BlockPos master = master(pos, state);
            // Progress -1 clears any cracking shown on the master under the id master.hashCode().
            level.destroyBlockProgress(master.hashCode(), master, -1);
            // In creative, or without the right tool, the master goes first with no drops. The
            // cell then sees no master in onRemove and does not break it again. With the right
            // tool the master still stands, so onRemove breaks it with drops.
            if (!level.isClientSide && (player.isCreative()
                    || !player.hasCorrectToolForDrops(level.getBlockState(master))))
                level.destroyBlock(master, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A cell broken by some other means still takes the floor apart whole.
        if (!state.is(newState.getBlock()) && stillValid(level, pos, state))
            level.destroyBlock(master(pos, state), true);
        super.onRemove(state, level, pos, newState, moving);
    }

    // == Tick ==

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbourState,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // An orphaned cell schedules one removal a tick later. The hasScheduledTick check stops
        // repeated shape updates from queueing duplicates.
        if (!stillValid(level, pos, state) && !level.getBlockTicks()
                .hasScheduledTick(pos, this))
            level.scheduleTick(pos, this, 1);
        return super.updateShape(state, direction, neighbourState, level, pos, neighbourPos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // This checks again, because the master may be back by the time the tick runs.
        if (!stillValid(level, pos, state))
            level.removeBlock(pos, false);
    }

    // == Effects ==

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState entityState,
            LivingEntity entity, int numberOfParticles) {
        // Returning true marks the landing as handled, so no landing particles come from this
        // cell.
        return true;
    }

    // == Block entity ==

    @Override
    public Class<RelicBaseBlockEntity> getBlockEntityClass() {
        return RelicBaseBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RelicBaseBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RELIC_BASE.get();
    }
}
