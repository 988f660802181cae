package uk.co.quaronix.aerowarptics.drive;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A block that extends a Rift Drive into a larger assembly. While formed it is invisible, takes
 * shafts on the drive's behalf, and gives the drive's comparator signal.
 */
public class DriveExtenderBlock extends KineticBlock implements IBE<DriveExtenderBlockEntity> {
    public static final MapCodec<DriveExtenderBlock> CODEC = simpleCodec(DriveExtenderBlock::new);

    /** Whether this extender is currently part of a drive's assembly. */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public DriveExtenderBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // New extenders start unformed and visible.
        registerDefaultState(defaultBlockState().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        // While formed the block has no model of its own.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    /** Always rotates about the vertical axis. */
    @Override
    public Direction.Axis getRotationAxis(final BlockState state) {
        return Direction.Axis.Y;
    }

    /**
     * A formed extender takes shafts from any side, unless the neighbour belongs to a different
     * drive.
     */
    @Override
    public boolean hasShaftTowards(final LevelReader level, final BlockPos pos, final BlockState state, final Direction face) {
        // An unformed extender, or one without its block entity, has no shafts.
        if (!state.getValue(FORMED) || !(level.getBlockEntity(pos) instanceof final DriveExtenderBlockEntity self))
            return false;
        final BlockPos drivePos = self.drivePos();
        return drivePos != null && DriveAssembly.mayShareShaft(level, drivePos, pos.relative(face));
    }

    @Override
    protected boolean areStatesKineticallyEquivalent(final BlockState oldState, final BlockState newState) {
        // A change of FORMED changes the kinetic connections.
        return super.areStatesKineticallyEquivalent(oldState, newState)
            && oldState.getValue(FORMED) == newState.getValue(FORMED);
    }

    @Override
    protected boolean hasAnalogOutputSignal(final BlockState state) {
        // Only formed extenders offer a comparator signal.
        return state.getValue(FORMED);
    }

    @Override
    protected int getAnalogOutputSignal(final BlockState state, final Level level, final BlockPos pos) {
        if (!state.getValue(FORMED))
            return 0;
        final RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, pos);
        // A formed extender whose drive is gone gives 0.
        return drive == null ? 0 : drive.comparatorSignal();
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos,
        final BlockState oldState, final boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Skipped when only this block's state changes, e.g. FORMED flipping during forming, so
        // forming does not set itself off again.
        if (!level.isClientSide && !oldState.is(this))
            // Let nearby drives claim the new extender.
            DriveAssembly.offerTo(level, List.of(pos));
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos,
        final BlockState newState, final boolean isMoving) {
        RiftDriveBlockEntity drive = null;
        // A change to another state of this same block is not a removal, so the assembly is left
        // alone.
        if (!level.isClientSide && !newState.is(this)
            && level.getBlockEntity(pos) instanceof final DriveExtenderBlockEntity extender)
            // Read before super removes the block entity.
            drive = extender.drive();
        super.onRemove(state, level, pos, newState, isMoving);
        if (drive != null) {
            // Break up the assembly, re-form the drive without this block, and offer the released
            // extenders to nearby drives.
            final BlockPos drivePos = drive.getBlockPos();
            // The drive is broken up, re-formed without this cell, and the released extenders are
            // offered to other drives.
            final List<BlockPos> freed = DriveAssembly.unform(level, drive);
            DriveAssembly.tryForm(level, drivePos);
            DriveAssembly.offerTo(level, freed);
        }
    }

    @Override
    public Class<DriveExtenderBlockEntity> getBlockEntityClass() {
        return DriveExtenderBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends DriveExtenderBlockEntity> getBlockEntityType() {
        return AWBlockEntities.DRIVE_EXTENDER.get();
    }

    /**
     * Opens rift navigation for the extender's drive. An extender without a drive tells an
     * empty-handed player that the assembly is incomplete. Passes while the player holds an
     * extender, so building can go on.
     */
    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
        final Player player, final BlockHitResult hit) {
        // Passes while an extender is held so the player can place against it.
        if (isBuilding(player))
            return InteractionResult.PASS;
        final RiftDriveBlockEntity drive = level.getBlockEntity(pos) instanceof final DriveExtenderBlockEntity extender
            ? extender.drive() : null;
        if (drive == null) {
            // The hint is given only to an empty-handed player. With an item in hand the click
            // passes.
            if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
                if (!level.isClientSide)
                    AWLang.translate("gui.drive_extender.incomplete").sendStatus(player);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return InteractionResult.PASS;
        }
        // Navigation is requested from the client. The server only reports success.
        if (level.isClientSide)
            AWClientHooks.requestRiftNavigation(drive);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Whether either hand is currently holding a drive extender. */
    public static boolean isBuilding(final Player player) {
        return holdsExtender(player.getMainHandItem()) || holdsExtender(player.getOffhandItem());
    }

    private static boolean holdsExtender(final ItemStack stack) {
        // True only for a block item whose block is a drive extender.
        return stack.getItem() instanceof final BlockItem item && item.getBlock() instanceof DriveExtenderBlock;
    }
}
