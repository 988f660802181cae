package uk.co.quaronix.aerowarptics.cooling;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * A cooling vent's block entity.
 *
 * <p>The server works out the vent's status against the adjacent drive and syncs it to clients,
 * which show it on goggles and draw the plume from it.
 */
public class CoolingVentBlockEntity extends KineticBlockEntity {

    /** How often, in ticks, the server re-checks the vent's status. */
    private static final int STATUS_INTERVAL = 10;

    /**
     * The vent starts NOT_LINKED until the server's first refresh. Clients only ever get this
     * value from packets.
     */
    private VentStatus status = VentStatus.NOT_LINKED;
    /** The minimum RPM last sent to clients. */
    private int syncedMinimumRpm;

    /** Client-side plume age in ticks, negative while not venting. */
    private int plumeTicks = -1;
    /** Whether this client has seen the vent not venting. */
    private boolean seenAtRest;

    public CoolingVentBlockEntity(final BlockPos pos, final BlockState state) {
        super(AWBlockEntities.COOLING_VENT.get(), pos, state);
    }

    /** The rift drive directly beside this vent, if any. */
    @Nullable
    public RiftDriveBlockEntity linkedDrive() {
        if (level == null) {
            return null;
        }
        // Directions are tried in Direction.values() order, so with drives on several sides the
        // first one found wins.
        for (final Direction direction : Direction.values()) {
            final BlockPos beside = worldPosition.relative(direction);
            // Only loaded neighbours are checked.
            final RiftDriveBlockEntity drive = level.isLoaded(beside) ? DriveAssembly.driveAt(level, beside) : null;
            if (drive != null) {
                return drive;
            }
        }
        return null;
    }

    public boolean isTurning() {
        // Abs: it cares how hard it spins, not which way.
        return Math.abs(getSpeed()) >= AWConfig.COOLING_VENT_MINIMUM_RPM.get();
    }

    public VentStatus status() {
        return status;
    }

    @Override
    public void tick() {
        // When Airship.orphaned reports this vent, nothing runs, not even the kinetic
        // super.tick().
        if (Airship.orphaned(this)) {
            return;
        }
        super.tick();

        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            tickPlume();
            return;
        }
        // Offset by position to stagger refreshes across vents.
        if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), STATUS_INTERVAL) == 0) {
            // floorMod stays in 0..9 even for negative position longs, so every vent still
            // refreshes once per 10 ticks.
            refresh();
        }
    }

    @Override
    public void onSpeedChanged(final float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        // Only the server decides the status.
        if (level != null && !level.isClientSide) {
            refresh();
        }
    }

    /**
     * Recomputes the status and syncs it when it or the configured minimum RPM changed.
     */
    private void refresh() {
        final VentStatus next = work();
        final int rpm = AWConfig.COOLING_VENT_MINIMUM_RPM.get();
        // A changed minimum RPM in the config resends even when the status is the same, so the
        // goggle hint shows the new number.
        if (next != status || rpm != syncedMinimumRpm) {
            status = next;
            syncedMinimumRpm = rpm;
            sendData();
        }
    }

    private VentStatus work() {
        final RiftDriveBlockEntity drive = linkedDrive();
        if (drive == null) {
            return VentStatus.NOT_LINKED;
        }
        if (!isTurning()) {
            return VentStatus.STOPPED;
        }
        // Whether this vent is one that counts is decided by the drive. A vent past that count is
        // SURPLUS.
        if (!drive.ventCounts(this)) {
            return VentStatus.SURPLUS;
        }
        // VENTING only lasts while the drive is in COOLDOWN. blow() can set it between refreshes,
        // and the next refresh recomputes it.
        return drive.state() == RiftDriveState.COOLDOWN ? VentStatus.VENTING : VentStatus.READY;
    }

    /** Called by the drive when it uses this vent: plays the blast and marks the vent as venting. */
    public void blow() {
        if (level == null || level.isClientSide) {
            return;
        }
        // The pitch varies randomly between 0.9 and 1.1.
        level.playSound(null, worldPosition, AWSounds.VENT_BLAST.get(), SoundSource.BLOCKS,
                0.9f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        // The sound plays on every blow, but data is resent only when the status changes.
        if (status != VentStatus.VENTING) {
            status = VentStatus.VENTING;
            sendData();
        }
    }

    /**
     * A vent first seen already venting starts its plume settled; one seen at rest first starts
     * the plume from zero.
     */
    private void tickPlume() {
        if (status != VentStatus.VENTING) {
            plumeTicks = -1;
            seenAtRest = true;
            return;
        }
        // A negative count means venting has just started on this client. It starts at 0 if the
        // vent was seen at rest. Otherwise it starts at settled() (80), so a vent already venting
        // when first seen does not replay the blast.
        plumeTicks = plumeTicks < 0
                ? (seenAtRest ? 0 : VentPlume.settled())
                : plumeTicks + 1;
        AWClientHooks.tickCoolingVent(this);
    }

    /** Ticks since this vent started venting, or negative while it is not. */
    public int plumeTicks() {
        return plumeTicks;
    }


    @Override
    public boolean addToGoggleTooltip(final List<Component> tooltip, final boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.cooling_vent").forGoggles(tooltip);
        AWLang.translate(status.translationKey())
                .style(status.isWorking() ? ChatFormatting.AQUA
                        : status.isFault() ? ChatFormatting.RED : ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);

        if (status == VentStatus.STOPPED) {
            AWLang.translate("gui.cooling_vent.required_rpm", syncedMinimumRpm)
                    .style(ChatFormatting.DARK_GRAY)
                    .forGoggles(tooltip, 1);
        } else if (status == VentStatus.NOT_LINKED) {
            AWLang.translate("gui.cooling_vent.hint")
                    .style(ChatFormatting.DARK_GRAY)
                    .forGoggles(tooltip, 1);
        }

        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        return true;
    }

    @Override
    protected void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (clientPacket) {
            // Status and MinRpm go only into client packets, never into saved data. After a load
            // the server recomputes them on its next refresh.
            tag.putInt("Status", status.ordinal());
            tag.putInt("MinRpm", syncedMinimumRpm);
        }
    }

    @Override
    protected void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) {
            // byIndex reads an out-of-range ordinal as NOT_LINKED.
            status = VentStatus.byIndex(tag.getInt("Status"));
            syncedMinimumRpm = tag.getInt("MinRpm");
        }
    }
}
