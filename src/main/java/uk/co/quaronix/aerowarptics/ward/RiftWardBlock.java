/*
 * Master block of a multi-block ward that turns on the vertical axis and needs at least slow
 * kinetic speed. It also carries a LIT state. Placement is refused inside a Sable sub-level, or
 * where WardStructure does not fit within the build limits on replaceable blocks. After a fresh
 * placement, a scheduled tick fills every other structure cell with part or base states, and the
 * master breaks itself if a cell is blocked. Removal clears the cells that point back to it. The
 * redstone helpers are shared with RiftWardBaseBlock, so that every cell reports the master block
 * entity's output.
 */
package uk.co.quaronix.aerowarptics.ward;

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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.collapse.CradleStructure;
import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * The master of the ward's structure: a slow-speed kinetic machine turning on the vertical axis.
 */
public class RiftWardBlock extends KineticBlock implements IBE<RiftWardBlockEntity> {

    public static final MapCodec<RiftWardBlock> CODEC = simpleCodec(RiftWardBlock::new);
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final int LIGHT = 10;

    public RiftWardBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts unlit. This only works because createBlockStateDefinition adds LIT to the state
        // definition.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Keeps the kinetic parent's properties and adds LIT to them.
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) { return Direction.Axis.Y; }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // Passes the master position as both positions, since this block is the master itself.
        return CradleStructure.shaftTowards(pos, pos, face);
    }

    @Override
    public IRotate.SpeedLevel getMinimumRequiredSpeedLevel() { return IRotate.SpeedLevel.SLOW; }

    /** Full signal while the master's block entity is pulsing. */
    static int pulse(BlockGetter level, BlockPos master) {
        // Returns 15 only when the block entity at master is a RiftWardBlockEntity and pulsing()
        // is true. A missing or different block entity gives 0.
        return level.getBlockEntity(master) instanceof RiftWardBlockEntity ward && ward.pulsing() ? 15 : 0;
    }

    /** The master's comparator reading. */
    static int reading(BlockGetter level, BlockPos master) {
        // Falls back to 0 when no RiftWardBlockEntity is at master.
        return level.getBlockEntity(master) instanceof RiftWardBlockEntity ward ? ward.comparator() : 0;
    }

    /** Updates neighbours and comparators around every cell of the structure. */
    static void tellCircuits(Level level, BlockPos master) {
        // Each cell gets two updates, one for direct redstone and one for comparators. This way,
        // blocks next to any cell re-read the master's output, base cells included.
        for (BlockPos cell : WardStructure.cells(master)) {
            Block block = level.getBlockState(cell).getBlock();
            level.updateNeighborsAt(cell, block);
            level.updateNeighbourForOutputSignal(cell, block);
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) { return true; }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        // Uses the same helper as the base cells, with this position as the master.
        return pulse(level, pos);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return reading(level, pos);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        // Returning null cancels the placement, here when the position lies in a Sable sub-level.
        if (aboard(level, pos)) return null;
        // This checks every structure cell up front, so the scheduled tick normally finds room. A
        // cell filled later still makes the tick break the ward.
        if (!WardStructure.fits(pos, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                p -> level.getBlockState(p).canBeReplaced())) return null;
        return super.getStateForPlacement(context);
    }

    /** Whether the position lies inside a Sable sub-level. */
    static boolean aboard(Level level, BlockPos pos) {
        // Any non-null containing sub-level means the position is aboard one.
        return Sable.HELPER.getContaining(level, pos) != null;
    }

    // Keeps every block of the ward out of Create contraptions.
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Fails the movement check for the master, the part block and the base block, so no cell
        // of a ward can be moved. Every other block passes.
        event.enqueueWork(() -> BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                state.getBlock() instanceof RiftWardBlock
                        || state.getBlock() instanceof RiftWardPartBlock
                        || state.getBlock() instanceof RiftWardBaseBlock
                        ? BlockMovementChecks.CheckResult.FAIL
                        : BlockMovementChecks.CheckResult.PASS
        ));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Server only. It needs a Player as the placer and a RiftWardBlockEntity already at pos;
        // otherwise placedBy is skipped.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RiftWardBlockEntity ward)
            ward.placedBy(player);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Schedules the structure build one tick later, only when a different block stood here
        // before. Changes of this block's own state, such as LIT, do not schedule it again.
        if (!level.isClientSide && !oldState.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        var parts = AWBlocks.RIFT_WARD_PART.get();
        var bases = AWBlocks.RIFT_WARD_BASE.get();
        for (Vec3i offset : WardStructure.offsets()) {
            // The zero offset is the master itself, which is already placed.
            if (offset.equals(Vec3i.ZERO)) continue;
            BlockPos cell = pos.offset(offset);
            int[] place = WardStructure.placeOf(offset);
            // Cells at the master's height get a base state chosen by the x and z from placeOf.
            // All other cells get a part state chosen by all three coordinates.
            BlockState wanted = offset.getY() == 0
                    ? bases.at(place[0], place[2])
                    : parts.at(place[0], place[1], place[2]);
            BlockState there = level.getBlockState(cell);
            // A cell that already holds exactly the wanted state is left alone, so running this
            // again changes nothing.
            if (there == wanted) continue;
            if (!there.canBeReplaced()) {
                // A cell of the structure is blocked, so the ward breaks itself.
                Trace.log("ward", "ward at {} has no room to stand: {} is at {}",
                        Trace.pos(pos), there.getBlock(), Trace.pos(cell));
                // Breaks the master with drops. Its onRemove then removes the part and base cells
                // already set that point back to pos. The return stops any further filling.
                level.destroyBlock(pos, true);
                return;
            }
            // UPDATE_ALL notifies neighbours and sends the change to clients.
            level.setBlock(cell, wanted, Block.UPDATE_ALL);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A held item first tries a fluid exchange with the block's fluid handler. If that fails,
        // or the hand is empty, the interaction passes on to useWithoutItem.
        if (!stack.isEmpty() && FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection()))
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the client opens the panel; the server just reports success.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof RiftWardBlockEntity ward)
            AWClientHooks.openWardPanel(ward);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped when only the state changes, such as LIT toggling, because the block stays a
        // RiftWardBlock.
        if (!state.is(newState.getBlock())) {
            // broken() runs on both sides, before the cells are cleared.
            if (level.getBlockEntity(pos) instanceof RiftWardBlockEntity ward) ward.broken();
            if (!level.isClientSide) {
                for (BlockPos cell : WardStructure.cells(pos)) {
                    BlockState there = level.getBlockState(cell);
                    // A cell counts only if its master resolves to this position, so cells of a
                    // neighbouring ward are left standing.
                    boolean part = there.getBlock() instanceof RiftWardPartBlock
                            && RiftWardPartBlock.master(cell, there).equals(pos);
                    boolean base = there.getBlock() instanceof RiftWardBaseBlock
                            && RelicBaseBlock.master(cell, there).equals(pos);
                    // Passing false removes the cell without drops of its own; the master's drop
                    // stands for the whole ward.
                    if (part || base) level.removeBlock(cell, false);
                }
            }
        }
        // The parent runs last, after the block entity has been told and the cells have been
        // cleared.
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    public Class<RiftWardBlockEntity> getBlockEntityClass() { return RiftWardBlockEntity.class; }

    @Override
    public BlockEntityType<? extends RiftWardBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_WARD.get();
    }
}
