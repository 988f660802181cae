/*
 * Master block of a multi-cell kinetic machine that turns on the Y axis. Placement is refused on a
 * Sable sub-level, or when the structure does not fit within the build height or over replaceable
 * blocks. A successful placement schedules a tick that fills every other cell with part or base
 * blocks, or destroys the master if a foreign block is in the way. Redstone at any cell is
 * combined into one signal for the block entity. Items and fluids go to that block entity, and an
 * empty hand opens its menu. Removal drops the contents and clears the cells that point back to
 * this master.
 */
package uk.co.quaronix.aerowarptics.collapse;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.api.contraption.BlockMovementChecks;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;

/** The cradle's master block. It turns on the Y axis and needs fast rotation; its block entity holds the machine's
 * items. The rest of the structure is made of part and base blocks (CradleStructure). */
public class CollapseCradleBlock extends KineticBlock implements IBE<CollapseCradleBlockEntity> {
    /**
     * Built from the block properties alone, since the block carries no other construction data.
     */
    public static final MapCodec<CollapseCradleBlock> CODEC = simpleCodec(CollapseCradleBlock::new);

    public CollapseCradleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        return CradleStructure.shaftTowards(pos, pos, face);
    }

    @Override
    public IRotate.SpeedLevel getMinimumRequiredSpeedLevel() {
        // Create treats the cradle as under-speed when its network turns it slower than the FAST
        // threshold.
        return IRotate.SpeedLevel.FAST;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        // Only the server recomputes the signal. A change next to the master rescans the whole
        // structure, because power may come from any cell.
        if (!level.isClientSide) readSignal(level, pos);
    }

    /** Powers the cradle when any cell of its structure has a neighbour signal. Shared with the part blocks. */
    static void readSignal(Level level, BlockPos master) {
        // Without a cradle block entity at the master, nothing is signalled.
        if (!(level.getBlockEntity(master) instanceof CollapseCradleBlockEntity cradle)) return;
        boolean powered = false;
        // The scan stops at the first powered cell. signal receives the result on every call, true
        // or false, even when it has not changed.
        for (BlockPos cell : CradleStructure.cells(master)) {
            if (level.hasNeighborSignal(cell)) {
                powered = true;
                break;
            }
        }
        cradle.signal(powered);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Returning null makes the placement fail, and CollapseCradleItem then reports why. fits
        // receives the build height limits and a test of whether the block now at a cell can be
        // replaced.
        if (aboard(level, pos) || !CradleStructure.fits(pos, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                cell -> level.getBlockState(cell).canBeReplaced())) return null;
        return super.getStateForPlacement(context);
    }

    /** Whether the position lies on a Sable sub-level. */
    static boolean aboard(Level level, BlockPos pos) {
        // A non-null containing sub-level means the position is aboard. Placement and the item's
        // failure message both rely on this test.
        return Sable.HELPER.getContaining(level, pos) != null;
    }

    /** Keeps contraptions from moving any block of the cradle structure. */
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration to the main thread after parallel setup. PASS leaves
        // every other block to the remaining movement checks.
        event.enqueueWork(() -> BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                state.getBlock() instanceof CollapseCradleBlock
                        || state.getBlock() instanceof CollapseCradlePartBlock
                        || state.getBlock() instanceof CollapseCradleBaseBlock
                        ? BlockMovementChecks.CheckResult.FAIL : BlockMovementChecks.CheckResult.PASS));
    }

    /**
     * Only a fresh placement schedules the fill. A state change of the same block does not rebuild
     * the structure.
     */
    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // The rest of the structure is placed on the next tick.
        if (!level.isClientSide && !old.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each structure offset except zero, which is the master itself, gets a base state on the
        // master's layer (Y offset 0) and a part state elsewhere. Both are keyed by the indices
        // that placeOf returns.
        CollapseCradlePartBlock parts = AWBlocks.COLLAPSE_CRADLE_PART.get();
        CollapseCradleBaseBlock bases = AWBlocks.COLLAPSE_CRADLE_BASE.get();
        for (Vec3i offset : CradleStructure.offsets()) {
            if (offset.equals(Vec3i.ZERO)) continue;
            BlockPos cell = pos.offset(offset);
            int[] place = CradleStructure.placeOf(offset);
            BlockState wanted = offset.getY() == 0
                    ? bases.at(place[0], place[2])
                    : parts.at(place[0], place[1], place[2]);
            BlockState there = level.getBlockState(cell);
            // A cell that already holds the exact wanted state is left alone.
            if (there == wanted) continue;

            // Only a part block whose encoding points back to this master counts as ours. A base
            // block, or a part of another cradle, counts as foreign here.
            boolean ours = there.getBlock() instanceof CollapseCradlePartBlock
                    && CollapseCradlePartBlock.master(cell, there).equals(pos);
            // A foreign block that cannot be replaced leaves no room: the cradle breaks instead.
            if (!ours && !there.canBeReplaced()) {
                Trace.log("collapse", "cradle at {} has no room to stand: {} is at {}",
                        Trace.pos(pos), there.getBlock(), Trace.pos(cell));
                // Destroying the master with drops runs onRemove, which also takes away the cells
                // filled earlier in this loop. The return stops any further placement.
                level.destroyBlock(pos, true);
                return;
            }
            // Our own parts in the wrong state, and replaceable foreign blocks, are overwritten.
            // The flags send the change to clients and notify neighbours.
            level.setBlock(cell, wanted, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    // Fluid containers go to the fluid handler first; other items are put into the cradle.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand passes through so that useWithoutItem opens the menu.
        if (stack.isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // FluidUtil tries to fill or empty the held container through the cradle's fluid handler
        // on the clicked face. This runs on both sides.
        if (FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection()))
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        // The client reports success without checking, and the server decides whether the item
        // goes in.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // An item the cradle refuses falls through to the default interaction, which for the main
        // hand opens the menu.
        return level.getBlockEntity(pos) instanceof CollapseCradleBlockEntity cradle && cradle.putIn(player, hand)
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // The position written here is what CollapseCradleMenu.client reads to build the client
        // menu. CONSUME is returned even when no menu opens.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof CollapseCradleBlockEntity cradle)
            server.openMenu(cradle, buffer -> buffer.writeBlockPos(pos));
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Contents and structure are cleared only when the block itself changes, not on a state
        // change.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof CollapseCradleBlockEntity cradle) cradle.dropContents();

            // Breaking the cradle removes the parts and bases that belong to it.
            if (!level.isClientSide) {
                // Only cells whose part or base encoding resolves to this position are removed.
                // Foreign blocks, and cells of a neighbouring cradle, stay.
                for (BlockPos cell : CradleStructure.cells(pos)) {
                    BlockState there = level.getBlockState(cell);
                    boolean part = there.getBlock() instanceof CollapseCradlePartBlock
                            && CollapseCradlePartBlock.master(cell, there).equals(pos);
                    boolean base = there.getBlock() instanceof CollapseCradleBaseBlock
                            && RelicBaseBlock.master(cell, there).equals(pos);
                    if (part || base) level.removeBlock(cell, false);
                }
            }
        }
        // super runs last, so the block entity is still present while its contents are dropped.
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /**
     * Create's IBE helpers use this class and type to find and create the block entity.
     */
    @Override
    public Class<CollapseCradleBlockEntity> getBlockEntityClass() {
        return CollapseCradleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends CollapseCradleBlockEntity> getBlockEntityType() {
        return AWBlockEntities.COLLAPSE_CRADLE.get();
    }
}
