package uk.co.quaronix.aerowarptics.stabiliser;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;

/**
 * The Spatial Stabiliser: while powered and next to a Rift Drive, cushions
 * the linear and angular velocity of the airship it is on.
 */
public class SpatialStabiliserBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {

    /** Shared by every stabiliser, so that only one of them acts on a hull each tick. */
    private static final HullClaims CLAIMS = new HullClaims();

    private final StabiliserCushion cushion = new StabiliserCushion();

    private StabiliserStatus status = StabiliserStatus.OFF;

    /** Cached cradle or collar status, refreshed every {@link #CRADLE_LOOK_INTERVAL} ticks while in a fault. */
    @Nullable
    private StabiliserStatus atCradle;

    /** Countdown to the next cradle lookup - see {@link #atACradle}. */
    private int cradleLookIn;

    /** How often, in ticks, a faulted stabiliser looks for a nearby cradle or collar. */
    private static final int CRADLE_LOOK_INTERVAL = 10;

    /** The hull this stabiliser currently holds a claim on. */
    @Nullable
    private UUID claimedHull;

    public SpatialStabiliserBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.SPATIAL_STABILISER.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The first Rift Drive found on any side of this block, or {@code null}. */
    @Nullable
    public RiftDriveBlockEntity linkedDrive() {
        if (level == null) return null;
        for (Direction direction : Direction.values()) {
            RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, worldPosition.relative(direction));
            if (drive != null) return drive;
        }
        return null;
    }

    /** What this stabiliser is doing, as shown on the goggles. */
    public StabiliserStatus status() {
        return status;
    }

    @Override
    public void tick() {
        if (Airship.orphaned(this)) return;

        super.tick();
        // The client only keeps the status received through sendData.
        if (level == null || level.isClientSide) return;

        StabiliserStatus next = cushionThisTick();
        // Anything but cushioning drops the cushion's memory and the hull claim.
        if (next != StabiliserStatus.CUSHIONING) stop();

        if (next.isFault()) {
            // A nearby cradle or collar replaces a fault with its own status.
            next = atACradle(next);
        } else {
            // Zeroed so the first tick of a new fault does the cradle lookup at once, because --0
            // gives -1.
            cradleLookIn = 0;
        }

        // Data is sent only when the status changes, not every tick.
        if (next != status) {
            status = next;
            sendData();
        }
    }

    /** Runs the cushion for this tick and returns the resulting status. */
    private StabiliserStatus cushionThisTick() {
        // The order of checks decides which status shows: power, then link, then airship, then
        // drive sequence.
        if (!getBlockState().getValue(SpatialStabiliserBlock.POWERED)) return StabiliserStatus.OFF;

        RiftDriveBlockEntity drive = linkedDrive();
        if (drive == null) return StabiliserStatus.NOT_LINKED;

        Airship airship = Airship.containing(this);
        if (airship == null || !airship.isActive()) return StabiliserStatus.GROUNDED;

        if (drive.state().isSequenceRunning()) return StabiliserStatus.STANDING_DOWN;

        UUID hull = airship.uuid();

        // Only one stabiliser corrects a hull per tick; the rest defer.
        if (claimedHull != null && !claimedHull.equals(hull)) {
            stop();
        }
        // The first stabiliser to tick on a hull in a given tick wins. The block position is the
        // owner id, so the same block keeps winning on later ticks.
        if (!CLAIMS.claim(hull, level.getGameTime(), worldPosition.asLong())) {
            return StabiliserStatus.DEFERRING;
        }
        claimedHull = hull;

        StabiliserCushion.Correction correction = cushion.step(
                airship.velocity(), airship.angularVelocity(), airship.position(), settings());

        if (!correction.isNone()) {
            airship.nudgeVelocity(correction.linear(), correction.angular());
        }

        return StabiliserStatus.CUSHIONING;
    }

    /**
     * The status of a nearby cradle or collar, if any, else {@code otherwise}.
     * The lookup itself only runs every {@link #CRADLE_LOOK_INTERVAL} ticks.
     */
    private StabiliserStatus atACradle(StabiliserStatus otherwise) {
        // Between lookups the cached atCradle is returned, so a change can show up to 9 ticks
        // late.
        if (--cradleLookIn <= 0) {
            cradleLookIn = CRADLE_LOOK_INTERVAL;
            // A cradle takes precedence over a collar.
            CollapseCradleBlockEntity cradle = CollapseCradleBlockEntity.steadiedFrom(level, worldPosition);
            if (cradle != null) {
                atCradle = cradle.running() ? StabiliserStatus.STEADYING : StabiliserStatus.ATTENDING;
            } else {
                RiftCollarBlockEntity collar = RiftCollarBlockEntity.steadiedFrom(level, worldPosition);
                atCradle = collar == null ? null
                        : collar.steadying() ? StabiliserStatus.WELL_STEADYING : StabiliserStatus.WELL_ATTENDING;
            }
        }
        return atCradle == null ? otherwise : atCradle;
    }

    /** Drops the cushion's memory and releases any hull claim this stabiliser holds. */
    private void stop() {
        cushion.release();
        if (claimedHull != null) {
            CLAIMS.release(claimedHull, worldPosition.asLong());
            claimedHull = null;
        }
    }

    private static StabiliserCushion.Settings settings() {
        return new StabiliserCushion.Settings(
                AWConfig.STABILISER_CUSHION.get(),
                AWConfig.STABILISER_SETTLE.get(),
                AWConfig.STABILISER_JOLT_LIMIT.get(),
                AWConfig.STABILISER_SPIN_JOLT_LIMIT.get());
    }

    @Override
    public void invalidate() {
        // Free the hull claim when the block entity goes away.
        stop();
        super.invalidate();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.spatial_stabiliser").forGoggles(tooltip);
        AWLang.translate(status.translationKey())
                .style(status.isWorking() ? ChatFormatting.AQUA
                        : status.isFault() ? ChatFormatting.RED
                                : ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
        if (status == StabiliserStatus.OFF) {
            AWLang.translate("gui.spatial_stabiliser.hint").style(ChatFormatting.DARK_GRAY).forGoggles(tooltip, 1);
        }
        return true;
    }

    // The status is only sent to the client, for the goggles.

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Saved data carries no status, so after loading it starts at OFF until the next server
        // tick. It is sent as an ordinal, so the enum's order is part of the packet.
        if (clientPacket) tag.putInt("Status", status.ordinal());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) status = StabiliserStatus.byIndex(tag.getInt("Status"));
    }
}
