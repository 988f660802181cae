/*
 * Keeps one coupler block's part in a flotilla. Each server tick it mints its id if it has none,
 * reports itself to the FlotillaRegistry every TRACK_INTERVAL ticks, runs a FleetMuster while it
 * is a flagship, and syncs a mustering flag that drives the animation and goggle text. Player
 * commands first check mayCommand or mayOrder, then change registry state and send a FleetNotices
 * message. The ship, drive and centre come from linkedDrive and airship, which are cached per
 * tick, and spend draws rift essence from the tank.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Links the airship of an adjacent rift drive into a flotilla, as flagship or
 * escort, and holds the rift essence the flotilla spends. The fleet state
 * itself lives in the {@link FlotillaRegistry}.
 */
public class RiftCouplerBlockEntity extends SmartBlockEntity implements GeoBlockEntity, IHaveGoggleInformation {

    /** Tank capacity in millibuckets. */
    public static final int CAPACITY = 1000;
    /**
     * Ticks between registry reports. trackTimer starts at 0, so the first server tick decrements
     * it to -1 and tracks at once; after that it resets to 20 and tracks every 20th tick.
     */
    private static final int TRACK_INTERVAL = 20;
    /**
     * Chosen each animation frame from the synced mustering flag in registerControllers.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.rift_coupler.idle");
    private static final RawAnimation MUSTER = RawAnimation.begin().thenLoop("animation.rift_coupler.muster");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The validator admits only rift essence, so fills of any other fluid are refused.
     * onContentsChanged marks the entity for saving and, on the server, resends its data so
     * clients' goggle readout of the amount stays current.
     */
    private final FluidTank tank = new FluidTank(CAPACITY, stack -> stack.getFluid() == AWFluids.RIFT_ESSENCE.get()) {
        @Override
        protected void onContentsChanged() {
            setChanged();
            // The level is null before the entity is placed, and clients must not push data
            // themselves.
            if (level != null && !level.isClientSide)
                sendData();
        }
    };

    /** This coupler's own id; minted on its first server tick. */
    private @Nullable UUID couplerId;
    /** The player who may command this coupler; when null, anyone may. */
    private @Nullable UUID owner;

    /**
     * Saved by ordinal in write, so it survives reloads; a copy caught in track is forced back to
     * ESCORT.
     */
    private CouplerRole role = CouplerRole.ESCORT;

    /** The flagship's muster; only kept while this coupler is a flagship. */
    private @Nullable FleetMuster muster;

    /**
     * Not saved, so after a reload the first tick reports to the registry at once.
     */
    private int trackTimer;
    /** Whether this coupler's fleet is mustering, as flagship or escort. Synced to the client for the goggles and the animation. */
    private boolean mustering;
    /**
     * Together with cachedDriveTick this memoises linkedDrive for one game tick. Long.MIN_VALUE
     * never equals a real game time, so the first call always scans.
     */
    private @Nullable RiftDriveBlockEntity cachedDrive;
    private long cachedDriveTick = Long.MIN_VALUE;

    public RiftCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(AWBlockEntities.RIFT_COUPLER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs after the base load so the entity's saved data is already read when DrawnAboard
        // sees it.
        DrawnAboard.redraw(this);
    }

    /**
     * No Create behaviours are attached; the base SmartBlockEntity still ticks an empty list.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The drive adjacent to this coupler on any face, looked up once per game tick. */
    public @Nullable RiftDriveBlockEntity linkedDrive() {
        if (level == null)
            return null;
        long now = level.getGameTime();
        // A second call in the same tick reuses the scan, but re-checks isRemoved because the
        // drive may have been removed earlier in that tick.
        if (cachedDriveTick == now)
            return cachedDrive != null && !cachedDrive.isRemoved() ? cachedDrive : null;
        cachedDriveTick = now;
        // Cleared before the scan so a miss is cached as null for the rest of the tick.
        cachedDrive = null;
        // Faces are tried in Direction.values() order (down, up, north, south, west, east), so if
        // two drives touch the coupler the first in that order wins.
        for (Direction direction : Direction.values()) {
            RiftDriveBlockEntity drive = DriveAssembly.driveAt(level, worldPosition.relative(direction));
            if (drive != null) {
                cachedDrive = drive;
                break;
            }
        }
        return cachedDrive;
    }

