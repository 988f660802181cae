package uk.co.quaronix.aerowarptics.plotter;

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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.collapse.CradleStructure;
import uk.co.quaronix.aerowarptics.collapse.RelicBaseBlock;
import uk.co.quaronix.aerowarptics.network.ServerboundPlotterPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.trace.Trace;

/** The plotter's master block. It turns on the Y axis; its block entity holds the essence, the plot and the strike.
 * The rest of the structure is made of part and base blocks (PlotterStructure). Using it opens the plotter panel. */
public class RiftPlotterBlock extends KineticBlock implements IBE<RiftPlotterBlockEntity> {
    public static final MapCodec<RiftPlotterBlock> CODEC = simpleCodec(RiftPlotterBlock::new);

    public RiftPlotterBlock(BlockBehaviour.Properties properties) {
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
        // The master's own position is both the cell and the master.
        return CradleStructure.shaftTowards(pos, pos, face);
    }

    @Override
    public IRotate.SpeedLevel getMinimumRequiredSpeedLevel() {
        // The default minimum speed (64 rpm) lies in Create's medium band.
        return IRotate.SpeedLevel.MEDIUM;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {
        super.neighborChanged(state, level, pos, neighbour, from, moving);
        if (!level.isClientSide) readSignal(level, pos);
    }

    /** Tells the plotter whether any cell of its structure has a neighbour signal. Shared with the part and base
     * blocks. */
    static void readSignal(Level level, BlockPos master) {
        if (!(level.getBlockEntity(master) instanceof RiftPlotterBlockEntity plotter)) return;
        boolean powered = false;
        for (BlockPos cell : PlotterStructure.cells(master)) {
            if (level.hasNeighborSignal(cell)) {
                powered = true;
                break;
            }
        }
        // Also called with false, so the falling edge reaches the plotter.
        plotter.signal(powered);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Null refuses the placement: not on a Sable sub-level, and only where every cell is free.
        if (aboard(level, pos) || !PlotterStructure.fits(pos, level.getMinBuildHeight(), level.getMaxBuildHeight(),
                cell -> level.getBlockState(cell).canBeReplaced())) return null;
        return super.getStateForPlacement(context);
    }

    /** Whether the position lies on a Sable sub-level. */
    static boolean aboard(Level level, BlockPos pos) {
        return Sable.HELPER.getContaining(level, pos) != null;
    }

    /** Keeps contraptions from moving any block of the plotter structure. */
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                state.getBlock() instanceof RiftPlotterBlock
                        || state.getBlock() instanceof RiftPlotterPartBlock
                        || state.getBlock() instanceof RiftPlotterBaseBlock
                        ? BlockMovementChecks.CheckResult.FAIL : BlockMovementChecks.CheckResult.PASS));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof RiftPlotterBlockEntity plotter)
            plotter.placedBy(player);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        super.onPlace(state, level, pos, old, moving);
        // The rest of the structure is placed on the next tick.
        if (!level.isClientSide && !old.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        RiftPlotterPartBlock parts = AWBlocks.RIFT_PLOTTER_PART.get();
        RiftPlotterBaseBlock bases = AWBlocks.RIFT_PLOTTER_BASE.get();
        for (Vec3i offset : PlotterStructure.offsets()) {
            if (offset.equals(Vec3i.ZERO)) continue;
            BlockPos cell = pos.offset(offset);
            int[] place = PlotterStructure.placeOf(offset);
            // The bottom layer holds bases, every higher layer parts.
            BlockState wanted = offset.getY() == 0
                    ? bases.at(place[0], place[2])
                    : parts.at(place[0], place[1], place[2]);
            BlockState there = level.getBlockState(cell);
            if (there == wanted) continue;
            boolean ours = there.getBlock() instanceof RiftPlotterPartBlock
                    && RiftPlotterPartBlock.master(cell, there).equals(pos);
            if (!ours && !there.canBeReplaced()) {
                Trace.log("plotter", "plotter at {} has no room to stand: {} is at {}",
                        Trace.pos(pos), there.getBlock(), Trace.pos(cell));
                level.destroyBlock(pos, true);
                return;
            }
            level.setBlock(cell, wanted, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    // Fluid containers fill or drain the essence tank; anything else opens the panel.
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.isEmpty() && FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection()))
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client asks the server for the panel; the server's answer opens the screen.
        if (level.isClientSide && level.getBlockEntity(pos) instanceof RiftPlotterBlockEntity)
            PacketDistributor.sendToServer(ServerboundPlotterPacket.open(pos));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof RiftPlotterBlockEntity plotter) plotter.broken();
            if (!level.isClientSide) {
                // Only cells that point back at this position are removed.
                for (BlockPos cell : PlotterStructure.cells(pos)) {
                    BlockState there = level.getBlockState(cell);
                    boolean part = there.getBlock() instanceof RiftPlotterPartBlock
                            && RiftPlotterPartBlock.master(cell, there).equals(pos);
                    boolean base = there.getBlock() instanceof RiftPlotterBaseBlock
                            && RelicBaseBlock.master(cell, there).equals(pos);
                    if (part || base) level.removeBlock(cell, false);
                }
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public Class<RiftPlotterBlockEntity> getBlockEntityClass() {
        return RiftPlotterBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftPlotterBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_PLOTTER.get();
    }
}
