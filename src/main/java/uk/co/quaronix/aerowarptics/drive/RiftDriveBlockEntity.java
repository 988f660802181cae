package uk.co.quaronix.aerowarptics.drive;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.AttitudeHold;
import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.airship.Fastenings;
import uk.co.quaronix.aerowarptics.berth.Berths;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.cooling.Coolants;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.DriveCooling;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.drive.DriveStructure.Frame;
import uk.co.quaronix.aerowarptics.flotilla.FleetCourse;
import uk.co.quaronix.aerowarptics.flotilla.FleetFolds;
import uk.co.quaronix.aerowarptics.flotilla.FleetMuster;
import uk.co.quaronix.aerowarptics.flotilla.FoldOrder;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;
import uk.co.quaronix.aerowarptics.hold.HoldLedger;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.HoldRules;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.warp.FleetPassage;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.ArrivalHeight;
import uk.co.quaronix.aerowarptics.warp.CorridorTime;
import uk.co.quaronix.aerowarptics.warp.CrossDimensionWarp;
import uk.co.quaronix.aerowarptics.warp.CruiseFlight;
import uk.co.quaronix.aerowarptics.warp.FlightGeometry;
import uk.co.quaronix.aerowarptics.warp.FreeCruise;
import uk.co.quaronix.aerowarptics.warp.SafeArrival;
import uk.co.quaronix.aerowarptics.warp.WarpCost;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpFlight;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;
import uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket;

/**
 * The rift drive: charges while its network turns it, and on a request warps its airship to a
 * warp anchor or a fixed position (a beacon's summons): destination locked, stabilising, the flight, arrival, then a cooldown its vents and
 * coolant shorten.
 */
public class RiftDriveBlockEntity extends KineticBlockEntity implements BlockEntitySubLevelActor, GeoBlockEntity {
    /** Ticks a locked destination waits before stabilising starts. */
    public static final int LOCK_TICKS = 10;
    /** Ticks an error shows before the drive settles back. */
    public static final int ERROR_TICKS = 40;
    /** Highest an arrival is raised to find clear space, in blocks. */
    public static final int MAX_RAISE = 64;
    /** Warps shorter than this stabilise in half the tier's time. */
    public static final double NEAR = 1000.0;
    /** How often the drive renews the holds on its ship, in ticks. */
    public static final int HOLD_RENEW_INTERVAL = 100;
    /** How long a hold of the drive's lasts when nothing renews it, in ticks. */
    public static final int HOLD_LEASE_TICKS = 1200;
    /** How far a resident ship may drift with nobody aboard before its drive lets it go, in blocks. */
    public static final double RESIDENCY_ROAM_LIMIT = 16.0;
    /** Below this speed, in blocks a tick, a ship is settled enough to take residency. */
    public static final double SETTLED_SPEED = 0.05;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    private Frame frame;
    private RiftDriveState state = RiftDriveState.IDLE;
    private float charge;
    private DriveMode mode = DriveMode.WAYPOINT;
    @Nullable private UUID owner;
    // The id the drive's holds on its ship stand under; minted when first needed.
    @Nullable private UUID driveId;
    @Nullable private WarpCourse course;
    /** Ticks spent in the current state, and how long it lasts (0: open-ended). */
    private int stateTicks;
    private int stateLength;
    private int lastSignal = -1;
    private boolean stopPending;
    // The warp under way; not saved, so a reload mid-flight ends it.
    @Nullable private WarpFlight flight;
    private float cost;
    private int corridorTicks;
    // The berth reserved at the destination, and where in it the ship settles; not saved.
    @Nullable private UUID berthId;
    @Nullable private Berths.Assignment berth;
    // The dimension a warp crosses into, until the ship is carried there from the corridor; not saved.
    @Nullable private ResourceKey<Level> crossTo;
    // The fleet fold this drive is armed for, and where and when its flagship releases it; not saved.
    @Nullable private FoldOrder foldOrder;
    @Nullable private net.minecraft.world.phys.Vec3 foldRelease;
    private int foldDelay;
    // The free cruise under way; not saved, like a flight.
    @Nullable private CruiseFlight cruise;
    // Whether the escort was let go as a wake echo, and the passage it crosses in company; not saved.
    private boolean foldEcho;
    @Nullable private FleetPassage foldPassage;
    // The flight carried across from another dimension, whose setting-off point lies in the old one; not saved.
    @Nullable private WarpFlight crossedFlight;
    // Whether a cruise engaged on the signal now on: the next engages only once the signal has been off; not saved.
    private boolean cruiseSpent;
    // Read back from a save mid-flight: the ship is let go on the first tick; not saved.
    private boolean flightLost;

