package uk.co.quaronix.aerowarptics.wellhead;

import com.simibubi.create.api.equipment.goggles.IProxyHoveringInformation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;

/**
 * Base for the wellhead frame's shell blocks: blocks standing in for the ones the frame was built
 * from, carrying their offset from the centre in their state.
 *
 * <ul>
 *   <li>Interactions, redstone, comparators and goggle information are handed to the core's
 *       {@link RiftCollarBlockEntity}.</li>
 *   <li>When the block no longer belongs to a wellhead it turns back into {@link #original}.</li>
 *   <li>Breaking one breaches the wellhead.</li>
 * </ul>
 */
public abstract class WellheadShellBlock extends Block implements IProxyHoveringInformation {
    /// The three coordinate properties a shell block carries, encoding its offset through
    /// {@link WellheadStructure}.
    public static final IntegerProperty X = IntegerProperty.create("x", 0, 6);
    public static final IntegerProperty Y = IntegerProperty.create("y", 0, 6);
    public static final IntegerProperty Z = IntegerProperty.create("z", 0, 6);

    protected WellheadShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These values must cover every triple WellheadStructure.stateOf returns. setValue rejects
        // anything outside 0..6.
        builder.add(X, Y, Z);
    }

    /// The state of this block at a given structure offset.
    public BlockState at(Vec3i offset) {
        int[] state = WellheadStructure.stateOf(offset);
        return defaultBlockState()
                .setValue(X, state[0])
                .setValue(Y, state[1])
                .setValue(Z, state[2]);
    }

    /// Where this block sits in the structure relative to its centre.
    public static Vec3i offset(BlockState state) {
        return WellheadStructure.offsetOf(state.getValue(X), state.getValue(Y), state.getValue(Z));
    }

    /// The centre's position, given this block's own.
    public static BlockPos centre(BlockPos pos, BlockState state) {
        // The centre is the fissure's position, which collar() reads through.
        return pos.subtract(offset(state));
    }

    /// The wellhead this block belongs to — or {@code null} when it doesn't belong to one.
    ///
    /// Read through the fissure at the centre: the collar harnessing it, if still there, and only when
    /// its radius matches the radius this block's offset lies on.
    @Nullable
    public static RiftCollarBlockEntity collar(BlockGetter level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof WellheadShellBlock)) return null;
        if (!(level.getBlockEntity(centre(pos, state)) instanceof RiftFissureBlockEntity fissure)) return null;
        BlockPos collarPos = fissure.harnessedBy();
        if (collarPos == null || !(level.getBlockEntity(collarPos) instanceof RiftCollarBlockEntity collar)
                || collar.isRemoved()) return null;
        // A shell block left from a frame of another radius is not attached to this collar.
        return collar.radius() == WellheadStructure.radiusOf(offset(state)) ? collar : null;
    }

    /// Whether this shell block still belongs to a wellhead.
    public static boolean stillValid(BlockGetter level, BlockPos pos, BlockState state) {
        return collar(level, pos, state) != null;
    }

    /// The block this shell block stands in for.
    public abstract BlockState original(BlockState state);

    // ---- talking to the wellhead ----

    /// Using an item on the frame is using it on the core.
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        RiftCollarBlockEntity collar = collar(level, pos, state);
        // An orphaned shell block refuses the interaction rather than acting as a plain block.
        if (collar == null) return ItemInteractionResult.FAIL;
        BlockPos core = collar.getBlockPos();
        // The hit is moved onto the core so the core's handler sees its own position.
        return level.getBlockState(core).useItemOn(stack, level, player, hand, hit.withPosition(core));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Using the frame empty-handed is using the core.
        RiftCollarBlockEntity collar = collar(level, pos, state);
        if (collar == null) return InteractionResult.FAIL;

        BlockPos core = collar.getBlockPos();
        return level.getBlockState(core).useWithoutItem(level, player, hit.withPosition(core));
    }

    // ---- the intercom ----

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        // Redstone changes are only relayed on the server.
        if (!level.isClientSide) {
            RiftCollarBlockEntity collar = collar(level, pos, state);
            if (collar != null) {
                collar.readSignal();
            }
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, even when orphaned; getAnalogOutputSignal then reads 0.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        RiftCollarBlockEntity collar = collar(level, pos, state);
        return collar == null ? 0 : collar.comparatorSignal();
    }

    @Override
    public BlockPos getInformationSource(Level level, BlockPos pos, BlockState state) {
        RiftCollarBlockEntity collar = collar(level, pos, state);
        // Falls back to this block's own position so the goggles still have a source.
        return collar == null ? pos : collar.getBlockPos();
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Pick the block this one stands in for.
        return new ItemStack(original(state).getBlock());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another shell block is not a removal, so nothing is dropped or breached.
        if (!level.isClientSide && !(newState.getBlock() instanceof WellheadShellBlock)) {
            RiftCollarBlockEntity collar = collar(level, pos, state);
            if (collar != null) {
                // Any other replacement drops nothing, so no item is duplicated when something
                // else takes the spot.
                if (newState.isAir()) {
                    // Broken outright: drop the block it stood in for.
                    Block.popResource(level, pos, new ItemStack(original(state).getBlock()));
                }

                // A revert from tick() passes through here too, but the block is already orphaned
                // by then, so collar is null and no breach follows.
                WellheadAssembly.breach(level, collar, pos);
            }
        }
        // Runs last so any block entity removal happens after the breach has read the collar.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    // ---- reverting ----

    protected BlockState updateShape(BlockState state, Direction face, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Once no longer part of a wellhead, revert on the next tick.
        if (!stillValid(level, pos, state) && !level.getBlockTicks().hasScheduledTick(pos, this)) {
            // The scheduled-tick check keeps repeated shape updates from queueing duplicate ticks.
            level.scheduleTick(pos, this, 1);
        }
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Rechecked because the wellhead may have re-formed since the tick was scheduled.
        if (!stillValid(level, pos, state)) {
            // UPDATE_ALL notifies neighbours and clients of the revert.
            level.setBlock(pos, original(state), Block.UPDATE_ALL);
        }
    }

    /**
     * Returning true marks the effect handled, so the default particles are suppressed.
     */
    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState stateIn, LivingEntity entity, int numberOfParticles) {
        // No landing particles.
        return true;
    }
}