    /** The airship this coupler rides, if there is one and it is active. */
    public @Nullable Airship airship() {
        // The drive's airship is preferred. Only on the server, when there is no drive or it has
        // no ship, Airship.containing is asked instead. An inactive ship is reported as no ship.
        RiftDriveBlockEntity drive = linkedDrive();
        Airship airship = drive == null ? null : drive.airship();
        if (airship == null && level != null && !level.isClientSide)
            airship = Airship.containing(this);
        return airship != null && airship.isActive() ? airship : null;
    }

    @Override
    public void tick() {
        // When Airship.orphaned reports true, nothing runs this tick, not even the base behaviour
        // tick.
        if (Airship.orphaned(this))
            return;
        super.tick();
        // Everything below is server only; clients learn the result through sendData.
        if (!(level instanceof ServerLevel serverLevel))
            return;

        // The id is minted lazily on the server and marked for saving, so it stays stable across
        // reloads.
        if (couplerId == null) {
            couplerId = UUID.randomUUID();
            setChanged();
        }

        if (--trackTimer <= 0) {
            trackTimer = TRACK_INTERVAL;
            track(serverLevel);
        }

        // Only flagships keep a muster. It is created on the first flagship tick, and leaving the
        // flagship role stands it down with ROLE_CHANGED and drops it. Until that first tick,
        // soundStations, standDown and fold all return false.
        if (role == CouplerRole.FLAGSHIP) {
            if (muster == null)
                muster = new FleetMuster(this);
            muster.tick(serverLevel);
        } else if (muster != null) {
            muster.stand(serverLevel, FleetMuster.StandDown.ROLE_CHANGED);
            muster = null;
        }

        // A flagship reads its own muster and an escort reads its flagship's. sendData runs only
        // when the value flips, not every tick.
        boolean now = role == CouplerRole.FLAGSHIP ? muster != null && muster.active() : escortMustering(serverLevel);
        if (now != mustering) {
            mustering = now;
            sendData();
        }
    }

    /** Whether this escort's flagship is mustering. */
    private boolean escortMustering(ServerLevel serverLevel) {
        // False when the flagship is unloaded, in another dimension, or has no muster yet.
        RiftCouplerBlockEntity flagship = flagship(serverLevel);
        return flagship != null && flagship.muster != null && flagship.muster.active();
    }

    /**
     * Report this coupler's position, ship and role to the registry. If another
     * live coupler already holds this id elsewhere, this one is a copy and takes
     * a fresh id as an escort.
     */
    void track(ServerLevel serverLevel) {
        // Before the first server tick there is no id to report under.
        if (couplerId == null)
            return;
        Airship airship = airship();
        RiftDriveBlockEntity drive = linkedDrive();
        // Without an active airship the block's centre is used, e.g. a coupler at (10, 64, -3)
        // reports (10.5, 64.5, -2.5).
        Vector3d centre = airship == null
                ? new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5)
                : airship.centre(new Vector3d());
        String name = airship != null && airship.name() != null ? airship.name() : "";

        // A ship name of "" and a tier of -1 stand for no name and no linked drive.
        CouplerRecord record = new CouplerRecord(couplerId, serverLevel.dimension(), worldPosition,
                airship == null ? null : airship.uuid(), owner, name, centre.x, centre.y, centre.z, role,
                drive == null ? -1 : drive.tier().index());

        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        CouplerRecord known = registry.coupler(couplerId);
        // The registry already knows this id at another position, and find confirms a live coupler
        // there still carries it. So two blocks share one id: this one takes a fresh id and drops
        // to ESCORT so the copy cannot also lead the other's fleet.
        if (known != null && !known.pos().equals(worldPosition)
                && find(serverLevel, known) != null) {
            couplerId = UUID.randomUUID();
            role = CouplerRole.ESCORT;
            setChanged();
            // The record is rebuilt because the id and role it was built with are stale.
            record = new CouplerRecord(couplerId, record.dimension(), record.pos(), record.ship(), owner,
                    record.shipName(), record.x(), record.y(), record.z(), role, record.tier());
        }