    public RiftDriveBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_DRIVE.get(), pos, state);
        this.frame = Frame.single(pos);
    }

    // ---- assembly ----

    public Frame frame() {
        return frame;
    }

    public void setFrame(Frame frame) {
        if (frame.equals(this.frame)) return;
        this.frame = frame;
        setChanged();
        if (level != null && !level.isClientSide) sendData();
    }

    // ---- readouts ----

    public RiftDriveTier tier() {
        return getBlockState().getBlock() instanceof RiftDriveBlock block ? block.tier() : RiftDriveTier.MK_I;
    }

    public RiftDriveState state() {
        return state;
    }

    public float charge() {
        return charge;
    }

    public DriveMode mode() {
        return mode;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** The id the drive holds its ship under. */
    public UUID driveId() {
        if (driveId == null) {
            driveId = UUID.randomUUID();
            setChanged();
        }
        return driveId;
    }

    @Nullable
    public WarpCourse standingCourse() {
        return course;
    }

    public int corridorTicks() {
        return corridorTicks;
    }

    public int comparatorSignal() {
        return DriveSignal.of(state, charge);
    }

    /** Share of the current timed state gone by, 0..1; what the spin-up sound follows. */
    public float sequenceProgress() {
        return stateLength <= 0 ? (state.isSequenceRunning() ? 1f : 0f) : Math.min(1f, stateTicks / (float) stateLength);
    }

    /** The drive's bow in its ship's frame: the way its block faces. */
    public Direction shipBow() {
        BlockState blockState = getBlockState();
        return blockState.hasProperty(HorizontalKineticBlock.HORIZONTAL_FACING)
                ? blockState.getValue(HorizontalKineticBlock.HORIZONTAL_FACING) : Direction.NORTH;
    }

    public boolean isRunningFastEnough() {
        return tier().creative() || Math.abs(getSpeed()) >= tier().minimumRpm();
    }

    /** The colour of the drive's tether and rift, by tier. */
    public int tetherColour() {
        return tetherColour(tier());
    }

    public static int tetherColour(RiftDriveTier tier) {
        return switch (tier) {
            case MK_I -> 0x7A5CFF;
            case MK_II -> 0x4FA8FF;
            case MK_III -> 0x3FE0C8;
            case SINGULARITY -> 0xFF5C9A;
            case CREATIVE -> 0xFFD15C;
        };
    }

    @Nullable
    public Airship airship() {
        return level == null || level.isClientSide ? null : Airship.containing(this);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (level.isClientSide) {
            AWClientHooks.tickDrive(this);
            return;
        }
        if (level.getGameTime() % 20 == 0) DriveAssembly.check(level, this);
        if (level.getGameTime() % HOLD_RENEW_INTERVAL == 0) renewResidency();
        stateTicks++;
        if (mode == DriveMode.FREE_CRUISE && level.getBestNeighborSignal(worldPosition) <= 0) cruiseSpent = false;
        switch (state) {
            case IDLE, CHARGING, CHARGED -> {
                chargeUp();
                if (mode == DriveMode.FREE_CRUISE) engageCruise();
            }
            case DESTINATION_SELECTED -> {
                if (stateTicks >= stateLength) {
                    double distance = course == null ? 0 : distanceTo(course);
                    int stabilise = distance < NEAR ? Math.max(1, tier().stabilizeTicksFar() / 2) : tier().stabilizeTicksFar();
                    enter(RiftDriveState.STABILIZING, stabilise);
                    level.playSound(null, worldPosition, AWSounds.STABILIZING.get(), SoundSource.BLOCKS, 1f, 1f);
                }
            }
            case STABILIZING -> {
                if (stateTicks >= stateLength) {
                    if (foldOrder != null) foldLaunch();
                    else launch();
                }
            }
            case WARPING, ARRIVING -> {
                if (cruise != null) cruise();
                else fly();
            }
            case COOLDOWN -> {
                if (flightLost) letGo();
                if (stateTicks >= stateLength) settle();
            }
            case ERROR -> {
                if (stateTicks >= ERROR_TICKS) settle();
            }
        }
        int signal = comparatorSignal();
        if (signal != lastSignal) {
            lastSignal = signal;
            for (BlockPos cell : frame.cells()) level.updateNeighbourForOutputSignal(cell, level.getBlockState(cell).getBlock());
        }
        if (level.getGameTime() % 10 == 0) sendData();
    }

    private void chargeUp() {
        if (!isRunningFastEnough()) {
            if (state == RiftDriveState.CHARGING) enter(charge >= 1f ? RiftDriveState.CHARGED : RiftDriveState.IDLE, 0);
            return;
        }
        if (charge >= 1f) {
            if (state != RiftDriveState.CHARGED) {
                enter(RiftDriveState.CHARGED, 0);
                level.playSound(null, worldPosition, AWSounds.DRIVE_CHARGED.get(), SoundSource.BLOCKS, 1f, 1f);
            }
            return;
        }
        float pace = tier().creative() ? 1f : Math.min(1f, Math.abs(getSpeed()) / tier().optimalRpm());
        charge = Math.min(1f, charge + pace / tier().chargeTicks());
        if (state != RiftDriveState.CHARGING && charge < 1f) enter(RiftDriveState.CHARGING, 0);
        setChanged();
    }

    private void enter(RiftDriveState next, int length) {
        state = next;
        stateTicks = 0;
        stateLength = length;
        setChanged();
        sendData();
    }

    private void settle() {
        stopPending = false;
        course = null;
        flight = null;
        enter(charge >= 1f ? RiftDriveState.CHARGED : RiftDriveState.IDLE, 0);
    }

    private void fail(WarpFailure why) {
        if (foldOrder != null && level instanceof ServerLevel here) FleetFolds.failed(here, foldOrder);
        foldOrder = null;
        foldRelease = null;
        foldEcho = false;
        foldPassage = null;
        Trace.log(Trace.DRIVE, "drive {} broke off: {}", Trace.pos(worldPosition), why.getSerializedName());
        Airship ship = airship();
        if (flight != null && ship != null) flight.stop(ship);
        flight = null;
        course = null;
        crossTo = null;
        releaseFlight();
        giveBackBerth();
        level.playSound(null, worldPosition, AWSounds.WARP_FAILED.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.ERROR, ERROR_TICKS);
    }

    // ---- warping ----

    /** Locks a warp to the anchor, if the ship may go there now. */
    public WarpFailure requestWarp(ServerPlayer player, UUID anchorId) {
        if (!(level instanceof ServerLevel here)) return WarpFailure.NO_AIRSHIP;
        WarpFailure allowed = mayLock(player);
        if (allowed.isFailure()) return allowed;
        Airship ship = airship();
        WarpAnchor anchor = WarpAnchorRegistry.get(here).byId(anchorId);
        if (anchor == null) return WarpFailure.ANCHOR_MISSING;
        boolean crossing = !anchor.dimension().equals(here.dimension());
        if (crossing) {
            ServerLevel destination = here.getServer().getLevel(anchor.dimension());
            if (destination == null || !CrossDimensionWarp.isSupported()) return WarpFailure.DIMENSION_UNSUPPORTED;
            WarpFailure ready = CrossDimensionWarp.preflight(ship, destination);
            if (ready.isFailure()) return ready;
        }
        double distance = WarpValidator.warpDistance(ship, anchor);
        WarpFailure possible = price(ship, crossing, distance);
        if (possible.isFailure()) return possible;
        if (!crossing && Berths.isStation(here.getServer(), anchor)) {
            WarpFailure berthing = reserveBerth(here, anchor, ship, player);
            if (berthing.isFailure()) return berthing;
        }
        lock(player, WarpCourse.anchor(anchor.id(), anchor.displayName()), distance);
        return WarpFailure.NONE;
    }

    /** Locks a warp to a fixed position in this dimension (a beacon's summons), if the ship may go now. */
    public WarpFailure requestFix(ServerPlayer player, WarpCourse fix) {
        if (!(level instanceof ServerLevel)) return WarpFailure.NO_AIRSHIP;
        WarpFailure allowed = mayLock(player);
        if (allowed.isFailure()) return allowed;
        if (!fix.isFix() || !fix.fixIsIn(level.dimension())) return WarpFailure.DIMENSION_UNSUPPORTED;
        Airship ship = airship();
        double distance = WarpValidator.fixDistance(ship, fix);
        WarpFailure possible = price(ship, false, distance);
        if (possible.isFailure()) return possible;
        lock(player, fix, distance);
        return WarpFailure.NONE;
    }

    /** Whether the player may set a course now: the drive is free, theirs to use, aboard a ship not fastened. */
    private WarpFailure mayLock(ServerPlayer player) {
        if (state.isSequenceRunning() || state == RiftDriveState.COOLDOWN) return WarpFailure.DRIVE_BUSY;
        WarpFailure access = WarpValidator.validatePlayer(player, this);
        if (access.isFailure()) return access;
        Airship ship = airship();
        if (ship == null) return WarpFailure.NO_AIRSHIP;
        if (Fastenings.holding(ship).isPresent()) return WarpFailure.SHIP_FASTENED;
        return WarpFailure.NONE;
    }

    /** What holds the ship fast, for a SHIP_FASTENED refusal to name; null if nothing does. */
    @Nullable
    public Fastening fastening() {
        Airship ship = airship();
        return ship == null ? null : Fastenings.holding(ship).orElse(null);
    }

    /** Whether range and charge allow the trip; if so its cost and corridor time are kept for the flight. */
    private WarpFailure price(Airship ship, boolean crossing, double distance) {
        WarpCost.Formula formula = WarpCost.fromConfig(tier());
        double mass = WarpValidator.effectiveMass(ship);
        WarpFailure possible = WarpValidator.check(formula, crossing, distance, mass, charge);
        if (possible.isFailure()) return possible;
        corridorTicks = CorridorTime.fromConfig(tier().warpTicks(), distance);
        cost = (float) formula.cost(distance, mass);
        return WarpFailure.NONE;
    }

    private void lock(ServerPlayer player, WarpCourse next, double distance) {
        course = next;
        Trace.log(Trace.COURSE, "drive {} locked on {} for {}: {} away, cost {}", Trace.pos(worldPosition),
                next.label(), Trace.who(player), Trace.blocks(distance), Trace.percent(cost));
        level.playSound(null, worldPosition, AWSounds.DESTINATION_LOCK.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.DESTINATION_SELECTED, LOCK_TICKS);
    }

    /** Picks and reserves the best berth at the anchor that the arrival can reach clear. */
    private WarpFailure reserveBerth(ServerLevel destination, WarpAnchor anchor, Airship ship, ServerPlayer player) {
        Vector3d bow = WarpFlight.worldBow(ship, shipBow());
        Berths.Offer offer = Berths.offers(destination, anchor, ship, bow, player.getUUID());
        if (offer.refusal().isFailure()) return offer.refusal();
        FlightGeometry geometry = WarpFlight.geometry(ship, bow, tier().arriveTicks());
        double runOut = geometry == null ? 0 : geometry.emergeDistance();
        for (Berths.Assignment choice : offer.ranked()) {
            if (Berths.proof(ship, destination, choice, runOut) == SafeArrival.Clearance.OBSTRUCTED) continue;
            int flightTicks = LOCK_TICKS + tier().stabilizeTicksFar() + AWConfig.APPROACH_LIMIT_TICKS.get()
                    + AWConfig.RIFT_TRANSIT_TICKS.get() + corridorTicks + tier().arriveTicks();
            berthId = Berths.reserve(destination.getServer(), choice, ship, flightTicks);
            berth = choice;
            return WarpFailure.NONE;
        }
        return WarpFailure.BERTH_OBSTRUCTED;
    }

    /** Gives back a berth reserved for a flight that is off. */
    private void giveBackBerth() {
        if (berthId != null && level instanceof ServerLevel here) Berths.unreserve(here.getServer(), berthId);
        berthId = null;
        berth = null;
    }

    private double distanceTo(WarpCourse course) {
        Airship ship = airship();
        if (course.isFix()) return ship == null ? 0 : WarpValidator.fixDistance(ship, course);
        WarpAnchor anchor = course.isAnchor() && level instanceof ServerLevel here
                ? WarpAnchorRegistry.get(here).byId(course.anchorId()) : null;
        return ship == null || anchor == null ? 0 : WarpValidator.warpDistance(ship, anchor);
    }

    /** Stabilised: plans the arrival, spends the charge and opens the rift. */
    private void launch() {
        ServerLevel here = (ServerLevel) level;
        Airship ship = airship();
        if (ship == null) {
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        WarpAnchor anchor = course == null || !course.isAnchor() ? null : WarpAnchorRegistry.get(here).byId(course.anchorId());
        if (course == null || course.isAnchor() && anchor == null) {
            fail(WarpFailure.ANCHOR_MISSING);
            return;
        }
        // A fix (a beacon's summons) comes out over its own position at its own height.
        BlockPos target = anchor == null ? course.fix() : anchor.pos();
        int preferred = anchor == null ? course.arrivalHeight() : anchor.arrivalHeight();
        Vector3d heading = WarpFlight.worldBow(ship, shipBow());
        // An anchor in another dimension: the ship is carried there from the corridor.
        ServerLevel destination = anchor == null ? here : here.getServer().getLevel(anchor.dimension());
        if (destination == null || destination != here && !CrossDimensionWarp.isSupported()) {
            fail(WarpFailure.DIMENSION_UNSUPPORTED);
            return;
        }
        crossTo = destination == here ? null : destination.dimension();
        if (berth != null) {
            flight = WarpFlight.plan(ship, heading, berth.centre(), berth.attitude(), berth.approach(), corridorTicks,
                    tier().arriveTicks());
        } else {
            Vector3d arrival = arrivalFor(ship, destination, target, preferred, heading);
            flight = arrival == null ? null : WarpFlight.plan(ship, heading, arrival, corridorTicks, tier().arriveTicks());
        }
        if (flight == null) {
            fail(WarpFailure.RELOCATION_FAILED);
            return;
        }
        charge = Math.max(0f, charge - cost);
        holdFlight(ship);
        Berths.leaving(here.getServer(), ship, "it warped away");
        Trace.log(Trace.LAUNCH, "ship {} warps from {} to {} at {}", ship.uuid(), Trace.vec(ship.centre(new Vector3d())),
                course.label(), Trace.vec(flight.arrivalCentre()));
        level.playSound(null, worldPosition, AWSounds.RIFT_OPEN.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.WARPING, 0);
    }

    /**
     * Where the ship's centre comes to rest: over the target at the preferred arrival height, raised
     * until the hull and the lane it glides in on are clear of blocks and other ships.
     */
    @Nullable
    private Vector3d arrivalFor(Airship ship, ServerLevel destination, BlockPos target, int preferred, Vector3d heading) {
        int height = ArrivalHeight.planned(preferred, course != null && course.holdAltitude(), destination == level,
                ship.worldBounds().minY(), target.getY());
        FlightGeometry geometry = WarpFlight.geometry(ship, heading, tier().arriveTicks());
        double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        for (int raise = 0; raise <= MAX_RAISE; raise++) {
            SafeArrival.Result result = SafeArrival.straightIn(ship, target, ship.orientation(), height + raise);
            if (result == null) return null;
            BoundingBox3d lane = SafeArrival.sweep(result.bounds(), heading,
                    geometry == null ? 0 : geometry.emergeDistance());
            lane.expand(clearance);
            if (SafeArrival.clearance(ship, destination, lane) != SafeArrival.Clearance.OBSTRUCTED) return result.centre();
        }
        return null;
    }

    private void fly() {
        Airship ship = airship();
        if (ship == null || flight == null) {
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        // Hulls crossing in company set off together.
        if (foldPassage != null && level.getGameTime() < foldPassage.startTick()) return;
        if (level.getGameTime() % HOLD_RENEW_INTERVAL == 0) holdFlight(ship);
        boolean flying = flight.tick(ship);
        if (crossTo != null && flight.stage() == WarpFlight.Stage.CORRIDOR) {
            cross(ship);
            return;
        }
        if (state == RiftDriveState.WARPING && flight.stage() == WarpFlight.Stage.EMERGE) {
            enter(RiftDriveState.ARRIVING, tier().arriveTicks());
            level.playSound(null, worldPosition, AWSounds.WARP_EXIT.get(), SoundSource.BLOCKS, 1f, 1f);
        }
        if (!flying) arrived(ship);
    }

    /**
     * In the corridor, Dimensional Sable carries the ship into the anchor's dimension, posed with its centre at
     * the far rift; the drive it carries there flies on.
     */
    private void cross(Airship ship) {
        ServerLevel destination = ((ServerLevel) level).getServer().getLevel(crossTo);
        crossTo = null;
        List<BlockPos> bearings = CrossDimensionWarp.runningBearings(ship);
        Vector3d origin = new Vector3d(flight.exit().centre()).sub(ship.centre(new Vector3d())).add(ship.position());
        net.minecraft.world.level.ChunkPos plot = ship.plotChunkMin();
        UUID id = ship.uuid();
        WarpFailure crossed = CrossDimensionWarp.cross(ship, destination, origin, bearings);
        if (crossed.isFailure()) {
            fail(crossed);
            return;
        }
        dev.ryanhcode.sable.sublevel.ServerSubLevel there = Holds.present(destination, id);
        if (there == null) {
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        net.minecraft.world.level.ChunkPos moved = there.getPlot().getChunkMin();
        int dx = (moved.x - plot.x) * 16;
        int dz = (moved.z - plot.z) * 16;
        BlockPos aboard = worldPosition.offset(dx, 0, dz);
        if (!(destination.getBlockEntity(aboard) instanceof RiftDriveBlockEntity carried)) {
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        carried.takeOver(this);
        carried.holdFlight(Airship.of(there));
        CrossDimensionWarp.reassembleLater(destination.dimension(), bearings.stream().map(pos -> pos.offset(dx, 0, dz)).toList());
        CrossDimensionWarp.relinkLater(destination.dimension(), aboard);
        Trace.log(Trace.CROSSING, "drive {} crossed into {} as {}", Trace.pos(worldPosition), destination.dimension().location(),
                Trace.pos(aboard));
    }

    /** Flies on with the warp the drive this one was carried from had under way. */
    private void takeOver(RiftDriveBlockEntity from) {
        flight = from.flight;
        crossedFlight = flight;
        flightLost = false;
        course = from.course;
        cost = from.cost;
        charge = from.charge;
        corridorTicks = from.corridorTicks;
        foldOrder = from.foldOrder;
        foldEcho = from.foldEcho;
        state = from.state;
        stateTicks = from.stateTicks;
        stateLength = from.stateLength;
        // The frame came across naming the old plot: it forms again round the drive where it now stands.
        frame = Frame.single(worldPosition);
        DriveAssembly.tryForm(level, worldPosition);
        setChanged();
        sendData();
    }

    /** Holds every ship of the vessel loaded for the flight, or renews the hold. */
    private void holdFlight(Airship ship) {
        for (Airship member : ship.vessel()) Holds.holdShip(member, HoldPurpose.FLIGHT, driveId(), HOLD_LEASE_TICKS, true);
    }

    /** Lets go of the flight's holds: the ship has arrived, or the warp was stopped. */
    private void releaseFlight() {
        if (level instanceof ServerLevel here) Holds.releaseShip(here.getServer(), driveId(), HoldPurpose.FLIGHT, null);
    }

    /** The drive goes while its ship flies (broken, or read back mid-flight): the ship stops where it is, and the flight's hold goes. */
    private void letGo() {
        flightLost = false;
        Airship ship = airship();
        // A ship carried into another dimension flies on with the drive it took there.
        if (ship == null) return;
        ship.driveVelocity(new Vector3d());
        AttitudeHold.release(ship.uuid());
        releaseFlight();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (flight != null || cruise != null) letGo();
        if (airship() != null) Holds.releaseShip(((ServerLevel) level).getServer(), driveId(), HoldPurpose.RESIDENCY, null);
    }

    /** While keepAirshipsLoaded is on, keeps the ship loaded where it rests, as {@link HoldRules#residency} decides. */
    private void renewResidency() {
        Airship ship = airship();
        if (ship == null) return;
        MinecraftServer server = ((ServerLevel) level).getServer();
        HoldLedger.ShipHold held = Holds.heldBy(server, driveId(), HoldPurpose.RESIDENCY, ship.uuid());
        double roamed = held == null ? 0 : HoldRules.roamed(held.originX(), held.originZ(), ship.position().x(), ship.position().z());
        boolean manned = !ship.vesselCrew().isEmpty();
        boolean settled = ship.velocity().length() < SETTLED_SPEED;
        HoldRules.Residency residency = HoldRules.residency(AWConfig.KEEP_AIRSHIPS_LOADED.get(), held != null, roamed,
                RESIDENCY_ROAM_LIMIT, manned, settled);
        switch (residency) {
            case HOLD -> Holds.holdShip(ship, HoldPurpose.RESIDENCY, driveId(), HOLD_LEASE_TICKS, false);
            case REANCHOR -> Holds.holdShip(ship, HoldPurpose.RESIDENCY, driveId(), HOLD_LEASE_TICKS, true);
            case RELEASE -> Holds.releaseShip(server, driveId(), HoldPurpose.RESIDENCY, ship.uuid());
        }
        Trace.changed("residency:" + worldPosition, Trace.RESIDENCY, "drive {} on ship {}: {} ({} roamed, {}, {})",
                Trace.pos(worldPosition), ship.uuid(), residency, Trace.blocks(roamed), manned ? "manned" : "unmanned",
                settled ? "settled" : "moving");
    }

    private void arrived(Airship ship) {
        if (foldOrder != null) FleetFolds.arrived((ServerLevel) level, foldOrder, coupler(), ship, foldEcho);
        foldOrder = null;
        foldRelease = null;
        foldEcho = false;
        foldPassage = null;
        releaseFlight();
        BoundingBox3dc bounds = ship.worldBounds();
        SpatialWaveDetectorBlockEntity.announce(level, new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX(), bounds.maxY(), bounds.maxZ()));
        Trace.log(Trace.ARRIVAL, "ship {} arrived at {}", ship.uuid(), Trace.vec(ship.centre(new Vector3d())));
        if (berthId != null) Berths.moored(((ServerLevel) level).getServer(), berthId, ship);
        berthId = null;
        berth = null;
        flight = null;
        course = null;
        coolDown();
    }

    /** Starts the cooldown, shortened by the vents that blow and the coolant round the frame. */
    private void coolDown() {
        List<CoolingVentBlockEntity> vents = vents();
        int counted = Math.min(vents.size(), DriveCooling.DEFAULTS.most());
        for (int i = 0; i < counted; i++) vents.get(i).blow();
        int ice = 0;
        for (BlockPos cell : DriveStructure.surroundings(frame)) {
            if (Coolants.isPassive(level.getBlockState(cell))) ice++;
        }
        int ticks = DriveCooling.cooldownTicks(cooldownBase(), new DriveCooling.Fit(counted, ice), DriveCooling.DEFAULTS);
        level.playSound(null, worldPosition, AWSounds.DRIVE_COOLDOWN.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.COOLDOWN, Math.max(1, ticks));
    }

    /** The cooldown before vents and coolant: four corridor lengths of the tier. */
    public int cooldownBase() {
        return tier().warpTicks() * 4;
    }

    /** The turning vents beside the frame that name this drive, in the frame's order. */
    private List<CoolingVentBlockEntity> vents() {
        List<CoolingVentBlockEntity> vents = new ArrayList<>();
        for (BlockPos cell : DriveStructure.surroundings(frame)) {
            if (level.getBlockEntity(cell) instanceof CoolingVentBlockEntity vent && vent.isTurning()
                    && vent.linkedDrive() == this) vents.add(vent);
        }
        return vents;
    }

    /** Whether the vent is one of the few this drive counts. */
    public boolean ventCounts(CoolingVentBlockEntity vent) {
        return DriveCooling.ventCounts(vents().indexOf(vent), DriveCooling.DEFAULTS.most());
    }

    /** Stops the sequence as {@link EmergencyStop} decides. */
    public EmergencyStop.Action emergencyStop(ServerPlayer player) {
        EmergencyStop.Action action = EmergencyStop.decide(state, flight == null ? null : flight.stage(),
                cruise != null, stopPending);
        if (!action.stops()) return action;
        Airship ship = airship();
        Trace.log(Trace.DRIVE, "{} stopped drive {} in {}: {}", Trace.who(player), Trace.pos(worldPosition), state, action);
        if (cruise != null) {
            // A cruising ship drops out and brakes to rest.
            stopPending = true;
            cruise.dropOut();
            return action;
        }
        if (ship != null && flight != null) {
            // A flight carried into another dimension cannot be thrown back across: it stops where it is.
            if (action == EmergencyStop.Action.THROW_BACK && flight != crossedFlight) flight.throwBack(ship);
            else flight.stop(ship);
        }
        stopPending = true;
        flight = null;
        course = null;
        crossTo = null;
        releaseFlight();
        giveBackBerth();
        level.playSound(null, worldPosition, AWSounds.WARP_FAILED.get(), SoundSource.BLOCKS, 1f, 0.8f);
        enter(RiftDriveState.COOLDOWN, cooldownBase());
        return action;
    }

    // ---- free cruise ----

    /** The wrench moves an idle drive to its next mode; a busy drive keeps its mode, and null is returned. */
    @Nullable
    public DriveMode switchMode() {
        if (state != RiftDriveState.IDLE && state != RiftDriveState.CHARGING && state != RiftDriveState.CHARGED) return null;
        mode = mode.next();
        setChanged();
        sendData();
        return mode;
    }

    /** With a signal on it, a drive in free cruise sets its ship off along its bow, if the charge allows. */
    private void engageCruise() {
        if (cruiseSpent || level.getBestNeighborSignal(worldPosition) <= 0) return;
        Airship ship = airship();
        if (ship == null || Fastenings.holding(ship).isPresent()) return;
        WarpCost.Formula formula = WarpCost.fromConfig(tier());
        double mass = WarpValidator.effectiveMass(ship);
        if (FreeCruise.canEngage(formula, mass, charge).isFailure()) return;
        cruise = CruiseFlight.engage(ship, WarpFlight.worldBow(ship, shipBow()), formula, mass, charge, foldLook().colour());
        if (cruise == null) return;
        cruiseSpent = true;
        holdFlight(ship);
        Berths.leaving(((ServerLevel) level).getServer(), ship, "it cruised away");
        Trace.log(Trace.LAUNCH, "ship {} cruises from {}", ship.uuid(), Trace.vec(ship.centre(new Vector3d())));
        cruise.tell(ship, ClientboundSupercruisePacket.Phase.ENGAGE);
        level.playSound(null, worldPosition, AWSounds.RIFT_OPEN.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.WARPING, 0);
    }

    /** Cruises a tick on the signal's throttle; dropped out, it arrives once the ship is at rest. */
    private void cruise() {
        Airship ship = airship();
        if (ship == null) {
            cruise = null;
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        if (level.getGameTime() % HOLD_RENEW_INTERVAL == 0) holdFlight(ship);
        boolean moving = cruise.tick(ship, (ServerLevel) level, FreeCruise.throttle(level.getBestNeighborSignal(worldPosition)));
        charge = cruise.charge();
        if (state == RiftDriveState.WARPING && cruise.dropping()) {
            cruise.tell(ship, ClientboundSupercruisePacket.Phase.DROP);
            level.playSound(null, worldPosition, AWSounds.WARP_EXIT.get(), SoundSource.BLOCKS, 1f, 1f);
            enter(RiftDriveState.ARRIVING, 0);
        }
        if (moving) return;
        cruise.tell(ship, ClientboundSupercruisePacket.Phase.LEAVE);
        Trace.log(Trace.ARRIVAL, "ship {} dropped out at {} after {}", ship.uuid(), Trace.vec(ship.centre(new Vector3d())),
                Trace.blocks(cruise.travelled()));
        cruise = null;
        releaseFlight();
        coolDown();
    }

    // ---- fleet folds ----

    /** How this drive's rift looks, handed to every ship of a fold it leads. */
    public record FoldLook(int colour, int accent, int theme, float intensity) {}

    /** The look of the modulator beside the frame, or the drive's own tether colour without one. */
    public FoldLook foldLook() {
        RiftModulatorBlockEntity modulator = modulator();
        return modulator == null ? new FoldLook(tetherColour(), tetherColour(), 0, 1f)
                : new FoldLook(modulator.colour() & 0xFFFFFF, modulator.accentColour() & 0xFFFFFF, modulator.theme().ordinal(), 1f);
    }

    /** The modulator beside this drive's frame, or null. */
    @Nullable
    public RiftModulatorBlockEntity modulator() {
        if (level == null) return null;
        for (BlockPos cell : DriveStructure.surroundings(frame)) {
            if (level.getBlockEntity(cell) instanceof RiftModulatorBlockEntity modulator) return modulator;
        }
        return null;
    }

    /** The course the flotilla folds to, set while the drive stands idle. */
    public void setStandingCourse(@Nullable WarpCourse course) {
        this.course = course;
        setChanged();
    }

    @Nullable
    public FoldOrder foldOrder() {
        return foldOrder;
    }

    /** The coupler beside this drive's frame that links to it. */
    @Nullable
    public RiftCouplerBlockEntity coupler() {
        if (level == null) return null;
        for (BlockPos cell : DriveStructure.surroundings(frame)) {
            if (level.getBlockEntity(cell) instanceof RiftCouplerBlockEntity coupler && coupler.linkedDrive() == this) return coupler;
        }
        return null;
    }

    /** An escort arms for the fold: it spins up and holds until its flagship releases it. */
    public WarpFailure followFold(FoldOrder order) {
        return armFold(order);
    }

    /** The flagship arms for the fold; once spun up it waits out the muster's countdown, then leads. */
    public WarpFailure leadFold(FoldOrder order, @Nullable ServerPlayer player) {
        if (course == null) return WarpFailure.ANCHOR_MISSING;
        return armFold(order);
    }

    private WarpFailure armFold(FoldOrder order) {
        if (!(level instanceof ServerLevel)) return WarpFailure.NO_AIRSHIP;
        if (state.isSequenceRunning() || state == RiftDriveState.COOLDOWN) return WarpFailure.DRIVE_BUSY;
        Airship ship = airship();
        if (ship == null) return WarpFailure.NO_AIRSHIP;
        if (Fastenings.holding(ship).isPresent()) return WarpFailure.SHIP_FASTENED;
        if (charge < order.cost()) return WarpFailure.INSUFFICIENT_CHARGE;
        foldOrder = order;
        foldRelease = null;
        cost = order.cost();
        corridorTicks = CorridorTime.fromConfig(tier().warpTicks(), order.distance());
        Trace.log(Trace.COURSE, "drive {} armed for fold {} ({}) to {}, cost {}", Trace.pos(worldPosition), order.fold(),
                order.lead() ? "leads" : "follows", order.label(), Trace.percent(cost));
        level.playSound(null, worldPosition, AWSounds.DESTINATION_LOCK.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.DESTINATION_SELECTED, LOCK_TICKS);
        return WarpFailure.NONE;
    }

    /** The flagship lets this escort go: it flies to {@code centre} once {@code delay} ticks pass. */
    public void releaseFold(net.minecraft.world.phys.Vec3 centre, int delay, boolean echo, @Nullable FleetPassage passage) {
        foldRelease = centre;
        foldDelay = delay;
        foldEcho = echo;
        foldPassage = passage;
    }

    /** The released escort settles into a berth instead of its slot. */
    public void berthFold(Berths.Assignment assignment) {
        berth = assignment;
        berthId = assignment.berth().id();
    }

    /** At a berth station, a berth for each escort, reserved for the fold; none elsewhere, or if the station has too few. */
    private Map<UUID, Berths.Assignment> fleetBerths(ServerLevel destination, List<SafeArrival.Companion> companions, Vector3d heading) {
        WarpCourse standing = standingCourse();
        WarpAnchor anchor = standing != null && standing.isAnchor() ? WarpAnchorRegistry.get(destination).byId(standing.anchorId()) : null;
        if (anchor == null || companions.isEmpty() || !Berths.isStation(destination.getServer(), anchor)) return Map.of();
        List<Berths.Asking> fleet = companions.stream().map(companion -> new Berths.Asking(companion.ship(), heading)).toList();
        Berths.FleetOffer offer = Berths.fleetOffers(destination, anchor, fleet, foldOrder.initiator(), Set.of());
        if (offer.refusal().isFailure()) return Map.of();
        Map<UUID, Berths.Assignment> given = new HashMap<>();
        for (int i = 0; i < fleet.size(); i++) {
            Berths.reserve(destination.getServer(), offer.berths().get(i), fleet.get(i).airship(), corridorTicks + tier().arriveTicks());
            given.put(fleet.get(i).airship().uuid(), offer.berths().get(i));
        }
        return given;
    }

    /** Stands the armed drive down before it leaves, at no cost. */
    public void callOffFold() {
        foldOrder = null;
        foldRelease = null;
        foldEcho = false;
        foldPassage = null;
        if (state == RiftDriveState.DESTINATION_SELECTED || state == RiftDriveState.STABILIZING) settle();
    }

    /** Spun up on a fold: the flagship tears when the muster says so; an escort goes when released. */
    private void foldLaunch() {
        ServerLevel here = (ServerLevel) level;
        Airship ship = airship();
        if (ship == null) {
            fail(WarpFailure.AIRSHIP_LOST);
            return;
        }
        Vector3d heading = WarpFlight.worldBow(ship, shipBow());
        if (foldOrder.lead()) {
            RiftCouplerBlockEntity coupler = coupler();
            FleetMuster muster = coupler == null ? null : coupler.muster();
            if (muster == null) {
                fail(WarpFailure.FLOTILLA_NOT_READY);
                return;
            }
            if (!muster.readyToTear(here)) return;
            FleetCourse fleetCourse = muster.course();
            if (fleetCourse == null || fleetCourse.level() != here) {
                fail(fleetCourse == null ? WarpFailure.ANCHOR_MISSING : WarpFailure.DIMENSION_UNSUPPORTED);
                return;
            }
            FleetPassage passage = muster.passage(here);
            List<SafeArrival.Companion> companions = muster.companions(here, passage);
            muster.berthed(fleetBerths(here, companions, heading));
            Vector3d arrival = fleetArrival(ship, here, fleetCourse, heading, companions);
            flight = arrival == null ? null : WarpFlight.plan(ship, heading, arrival, corridorTicks, tier().arriveTicks());
            if (flight == null) {
                fail(WarpFailure.RELOCATION_FAILED);
                return;
            }
            foldPassage = muster.flagshipPlanned(here, here, flight, passage);
            if (foldPassage != null) flight = WarpFlight.plan(ship, foldPassage, flight.arrivalCentre(), tier().arriveTicks());
        } else {
            if (foldRelease == null) return;
            if (foldDelay > 0) {
                foldDelay--;
                return;
            }
            Vector3d to = new Vector3d(foldRelease.x, foldRelease.y, foldRelease.z);
            flight = berth != null
                    ? WarpFlight.plan(ship, heading, berth.centre(), berth.attitude(), berth.approach(), corridorTicks, tier().arriveTicks())
                    : foldPassage != null ? WarpFlight.plan(ship, foldPassage, to, tier().arriveTicks())
                    : WarpFlight.plan(ship, heading, to, corridorTicks, tier().arriveTicks());
        }
        charge = Math.max(0f, charge - cost);
        holdFlight(ship);
        Berths.leaving(here.getServer(), ship, "it folded away");
        Trace.log(Trace.LAUNCH, "ship {} folds from {} to {}", ship.uuid(), Trace.vec(ship.centre(new Vector3d())),
                Trace.vec(flight.arrivalCentre()));
        level.playSound(null, worldPosition, AWSounds.RIFT_OPEN.get(), SoundSource.BLOCKS, 1f, 1f);
        enter(RiftDriveState.WARPING, 0);
    }

    /** Where the flagship comes to rest: raised until its own lane and every escort's are clear. */
    @Nullable
    private Vector3d fleetArrival(Airship ship, ServerLevel destination, FleetCourse fleetCourse, Vector3d heading,
                                  List<SafeArrival.Companion> companions) {
        FlightGeometry geometry = WarpFlight.geometry(ship, heading, tier().arriveTicks());
        double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        raising:
        for (int raise = 0; raise <= MAX_RAISE; raise++) {
            SafeArrival.Result result = SafeArrival.straightIn(ship, fleetCourse.target(), ship.orientation(),
                    fleetCourse.arrivalHeight() + raise);
            if (result == null) return null;
            BoundingBox3d lane = SafeArrival.sweep(result.bounds(), heading, geometry == null ? 0 : geometry.emergeDistance());
            lane.expand(clearance);
            if (SafeArrival.clearance(ship, destination, lane) == SafeArrival.Clearance.OBSTRUCTED) continue;
            for (SafeArrival.Companion companion : companions) {
                if (SafeArrival.clearance(companion.ship(), destination, companion.lane(result.centre(), clearance))
                        == SafeArrival.Clearance.OBSTRUCTED) continue raising;
            }
            return result.centre();
        }
        return null;
    }

    // ---- goggles ----

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        AWLang.translate("gui.goggles.rift_drive", AWLang.translate(tier().translationKey()).component())
                .forGoggles(tooltip);
        AWLang.translate(state.translationKey()).style(ChatFormatting.AQUA).forGoggles(tooltip, 1);
        AWLang.translate("gui.rift_drive.charge", AWLang.percent(charge)).style(ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
        if (course != null) {
            AWLang.translate("gui.rift_drive.destination", course.label()).style(ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
        }
        if (!isRunningFastEnough()) {
            AWLang.translate("gui.rift_drive.too_slow", tier().minimumRpm()).style(ChatFormatting.RED)
                    .forGoggles(tooltip, 1);
        }
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        return true;
    }

    // ---- saving ----

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("FrameOrigin", NbtUtils.writeBlockPos(frame.origin()));
        tag.putInt("FrameSize", frame.size());
        tag.putString("State", state.getSerializedName());
        tag.putFloat("Charge", charge);
        tag.putInt("StateTicks", stateTicks);
        tag.putInt("StateLength", stateLength);
        tag.putFloat("Cost", cost);
        tag.putInt("CorridorTicks", corridorTicks);
        tag.putString("Mode", mode.getSerializedName());
        if (owner != null) tag.putUUID("Owner", owner);
        if (driveId != null) tag.putUUID("DriveId", driveId);
        if (course != null) tag.put("Course", course.save());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        BlockPos origin = NbtUtils.readBlockPos(tag, "FrameOrigin").orElse(null);
        frame = origin == null ? Frame.single(worldPosition) : new Frame(origin, Math.max(1, tag.getInt("FrameSize")));
        state = RiftDriveState.IDLE;
        for (RiftDriveState s : RiftDriveState.values()) if (s.getSerializedName().equals(tag.getString("State"))) state = s;
        // A flight is not saved: a drive read mid-flight on the server comes back cooling down.
        flightLost = !clientPacket && (state == RiftDriveState.WARPING || state == RiftDriveState.ARRIVING);
        if (flightLost) state = RiftDriveState.COOLDOWN;
        charge = tag.getFloat("Charge");
        stateTicks = tag.getInt("StateTicks");
        stateLength = tag.getInt("StateLength");
        cost = tag.getFloat("Cost");
        corridorTicks = tag.getInt("CorridorTicks");
        mode = DriveMode.FREE_CRUISE.getSerializedName().equals(tag.getString("Mode")) ? DriveMode.FREE_CRUISE : DriveMode.WAYPOINT;
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        driveId = tag.hasUUID("DriveId") ? tag.getUUID("DriveId") : null;
        course = tag.contains("Course") ? WarpCourse.load(tag.getCompound("Course")) : null;
    }

    // ---- animation ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
