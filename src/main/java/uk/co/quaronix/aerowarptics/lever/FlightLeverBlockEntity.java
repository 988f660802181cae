package uk.co.quaronix.aerowarptics.lever;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * The mounted flight lever.
 *
 * <p>It is a {@link BlockEntitySubLevelActor} on its airship and finds the rift drive
 * among the same sub-level's actors; a full pull asks that drive to warp to the
 * selected destination. The lever adds the physical feel (a pull it earns over several
 * ticks, and a coast home when released) plus destination memory.
 *
 * <p>The pull is server logic and is synced to the client, which only smooths
 * between syncs.
 */
public class FlightLeverBlockEntity extends SmartBlockEntity
        implements BlockEntitySubLevelActor, GeoBlockEntity, IHaveGoggleInformation {
    /** Pull earned per tick while use is held. */
    private static final float PULL_PER_TICK = 0.055f;
    /** Coast home per tick once released. */
    private static final float RELEASE_PER_TICK = 0.035f;
    /** Ticks after the last {@link #grip} call before the pull starts to coast home. */
    private static final int GRIP_GRACE_TICKS = 3;
    /** Ticks after the last sable actor-list tick before the cached airship reference is stale. */
    private static final int AIRSHIP_GRACE_TICKS = 3;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID destination;

    /** Authoritative pull (0 = released, 1 = fired over). */
    private float pull;
    /**
     * Set when the pull reaches 1; blocks further pulling and destination changes until the lever
     * coasts back to 0.
     */
    private boolean committed;

    @Nullable
    private ServerSubLevel airshipSubLevel;
    /**
     * Integer.MAX_VALUE means "never ticked"; it is above any grace, so the cached sub-level is
     * ignored and drive() looks it up.
     */
    private int ticksSinceAirshipTick = Integer.MAX_VALUE;
    /**
     * Integer.MAX_VALUE means "never gripped", so a fresh or loaded lever coasts home at once.
     */
    private int ticksSinceGrip = Integer.MAX_VALUE;
    /**
     * Changes within a tick set this flag and are sent in one sync at the end of tick().
     */
    private boolean dirty;

    /** Drive summary shown in the goggle tooltip, synced alongside the pull. */
    private boolean hasDrive;
    private int driveState;

    // Client-side render smoothing.
    private float clientPull;
    /**
     * Client-only values; the server never reads them.
     */
    private float clientPullLast;
    private boolean clientSynced;

    public FlightLeverBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.FLIGHT_LEVER.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void sable$tick(ServerSubLevel subLevel) {
        // The actor tick caches the sub-level and restarts its age, so drive() can reuse it for up
        // to AIRSHIP_GRACE_TICKS ticks.
        this.airshipSubLevel = subLevel;
        this.ticksSinceAirshipTick = 0;
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double deltaTime) {
    }

    @Nullable
    public RiftDriveBlockEntity drive() {
        // Only the server resolves a drive; on the client this is always null.
        if (this.level == null || this.level.isClientSide) {
            return null;
        }
        // Prefer the sub-level from a recent actor tick; otherwise look it up.
        ServerSubLevel subLevel = this.airshipSubLevel != null && this.ticksSinceAirshipTick <= AIRSHIP_GRACE_TICKS
                ? this.airshipSubLevel
                : this.resolveSubLevel();
        if (subLevel == null || subLevel.isRemoved()) {
            return null;
        }
        ServerLevelPlot plot = subLevel.getPlot();
        if (plot == null) {
            return null;
        }
        // The first RiftDriveBlockEntity in the plot's actor list is used; with several, list
        // order decides.
        for (BlockEntitySubLevelActor actor : plot.getBlockEntityActors()) {
            if (actor instanceof RiftDriveBlockEntity drive) {
                return drive;
            }
        }
        return null;
    }

    /**
     * The server sub-level containing this lever, or null if it is not on one.
     */
    @Nullable
    private ServerSubLevel resolveSubLevel() {
        if (this.level == null) {
            return null;
        }
        return Sable.HELPER.getContaining(this.level, this.worldPosition) instanceof ServerSubLevel found ? found : null;
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level == null) {
            return;
        }
        if (this.level.isClientSide) {
            this.clientPullLast = this.clientPull;
            // Closes 45% of the gap each tick, e.g. from 0 toward 1: 0.45, 0.6975, 0.833.
            this.clientPull += (this.pull - this.clientPull) * 0.45f;
            return;
        }

        // Counters freeze at the Integer.MAX_VALUE sentinel so they cannot wrap negative.
        if (this.ticksSinceAirshipTick != Integer.MAX_VALUE) {
            this.ticksSinceAirshipTick++;
        }
        if (this.ticksSinceGrip != Integer.MAX_VALUE) {
            this.ticksSinceGrip++;
        }

        // Refresh the goggle summary every 10 ticks.
        if (this.level.getGameTime() % 10L == 0L) {
            // The drive lookup runs every 10 ticks, not per tick; only a change in presence or
            // state marks the lever dirty.
            RiftDriveBlockEntity drive = this.drive();
            boolean present = drive != null;
            // The enum ordinal is stored and synced, then read back via RiftDriveState.byIndex, so
            // reordering the enum changes existing values.
            int state = drive == null ? 0 : drive.state().ordinal();
            if (present != this.hasDrive || state != this.driveState) {
                this.hasDrive = present;
                this.driveState = state;
                this.dirty = true;
            }
        }

        // Released levers coast home; reaching rest re-arms a fired pull.
        if (this.ticksSinceGrip > GRIP_GRACE_TICKS && this.pull > 0.0f) {
            // Coasting starts once GRIP_GRACE_TICKS pass without a grip; from full, 0.035 per tick
            // takes 29 ticks to reach 0.
            this.pull = Math.max(0.0f, this.pull - RELEASE_PER_TICK);
            this.dirty = true;
            if (this.pull <= 0.0f) {
                // Re-arming happens only at full rest, so a fired lever cannot fire again from
                // part way.
                this.committed = false;
            }
        }

        if (this.dirty) {
            this.dirty = false;
            this.sendData();
        }
    }

    /** Called per-tick by the server handler while a player holds use on the handle. */
    public void grip(ServerPlayer player) {
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        RiftDriveBlockEntity drive = this.drive();
        if (drive == null) {
            // grip() is called every tick while held, so refusal feedback repeats every tick.
            this.feedback(player, WarpFailure.NO_AIRSHIP);
            return;
        }
        WarpFailure permission = WarpValidator.validatePlayer(player, drive);
        if (permission.isFailure()) {
            this.feedback(player, permission);
            return;
        }
        // The grace resets only after the drive and permission checks pass, so a refused player
        // cannot hold the lever out.
        this.ticksSinceGrip = 0;
        if (this.committed) {
            return; // already fired - the lever must return to rest before it can fire again
        }
        float before = this.pull;
        // Capped at 1; at 0.055 per tick a full pull from rest takes 19 grips.
        this.pull = Math.min(1.0f, this.pull + PULL_PER_TICK);
        this.dirty = true;
        // Clicks when the pull crosses a sixth; pitch runs from 0.8 at rest to 1.3 at full.
        if (Mth.floor(before * 6.0f) != Mth.floor(this.pull * 6.0f)) {
            // Click at each sixth of the pull: pitch climbs as the lever loads.
            this.level.playSound(null, this.worldPosition, SoundEvents.LEVER_CLICK,
                    SoundSource.BLOCKS, 0.35f, 0.8f + this.pull * 0.5f);
        }
        // committed is set before fire(), so even a failed warp needs the lever to return to rest
        // first.
        if (this.pull >= 1.0f) {
            this.committed = true;
            this.fire(player, drive);
        }
    }

    private void fire(ServerPlayer player, RiftDriveBlockEntity drive) {
        // The pull is spent even with no destination; the player must let it coast home and pull
        // again.
        if (this.destination == null) {
            this.feedback(player, WarpFailure.ANCHOR_MISSING);
            return;
        }
        WarpFailure result = drive.requestWarp(player, this.destination);
        this.feedback(player, result);
    }

    /**
     * Sets the warp destination, if the player may use the drive and the lever has not fired.
     */
    public WarpFailure select(ServerPlayer player, UUID anchorId) {
        RiftDriveBlockEntity drive = this.drive();
        if (drive == null) {
            return WarpFailure.NO_AIRSHIP;
        }
        WarpFailure permission = WarpValidator.validatePlayer(player, drive);
        if (permission.isFailure()) {
            return permission;
        }
        if (this.committed) {
            return WarpFailure.DRIVE_BUSY;
        }
        // The id is stored as given; the drive's requestWarp decides whether it is usable when the
        // lever fires.
        this.destination = anchorId;
        this.dirty = true;
        return WarpFailure.NONE;
    }

    private void feedback(ServerPlayer player, WarpFailure result) {
        AWNetwork.sendTo(player, ClientboundWarpFeedbackPacket.of(result, result == WarpFailure.SHIP_FASTENED ? this.drive().fastening() : null));
    }

    @Nullable
    public UUID destination() {
        return this.destination;
    }

    /** Pull in [0, 1]; smoothed on the client. */
    public float pull(float partialTicks) {
        // The client interpolates between its last two smoothed values; the server returns the raw
        // pull.
        return this.level != null && this.level.isClientSide
                ? Mth.lerp(partialTicks, this.clientPullLast, this.clientPull)
                : this.pull;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The tick counters are not written, so after a load they take their field defaults.
        tag.putFloat("Pull", this.pull);
        tag.putBoolean("Committed", this.committed);
        tag.putBoolean("HasDrive", this.hasDrive);
        tag.putInt("DriveState", this.driveState);
        // No key when null; read() maps a missing key back to null.
        if (this.destination != null) {
            tag.putUUID("Destination", this.destination);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        this.pull = tag.getFloat("Pull");
        this.committed = tag.getBoolean("Committed");
        this.hasDrive = tag.getBoolean("HasDrive");
        this.driveState = tag.getInt("DriveState");
        this.destination = tag.hasUUID("Destination") ? tag.getUUID("Destination") : null;
        // The first client sync snaps both smoothing values to the synced pull; later syncs are
        // smoothed in tick().
        if (clientPacket && !this.clientSynced) {
            this.clientSynced = true;
            this.clientPull = this.pull;
            this.clientPullLast = this.pull;
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One looping idle animation with no transition ticks.
        controllers.add(new AnimationController<>(this, "idle", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.flight_lever").forGoggles(tooltip);
        // Without a drive, the state and destination lines are omitted.
        if (!this.hasDrive) {
            AWLang.translate("gui.flight_lever.no_drive").style(ChatFormatting.RED).forGoggles(tooltip, 1);
            return true;
        }
        AWLang.translate(RiftDriveState.byIndex(this.driveState).translationKey())
                .style(ChatFormatting.AQUA).forGoggles(tooltip, 1);
        AWLang.translate(this.destination == null ? "gui.flight_lever.no_destination" : "gui.flight_lever.ready")
                .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        return true;
    }
}