        // The registry returns ids of couplers it released while taking this report, and
        // FleetNotices tells players about them.
        List<UUID> released = registry.track(record);
        FleetNotices.released(serverLevel, released, record);
    }

    public @Nullable UUID couplerId() {
        return couplerId;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public CouplerRole role() {
        return role;
    }

    public boolean mustering() {
        return mustering;
    }

    /** The owner and ops may give orders; anyone may when the coupler has no owner. */
    public boolean mayCommand(ServerPlayer player) {
        // Permission level 2 is the usual operator level, so ops may command any coupler.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** Change this coupler's role. Refused while a muster is folding. */
    public boolean setRole(ServerPlayer player, CouplerRole role) {
        // Asking for the role the coupler already has returns false and sends nothing.
        if (!mayCommand(player) || role == this.role)
            return false;
        if (!(level instanceof ServerLevel serverLevel))
            return false;
        // A folding muster pins the role; otherwise the next tick would stand the muster down
        // mid-fold.
        if (muster != null && muster.folding())
            return false;
        this.role = role;
        setChanged();
        sendData();
        // Reporting at once keeps the registry from showing the old role for up to 20 ticks.
        track(serverLevel);
        return true;
    }

    /** The loaded flagship this coupler follows, if any. */
    public @Nullable RiftCouplerBlockEntity flagship(ServerLevel serverLevel) {
        if (couplerId == null)
            return null;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        // The registry maps this coupler to its leader's id; find then turns that record into a
        // loaded entity, or null.
        UUID leader = registry.flagshipOf(couplerId);
        return leader == null ? null : find(serverLevel, registry.coupler(leader));
    }

    /** Resolve a coupler record to the loaded, live block entity it describes, or null. */
    public static @Nullable RiftCouplerBlockEntity find(ServerLevel serverLevel, @Nullable CouplerRecord record) {
        // Records in another dimension or in unloaded chunks resolve to null without loading
        // anything.
        if (record == null || !record.dimension().equals(serverLevel.dimension()) || !serverLevel.isLoaded(record.pos()))
            return null;
        // The id must match as well as the position, so a different coupler now standing at that
        // spot is not taken for the recorded one.
        return serverLevel.getBlockEntity(record.pos()) instanceof RiftCouplerBlockEntity coupler && record.id().equals(coupler.couplerId)
                && !coupler.isRemoved()
                ? coupler
                : null;
    }

    public @Nullable FleetMuster muster() {
        return muster;
    }

    // Taking station ////////////////////////////////////////////////////////

    /**
     * This coupler, as an escort, asks to join the flagship with the given
     * coupler id. Both ships must be flying and within range. The request is
     * admitted outright when the player may command the flagship, or when the
     * flotilla auto-accepts and both couplers share an owner.
     */
    public JoinResult takeStation(ServerPlayer player, UUID flagshipCoupler) {
        // UNKNOWN covers the client side, a coupler with no id yet, and a player without command.
        if (!(level instanceof ServerLevel serverLevel) || couplerId == null || !mayCommand(player))
            return JoinResult.UNKNOWN;
        if (role != CouplerRole.ESCORT)
            return JoinResult.NOT_AN_ESCORT;

        Airship ourShip = airship();
        if (ourShip == null || linkedDrive() == null)
            return JoinResult.OUT_OF_REACH;

        // Refreshes this coupler's record so the request sees its current ship and role.
        track(serverLevel);
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        CouplerRecord flagshipRecord = registry.coupler(flagshipCoupler);
        RiftCouplerBlockEntity flagship = find(serverLevel, flagshipRecord);
        if (flagship == null || flagship.role != CouplerRole.FLAGSHIP)
            return flagship == null ? JoinResult.OUT_OF_REACH : JoinResult.NOT_A_FLAGSHIP;
        Airship theirShip = flagship.airship();
        RiftDriveBlockEntity theirDrive = flagship.linkedDrive();
        if (theirShip == null || theirDrive == null)
            return JoinResult.OUT_OF_REACH;

        double reach = AWConfig.TAKE_STATION_RANGE.get();
        // Squared distances avoid a square root: with a range of 64 the limit is 4096, so ships 70
        // apart (4900) are refused.
        if (theirShip.centre(new Vector3d()).distanceSquared(ourShip.centre(new Vector3d())) > reach * reach)
            return JoinResult.OUT_OF_REACH;
        if (flagship.muster != null && flagship.muster.folding())
            return JoinResult.OUT_OF_REACH; // No joining while the flagship's muster folds.
        // Refreshes the flagship's record too, so the registry admits against both ships' current
        // state.
        flagship.track(serverLevel);

        Flotilla flotilla = registry.led(flagshipCoupler);
        // Both owners must be set and equal; two unowned couplers are never kindred.
        boolean kindred = owner != null && owner.equals(flagship.owner);
        // An op commanding someone else's owned flagship passes mayCommand but not the owner
        // check, so the op does not count as admitting by hand here.
        boolean permittedManually = flagship.mayCommand(player)
                && (flagship.owner == null || player.getUUID().equals(flagship.owner));
        boolean permittedAutomatically = flotilla != null && flotilla.autoAccept() && kindred;

        // The slot is where our ship already sits relative to the flagship's bow, so joining does
        // not ask the ship to move.
        FormationSlot slot = FleetSpace.slotOf(theirShip, theirDrive.shipBow(), ourShip);
        // The flagship drive's tier sets how many escorts the registry lets this flotilla hold.
        JoinResult result = registry.request(couplerId, flagshipCoupler,
                permittedManually || permittedAutomatically, slot, theirDrive.tier().flotillaEscorts());
        FleetNotices.joined(serverLevel, result, registry.coupler(couplerId), registry.coupler(flagshipCoupler));
        return result;
    }

    /** This escort leaves its flotilla. */
    public boolean breakOff(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel) || couplerId == null || !mayCommand(player))
            return false;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        // The leader is read before breaking off, since afterwards the registry may no longer link
        // the two.
        UUID leader = registry.flagshipOf(couplerId);
        // No breaking off while the flagship's muster folds.
        RiftCouplerBlockEntity flagship = flagship(serverLevel);
        if (flagship != null && flagship.muster != null && flagship.muster.folding())
            return false;
        boolean changed = registry.breakOff(couplerId);
        // No notice goes out when nothing changed or there was no leader to name.
        if (changed && leader != null)
            FleetNotices.brokeOff(serverLevel, registry.coupler(couplerId), registry.coupler(leader));
        return changed;
    }

    /** Whether the player may give this flagship orders: it must be a flagship whose muster is not folding. */
    private boolean mayOrder(ServerPlayer player) {
        // Also requires an id, so the registry is never called with a null flagship id.
        return role == CouplerRole.FLAGSHIP && couplerId != null && mayCommand(player)
                && (muster == null || !muster.folding());
    }

    /** Admit an escort's request, if both ships are flying and within range. */
    public JoinResult accept(ServerPlayer player, UUID escortCoupler) {
        if (!(level instanceof ServerLevel serverLevel) || !mayOrder(player))
            return JoinResult.UNKNOWN;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        RiftCouplerBlockEntity escort = find(serverLevel, registry.coupler(escortCoupler));
        Airship ourShip = airship();
        RiftDriveBlockEntity ourDrive = linkedDrive();
        // An escort that is unloaded, removed or not on an active ship reads as out of reach.
        Airship theirShip = escort == null ? null : escort.airship();
        if (ourShip == null || ourDrive == null || theirShip == null)
            return JoinResult.OUT_OF_REACH;

        double reach = AWConfig.TAKE_STATION_RANGE.get();
        if (ourShip.centre(new Vector3d()).distanceSquared(theirShip.centre(new Vector3d())) > reach * reach)
            return JoinResult.OUT_OF_REACH;
        // Accepting places the escort where it already is, measured from our bow, just as in
        // takeStation.
        FormationSlot slot = FleetSpace.slotOf(ourShip, ourDrive.shipBow(), theirShip);
        JoinResult result = registry.accept(couplerId, escortCoupler, slot, ourDrive.tier().flotillaEscorts());
        FleetNotices.joined(serverLevel, result, registry.coupler(escortCoupler), registry.coupler(couplerId));
        return result;
    }

    /** Turn the approach away. */
    public boolean refuse(ServerPlayer player, UUID escortCoupler) {
        if (!(level instanceof ServerLevel serverLevel) || !mayOrder(player))
            return false;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        boolean refused = registry.refuse(couplerId, escortCoupler);
        if (refused)
            FleetNotices.refused(serverLevel, registry.coupler(escortCoupler), registry.coupler(couplerId));
        return refused;
    }

    /** Throw the named escort out of the lines. */
    public boolean castOff(ServerPlayer player, UUID escortCoupler) {
        if (!(level instanceof ServerLevel serverLevel) || !mayOrder(player))
            return false;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        boolean cast = registry.castOff(couplerId, escortCoupler);
        if (cast)
            FleetNotices.castOff(serverLevel, registry.coupler(escortCoupler), registry.coupler(couplerId));
        return cast;
    }

    /** Move the named escort's formation slot to the given offsets from the flagship. */
    public CouplerNotice moveSlot(ServerPlayer player, UUID escortCoupler, double right, double up, double ahead) {
        // NaN or infinite offsets are refused before any snapping or clamping.
        if (!Double.isFinite(right) || !Double.isFinite(up) || !Double.isFinite(ahead))
            return CouplerNotice.of("flotilla.slot_unread");
        return placeSlot(player, escortCoupler, new FormationSlot(right, up, ahead));
    }

    /** Set the named escort's slot to where its ship currently sits relative to the flagship. */
    public CouplerNotice slotWhereItIs(ServerPlayer player, UUID escortCoupler) {
        if (!(level instanceof ServerLevel serverLevel))
            return CouplerNotice.of("flotilla.slot_unread");
        Airship ourShip = airship();
        RiftDriveBlockEntity ourDrive = linkedDrive();
        RiftCouplerBlockEntity escort = find(serverLevel, FlotillaRegistry.get(serverLevel).coupler(escortCoupler));
        Airship theirShip = escort == null ? null : escort.airship();
        if (ourShip == null || ourDrive == null || theirShip == null)
            return CouplerNotice.of("flotilla.slot_unread");
        // Reuses placeSlot, so the current position is still snapped, clamped and checked for
        // clashes.
        return placeSlot(player, escortCoupler, FleetSpace.slotOf(ourShip, ourDrive.shipBow(), theirShip));
    }

    /** Snap and clamp the asked slot, refuse it if it clashes with another ship, otherwise store it. */
    private CouplerNotice placeSlot(ServerPlayer player, UUID escortCoupler, FormationSlot asked) {
        // A player without orders gets NONE, the same as success, so nothing is shown.
        if (!(level instanceof ServerLevel serverLevel) || !mayOrder(player))
            return CouplerNotice.NONE;
        FlotillaRegistry registry = FlotillaRegistry.get(serverLevel);
        Flotilla flotilla = registry.led(couplerId);
        Flotilla.Member member = flotilla == null ? null : flotilla.member(escortCoupler);
        Airship ourShip = airship();
        RiftCouplerBlockEntity escort = find(serverLevel, registry.coupler(escortCoupler));
        Airship theirShip = escort == null ? null : escort.airship();
        if (member == null || ourShip == null || theirShip == null)
            return CouplerNotice.of("flotilla.slot_unread");

        // The asked slot is snapped with a step of 1.0 and then clamped to the configured
        // formation reach before clash checks.
        FormationSlot wanted = Formation.clampReach(Formation.snap(asked, 1.0),
                AWConfig.FORMATION_REACH.get());
        List<FormationSlot> others = new ArrayList<>();
        List<Formation.Footprint> footprints = new ArrayList<>();
        // Index 0 is always the flagship, then the other escorts in the flotilla's order.
        List<UUID> owners = new ArrayList<>(); // Parallel to the two above: the index is how we name the culprit.
        others.add(FormationSlot.FLAGSHIP);
        footprints.add(FleetSpace.footprint(ourShip));
        owners.add(couplerId);
        for (Flotilla.Member other : flotilla.escorts()) {
            // The escort being moved is left out, so its old slot cannot clash with its new one.
            if (other.coupler().equals(escortCoupler))
                continue;
            RiftCouplerBlockEntity hull = find(serverLevel, registry.coupler(other.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            others.add(other.slot());
            // An escort whose ship cannot be found still holds its slot, with an empty footprint.
            footprints.add(ship == null ? new Formation.Footprint(0, 0) : FleetSpace.footprint(ship));
            owners.add(other.coupler());
        }
        // Twice the station tolerance keeps ships that drift within tolerance on both sides from
        // touching.
        double margin = 2 * AWConfig.STATION_TOLERANCE.get();
        // firstClash returns an index into the parallel lists: 0 blames the flagship, a positive
        // index names an escort through owners, and anything else is taken as no clash. E.g. 2
        // names the second escort in the list.
        int clash = Formation.firstClash(wanted, FleetSpace.footprint(theirShip), others, footprints, margin);
        if (clash == 0)
            return CouplerNotice.of("flotilla.slot_refused.flagship");
        if (clash > 0) {
            CouplerRecord record = registry.coupler(owners.get(clash));
            // If that escort's record is gone, its name prints as empty.
            return CouplerNotice.of("flotilla.slot_refused.ship", record == null ? "" : record.shipName());
        }
        // Only stored after every check passes; the snapped and clamped slot is saved, not the
        // asked one.
        registry.setSlot(couplerId, escortCoupler, wanted);
        return CouplerNotice.NONE;
    }

    public void setAutoAccept(ServerPlayer player, boolean autoAccept) {
        if (level instanceof ServerLevel serverLevel && mayOrder(player))
            FlotillaRegistry.get(serverLevel).setAutoAccept(couplerId, autoAccept);
    }

    public void setBeaconCallsAll(ServerPlayer player, boolean value) {
        if (level instanceof ServerLevel serverLevel && mayOrder(player))
            FlotillaRegistry.get(serverLevel).setBeaconCallsAll(couplerId, value);
    }

    public void setSharedRift(ServerPlayer player, boolean sharedWithEscorts) {
        if (!(level instanceof ServerLevel serverLevel) || !mayOrder(player))
            return;
        // Like role changes, sharing the rift is frozen while the muster folds.
        if (muster != null && muster.folding())
            return;
        FlotillaRegistry.get(serverLevel).setSharedRift(couplerId, sharedWithEscorts);
    }

    /** Rename this coupler's airship, if the cleaned name is free. An empty name clears it. */
    public boolean rename(ServerPlayer player, String name) {
        if (!(level instanceof ServerLevel serverLevel) || !mayCommand(player))
            return false;
        Airship airship = airship();
        if (airship == null)
            return false;
        // The name is cleaned before the free-name check, so the check and the stored name agree.
        // Afterwards an empty name is stored as null, which clears it.
        name = FleetNames.clean(name);
        if (!CouplerPanels.nameFree(serverLevel, couplerId, name))
            return false;
        airship.subLevel().setName(name.isEmpty() ? null : name);
        track(serverLevel); // Update the registry now rather than at the next track interval.
        return true;
    }

    // The ceremony //////////////////////////////////////////////////////////

    /** Start the flagship's muster. */
    public boolean soundStations(ServerPlayer player) {
        // False when there is no muster yet, i.e. before the first flagship tick.
        return level instanceof ServerLevel serverLevel && role == CouplerRole.FLAGSHIP
                && muster != null && muster.soundStations(serverLevel, player);
    }

    /** Call off the flagship's muster. */
    public boolean standDown(ServerPlayer player) {
        return level instanceof ServerLevel serverLevel && role == CouplerRole.FLAGSHIP
                && muster != null && muster.standDown(serverLevel, player);
    }

    /** Fold the flagship's muster. */
    public boolean fold(ServerPlayer player, boolean force) {
        return level instanceof ServerLevel serverLevel && role == CouplerRole.FLAGSHIP
                && muster != null && muster.fold(serverLevel, player, force);
    }

    // Fuel //////////////////////////////////////////////////////////////////

    public IFluidHandler tank() {
        return tank;
    }

    public FluidStack contents() {
        return tank.getFluid();
    }

    /**
     * Amounts of zero or less succeed without touching the tank. The simulate pass stops partial
     * spends: with 300 mB held, spend(500) sees 300 < 500 and returns false with the tank
     * unchanged.
     */
    boolean spend(int amount) {
        if (amount <= 0)
            return true;
        if (tank.drain(amount, IFluidHandler.FluidAction.SIMULATE).getAmount() < amount)
            return false;
        tank.drain(amount, IFluidHandler.FluidAction.EXECUTE);
        return true;
    }

    @Override
    public void remove() {
        // The coupler is only marked gone from the registry when its block has
        // actually been replaced, not when just the block entity is removed.
        if (level instanceof ServerLevel serverLevel && couplerId != null) {
            // A live muster is stood down whatever the cause of removal.
            if (muster != null)
                muster.stand(serverLevel, FleetMuster.StandDown.COUPLER_LOST);
            // If the same block still stands here, as on a chunk unload, the registry record is
            // kept.
            if (serverLevel.getBlockState(worldPosition).getBlock() != getBlockState().getBlock())
                FlotillaRegistry.get(serverLevel).markGone(couplerId, serverLevel.dimension(), worldPosition,
                        serverLevel.getGameTime());
        }
        super.remove();
    }

    // Animation /////////////////////////////////////////////////////////////

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A 5-tick transition; the state is re-read each frame, so the client's synced mustering
        // flag switches loops.
        controllers.add(new AnimationController<>(this, "coupler", 5, state -> {
            state.setAnimation(mustering ? MUSTER : IDLE);
            return PlayState.CONTINUE;
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    // Goggles ///////////////////////////////////////////////////////////////

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Returning true always shows this tooltip when goggles look at the coupler.
        AWLang.translate("gui.goggles.rift_coupler").forGoggles(tooltip);
        AWLang.translate(role.translationKey()).style(ChatFormatting.WHITE).forGoggles(tooltip, 1);
        if (linkedDrive() == null)
            AWLang.translate("gui.rift_coupler.not_linked").style(ChatFormatting.RED).forGoggles(tooltip, 1);
        if (mustering)
            AWLang.translate("gui.rift_coupler.mustering").style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
        AWLang.translate("gui.rift_coupler.essence", AWLang.count(tank.getFluidAmount()), AWLang.count(CAPACITY))
                .style(ChatFormatting.GRAY).forGoggles(tooltip, 1);
        return true;
    }

    // Sync //////////////////////////////////////////////////////////////////

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);

        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        // Saved as an ordinal, so reordering CouplerRole would change what saved roles mean.
        tag.putInt("Role", role.ordinal());

        // The id goes into both saves and client packets.
        if (couplerId != null)
            tag.putUUID("CouplerId", couplerId);
        // The owner is saved but not sent to clients.
        if (owner != null && !clientPacket)
            tag.putUUID("Owner", owner);
        // Mustering is sent only to clients and is never saved; the server recomputes it on its
        // first tick.
        if (clientPacket)
            tag.putBoolean("Mustering", mustering);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);

        tank.readFromNBT(registries, tag.getCompound("Tank"));
        // CouplerRole.byIndex turns the saved ordinal back into a role.
        role = CouplerRole.byIndex(tag.getInt("Role"));

        if (tag.hasUUID("CouplerId"))
            couplerId = tag.getUUID("CouplerId");
        // Saves carry the owner and client packets carry mustering, so a client packet never
        // clears the owner.
        if (!clientPacket)
            owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        else
            mustering = tag.getBoolean("Mustering");
    }

    /** Whether this coupler rides an active airship. */
    public boolean aboard() {
        return airship() != null;
    }
}
