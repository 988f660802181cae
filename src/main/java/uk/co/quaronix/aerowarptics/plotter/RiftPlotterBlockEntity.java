package uk.co.quaronix.aerowarptics.plotter;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.airship.Fastenings;
import uk.co.quaronix.aerowarptics.astrolabe.TerrainPalette;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.collapse.RelicFloor;
import uk.co.quaronix.aerowarptics.collapse.RelicMaster;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpEffectPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.ward.WardCharge;
import uk.co.quaronix.aerowarptics.ward.Wards;

/**
 * The rift plotter block entity.
 *
 * <p>{@link #plot} says where the far end is and how to point; {@link #state} says where the plotter
 * is in its sequence (see {@link PlotterState}), and {@link #stateTicks} how long it has been there.
 *
 * <p>A strike charges essence from the tank while the kinetic network turns it, waits for the far end
 * to load, then opens a rift from the entry in front of the lens to the exit at the far end and carries
 * vehicles and entities that cross the entry. While charging and open, the chunks around the far end
 * are held loaded with {@link #FAR_END} tickets.
 */
public class RiftPlotterBlockEntity extends KineticBlockEntity
        implements GeoBlockEntity, IHaveGoggleInformation, RelicMaster {
    /** The essence tank's capacity in mB. */
    public static final int TANK_CAPACITY = 16000;

    /** The rift's colour when no modulator is fitted. */
    public static final int PLOT_COLOUR = 0xE0305A;

    /** The rift's accent colour when no modulator is fitted. */
    public static final int PLOT_ACCENT = 0xFF9A5C;

    /** Far-end tickets are renewed this often, well inside their lifespan. */
    private static final int FAR_RENEW = 100;
    /**
     * A ticket left unrenewed lapses after this many ticks. That is three times FAR_RENEW, so one
     * missed renewal does not drop the far end.
     */
    private static final int FAR_LIFESPAN = 300;

    /** The most chunks out the far-end hold reaches, before its margin. */
    private static final int MOST_FAR_CHUNKS = 10;

    /** How long something carried through is left alone before it can be carried or docked again. */
    private static final int SETTLE_TICKS = 20;

    /** How often the exit cue is renewed for nearby players while it is shown. */
    private static final int EXIT_RENEW_INTERVAL = 40;

    /** How long each exit cue sent to nearby players lasts. */
    private static final int EXIT_HOLD_TICKS = 100;

    /** How close, in ticks, something has to be to crossing the entry to count as coming. */
    private static final int EXIT_LEAD_TICKS = 40;

    /** How long the exit stays shown after the last sign of something coming. */
    private static final int EXIT_LINGER_TICKS = 60;

    /** How often the state is synced while charging. */
    private static final int SYNC_INTERVAL = 10;

    /** How long a rift fired for a docked vehicle stays open after that vehicle went through. */
    private static final int HEAL_AFTER_SEND = 30;

    /** How long the dock waits before firing again after a failed attempt. */
    private static final int DOCK_RETRY_TICKS = 100;

    /** How long a vehicle whose crew broke free is ignored by the dock. */
    private static final int BREAK_FREE_TICKS = 100;

    /** How often the dock beam throws its sparks. */
    private static final int DOCK_BEAM_INTERVAL = 3;

    /** How often a vehicle still lining up is logged. */
    private static final int DOCK_REPORT_INTERVAL = 40;

    /** How long the transit cue plays at each end. */
    private static final int TRANSIT_TICKS = 20;

    /** How long a ward's deflection is shown. */
    private static final int WARD_SCENE_TICKS = 60;

    /** The shortest interval at which a lane re-pays the ward that turned it aside. */
    private static final int WARD_RENEW_FLOOR = 200;

    /** How far past the plane a turned-back vehicle is pushed back. */
    private static final double TURN_BACK = 1.5;

    /** Holds the chunks at the far end loaded while charging or running a rift. */
    private static final TicketType<ChunkPos> FAR_END = TicketType.create(
            "aerowarptics:plotter_far_end", Comparator.comparingLong(ChunkPos::toLong), FAR_LIFESPAN);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    private final FluidTank tank = new FluidTank(TANK_CAPACITY,
            stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            // Tank changes only mark the block entity changed. They do not send a packet; the next
            // full sync carries the new amount.
            if (level != null && !level.isClientSide) sync(false);
        }
    };

    // --- persisted ---

    @Nullable
    private UUID plotterId;

    @Nullable
    private UUID owner;

    /** The name of the player who placed this plotter. */
    private String ownerName = "";

    /** How a ward turned the current strike aside, if it did. */
    @Nullable
    private Wards.Turn wardTurn;

    /** Where the exit of the current strike is held, after any ward turned it. */
    @Nullable
    private Vec3 heldExit;

    /** Counts out the renewal of a ward's payment while a lane stands. */
    private int wardTimer;

    private Plot plot = Plot.NONE;

    private PlotterState state = PlotterState.IDLE;

    /** Game ticks in the current state. */
    private int stateTicks;

    /** Essence drawn from the tank toward the current strike, in mB. */
    private long charge;

    /** What the current attempt costs, in mB. */
    private long cost;

    /** How long a timed rift stands. {@code 0} for a lane. */
    private int openTicks;

    /** True when the rift is held open as a lane rather than for a fixed time. */
    private boolean laneOpen;

    /** What went wrong last, for the goggles to say. */
    private PlotFailure lastFailure = PlotFailure.NONE;

    /** The last redstone signal seen, for edge detection. */
    private boolean powered;

    /** How this plotter is fired. */
    private Firing firing = Firing.DEFAULT;

    /** True when the lane was opened by a redstone rise, so the fall may close it. */
    private boolean laneByRedstone;

    /** Counts out the upkeep of a lane. */
    private int upkeepTimer;

    /** The vehicle the dock is holding, or null. */
    @Nullable
    private UUID docked;

    /** How long the docked vehicle has been lined up. */
    private int linedUpTicks;

    /** Whether the docked vehicle is being launched through the entry. */
    private boolean launching;

    /** The docked vehicle this strike was fired for. */
    @Nullable
    private UUID sendFor;

    /** Counts down to closing the rift after the vehicle it was fired for went through. */
    private int closeIn;

    /** Counts down before the dock may fire again. */
    private int dockRetry;

    /** Synced: whether the dock is holding a vehicle. */
    private boolean dockHolding;

    /** Synced: whether the docked vehicle is lined up with the entry. */
    private boolean dockLinedUp;

    /** The dock reach last synced from the server, for the client. */
    private double dockReach = 32.0;

    /** How many things this rift has carried. */
    private int carried;

    /** Counts out {@link #FAR_RENEW}. */
    private int farTimer;

    /** Counts out {@link #SYNC_INTERVAL}. */
    private int syncTimer;

    /** Counts out {@link #EXIT_RENEW_INTERVAL}. */
    private int exitRenewTimer;

    /** Whether the exit is currently shown. */
    private boolean exitShown;

    /** Ticks left before the exit is healed for lack of traffic. */
    private int exitWanted;

    /** The entry and exit of the open rift. */
    @Nullable
    private PlotGeometry.Frame entry;

    @Nullable
    private PlotGeometry.Frame exit;

    /** Where each body near the entry was last seen, to detect it crossing the plane. */
    private final Map<UUID, Vec3> sightings = new HashMap<>();

    /** Bodies just carried or turned back, left alone until their timer runs out. */
    private final Map<UUID, Integer> settling = new HashMap<>();

    /** Vehicles whose crew broke free of the dock, ignored until their timer runs out. */
    private final Map<UUID, Integer> brokeFree = new HashMap<>();

    // --- client-only ---

    private final PlotterWorks.Aim aim = new PlotterWorks.Aim();
    private final PlotterWorks.Spin spin = new PlotterWorks.Spin();
    private int clientCarried;

    /** Ticks since something last came through, counted on the client. */
    private int flash;

    public RiftPlotterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RiftPlotterBlockEntity(BlockPos pos, BlockState state) {
        this(AWBlockEntities.RIFT_PLOTTER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        DrawnAboard.redraw(this);
        if (level instanceof ServerLevel server) {
            server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
            // A busy state read from disk is dropped back to IDLE with no cost and no lane. The
            // entry, exit and sightings are not saved either, so an open rift cannot resume.
            if (state.busy()) {
                // A strike does not survive unloading; the charge is kept.
                Trace.log("plotter",
                        "plotter at {} loaded mid-strike ({}), standing it down with {} mB kept",
                        Trace.pos(worldPosition), state.getSerializedName(), charge);
                state = PlotterState.IDLE;
                stateTicks = 0;
                cost = 0;
                laneOpen = false;
            }
            // The docked vehicle is not saved, so after a load the synced dock flags cannot
            // describe anything. They are cleared whatever the state.
            dockHolding = false;
            dockLinedUp = false;
        }
    }

    // --- read by the block and the renderer ---

    /** Minted on first asking. */
    public UUID plotterId() {
        // The id is minted once and saved, so the cues and ship holds that use it keep naming the
        // same plotter after reloads.
        if (plotterId == null) {
            plotterId = UUID.randomUUID();
            setChanged();
        }
        return plotterId;
    }

    public Plot plot() {
        return plot;
    }

    /** The player who placed this plotter, or null. */
    @Nullable
    public UUID owner() {
        return owner;
    }

    void placedBy(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        setChanged();
    }

    public PlotterState state() {
        return state;
    }

    public int stateTicks() {
        return stateTicks;
    }

    public long charge() {
        return charge;
    }

    public long cost() {
        return cost;
    }

    /** 0-1: the charging progress, 1 while otherwise busy, 0 while idle. */
    public float charged() {
        // During CHARGING, progress comes from charge over cost. Every other busy state reads
        // full, and idle reads empty.
        return state == PlotterState.CHARGING ? PlotCost.progress(charge, cost) : (state.busy() ? 1F : 0F);
    }

    /** How long a timed rift stands; 0 for a lane. */
    public int openTicks() {
        return openTicks;
    }

    /** True while this rift is held open as a lane. */
    public boolean laneOpen() {
        return laneOpen;
    }

    public Firing firing() {
        return firing;
    }

    /** Whether the dock is holding a vehicle right now. */
    public boolean dockHolding() {
        return dockHolding;
    }

    /** Whether the docked vehicle is lined up with the entry. */
    public boolean dockLinedUp() {
        return dockLinedUp;
    }

    /** The dock's reach: the config on the server, the last synced value on the client. */
    public double dockReach() {
        // On the server the value comes from the config. On the client it is the last synced
        // value, which starts at 32 until the first packet arrives.
        return level != null && !level.isClientSide ? AWConfig.PLOTTER_DOCK_REACH.get() : dockReach;
    }

    /** How far out from the entry the dock reaches. */
    public double dockDepth() {
        return firing.dockDepth(dockReach());
    }

    /** How far from the rift's axis the dock reaches. */
    public double dockRadius() { return firing.dockRadius(plot.radius()); }

    /** Clamps a firing to the limits in the config. */
    public static Firing clampFiring(Firing firing) {
        return firing.clamped(AWConfig.PLOTTER_MAX_OPEN_SECONDS.get(),
                AWConfig.PLOTTER_MAX_EXIT_SPEED.get(),
                AWConfig.PLOTTER_MAX_DOCK_RADIUS.get(),
                AWConfig.PLOTTER_MAX_DOCK_DEPTH.get());
    }

    public PlotFailure lastFailure() {
        return lastFailure;
    }

    /** How many things the current or last rift has carried. */
    public int carried() {
        return carried;
    }

    public IFluidHandler tank() {
        return tank;
    }

    public FluidStack contents() {
        return tank.getFluid();
    }

    /** Whether the plotter turns at least at the configured minimum speed. */
    public boolean turning() {
        return Math.abs(getSpeed()) >= AWConfig.PLOTTER_MINIMUM_SPEED.get();
    }

    /** The largest rift radius the config allows. */
    public static double maxRadius() {
        return AWConfig.PLOTTER_MAX_RADIUS.get();
    }

    // --- the rig ---

    /** The modulator beside this plotter, or null. */
    @Nullable
    public RiftModulatorBlockEntity modulator() {
        if (level == null) return null;
        for (BlockPos beside : PlotterStructure.around(worldPosition)) {
            if (level.getBlockEntity(beside) instanceof RiftModulatorBlockEntity modulator) return modulator;
        }
        return null;
    }

    /** The rift's colour: the modulator's, or the plotter's own. */
    public int riftColour() {
        RiftModulatorBlockEntity modulator = modulator();
        // The top byte is masked off, so only the red, green and blue bytes reach the cue.
        return modulator == null ? PLOT_COLOUR : modulator.colour() & 0xFFFFFF;
    }

    /** The rift's accent colour: the modulator's, or the plotter's own. */
    public int riftAccent() {
        RiftModulatorBlockEntity modulator = modulator();
        return modulator == null ? PLOT_ACCENT : modulator.accentColour() & 0xFFFFFF;
    }

    /** Which look the rift opens in. */
    public RiftModulatorTheme riftTheme() {
        RiftModulatorBlockEntity modulator = modulator();
        return modulator == null ? RiftModulatorTheme.STANDARD : modulator.theme();
    }

    /** The entry aperture in front of the lens. */
    public PlotGeometry.Frame entryFrame() {
        return PlotGeometry.input(worldPosition, plot);
    }

    /** The exit aperture at the plotted far end. */
    public PlotGeometry.Frame exitFrame() {
        return PlotGeometry.exit(PlotGeometry.target(plot), plot);
    }

    /** The distance from the lens to the exit. */
    public double reach() {
        return PlotGeometry.lens(worldPosition).distanceTo(exitFrame().centre());
    }

    /** The price of the plot as it stands. */
    public long price() {
        return PlotCost.essence(reach(), plot.radius(),
                AWConfig.PLOTTER_BASE_COST.get(),
                AWConfig.PLOTTER_COST_PER_KM.get(),
                AWConfig.PLOTTER_COST_PER_RADIUS.get());
    }

    public PlotterWorks.Aim aim() {
        return aim;
    }

    public PlotterWorks.Spin spin() {
        return spin;
    }

    public int flash() { return flash; }

    // --- plotting ---

    /** Takes a plot, clamped to the largest radius. Refused while busy. */
    public PlotFailure setPlot(Plot wanted) {
        if (state.busy()) return PlotFailure.BUSY;
        Plot next = wanted.clamped(maxRadius());
        if (!next.equals(plot)) {
            plot = next;
            Trace.changed("plotter-plot:" + worldPosition, "plotter",
                    "plotter at {} plotted {}", Trace.pos(worldPosition), describe(plot));
            sync(true);
        }
        return PlotFailure.NONE;
    }

    /** Applies a ground survey to the plot it was taken for. */
    void groundSurveyed(int x, int z, int groundY) {
        if (state.busy() || !plot.set() || plot.targetX() != x || plot.targetZ() != z
                || plot.targetY() == groundY || groundY == PlotterSurvey.UNKNOWN) return;
        plot = plot.withTargetY(groundY);
        sync(true);
    }

    /** Takes a firing, clamped to the config's limits. */
    public void setFiring(Firing wanted) {
        Firing next = clampFiring(wanted);
        if (!next.equals(firing)) {
            firing = next;
            Trace.changed("plotter-firing:" + worldPosition, "plotter",
                    "plotter at {} fires {}", Trace.pos(worldPosition), firing);
            if (!firing.dock()) letGo("the dock helper was switched off");
            sync(true);
        }
    }

    /** The redstone signal changed. A rise fires; a fall closes a lane that a rise opened. */
    void signal(boolean now) {
        boolean rising = now && !powered;
        boolean falling = !now && powered;
        powered = now;
        setChanged();
        if (!firing.fireOnRedstone()) return;
        if (rising) {
            boolean began = !engage(null).isFailure();
            // A rise marks the lane as redstone-opened only if the strike actually began and the
            // firing asks for a lane. Only such a lane is closed by the fall.
            laneByRedstone = began && firing.lane();
        } else if (falling && laneByRedstone && state.busy() && state != PlotterState.CLOSING) {
            // This is cleared before standing down, so a later fall cannot act on this lane again.
            laneByRedstone = false;
            standDown(null);
        }
    }

    // --- the sequence ---

    /** Starts a strike, or says why not. */
    public PlotFailure engage(@Nullable ServerPlayer by) {
        if (!(level instanceof ServerLevel server)) return PlotFailure.NONE;
        PlotGeometry.Frame far = exitFrame();
        PlotFailure failure = PlotRules.preflight(new PlotRules.Situation(
                AWConfig.PLOTTER_ENABLED.get(), state.busy(), plot.set(), turning(),
                server.getWorldBorder().isWithinBounds(plot.targetX(), plot.targetZ()),
                far.centre().y, server.getMinBuildHeight(), server.getMaxBuildHeight()));
        if (failure.isFailure()) {
            lastFailure = failure;
            Trace.log("plotter",
                    "plotter at {} refused to begin{}: {} - plot {}, turning {} rpm (needs {}), exit {} blocks out, exit at y {}",
                    Trace.pos(worldPosition), by == null ? " (redstone)" : " for " + Trace.who(by),
                    failure.getSerializedName(), describe(plot), Trace.num(getSpeed()),
                    Trace.num(AWConfig.PLOTTER_MINIMUM_SPEED.get()), Trace.num(reach()), Trace.num(far.centre().y));
            playSound(AWSounds.WARP_FAILED.get(), 0.7F, 1.2F);
            sync(true);
            return failure;
        }

        lastFailure = PlotFailure.NONE;
        wardTurn = null;
        heldExit = null;
        cost = price();
        carried = 0;
        sendFor = null;
        closeIn = 0;

        Trace.log("plotter", "plotter at {} begins{}: {} - {} blocks out for {} mB, {} mB already held",
                Trace.pos(worldPosition), by == null ? " (redstone)" : " for " + Trace.who(by),
                describe(plot), Trace.num(reach()), cost, charge);

        transition(PlotterState.CHARGING);
        holdFarEnd(server, true);
        playSound(AWSounds.DESTINATION_LOCK.get(), 1.2F, 0.8F);
        return PlotFailure.NONE;
    }

    /** Abandons a strike, keeping what is already drawn; an open rift is closed. */
    public void standDown(@Nullable ServerPlayer by) {
        // CLOSING cannot be stood down again. An open rift closes properly; any other busy state
        // drops its cost and goes idle with the charge kept.
        if (!state.busy() || state == PlotterState.CLOSING) return;
        Trace.log("plotter", "plotter at {} stood down {} by {}, {} mB kept", Trace.pos(worldPosition),
                state.getSerializedName(), by == null ? "redstone" : Trace.who(by), charge);
        laneByRedstone = false;
        if (state == PlotterState.OPEN) {
            close();
        } else {
            cost = 0;
            transition(PlotterState.IDLE);
            playSound(AWSounds.DRIVE_COOLDOWN.get(), 0.8F, 1.0F);
        }
    }

    /** The plotter is being broken: closes a shown exit for the players near it. */
    void broken() {
        if (level instanceof ServerLevel && state == PlotterState.OPEN && exitShown)
            sendExitCue(ClientboundWarpEffectPacket.Stage.RIFT_CLOSE, 0);
    }

    @Override
    public void tick() {
        if (Airship.orphaned(this)) return;
        super.tick();
        if (level == null) return;
        settleKinetics();
        stateTicks++;
        if (level.isClientSide) {
            aim.tick(plot.inputYaw(), plot.inputPitch());
            spin.tick(PlotterWorks.spinRate(state, charged()));
            // Restart the flash whenever the synced count goes up.
            if (carried != clientCarried) {
                // The count is synced, so it restarts the flash only when it rises. A drop, such
                // as a new strike resetting carried to 0, is just adopted. The flash is capped so
                // it cannot grow without bound.
                if (carried > clientCarried) flash = 0;
                clientCarried = carried;
            } else if (flash < 10000) flash++;
            AWClientHooks.tickPlotter(this);
            return;
        }
        if (!(level instanceof ServerLevel server)) return;

        // Settle and break-free timers count down before docking and carrying run, so a body whose
        // time ran out this tick is already free to be caught or carried.
        settle();
        if (dockRetry > 0) dockRetry--;

        // Docking runs before the state switch. A dock that fires this tick puts the plotter into
        // CHARGING, and it begins charging in the same tick.
        if (firing.dock()) dock(server);

        switch (state) {
            case CHARGING -> charge(server);
            case REACHING -> reach(server);
            case OPEN -> hold(server);
            case CLOSING -> {
                // CLOSING always lasts 40 ticks before returning to IDLE. Neither engage nor
                // standDown acts while closing.
                if (stateTicks >= PlotterWorks.CLOSE_TICKS) transition(PlotterState.IDLE);
            }
            default -> {}
        }

        // Only charging is synced on a timer, every SYNC_INTERVAL ticks, so the client's progress
        // advances. Other states sync when something changes.
        if (state == PlotterState.CHARGING && ++syncTimer >= SYNC_INTERVAL) {
            syncTimer = 0;
            sync(true);
        }
    }

    private void settle() {
        countDown(brokeFree);
        countDown(settling);
    }

    private static void countDown(Map<UUID, Integer> timers) {
        Iterator<Map.Entry<UUID, Integer>> entries = timers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Integer> entry = entries.next();
            int left = entry.getValue() - 1;
            // A timer that reaches zero is removed in the same pass. A value put at SETTLE_TICKS
            // is gone after that many server ticks.
            if (left <= 0) entries.remove();
            else entry.setValue(left);
        }
    }

    private void charge(ServerLevel server) {
        holdFarEnd(server, false);
        int rate = PlotCost.drawRate(getSpeed(), AWConfig.PLOTTER_MINIMUM_SPEED.get(),
                AWConfig.PLOTTER_DRAW_RATE.get());
        // Owed can be zero or negative when a kept charge already covers the cost. Then nothing is
        // drawn, and the plotter moves to REACHING on the first charging tick. For example, 500 mB
        // held against a cost of 400 draws nothing.
        long owed = cost - charge;
        if (owed > 0 && rate > 0) {
            // At most the per-tick rate is asked for, and never more than is still owed. The cast
            // is within range because the result is at most rate.
            int want = (int) Math.min(rate, owed);
            FluidStack drawn = tank.drain(want, IFluidHandler.FluidAction.EXECUTE);
            // A tank holding less than asked for gives what it has. Charging simply continues on
            // later ticks until the cost is met.
            charge += drawn.getAmount();
        }
        if (charge >= cost) {
            Trace.log("plotter", "plotter at {} is charged: {} of {} mB after {}t",
                    Trace.pos(worldPosition), charge, cost, stateTicks);
            transition(PlotterState.REACHING);
            playSound(AWSounds.DRIVE_CHARGED.get(), 1F, 0.9F);
        }
    }

    private void reach(ServerLevel server) {
        holdFarEnd(server, false);
        // Wait for the target's chunk to load, up to the configured timeout.
        BlockPos target = new BlockPos(plot.targetX(), 0, plot.targetZ());
        if (!farReady(server, target)) {
            if (stateTicks >= AWConfig.PLOTTER_REACH_TIMEOUT.get()) {
                refuse(PlotFailure.FAR_END_UNREACHED,
                        "the far end at " + Trace.pos(target) + " never loaded in " + stateTicks + "t");
            }
            return;
        }

        // The far ground is loaded now, so the plot's height can follow the real surface.
        int ground = TerrainPalette
                .surfaceOf(server, new BlockPos.MutableBlockPos(), plot.targetX(), plot.targetZ());
        // MIN_VALUE means no surface was found, and then the plotted height stays as it was.
        if (ground != Integer.MIN_VALUE && ground != plot.targetY())
            plot = plot.withTargetY(ground);

        PlotGeometry.Frame near = entryFrame();
        PlotGeometry.Frame far = wardedExit(server, exitFrame());

        // A ward may have moved the exit somewhere not yet loaded.
        if (!farReady(server, BlockPos.containing(far.centre()))) {
            // The ward moved the exit, so heldExit now points there. Holding at once moves the
            // chunk tickets to it, and the plotter stays in REACHING to test it again next tick.
            holdFarEnd(server, true);
            return;
        }
        double reach = PlotGeometry.lens(worldPosition).distanceTo(far.centre());
        long owed = PlotCost.essence(reach, plot.radius(),
                AWConfig.PLOTTER_BASE_COST.get(),
                AWConfig.PLOTTER_COST_PER_KM.get(),
                AWConfig.PLOTTER_COST_PER_RADIUS.get());
        // Following the real ground, or a ward's turn, can make the strike dearer than what was
        // charged. The plotter then goes back to CHARGING with the new cost and keeps what it
        // already holds.
        if (owed > charge) {
            cost = owed;
            Trace.log("plotter",
                    "plotter at {} found the far ground at y {}: the plot now costs {} mB, {} held - charging on",
                    Trace.pos(worldPosition), ground, owed, charge);
            transition(PlotterState.CHARGING);
            return;
        }

        int exitSolid = solid(server, far, plot.radius());
        int entrySolid = solid(server, near, plot.radius());
        int sampled = PlotRules.samples(far, plot.radius()).size();
        PlotFailure failure = PlotRules.farEnd(
                server.getWorldBorder().isWithinBounds(plot.targetX(), plot.targetZ()),
                far.centre().y, server.getMinBuildHeight(), server.getMaxBuildHeight(),
                PlotRules.buried(exitSolid, sampled), PlotRules.buried(entrySolid, sampled));
        if (failure.isFailure()) {
            refuse(failure,
                    "far ground y " + ground + ", exit " + Trace.vec(far.centre()) + " (" + exitSolid + "/"
                            + sampled + " solid), entry " + Trace.vec(near.centre()) + " (" + entrySolid + "/"
                            + sampled + " solid), " + Trace.num(reach) + " blocks out");
            return;
        }

        // What is spent is the price at the warded exit, not the cost that was charged for. Any
        // surplus stays in the charge.
        open(server, near, far, owed);
    }

    /** The exit after any ward at the far end has turned it aside. Records the turn and the held exit. */
    private PlotGeometry.Frame wardedExit(ServerLevel server, PlotGeometry.Frame far) {
        wardTurn = null;
        heldExit = far.centre();
        if (!AWConfig.WARD_DEFLECTS_PLOTTERS.get()) return far;
        BlockPos aimed = BlockPos.containing(far.centre());
        Wards.Turn turn = Wards.turnAside(server, aimed, PlotGeometry.lens(worldPosition), owner, 0.0,
                plot.radius() + 4.0, wardPrice());
        // A ward that gave way without turning the strike is still recorded. It is paid and
        // announced when the rift opens, but the exit stays where it was plotted.
        if (!turn.turned() && turn.gaveWay() == null) return far;
        wardTurn = turn;
        if (!turn.turned()) return far;
        // The ward's turn moves the exit only horizontally, by the block offset between where it
        // was aimed and the ward's target. The exit's height and facing are kept.
        Vec3 shift = new Vec3(turn.target().getX() - aimed.getX(), 0.0, turn.target().getZ() - aimed.getZ());
        heldExit = far.centre().add(shift);
        return new PlotGeometry.Frame(heldExit, far.normal(), far.up(), far.right());
    }

    private long wardPrice() {
        return WardCharge.plotted(AWConfig.WARD_PLOTTER_BASE.get(),
                AWConfig.WARD_PLOTTER_PER_RADIUS.get(), plot.radius());
    }

    /** Gives up at the far end, keeping the charge. */
    private void refuse(PlotFailure failure, String why) {
        lastFailure = failure;
        Trace.log("plotter", "plotter at {} refused at the far end: {} - {}; {} mB kept",
                Trace.pos(worldPosition), failure.getSerializedName(), why, charge);
        cost = 0;
        transition(PlotterState.IDLE);
        playSound(AWSounds.WARP_FAILED.get(), 1F, 0.8F);
    }

    /** How many sample points across a frame are solid or outside the world. */
    private static int solid(ServerLevel server, PlotGeometry.Frame frame, double radius) {
        int solid = 0;
        for (Vec3 point : PlotRules.samples(frame, radius)) {
            BlockPos at = BlockPos.containing(point);
            // A point outside the world's height counts as solid, like a block that stops motion.
            if (server.isInWorldBounds(at) && !server.getBlockState(at).blocksMotion()) continue;
            solid++;
        }
        return solid;
    }

    private void open(ServerLevel server, PlotGeometry.Frame near, PlotGeometry.Frame far, long spend) {
        // Charge can be left over here. For example, charging 1200 mB for the plotted exit and
        // spending 1000 at a nearer warded exit leaves 200 mB held.
        charge -= spend;
        cost = 0;
        entry = near;
        exit = far;
        laneOpen = firing.lane();
        // The window is in seconds; a 5-second window stands for 100 ticks. A lane uses 0 and is
        // closed only by upkeep, rotation, a stand-down or closeIn.
        openTicks = laneOpen ? 0 : firing.window() * 20;
        upkeepTimer = 0;
        carried = 0;
        sightings.clear();
        exitShown = false;
        exitWanted = 0;
        exitRenewTimer = 0;
        Trace.log("plotter",
                "plotter at {} tears open: entry {} facing {}, exit {} facing {} (waiting for traffic), radius {}, {} mB spent, {} mB left in the charge, {}",
                Trace.pos(worldPosition), Trace.vec(near.centre()), Trace.vec(near.normal()),
                Trace.vec(far.centre()), Trace.vec(far.normal()), Trace.num(plot.radius()), spend, charge,
                laneOpen ? "held open as a lane" : "open " + openTicks + "t");
        transition(PlotterState.OPEN);
        playSound(AWSounds.COLLAPSE_TEAR.get(), 2F, 1.1F);
        wardTimer = 0;
        if (wardTurn != null) {
            Wards.commit(server, wardTurn, wardPrice());
            Wards.announce(server, wardTurn, far.centre(), WARD_SCENE_TICKS, riftColour(), List.of(), true);
        }
    }

    private void hold(ServerLevel server) {
        if (entry == null || exit == null) {
            close();
            return;
        }
        if (!turning()) {
            lastFailure = PlotFailure.LOST_ROTATION;
            Trace.log("plotter",
                    "plotter at {} lost its rotation with the rift open ({} rpm, needs {}) - collapsing",
                    Trace.pos(worldPosition), Trace.num(getSpeed()),
                    Trace.num(AWConfig.PLOTTER_MINIMUM_SPEED.get()));
            close();
            return;
        }
        holdFarEnd(server, false);
        // Non-short-circuit: the crossings must be handled every tick.
        boolean coming = traverse(server, entry, exit) | launching | (dockHolding && dockLinedUp);
        // The exit stays shown for EXIT_LINGER_TICKS after the last sign of traffic. Any tick with
        // something coming resets the count to 60; otherwise it drops by one and never goes below
        // 0. A launch in progress, or a docked vehicle that is lined up, counts as coming even
        // when no crossing is predicted.
        exitWanted = coming ? EXIT_LINGER_TICKS : Math.max(0, exitWanted - 1);
        if (exitWanted > 0) {
            if (!exitShown) {
                showExit(server, "something is on its way through the entry");
            } else if (++exitRenewTimer >= EXIT_RENEW_INTERVAL) {
                exitRenewTimer = 0;
                cueNearExit(server, ClientboundWarpEffectPacket.Stage.RIFT_HOLD);
            }
        } else if (exitShown) {
            hideExit("nothing more is coming");
        }
        // A turned lane pays the ward again every max(WARD_RENEW_FLOOR, window * 20) ticks. A
        // 5-second window gives 200 ticks, and a 30-second window gives 600.
        if (laneOpen && wardTurn != null && wardTurn.turned()
                && ++wardTimer >= Math.max(WARD_RENEW_FLOOR, firing.window() * 20)) {
            wardTimer = 0;
            Wards.commit(server, wardTurn, wardPrice());
        }
        if (laneOpen) {
            // Upkeep is charged once every 20 server ticks, in whole-second amounts.
            if (++upkeepTimer >= 20) {
                upkeepTimer = 0;
                if (!payUpkeep()) {
                    lastFailure = PlotFailure.LANE_STARVED;
                    Trace.log("plotter",
                            "plotter at {} could not pay its lane's upkeep of {} mB ({} mB held, {} in the tank) - closing",
                            Trace.pos(worldPosition), upkeep(), charge, tank.getFluidAmount());
                    close();
                    return;
                }
            }
        } else if (stateTicks >= openTicks) {
            close();
            return;
        }
        // closeIn is set only when a timed rift carries its docked vehicle, and it counts down
        // only while the rift is open.
        if (closeIn > 0 && --closeIn == 0) {
            Trace.log("plotter", "plotter at {} heals behind the vehicle it opened for", Trace.pos(worldPosition));
            close();
        }
    }

    /** What a lane costs each second. */
    public long upkeep() {
        return PlotCost.upkeep(price(), AWConfig.PLOTTER_LANE_UPKEEP.get());
    }

    /** Pays a second of lane upkeep from the charge first, then the tank. False if it cannot. */
    private boolean payUpkeep() {
        long owed = upkeep();
        long fromCharge = Math.min(owed, charge);
        long rest = owed - fromCharge;
        // Both sources are checked before anything is taken, so a failed payment leaves the charge
        // and the tank untouched. For example, with 50 owed, 30 held and 10 in the tank, the
        // payment fails and nothing is spent. With 25 in the tank, 30 comes from the charge and 20
        // from the tank.
        if (rest > tank.getFluidAmount()) return false;
        charge -= fromCharge;
        if (rest > 0) tank.drain((int) rest, IFluidHandler.FluidAction.EXECUTE);
        return true;
    }

    private void close() {
        wardTurn = null;
        heldExit = null;
        laneOpen = false;
        laneByRedstone = false;
        closeIn = 0;
        sendFor = null;
        Trace.log("plotter", "plotter at {} closes after {}t, having carried {}",
                Trace.pos(worldPosition), stateTicks, carried);
        if (exitShown) sendExitCue(ClientboundWarpEffectPacket.Stage.RIFT_CLOSE, 0);
        exitShown = false;
        exitWanted = 0;
        entry = null;
        exit = null;
        sightings.clear();
        transition(PlotterState.CLOSING);
        playSound(AWSounds.DRIVE_COOLDOWN.get(), 1F, 0.8F);
    }

    private void transition(PlotterState next) {
        // The stress put on the network depends on whether the plotter is busy, so the kinetic
        // network is only told when busy-ness changes. CHARGING to REACHING does not tell it.
        boolean kinetic = state.busy() != next.busy();
        state = next;
        stateTicks = 0;
        syncTimer = 0;
        if (kinetic) refreshKinetics();
        sync(true);
    }

    /** Holds the chunks around the exit and the target loaded, renewing every {@link #FAR_RENEW} ticks
     * unless asked to now. */
    private void holdFarEnd(ServerLevel server, boolean now) {
        // An immediate hold resets the timer, so the next routine renewal comes a full FAR_RENEW
        // ticks later. With renewals every 100 ticks and tickets lasting 300, one missed renewal
        // still leaves the chunks held.
        if (!now && ++farTimer < FAR_RENEW) return;
        farTimer = 0;
        BlockPos exitAt = BlockPos.containing(heldExit != null ? heldExit : exitFrame().centre());
        // This is how many chunks out the far-end hold reaches, before the cap and the margin. For
        // example, radius 8 and distance 200 give ceil(224 / 16) = 14 chunks. Radius 4 and
        // distance 20 give ceil(40 / 16) = 3.
        int reach = (int) Math.ceil((plot.radius() + plot.distance() + 16.0) / 16.0);
        // The reach is capped at MOST_FAR_CHUNKS and then gets two chunks of margin. So 14 becomes
        // 12, and 3 becomes 5.
        int radius = Math.min(MOST_FAR_CHUNKS, reach) + 2;
        Holds.ground(server, FAR_END, new ChunkPos(exitAt), radius);
        // The target column is held separately at a radius of 3, because a ward can move the exit
        // away from the target while the surface at the target is still sampled.
        Holds.ground(server, FAR_END, new ChunkPos(new BlockPos(plot.targetX(), 0, plot.targetZ())), 3);
    }

    /** Whether the chunk at pos is loaded and ticking both entities and blocks. */
    private static boolean farReady(ServerLevel server, BlockPos pos) {
        // Block coordinates are shifted right by 4 to get chunk coordinates. The chunk must be
        // present, ticking entities and ticking blocks before the far end counts as ready.
        return server.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && server.isPositionEntityTicking(pos)
                && server.shouldTickBlocksAt(ChunkPos.asLong(pos));
    }

    /** Shows the exit to the players near it. */
    private void showExit(ServerLevel server, String why) {
        if (exit == null) return;
        exitShown = true;
        exitRenewTimer = 0;
        Trace.log("plotter", "plotter at {} opens its exit at {}: {}",
                Trace.pos(worldPosition), Trace.vec(exit.centre()), why);
        cueNearExit(server, ClientboundWarpEffectPacket.Stage.RIFT_OPEN);
        server.playSound(null, BlockPos.containing(exit.centre()), AWSounds.RIFT_OPEN.get(),
                SoundSource.BLOCKS, 4F, 0.9F);
        sync(true);
    }

    /** Heals the exit. */
    private void hideExit(String why) {
        Trace.log("plotter", "plotter at {} heals its exit: {}", Trace.pos(worldPosition), why);
        sendExitCue(ClientboundWarpEffectPacket.Stage.RIFT_CLOSE, 0);
        exitShown = false;
        sync(true);
    }

    /** Sends an exit cue to every player within range of the exit. */
    private void cueNearExit(ServerLevel server, ClientboundWarpEffectPacket.Stage stage) {
        if (exit == null) return;
        // The throat is negative at the exit and positive at the entry, which is how the two ends
        // of a transit cue are told apart.
        var cue = cue(stage, exit, EXIT_HOLD_TICKS, -plot.radius() * 2);
        // Distances are compared squared, so no square root is taken per player.
        double range = 256.0;
        for (ServerPlayer player : server.players()) {
            if (player.distanceToSqr(exit.centre()) <= range * range)
                AWNetwork.sendTo(player, cue);
        }
    }

    /** True while this rift's exit is shown. */
    public boolean exitShown() { return exitShown; }

    /** Sends an exit cue to the players tracking the exit. */
    private void sendExitCue(ClientboundWarpEffectPacket.Stage stage, int duration) {
        if (!(level instanceof ServerLevel server) || exit == null) return;
        AWNetwork.sendToTracking(server, exit.centre(),
                cue(stage, exit, duration, -plot.radius() * 2));
    }

    private ClientboundWarpEffectPacket cue(ClientboundWarpEffectPacket.Stage stage,
                                            PlotGeometry.Frame frame, int duration, double throat) {
        return new ClientboundWarpEffectPacket(worldPosition, stage, 3, plotterId(),
                frame.centre(), frame.normal(), plot.radius(), duration,
                (float) throat, riftColour(), riftAccent(), riftTheme().ordinal(), 1f, 1f);
    }

    // --- carrying ---

    /**
     * Carries whatever crossed the entry since last tick, comparing each body's position with where it
     * was last seen. Returns whether anything is about to cross.
     */
    private boolean traverse(ServerLevel server, PlotGeometry.Frame near, PlotGeometry.Frame far) {
        double radius = plot.radius();
        boolean coming = false;
        // This is a cube around the entry centre, reaching radius plus the configured catchment on
        // every side, so bodies are seen before they reach the plane.
        AABB catchment = new AABB(near.centre(), near.centre())
                .inflate(radius + AWConfig.PLOTTER_CATCHMENT.get());
        Set<UUID> seen = new HashSet<>();
        // Membership is by reference, through the identity map, not by equals, so two distinct
        // sub-levels are never merged.
        Set<SubLevel> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ServerSubLevel> vehicles = new ArrayList<>();
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(server, new BoundingBox3d(catchment))) {
            if (sub instanceof ServerSubLevel ship && !ship.isRemoved()) vehicles.add(ship);
        }
        for (ServerSubLevel ship : vehicles) {
            // Already moved along with another member of its vessel.
            if (moved.contains(ship)) continue;
            // Vessel members that were relocated with an earlier sub-level this tick are skipped.
            // Otherwise the same vessel could be carried twice, or a member could be tested
            // against a stale sighting.
            Airship vehicle = Airship.of(ship);
            Vec3 centre = vec(vehicle.centre(new Vector3d()));
            UUID id = vehicle.uuid();
            seen.add(id);
            // put returns the previous sighting, so a body seen for the first time gives null. It
            // is only recorded on that tick and cannot be carried. It has to be inside the
            // catchment on two ticks in a row before a crossing is tested.
            Vec3 before = sightings.put(id, centre);
            // The sighting is refreshed before this check. So when a body's settle timer runs out,
            // the next tick already has a fresh "before" and does not mistake the settle period
            // for one long jump across the plane.
            if (settling.containsKey(id)) continue;
            // Vehicles are tested against radius + 2 for "coming", and entities against the bare
            // radius, so a hull is announced a little wider of the rim.
            coming |= PlotGeometry.ticksToCross(near, radius + 2.0, centre, vec(vehicle.velocity()))
                    <= EXIT_LEAD_TICKS;
            if (before == null) continue;
            PlotGeometry.Crossing crossing = PlotGeometry.crossing(near, radius, before, centre);
            if (crossing != null) {
                carryVehicle(server, vehicle, centre, crossing, near, far, moved);
                continue;
            }
            if (Trace.enabled()) {
                double met = PlotGeometry.metPlaneAt(near, before, centre);
                if (!Double.isNaN(met)) {
                    Trace.log("plotter",
                            "plotter at {} let vehicle {} past its entry: its middle met the plane {} blocks from the rift's middle and the rift is {} wide - entry {}, hull's middle {}",
                            Trace.pos(worldPosition), id, Trace.num(met), Trace.num(radius),
                            Trace.vec(near.centre()), Trace.vec(centre));
                }
            }
        }
        if (AWConfig.PLOTTER_CARRIES_ENTITIES.get()) {
            // Riders are excluded because they travel with what they ride. Bodies on a sub-level
            // are skipped next because they move with the vehicle.
            for (Entity entity : server.getEntities((Entity) null, catchment,
                    candidate -> !candidate.isRemoved() && !candidate.isSpectator() && !candidate.isPassenger())) {
                // Entities on a sub-level travel with it.
                if (Sable.HELPER.getTrackingOrVehicleSubLevel(entity) != null) continue;
                Vec3 middle = entity.getBoundingBox().getCenter();
                UUID id = entity.getUUID();
                seen.add(id);
                Vec3 before = sightings.put(id, middle);
                if (settling.containsKey(id)) continue;
                // A body seen last tick moves by its measured displacement. A new body uses its
                // own delta movement, because it has no sighting yet.
                Vec3 moving = before != null ? middle.subtract(before) : entity.getDeltaMovement();
                coming |= PlotGeometry.ticksToCross(near, radius, middle, moving) <= EXIT_LEAD_TICKS;
                if (before == null) continue;
                PlotGeometry.Crossing crossing = PlotGeometry.crossing(near, radius, before, middle);
                if (crossing != null) carryEntity(server, entity, middle, crossing, near, far);
            }
        }
        // Bodies that left the catchment lose their sighting. One that comes back starts again
        // from a null sighting and cannot be carried on the tick it returns.
        sightings.keySet().retainAll(seen);
        return coming;
    }

    private void carryVehicle(ServerLevel server, Airship vehicle, Vec3 centre, PlotGeometry.Crossing crossing,
                              PlotGeometry.Frame near, PlotGeometry.Frame far, Set<SubLevel> moved) {
        BoundingBox3ic box = vehicle.shipBounds();
        if (box != null) {
            // Block bounds are inclusive, so 1 is added on each axis. minX 0 and maxX 4 make 5
            // blocks.
            double needs = PlotGeometry.needs(box.maxX() + 1.0 - box.minX(), box.maxY() + 1.0 - box.minY(),
                    box.maxZ() + 1.0 - box.minZ(), vehicle.orientation(), near);
            if (needs > plot.radius()) {
                Trace.log("plotter", "plotter at {} turned back vehicle {}: it needs a rift {} wide and this one is {}",
                        Trace.pos(worldPosition), vehicle.uuid(), Trace.num(needs), Trace.num(plot.radius()));
                turnBack(vehicle, centre, crossing, near, PlotFailure.TOO_LARGE);
                return;
            }
        }
        Fastening tie = Fastenings.holding(vehicle).orElse(null);
        if (tie != null) {
            Trace.log("plotter", "plotter at {} turned back vehicle {}: tied down by {}",
                    Trace.pos(worldPosition), vehicle.uuid(), tie);
            turnBack(vehicle, centre, crossing, near, PlotFailure.FASTENED);
            return;
        }
        List<ServerPlayer> aboard = vehicle.crew();
        List<Airship> vessel = vehicle.vessel();
        // Every member is marked as moved before the move is attempted. So even when the
        // relocation is refused, the rest of the vessel is not tried again this tick.
        vessel.forEach(member -> moved.add(member.subLevel()));
        PlotGeometry.Arrival arrival = PlotGeometry.map(near, far, crossing, vec(vehicle.velocity()));
        Vec3 fromCentre = vec(vehicle.position()).subtract(centre);
        // The vehicle's position is kept at the same offset from its centre, rotated by the turn
        // between entry and exit. This lets an off-centre origin land where the mapped centre
        // expects it.
        Vec3 origin = arrival.position().add(PlotGeometry.rotate(arrival.turn(), fromCentre));
        // The turn is multiplied on the left, so it is applied after the vehicle's current
        // orientation. The vehicle keeps its attitude relative to the aperture it passes through.
        Quaterniond orientation = new Quaterniond(arrival.turn()).mul(vehicle.orientation());
        boolean relocated = vehicle.relocate(new Vector3d(origin.x, origin.y, origin.z), orientation, 0.0);
        Trace.log("plotter", "plotter at {} carried vehicle {} ({} crew, {} in its vessel) from {} to {}{}",
                Trace.pos(worldPosition), vehicle.uuid(), aboard.size(), vessel.size(), Trace.vec(centre),
                Trace.vec(arrival.position()), relocated ? "" : " - Sable REFUSED the move");
        // When the move is refused, nothing else happens: no exit motion, no settling, no count
        // and no exit cue. The vehicle stays where it is and is tested again next tick from its
        // new sighting.
        if (!relocated) return;
        Vec3 out = PlotGeometry.exitMotion(arrival, far, firing.exitSpeed());
        vehicle.driveVelocity(new Vector3d(out.x, out.y, out.z));
        // The config value is in seconds and is converted to ticks; 3 seconds gives 60. A value of
        // 0 means arriving vessels get no hold.
        int lease = AWConfig.PLOTTER_ARRIVAL_HOLD_SECONDS.get() * 20;
        for (Airship member : vessel) {
            settling.put(member.uuid(), SETTLE_TICKS);
            sightings.remove(member.uuid());
            if (lease > 0) Holds.holdShip(member, HoldPurpose.PLOTTED, plotterId(), lease, true);
        }
        if (vehicle.uuid().equals(docked)) letGo("it went through");
        // Only a timed rift heals early behind the docked vehicle it was fired for: it closes
        // HEAL_AFTER_SEND ticks after that vehicle went through. A lane stays open.
        if (vehicle.uuid().equals(sendFor) && !laneOpen) {
            sendFor = null;
            closeIn = HEAL_AFTER_SEND;
        }
        arrived(server, vehicle.assemblyBounds().toMojang(), arrival.position(), aboard);
    }

    /** Pushes a vehicle back out of the entry and stops it. */
    private void turnBack(Airship vehicle, Vec3 centre, PlotGeometry.Crossing crossing, PlotGeometry.Frame near,
                          PlotFailure reason) {
        // The vehicle is pushed against the direction it was crossing, by the distance it had gone
        // past the plane plus TURN_BACK. For example, 0.4 past while going forward moves it 1.9
        // back along the reversed normal.
        Vec3 back = near.normal().scale(crossing.forward()
                ? -(crossing.past() + TURN_BACK) : crossing.past() + TURN_BACK);
        Vec3 origin = vec(vehicle.position()).add(back);
        vehicle.relocate(new Vector3d(origin.x, origin.y, origin.z), new Quaterniond(vehicle.orientation()), 0.0);
        vehicle.driveVelocity(new Vector3d());
        settling.put(vehicle.uuid(), SETTLE_TICKS);
        sightings.remove(vehicle.uuid());
        lastFailure = reason;
        if (level != null) {
            level.playSound(null, BlockPos.containing(centre), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS,
                    1F, 0.6F);
        }
        sync(true);
    }

    private void carryEntity(ServerLevel server, Entity entity, Vec3 middle, PlotGeometry.Crossing crossing,
                             PlotGeometry.Frame near, PlotGeometry.Frame far) {
        PlotGeometry.Arrival arrival = PlotGeometry.map(near, far, crossing, entity.getDeltaMovement());
        // The arrival point is mapped from the bounding-box middle, so the height from feet to
        // middle is taken off again. For example, a middle at 65.9 with feet at 65 puts the feet
        // 0.9 below the arrival point.
        Vec3 feet = arrival.position().subtract(0.0, middle.y - entity.getY(), 0.0);
        Vec3 look = PlotGeometry.rotate(arrival.turn(), entity.getLookAngle());
        float yaw = (float) PlotGeometry.yawOf(look);
        float pitch = (float) PlotGeometry.pitchOf(look);
        // Players are moved through their connection, so the client takes the new position and
        // look.
        if (entity instanceof ServerPlayer player) {
            player.connection.teleport(feet.x, feet.y, feet.z, yaw, pitch);
        } else {
            entity.teleportTo(feet.x, feet.y, feet.z);
            entity.setYRot(yaw);
            entity.setXRot(pitch);
            entity.setYHeadRot(yaw);
        }
        entity.setDeltaMovement(PlotGeometry.exitMotion(arrival, far, firing.exitSpeed()));
        // This marks the entity so its new motion is sent out rather than left only on the server.
        entity.hurtMarked = true;
        // This clears any fall built up before the crossing, so the arrival does not carry fall
        // damage over from the entry side.
        entity.fallDistance = 0F;
        settling.put(entity.getUUID(), SETTLE_TICKS);
        sightings.remove(entity.getUUID());
        Trace.log("plotter", "plotter at {} carried {} from {} to {}", Trace.pos(worldPosition),
                entity.getName().getString(), Trace.vec(middle), Trace.vec(feet));
        arrived(server, entity.getBoundingBox(), arrival.position(),
                entity instanceof ServerPlayer walker ? List.of(walker) : List.of());
    }

    /** Something came through: counts it, shows the exit and plays the transit at both ends. */
    private void arrived(ServerLevel server, AABB bounds, Vec3 at, List<ServerPlayer> through) {
        carried++;
        exitWanted = EXIT_LINGER_TICKS;
        // Something can cross without having been predicted. In that case the exit is shown on
        // arrival, so the transit cue has an open exit to play at.
        if (!exitShown) showExit(server, "something came through faster than it was seen coming");
        SpatialWaveDetectorBlockEntity.announce(server, bounds);
        if (exit != null && entry != null) {
            AWNetwork.sendToTracking(server, exit.centre(), through,
                    cue(ClientboundWarpEffectPacket.Stage.RIFT_TRANSIT, exit, TRANSIT_TICKS, -plot.radius() * 2));
            AWNetwork.sendToTracking(server, entry.centre(),
                    cue(ClientboundWarpEffectPacket.Stage.RIFT_TRANSIT, entry, TRANSIT_TICKS, plot.radius() * 2));
        }
        server.playSound(null, BlockPos.containing(at), AWSounds.WARP_EXIT.get(), SoundSource.BLOCKS, 3F, 1F);
        AWCriteria.plotStruck(server, worldPosition, through);
        sync(true);
    }

    // --- docking ---

    /** Catches a slow vehicle in front of the entry, lines it up with the rift and, once open, launches
     * it through. */
    private void dock(ServerLevel server) {
        // While open, the dock lines vehicles up with the entry that actually stands. Otherwise it
        // uses the entry the current plot would give.
        PlotGeometry.Frame near = state == PlotterState.OPEN && entry != null ? entry : entryFrame();
        double radius = plot.radius();
        double zone = dockRadius();
        double reach = dockDepth();

        Airship vehicle = docked == null ? null : caught(server, docked);
        if (docked != null && vehicle == null) letGo("it is gone");
        // A vehicle that was just carried, or has drifted out of the keep zone, is released rather
        // than steered.
        if (vehicle != null && (settling.containsKey(vehicle.uuid())
                || !held(vehicle, near, radius, zone, reach))) {
            letGo("it left the dock");
            vehicle = null;
        }

        // Sneaking crew break free of the dock.
        if (vehicle != null && vehicle.crew().stream().anyMatch(Entity::isShiftKeyDown)) {
            // The vehicle is ignored for BREAK_FREE_TICKS, so it is not caught again on the next
            // tick while its crew is still sneaking.
            brokeFree.put(vehicle.uuid(), BREAK_FREE_TICKS);
            letGo("its crew broke free");
            vehicle = null;
        }

        if (vehicle == null) {
            vehicle = catchOne(server, near, radius, zone, reach);
            if (vehicle == null) return;
        }

        double[] size = size(vehicle);
        if (size == null) { letGo("it has no blocks left"); return; }
        Quaterniond lined = DockAlign.lineUp(vehicle.orientation(), size, near, radius);
        Vec3 centre = vec(vehicle.centre(new Vector3d()));
        DockAlign.Steer steer = DockAlign.steer(centre, DockAlign.mark(near, size, lined),
                vehicle.orientation(), lined);
        boolean open = state == PlotterState.OPEN;
        // Once a launch has begun it continues until the vehicle is through.
        if (open && (launching || steer.linedUp())) {
            // The launch sound plays once, on the tick the launch begins. After that, launching
            // keeps the push going even if the vehicle drifts off its mark.
            if (!launching) {
                Trace.log("plotter", "plotter at {} launches vehicle {} through its entry",
                        Trace.pos(worldPosition), vehicle.uuid());
                server.playSound(null, BlockPos.containing(centre),
                        AWSounds.STABILIZING.get(), SoundSource.BLOCKS, 1.5F, 1.3F);
            }
            launching = true;
            // The configured launch speed is divided by 20, so 10 becomes a push of 0.5 along the
            // launch direction.
            Vec3 push = DockAlign.launch(near, AWConfig.PLOTTER_LAUNCH_SPEED.get() / 20.0);
            vehicle.steerVelocity(new Vector3d(push.x, push.y, push.z),
                    new Vector3d(steer.angular().x, steer.angular().y, steer.angular().z));
        } else {
            launching = false;
            vehicle.steerVelocity(new Vector3d(steer.linear().x, steer.linear().y, steer.linear().z),
                    new Vector3d(steer.angular().x, steer.angular().y, steer.angular().z));
        }
        if (!steer.linedUp() && server.getGameTime() % DOCK_REPORT_INTERVAL == 0L) {
            Trace.log("plotter",
                    "plotter at {} is still lining up vehicle {}: {} blocks and {} degrees off its mark at {}, rift {}",
                    Trace.pos(worldPosition), vehicle.uuid(), Trace.num(steer.distance()),
                    Trace.num(Math.toDegrees(steer.angle())),
                    Trace.vec(DockAlign.mark(near, size, lined)),
                    open ? "open" : "shut");
        }

        boolean wasLinedUp = dockLinedUp;
        // Lined-up time must be continuous, because any tick off the mark resets it. A dock delay
        // of 2 seconds needs 40 ticks in a row.
        linedUpTicks = steer.linedUp() ? linedUpTicks + 1 : 0;
        dockLinedUp = steer.linedUp();
        if (dockLinedUp != wasLinedUp) sync(true);

        // Fire for a vehicle that has been lined up long enough, if the firing asks for it.
        if (!open && dockLinedUp && firing.fireOnDock() && state == PlotterState.IDLE
                && dockRetry <= 0 && linedUpTicks >= firing.dockDelay() * 20) {
            // The dock fires only from IDLE, and only when dockRetry has run out. A failed attempt
            // blocks it for DOCK_RETRY_TICKS, and sendFor is set only when the strike began.
            PlotFailure failure = engage(null);
            if (failure.isFailure()) dockRetry = DOCK_RETRY_TICKS;
            else {
                sendFor = vehicle.uuid();
                Trace.log("plotter", "plotter at {} fires for docked vehicle {}",
                        Trace.pos(worldPosition), vehicle.uuid());
            }
        }

        if (server.getGameTime() % DOCK_BEAM_INTERVAL == 0L) {
            beam(server, PlotGeometry.focus(worldPosition, plot), centre, dockLinedUp);
        }
    }

    /** Whether this vehicle is still inside the dock. */
    private static boolean held(Airship vehicle, PlotGeometry.Frame near,
                                double radius, double zone, double reach) {
        double[] size = size(vehicle);
        if (size == null) return false;
        Quaterniond lined = DockAlign.lineUp(vehicle.orientation(), size, near, radius);
        return DockAlign.inDock(near, zone, DockAlign.keepDepth(near, reach, size, lined),
                vec(vehicle.centre(new Vector3d())));
    }

    /** The vehicle's block extent on each axis, or null if it has no blocks. */
    @Nullable
    private static double[] size(Airship vehicle) {
        BoundingBox3ic box = vehicle.shipBounds();
        return box == null ? null : new double[]{box.maxX() + 1.0 - box.minX(),
                box.maxY() + 1.0 - box.minY(), box.maxZ() + 1.0 - box.minZ()};
    }

    @Nullable
    private static Airship caught(ServerLevel server, UUID id) {
        ServerSubLevel ship = Holds.present(server, id);
        if (ship == null) return null;
        Airship airship = Airship.of(ship);
        // An inactive vehicle is treated the same as a missing one, and the dock lets it go.
        return airship.isActive() ? airship : null;
    }

    /** Docks the nearest slow vehicle in the dock that fits the rift and is not tied down. */
    @Nullable
    private Airship catchOne(ServerLevel server, PlotGeometry.Frame near,
                             double radius, double zone, double reach) {
        // The box runs from the entry centre back along the reversed normal for the dock's depth,
        // then widens by the dock radius on every side.
        AABB box = new AABB(near.centre(), near.centre().subtract(near.normal().scale(reach))).inflate(zone);
        // The configured capture speed is divided by 20 before it is compared with the vehicle's
        // velocity; 4 becomes 0.2.
        double slowest = AWConfig.PLOTTER_DOCK_CAPTURE_SPEED.get() / 20.0;
        Airship best = null;
        double bestDistance = Double.MAX_VALUE;
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(server, new BoundingBox3d(box))) {
            if (!(sub instanceof ServerSubLevel ship) || ship.isRemoved()) continue;
            Airship candidate = Airship.of(ship);
            Vec3 centre = vec(candidate.centre(new Vector3d()));
            if (settling.containsKey(candidate.uuid()) || brokeFree.containsKey(candidate.uuid())
                    || !DockAlign.inDock(near, zone, reach, centre)) continue;
            if (candidate.velocity().length() > slowest) continue;
            double[] size = size(candidate);
            if (size == null) continue;
            if (!DockAlign.fitsSomeWay(size, near, radius)) {
                Trace.changed("plotter-dock-fit:" + worldPosition + ":" + candidate.uuid(), "plotter",
                        "plotter at {} will not dock vehicle {}: it fits the rift no way round ({} x {} x {}, radius {})",
                        Trace.pos(worldPosition), candidate.uuid(), size[0], size[1], size[2],
                        Trace.num(radius));
                continue;
            }
            if (Fastenings.holding(candidate).isPresent()) continue;
            double distance = centre.distanceTo(near.centre());
            // The nearest centre to the entry wins. On a tie, the first one found is kept.
            if (distance < bestDistance) { bestDistance = distance; best = candidate; }
        }
        if (best != null) {
            docked = best.uuid();
            linedUpTicks = 0;
            launching = false;
            dockHolding = true;
            Trace.log("plotter", "plotter at {} docks vehicle {} ({} blocks from the entry, dock {} out from the axis and {} deep)",
                    Trace.pos(worldPosition), best.uuid(), Trace.num(bestDistance), Trace.num(zone), Trace.num(reach));
            server.playSound(null, BlockPos.containing(vec(best.centre(new Vector3d()))),
                    SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.2F, 0.8F);
            sync(true);
        }
        return best;
    }

    private void letGo(String why) {
        if (docked == null) return;
        Trace.log("plotter", "plotter at {} lets go of vehicle {}: {}", Trace.pos(worldPosition), docked, why);
        docked = null;
        linedUpTicks = 0;
        launching = false;
        dockHolding = false;
        dockLinedUp = false;
        sync(true);
    }

    private static void beam(ServerLevel server, Vec3 from, Vec3 to, boolean linedUp) {
        Vec3 along = to.subtract(from);
        // The spark count is 4 plus half the beam's length, capped at 24. A beam 10 long throws 9
        // sparks; one 40 or longer throws 24.
        int sparks = (int) Math.min(24, 4 + along.length() / 2);
        for (int i = 0; i < sparks; i++) {
            Vec3 at = from.add(along.scale(server.random.nextDouble()));
            // Rift sparks once lined up, electric sparks before.
            server.sendParticles(linedUp
                            ? AWParticles.RIFT_SPARK.get() : ParticleTypes.ELECTRIC_SPARK,
                    at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
    }

    // --- kinetics ---

    /** The stress this plotter puts on the network while busy. */
    @Override
    public float relicImpact() {
        return state.busy() ? AWConfig.PLOTTER_STRESS.get().floatValue() : 0F;
    }

    @Override
    public float calculateStressApplied() {
        float impact = RelicFloor.load(this, worldPosition);
        lastStressApplied = impact;
        return impact;
    }

    private void refreshKinetics() { RelicFloor.changed(level, worldPosition); }

    /** Set when the floor has to be told again on the next server tick. */
    private boolean retell = true;

    /**
     * Speed comes from the relic floor rather than the kinetic line. lineSpeed gives the line's
     * own value.
     */
    @Override
    public float getSpeed() { return RelicFloor.speed(level, worldPosition); }

    /** The speed of the kinetic line itself. */
    @Override
    public float lineSpeed() { return super.getSpeed(); }

    @Override
    public void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        refreshKinetics();
    }

    @Override
    public void retell() { retell = true; }

    /** Whether stray links have been dropped since this block entity was created. */
    private boolean kineticsSettled;

    private void settleKinetics() {
        if (level == null || level.isClientSide) return;
        // Stray links are dropped only once per block entity instance, on its first server tick.
        if (!kineticsSettled) {
            kineticsSettled = true;
            RelicFloor.dropStrayLinks(this);
        }
        // A retell asked for at any time is carried out once on the next server tick, however many
        // times it was asked.
        if (retell) {
            retell = false;
            RelicFloor.tell(this);
        }
    }

    private void kineticGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        RelicFloor.goggles(level, worldPosition, tooltip, isPlayerSneaking);
    }

    @Override
    public boolean lineGoggles(List<Component> tooltip, boolean isPlayerSneaking) {
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    private void sync(boolean now) {
        setChanged();
        if (now && level != null && !level.isClientSide) sendData();
    }

    // --- nbt ---

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (plotterId != null) tag.putUUID("PlotterId", plotterId);
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName);
        tag.put("Plot", plot.save());
        tag.putString("State", state.getSerializedName());
        tag.putInt("StateTicks", stateTicks);
        tag.putLong("Charge", charge);
        tag.putLong("Cost", cost);
        tag.putInt("OpenTicks", openTicks);
        tag.putBoolean("LaneOpen", laneOpen);
        tag.put("Firing", firing.save());
        tag.putBoolean("DockHolding", dockHolding);
        tag.putBoolean("DockLinedUp", dockLinedUp);
        if (clientPacket) {
            // Only client packets carry the dock reach and exit visibility, and the dock reach is
            // read from the config at send time.
            tag.putDouble("DockReach", AWConfig.PLOTTER_DOCK_REACH.get().doubleValue());
            tag.putBoolean("ExitShown", exitShown);
        }
        tag.putString("Failure", lastFailure.getSerializedName());
        tag.putBoolean("Powered", powered);
        tag.putInt("Carried", carried);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        plotterId = tag.hasUUID("PlotterId") ? tag.getUUID("PlotterId") : null;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.getString("OwnerName");
        // Client packets are clamped at 64. On the server, the config's maximum is used once the
        // config is loaded.
        plot = Plot.load(tag.getCompound("Plot")).clamped(clientPacket ? 64 : maxRadiusSafe());
        PlotterState was = state;
        state = PlotterState.byName(tag.getString("State"));
        int ticks = tag.getInt("StateTicks");
        // The client keeps its own count while in the same state and close to the server's.
        if (!clientPacket || was != state || Math.abs(ticks - stateTicks) > 10) {
            // This is a worked example of the rule above. With the client at 103 and the server
            // sending 100 for the same state, 103 is kept. A server value of 115 overwrites it,
            // and so does any change of state.
            stateTicks = ticks;
        }
        charge = tag.getLong("Charge");
        cost = tag.getLong("Cost");
        openTicks = tag.getInt("OpenTicks");
        laneOpen = tag.getBoolean("LaneOpen");
        Firing loaded = Firing.load(tag.getCompound("Firing"));
        // Clamped on the server only, and only once the config is loaded.
        firing = clientPacket || !AWConfig.SERVER_SPEC.isLoaded() ? loaded : clampFiring(loaded);
        // Dock reach and exit visibility are read only from client packets that carry DockReach. A
        // saved tag never sets them.
        dockHolding = tag.getBoolean("DockHolding");
        dockLinedUp = tag.getBoolean("DockLinedUp");
        if (clientPacket && tag.contains("DockReach")) {
            dockReach = tag.getDouble("DockReach");
            exitShown = tag.getBoolean("ExitShown");
        }
        lastFailure = PlotFailure.byName(tag.getString("Failure"));
        powered = tag.getBoolean("Powered");
        carried = tag.getInt("Carried");
        tank.readFromNBT(registries, tag.getCompound("Tank"));
    }

    /** The largest radius, or 64 while the server config is not loaded. */
    private static double maxRadiusSafe() {
        return AWConfig.SERVER_SPEC.isLoaded() ? maxRadius() : 64;
    }

    // --- goggles ---

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_plotter").forGoggles(tooltip);

        AWLang.translate(state.translationKey())
                .style(state == PlotterState.OPEN ? ChatFormatting.LIGHT_PURPLE
                        : ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);

        if (plot.set())
            AWLang.translate("gui.goggles.rift_plotter.target", plot.targetX(), plot.targetZ())
                    .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        AWLang.translate("gui.goggles.rift_plotter.essence", tank.getFluidAmount(), TANK_CAPACITY)
                .style(ChatFormatting.AQUA).forGoggles(tooltip, 1);

        if (state == PlotterState.OPEN && laneOpen) {
            AWLang.translate("gui.goggles.rift_plotter.lane", upkeep())
                    .style(ChatFormatting.LIGHT_PURPLE).forGoggles(tooltip, 1);
        }
        if (state == PlotterState.OPEN) {
            AWLang.translate(exitShown
                            ? "gui.goggles.rift_plotter.exit_open"
                            : "gui.goggles.rift_plotter.exit_waiting")
                    .style(exitShown ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
        }

        if (firing.dock() && dockHolding) {
            AWLang.translate(dockLinedUp
                            ? "gui.goggles.rift_plotter.lined_up" : "gui.goggles.rift_plotter.docking")
                    .style(dockLinedUp ? ChatFormatting.AQUA : ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
        }

        if (state == PlotterState.CHARGING) {
            AWLang.translate("gui.goggles.rift_plotter.charge", charge, cost)
                    .style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        } else if (charge > 0) {
            AWLang.translate("gui.goggles.rift_plotter.held", charge)
                    .style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        }

        if (lastFailure.isFailure())
            AWLang.translate(lastFailure.translationKey()).style(ChatFormatting.RED).forGoggles(tooltip, 1);

        kineticGoggles(tooltip, isPlayerSneaking);
        return true;
    }

    // --- geckolib ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /** The model spans the rig blocks around the plotter, not just its own block. */
    public AABB getRenderBoundingBox() {
        double[] box = PlotterStructure.box();
        return new AABB(
                worldPosition.getX() + box[0], worldPosition.getY() + box[1], worldPosition.getZ() + box[2],
                worldPosition.getX() + box[3], worldPosition.getY() + box[4], worldPosition.getZ() + box[5]);
    }

    private void playSound(SoundEvent sound, float volume, float pitch) {
        if (level != null)
            level.playSound(null, worldPosition, sound, SoundSource.BLOCKS, volume, pitch);
    }

    private static Vec3 vec(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static String describe(Plot plot) {
        return "target (" + plot.targetX() + ", " + plot.targetY() + ", " + plot.targetZ()
                + "), exit " + Trace.num(plot.distance()) + " out on " + Trace.num(plot.bearing()) + " deg, "
                + Trace.num(plot.height()) + " up, " + (plot.aimed()
                ? "aimed at the target" : "aimed " + Trace.num(plot.aimYaw()) + "/" + Trace.num(plot.aimPitch()))
                + ", entry " + Trace.num(plot.inputReach()) + " out at " + Trace.num(plot.inputYaw()) + "/"
                + Trace.num(plot.inputPitch())
                + (plot.inputTurned() ? " turned to face " + Trace.num(plot.faceYaw()) + "/"
                + Trace.num(plot.facePitch()) : " facing straight out")
                + ", radius " + Trace.num(plot.radius());
    }

}
