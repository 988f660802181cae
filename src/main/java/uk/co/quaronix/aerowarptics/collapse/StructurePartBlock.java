package uk.co.quaronix.aerowarptics.collapse;

import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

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
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** An invisible part of a machine's 3×3×3 structure (the collapse cradle, the rift plotter, the ward). Its `x`/`y`/`z`
 * state gives its place in the structure, from which the master is found. Use, sneak-wrenching and goggle information
 * are passed on to the master; breaking a part breaks the machine. */
public abstract class StructurePartBlock extends Block implements IWrenchable, IProxyHoveringInformation {
    /**
     * Each axis takes 0 to 2, so a part can only encode places inside a 3×3×3 box.
     */
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 2);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 2);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 2);

    protected StructurePartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(X, 0).setValue(Y, 0).setValue(Z, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(X, Y, Z);
    }

    /** The part state for a place in the structure. */
    public BlockState at(int x, int y, int z) {
        return defaultBlockState().setValue(X, x).setValue(Y, y).setValue(Z, z);
    }

    /** Where this part's machine stands, given the part's own encoding. */
    protected abstract BlockPos masterOf(BlockPos pos, BlockState state);

    /** Whether the part is valid: its machine stands where it points. */
    protected abstract boolean valid(BlockGetter level, BlockPos pos, BlockState state);

    /** The machine's item, for pick-block. */
    protected abstract ItemLike machine();

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE; // the master draws the assembly.
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // A part without a master refuses use instead of passing it on.
        if (!valid(level, pos, state)) return ItemInteractionResult.FAIL;
        BlockPos master = masterOf(pos, state);
        // The hit is moved to the master, so the master's handlers see their own position.
        return level.getBlockState(master).useItemOn(stack, level, player, hand, hit.withPosition(master));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!valid(level, pos, state)) return InteractionResult.FAIL;
        BlockPos master = masterOf(pos, state);
        return level.getBlockState(master).useWithoutItem(level, player, hit.withPosition(master));
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        // Goggles read from the master. A part without a master reports itself.
        return valid(level, pos, state) ? masterOf(pos, state) : pos;
    }

    /** Pick-block gives the machine, whatever part was hit. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return new ItemStack(machine());
    }

    /** Plain wrenching does nothing; sneak-wrenching acts on the master. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!valid(level, pos, state)) return InteractionResult.PASS;
        BlockPos master = masterOf(pos, state);
        // The context is rebuilt with the master as the clicked block, keeping the player's click
        // location and face.
        UseOnContext onMaster = new UseOnContext(level, context.getPlayer(), context.getHand(),
                context.getItemInHand(), new BlockHitResult(context.getClickLocation(),
                context.getClickedFace(), master, context.isInside()));
        return IWrenchable.super.onSneakWrenched(level.getBlockState(master), onMaster);
    }

    /** Breaking a part shows the break on the master; in creative or without the right tool the master goes without
     * drops. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (valid(level, pos, state)) {
            BlockPos master = masterOf(pos, state);
            // A progress of -1 clears the crack overlay drawn under the id master.hashCode().
            level.destroyBlockProgress(master.hashCode(), master, -1);
            // In creative, or without the right tool, the master goes without drops here.
            // Otherwise this part's onRemove later destroys it with drops.
            if (!level.isClientSide && (player.isCreative()
                    || !player.hasCorrectToolForDrops(level.getBlockState(master)))) level.destroyBlock(master, false);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Removing a valid part destroys the master, unless the part is replaced by a relic base. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.is(newState.getBlock()) && valid(level, pos, state)
                && !(newState.getBlock() instanceof RelicBaseBlock)) {
            // Destroying the master runs its onRemove, which clears the rest of the structure.
            level.destroyBlock(masterOf(pos, state), true);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    /** A part without a master is removed on the next tick. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // updateShape only schedules the removal. The guard avoids queueing a second tick for the
        // same part.
        if (!valid(level, pos, state) && !level.getBlockTicks().hasScheduledTick(pos, this))
            level.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Checked again, because a master may stand there again by the time the tick runs.
        if (!valid(level, pos, state)) level.removeBlock(pos, false);
    }

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState entityState,
                                     LivingEntity entity, int particles) {
        // Returning true means the landing is handled, so no particles appear for an invisible
        // part.
        return true;
    }
}
