/*
 * A horizontal kinetic block for one tier of rift drive, its tier fixed per block instance.
 * Placing it records a player placer as owner and tries to form a frame. Removing it unforms the
 * frame and, once the block entity is gone, offers the freed extenders to nearby drives. Shaft
 * sides are settled by DriveAssembly. A plain click opens navigation on the client, and a wrench
 * cycles the drive's mode on the server.
 */
package uk.co.quaronix.aerowarptics.drive;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A rift drive of one tier. It turns about the vertical axis, takes shafts from any side a
 * neighbouring drive does not claim, faces the ship's bow, and forms a frame with the extenders
 * round it.
 */
public class RiftDriveBlock extends HorizontalKineticBlock implements IBE<RiftDriveBlockEntity> {
    /**
     * The block entity reads its tier from here by checking that its block is a RiftDriveBlock.
     */
    private final RiftDriveTier tier;

    public RiftDriveBlock(BlockBehaviour.Properties properties, RiftDriveTier tier) {
        super(properties);
        this.tier = tier;
    }

    public RiftDriveTier tier() {
        return tier;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec's factory captures this block's tier, so a block it builds keeps that tier.
        return simpleCodec(properties -> new RiftDriveBlock(properties, tier));
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // Rotation is always about Y whatever the facing; the facing only marks the bow.
        return Direction.Axis.Y;
    }

    @Override
    public boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face) {
        // The question goes to DriveAssembly with both this position and the neighbour's, so a
        // face claimed by a neighbouring drive takes no shaft.
        return DriveAssembly.mayShareShaft(level, pos, pos.relative(face));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer on the server sets an owner; any other placer leaves the owner
        // unset.
        if (!level.isClientSide && placer instanceof Player player) withBlockEntityDo(level, pos, drive -> drive.setOwner(player.getUUID()));
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // A change between states of this same block does not re-form the frame; only a new
        // placement does.
        if (!level.isClientSide && !oldState.is(this)) DriveAssembly.tryForm(level, pos);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Stays empty on the client and when the block is only changing state, so offerTo then has
        // nothing to hand out.
        java.util.List<BlockPos> freed = java.util.List.of();
        if (!level.isClientSide && !newState.is(this) && level.getBlockEntity(pos) instanceof RiftDriveBlockEntity drive) {
            // The frame's extenders go back to being loose, and nearby drives may take them once this one is gone.
            freed = DriveAssembly.unform(level, drive);
        }
        // Unforming must come before the block entity is removed, since it needs the drive. The
        // offer comes after super.onRemove, so neighbours cannot claim extenders while this drive
        // still stands.
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
        DriveAssembly.offerTo(level, freed);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        RiftDriveBlockEntity drive = getBlockEntity(level, pos);
        // A missing block entity reads as 0; otherwise the drive's state and charge give the
        // level.
        return drive == null ? 0 : drive.comparatorSignal();
    }

    /** Opens rift navigation for the drive, as its extenders do. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        RiftDriveBlockEntity drive = getBlockEntity(level, pos);
        if (drive == null) return InteractionResult.PASS;
        // Only the client asks for navigation. sidedSuccess gives SUCCESS on the client and
        // CONSUME on the server, so both sides treat the click as handled.
        if (level.isClientSide) AWClientHooks.requestRiftNavigation(drive);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The wrench is left to act on the drive rather than open navigation. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Skipping the default interaction keeps a wrench click from falling through to
        // useWithoutItem and opening navigation.
        if (stack.is(AllItems.WRENCH.get())) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** The wrench moves an idle drive to its next mode and names it; it does not turn the drive. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        // The client reports success without changing anything; the server does the switch.
        if (context.getLevel().isClientSide) return InteractionResult.SUCCESS;
        RiftDriveBlockEntity drive = getBlockEntity(context.getLevel(), context.getClickedPos());
        DriveMode mode = drive == null ? null : drive.switchMode();
        // A missing block entity, or a busy drive whose switchMode returns null, yields PASS and
        // no message.
        if (mode == null) return InteractionResult.PASS;
        // The true flag puts the mode name in the action bar rather than in chat.
        if (context.getPlayer() != null)
            context.getPlayer().displayClientMessage(AWLang.translate("gui.rift_drive.mode", AWLang.translate(mode.translationKey()).component()).component(), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public Class<RiftDriveBlockEntity> getBlockEntityClass() {
        return RiftDriveBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftDriveBlockEntity> getBlockEntityType() {
        // The type is fetched from the registry on each call, not held by the block.
        return AWBlockEntities.RIFT_DRIVE.get();
    }
}
