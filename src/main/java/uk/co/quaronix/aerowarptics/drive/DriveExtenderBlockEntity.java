/*
 * Stores a link from this kinetic extender block to a rift drive as an offset from its own
 * position, so the link survives both blocks moving together. drivePos turns that offset back into
 * a world position. drive() accepts the link only while the target drive is loaded and its
 * extended frame contains this block. The extender adds no stress, and it skips its tick when
 * Airship.orphaned reports true. Its goggle tooltip defers to the live drive, or explains that the
 * frame is incomplete.
 */
package uk.co.quaronix.aerowarptics.drive;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

public class DriveExtenderBlockEntity extends KineticBlockEntity {
    // Offset from this extender to its linked drive, or null when unlinked.
    @Nullable private BlockPos driveStep;

    public DriveExtenderBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.DRIVE_EXTENDER.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
    }

    @Override
    public void tick() {
        if (Airship.orphaned(this)) return;
        super.tick();
    }

    @Override
    public float calculateStressApplied() {
        // Also zeroes the cached lastStressApplied, so the figure Create keeps matches the zero
        // returned and the extender never loads its network.
        lastStressApplied = 0f;
        return 0f;
    }

    // The linked drive, or null unless it is loaded and its extended frame covers this block.
    @Nullable
    public RiftDriveBlockEntity drive() {
        BlockPos at = drivePos();
        if (level == null || at == null) return null;
        // Checked before getBlockEntity so resolving a link never reaches into an unloaded chunk.
        if (!level.isLoaded(at)) return null;

        BlockEntity entity = level.getBlockEntity(at);
        // A stored link is not enough: a removed drive, a drive whose frame has shrunk to one
        // block, or a frame that no longer contains this position all resolve to null.
        return entity instanceof RiftDriveBlockEntity drive
                && !drive.isRemoved()
                && drive.frame().isExtended()
                && drive.frame().covers(worldPosition)
                ? drive
                : null;
    }

    // Where the linked drive is, whether or not its frame still covers this block.
    @Nullable
    public BlockPos drivePos() {
        // Example: an extender at (10,64,10) with step (-2,0,1) points at (8,64,11).
        return driveStep == null ? null : DriveStructure.fromStep(worldPosition, driveStep);
    }

    public boolean pointsAt(BlockPos drivePos) {
        // The argument must be non-null; when unlinked, drivePos() is null, so this is false.
        return drivePos.equals(drivePos());
    }

    // Links this extender to the drive, or unlinks it.
    public void setDrive(@Nullable BlockPos drivePos) {
        // Stored relative to the current worldPosition; step subtracts, and fromStep adds it back.
        BlockPos next = drivePos == null ? null : DriveStructure.step(worldPosition, drivePos);
        // An unchanged link returns early, so the block is not marked dirty and no data is resent.
        if (Objects.equals(driveStep, next)) return;

        driveStep = next;
        setChanged();
        // Only the server pushes the change to clients; a client-side call just updates the local
        // field.
        if (level != null && !level.isClientSide) {
            sendData();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Unlinked writes no key, and read maps a missing key back to null.
        if (driveStep != null) tag.put("DriveStep", NbtUtils.writeBlockPos(driveStep));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A malformed entry yields an empty Optional and leaves the extender unlinked.
        driveStep = tag.contains("DriveStep") ? NbtUtils.readBlockPos(tag, "DriveStep").orElse(null) : null;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        RiftDriveBlockEntity drive = drive();
        // A resolved drive's tooltip replaces the extender's own lines entirely.
        if (drive != null) return drive.addToGoggleTooltip(tooltip, isPlayerSneaking);

        AWLang.translate("gui.goggles.drive_extender").forGoggles(tooltip);
        AWLang.translate("gui.drive_extender.incomplete")
                .style(ChatFormatting.RED)
                .forGoggles(tooltip, 1);
        AWLang.translate("gui.drive_extender.hint")
                .style(ChatFormatting.DARK_GRAY)
                .forGoggles(tooltip, 1);
        return true;
    }
}
