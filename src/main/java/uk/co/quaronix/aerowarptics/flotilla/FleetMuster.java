package uk.co.quaronix.aerowarptics.flotilla;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.Fastenings;
import uk.co.quaronix.aerowarptics.berth.Berths;
import uk.co.quaronix.aerowarptics.drive.DriveMode;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundCouplerPanelPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundMusterPacket;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warp.ArrivalTicket;
import uk.co.quaronix.aerowarptics.warp.CorridorTime;
import uk.co.quaronix.aerowarptics.warp.CrossDimensionWarp;
import uk.co.quaronix.aerowarptics.warp.FleetPassage;
import uk.co.quaronix.aerowarptics.warp.FlightGeometry;
import uk.co.quaronix.aerowarptics.warp.SafeArrival;
import uk.co.quaronix.aerowarptics.warp.WarpCost;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpFlight;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

public final class FleetMuster {

    public enum Phase {
        /** Not sounded: the ordinary flight statuses apply, unchanged. */
        STANDBY,
        /** Sounded: escorts settling under the flagship. */
        MUSTER,
        /** The fold is committed, awaiting the flagship's spin-up. */
        COMMITTED,
        /** The shared fold is counting down. */
        COUNTDOWN,
        /** Ripple-release is under way. */
        FOLDING;

        public boolean folding() {
            // This relies on the declaration order: every phase from COMMITTED onward counts as
            // folding. Adding a phase after COMMITTED, or reordering them, changes what folding()
            // reports everywhere.
            return this.ordinal() >= COMMITTED.ordinal();
        }
    }

    public enum Call {
        /** A board fold: the flagship folds only if the flotilla can take it. */
        BOARD,
        /** A forced board fold: the flagship folds and the laggards are left behind. */
        FORCED,
        /** A course beacon: the willing stations go, whatever is short. */
        BEACON,
        /** A redstone pulse. */
        REDSTONE;

        boolean fromBoard() {
            return this == BOARD || this == FORCED;
        }
    }

    public enum StandDown {
        ROLE_CHANGED,
        COUPLER_LOST,
        EMPTY,
        ORDERED
    }

    /** One escort's row on the station board. */
    public record Row(UUID coupler, @Nullable CouplerRecord record, FormationSlot slot,
                      @Nullable FormationSlot actual, double drift, StationStatus status,
                      float charge, float harmony, Formation.Footprint footprint, int tether) {}

    /** An escort joined to the fold, frozen at commit. */
    private record Joined(UUID coupler, FormationSlot slot, int number, Formation.Footprint footprint) {}

    /** One escort's release, planned with the flagship's flight and spent as the ripple timer runs. */
    private record Release(UUID coupler, Vec3 centre, int at, boolean echo,
                           @Nullable FleetPassage passage, @Nullable Berths.Assignment berth) {
    }

    private static final int BROADCAST_INTERVAL = 10;
    private static final int FASTENING_INTERVAL = 20;
    private static final int ECHO_CANDIDATES = 12;
    private static final int TITLE_INTERVAL = 20;

    private final RiftCouplerBlockEntity coupler;

    /** Reserved berths by ship, handed over for the next planned fold. */
    private final Map<UUID, Berths.Assignment> berths = new HashMap<>();

    private Phase phase = Phase.STANDBY;

    /** Harmony ticks, per escort. */
    private final Map<UUID, Integer> harmony = new HashMap<>();
    /** The coarse survey of each escort's arrival footprint; absent until its chunks are seen. */
    private final Map<UUID, Readiness.Survey> surveys = new HashMap<>();
    /** Whether each escort is fastened, re-read every FASTENING_INTERVAL ticks. */
    private final Map<UUID, Boolean> fastened = new HashMap<>();
    /** The flagship's own fastening, read on the same cadence. */
    private boolean flagshipFastened;
    /** The flagship's own arrival footprint, surveyed with the rest. */
    private Readiness.Survey flagshipSurvey = Readiness.Survey.UNKNOWN;
    private List<Row> rows = List.of();
    private FlagshipStatus flagshipStatus = FlagshipStatus.NO_DRIVE;
    /** The flagship's course, refreshed on each read; the broadcast needs it too. */
    @Nullable
    private FleetCourse course;
    /** The formation's standing envelope. */
    private Formation.Extent extent = new Formation.Extent(0, 0, 0, 0, 0, 0);

    private int surveyTimer;
    private boolean resolved;

    // The fold, held from commit until the last escort is loose.
    @Nullable private UUID foldId;
    private boolean sharedFold;
    private final List<Joined> joined = new ArrayList<>();
    private final Set<UUID> shaken = new HashSet<>();
    private final List<Release> releases = new ArrayList<>();
    private int countdown;
    private int foldTicks;
    private int upkeepTimer;

    FleetMuster(RiftCouplerBlockEntity coupler) {
        this.coupler = coupler;
    }

    /** Replaces the reserved berths with the given ones. */
    public void berthed(Map<UUID, Berths.Assignment> given) {
        // The map is keyed by ship UUID, not coupler id, and is consumed by flagshipPlanned().
        berths.clear();
        berths.putAll(given);
    }

    public boolean active() {
        return phase != Phase.STANDBY;
    }

    public boolean folding() {
        return phase.folding();
    }

    public Phase phase() {
        return phase;
    }

    public List<Row> rows() {
        return rows;
    }

    public FlagshipStatus flagshipStatus() {
        return flagshipStatus;
    }

    @Nullable
    public FleetCourse course() {
        return course;
    }

    public Formation.Extent extent() {
        return extent;
    }

    /** Whether every slot is clear and the flagship itself is clear to go. */
    public boolean foldable() {
        List<StationStatus> stations = new ArrayList<>();
        for (Row row : rows) stations.add(row.status());
        return flagshipStatus == FlagshipStatus.READY && Readiness.allReady(stations);
    }

    /** The essence the coupler must hold to carry the given escorts through a whole fold. */
    public static int essenceNeeded(int escorts, RiftDriveTier tier) {
        // The tick count spans the whole fold, from countdown to wake-echo delay. Example: a
        // countdown of 60, stabilising 40, approach 100, corridor 80, arrival 20, transit 30 and
        // echo delay 40 add up to 370 ticks of upkeep.
        int cost = CorridorTime.fromConfig(tier.warpTicks(), tier.maximumRange());
        int ticks = AWConfig.FOLD_COUNTDOWN_TICKS.get() + tier.stabilizeTicksFar()
                + AWConfig.APPROACH_LIMIT_TICKS.get() + cost + tier.arriveTicks()
                + AWConfig.RIFT_TRANSIT_TICKS.get() + AWConfig.WAKE_ECHO_DELAY_TICKS.get();
        return FlotillaRules.essenceForFold(escorts, AWConfig.COUPLER_UPKEEP_COST.get(), ticks,
                AWConfig.COUPLER_UPKEEP_INTERVAL.get());
    }

    // --- Flight ---

    void tick(ServerLevel level) {
        UUID id = coupler.couplerId();
        if (id == null) return;
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        Flotilla own = registry.led(id);

        // A fold in progress returns before the empty-flotilla check, so it runs to its end even
        // if every escort leaves. The broadcast is re-checked because foldTick() may have finished
        // the fold.
        if (phase.folding()) {
            foldTick(level);
            if (phase.folding() && level.getGameTime() % BROADCAST_INTERVAL == 0) {
                broadcast(level);
            }
            return;
        }

        if (own == null || own.escorts().isEmpty()) {
            this.rows = List.of();
            // Only a MUSTER can reach this point; a fold already returned above.
            if (phase != Phase.STANDBY) {
                // No escorts left to hold the muster.
                stand(level, StandDown.EMPTY);
            }
            this.flagshipStatus = readFlagship(level, List.of());
            return;
        }
        read(level, registry, own);
        // The decrement comes before the test. Sounding sets the timer to 0, so the first muster
        // tick surveys at once.
        if (phase == Phase.MUSTER && --surveyTimer <= 0) {
            surveyTimer = AWConfig.SLOT_SURVEY_INTERVAL.get();
            survey(level);
        }
        if (phase != Phase.STANDBY && level.getGameTime() % BROADCAST_INTERVAL == 0) {
            broadcast(level);
        }
    }

    /** Sends the station board out through the fleet cues. */
    void broadcast(ServerLevel level) {
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (flagship == null || drive == null) return;
        Direction bow = drive.shipBow();
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        List<ClientboundMusterPacket.Entry> stations = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            RiftCouplerBlockEntity hull =
                    RiftCouplerBlockEntity.find(level, registry.coupler(row.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            // A missing hull is sent as the NIL ship at BlockPos.ZERO with tier index 0. Its
            // offsets are sent as zero when there is no actual slot.
            stations.add(new ClientboundMusterPacket.Entry(
                    ship == null ? ClientboundCouplerPanelPacket.NIL : ship.uuid(),
                    hull == null ? BlockPos.ZERO : hull.getBlockPos(), i + 1,
                    row.slot().right(), row.slot().up(), row.slot().ahead(),
                    (float) row.footprint().radius(), (float) row.footprint().halfHeight(),
                    row.status().ordinal(), row.harmony(), row.tether(),
                    hull == null || hull.linkedDrive() == null ? 0 : hull.linkedDrive().tier().index(),
                    row.actual() != null && Formation.inStation(row.drift(),
                            AWConfig.STATION_TOLERANCE.get()),
                    row.actual() == null ? 0f : (float) (row.actual().right() - row.slot().right()),
                    row.actual() == null ? 0f : (float) (row.actual().up() - row.slot().up()),
                    row.actual() == null ? 0f : (float) (row.actual().ahead() - row.slot().ahead())));
        }
        FleetCues.muster(level, coupler, new ClientboundMusterPacket(flagship.uuid(),
                coupler.getBlockPos(), FleetSpace.centreInShip(flagship), bow.getStepX(), bow.getStepZ(),
                phase.ordinal(), countdownProgress(), (float) (double) AWConfig.STATION_TOLERANCE.get(),
                drive.tier().index(), drive.tetherColour(), stations));
    }

    /** The countdown's progress for the pip bar, 0..1. */
    float countdownProgress() {
        return switch (phase) {
            // The float cast makes this a fractional division, and Math.max guards against a zero
            // configured countdown. Example: 30 ticks left of 120 gives 0.75.
            case COUNTDOWN -> 1f - (float) countdown
                    / Math.max(1, AWConfig.FOLD_COUNTDOWN_TICKS.get());
            case FOLDING -> 1f;
            default -> 0f;
        };
    }

    private void read(ServerLevel level, FlotillaRegistry registry, Flotilla flotilla) {
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity flagshipDrive = coupler.linkedDrive();
        this.course = flagship == null || flagshipDrive == null ? null
                : FleetCourse.of(level, flagshipDrive, flagship);
        Direction bow = flagshipDrive == null ? Direction.NORTH : flagshipDrive.shipBow();

        // Two passes: the fleet's total and heaviest mass are summed before any escort is
        // judged against them.
        List<Flotilla.Member> members = flotilla.escorts();
        List<RiftCouplerBlockEntity> hulls = new ArrayList<>();
        // total starts at the flagship's mass. reference is the heaviest single hull, the flagship
        // included.
        double total = flagship == null ? 0d : WarpValidator.effectiveMass(flagship);
        double reference = total;
        for (Flotilla.Member member : members) {
            RiftCouplerBlockEntity hull =
                    RiftCouplerBlockEntity.find(level, registry.coupler(member.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            // A null entry keeps hulls index-aligned with members for the second pass. An escort
            // without a ship or drive adds no mass.
            hulls.add(ship == null || hull.linkedDrive() == null ? null : hull);
            if (ship != null && hull.linkedDrive() != null) {
                double mass = WarpValidator.effectiveMass(ship);
                total += mass;
                reference = Math.max(reference, mass);
            }
        }
        double mu = AWConfig.FLOTILLA_MASS_EXPONENT.get();
        double tolerance = AWConfig.STATION_TOLERANCE.get();
        int settle = AWConfig.HARMONISE_TICKS.get();
        boolean sounded = phase == Phase.MUSTER;

        // The flagship's arrival centre, computed once for every escort's reach.
        Vector3d arrivalCentre = course != null && flagship != null
                ? flagshipArrivalCentre(flagship, course) : null;

        // Fastenings are sampled on their own interval and carried between.
        boolean resample = level.getGameTime() % FASTENING_INTERVAL == 0;
        // Between samples the last reading is carried. An escort never sampled counts as
        // unfastened.
        if (resample) flagshipFastened = flagship != null && Fastenings.holding(flagship).isPresent();
        // The prior statuses, only for the trace's edge log.
        Map<UUID, StationStatus> prior = new HashMap<>();
        // prior is filled only while tracing, because only the trace reads it.
        if (Trace.enabled()) for (Row row : rows) prior.put(row.coupler(), row.status());

        List<Row> rows = new ArrayList<>();
        List<FormationSlot> slots = new ArrayList<>();
        List<Formation.Footprint> footprints = new ArrayList<>();
        if (flagship != null) {
            // The flagship's own hull counts toward the standing envelope.
            slots.add(FormationSlot.FLAGSHIP);
            footprints.add(FleetSpace.footprint(flagship));
        }
        boolean ready = true;
        for (int i = 0; i < members.size(); i++) {
            Flotilla.Member member = members.get(i);
            RiftCouplerBlockEntity hull = hulls.get(i);
            CouplerRecord record = registry.coupler(member.coupler());
            Airship ship = hull == null ? null : hull.airship();
            RiftDriveBlockEntity drive = hull == null ? null : hull.linkedDrive();
            if (ship == null || drive == null || flagship == null || flagshipDrive == null) {
                // Harmony is lost when contact is lost, so a returning escort settles again from
                // zero.
                harmony.remove(member.coupler());
                rows.add(new Row(member.coupler(), record, member.slot(), null, 0, StationStatus.OUT_OF_CONTACT,
                        0f, 0f, new Formation.Footprint(0, 0), 0));
                ready = false;
                continue;
            }
            FormationSlot actual = FleetSpace.slotOf(flagship, bow, ship);
            double drift = Formation.drift(actual, member.slot());
            RiftDriveState state = drive.state();
            boolean driveBusy = state != RiftDriveState.IDLE && state != RiftDriveState.CHARGING
                    && state != RiftDriveState.CHARGED;
            boolean charged = state == RiftDriveState.CHARGED;
            if (resample) {
                fastened.put(member.coupler(), Fastenings.holding(ship).isPresent());
            }
            boolean shipFastened = fastened.getOrDefault(member.coupler(), false);
            Readiness.Reach reach = Readiness.Reach.WITHIN;
            boolean affordable = true;
            double distance = 0;
            WarpCost.Formula formula = WarpCost.fromConfig(drive.tier());
            if (course != null) {
                double own = escortDistance(flagship, bow, ship, member.slot(), arrivalCentre);
                distance = own;
                reach = Readiness.reach(formula, own, course.crossing(), CrossDimensionWarp.isSupported());
                affordable = !FlotillaRules.exceedsFullCharge(formula, own,
                        WarpValidator.effectiveMass(ship), total, reference, mu);
            }
            int count = Readiness.nextHarmony(harmony.getOrDefault(member.coupler(), 0), sounded,
                    Formation.inStation(drift, tolerance),
                    !driveBusy && !shipFastened && drive.isRunningFastEnough() && charged
                            && reach == Readiness.Reach.WITHIN && affordable, settle);
            int stored = harmony.getOrDefault(member.coupler(), 0);
            harmony.put(member.coupler(), count);
            // The cue fires only on the tick the count first reaches settle.
            if (stored < settle && count >= settle) FleetCues.harmonised(level, coupler, member.coupler());
            Readiness.Reading reading = new Readiness.Reading(true, driveBusy, drive.isRunningFastEnough(),
                    charged, reach, affordable, drift, tolerance, count, settle,
                    surveys.getOrDefault(member.coupler(), Readiness.Survey.UNKNOWN), shipFastened);
            StationStatus status = Readiness.status(reading);
            if (Trace.enabled() && status != prior.get(member.coupler())) {
                Trace.log("fleet", "{} escort {} is {} (was {}): {} from its slot of a {} tolerance; "
                                + "course {} away, its {} drive jumps {} to {}; charge {}",
                        Trace.pos(coupler.getBlockPos()), member.coupler(), status, prior.get(member.coupler()),
                        Trace.num(drift), Trace.num(tolerance),
                        course == null ? "not set" : Trace.num(distance), drive.tier(),
                        Trace.num(formula.minimumDistance()), Trace.num(formula.maximumDistance()),
                        Trace.percent(drive.charge()));
            }
            // Surveying and obstructed stations do not block the resolved check; harmonising and
            // out-of-contact ones do.
            ready &= status.ready() || status == StationStatus.SURVEYING
                    || status == StationStatus.OBSTRUCTED;
            Formation.Footprint footprint = FleetSpace.footprint(ship);
            rows.add(new Row(member.coupler(), record, member.slot(), actual, drift, status,
                    drive.charge(), Readiness.harmony(count, settle), footprint, drive.tetherColour()));
            slots.add(member.slot());
            footprints.add(footprint);
        }
        this.rows = List.copyOf(rows);
        this.extent = slots.isEmpty() ? new Formation.Extent(0, 0, 0, 0, 0, 0)
                : Formation.extent(slots, footprints);
        this.flagshipStatus = readFlagship(level, this.rows);
        // resolved is an edge flag: the cue plays once when everything harmonises and again only
        // after that lapses.
        boolean all = sounded && !this.rows.isEmpty() && ready
                && this.rows.stream().allMatch(row -> harmony.getOrDefault(row.coupler(), 0) >= settle);
        if (all && !resolved) FleetCues.resolved(level, coupler);
        resolved = all;
    }

    /**
     * The distance an escort would travel along the course to its slot beside the flagship's
     * arrival centre.
     *
     * @param flagshipArrival the flagship's arrival centre, already computed, or null to compute it here
     */
    private double escortDistance(Airship flagship, Direction bow, Airship ship, FormationSlot slot,
                                  @Nullable Vector3d flagshipArrival) {
        FleetCourse course = this.course;
        if (course == null) return 0;
        // The JOML constructor copies the vector, so the shared arrival centre is not moved by the
        // slot step.
        Vector3d target = new Vector3d(flagshipArrival != null ? flagshipArrival
                : flagshipArrivalCentre(flagship, course));
        target.add(FleetSpace.worldStep(flagship, bow, slot));
        return course.distanceFor(ship, target);
    }

    /** The flagship's arrival centre along the course, or a point above the target if none is found. */
    private static Vector3d flagshipArrivalCentre(Airship flagship, FleetCourse course) {
        SafeArrival.Result foot = SafeArrival.straightIn(flagship, course.target(),
                flagship.orientation(), course.arrivalHeight());
        // With no solved arrival, the fallback is the centre of the target block, raised by the
        // arrival height.
        return foot == null
                ? new Vector3d(course.target().getX() + 0.5, course.target().getY() + course.arrivalHeight(),
                        course.target().getZ() + 0.5)
                : foot.bounds().center(new Vector3d());
    }

    /** The flagship's own status, traced whenever it changes. */
    private FlagshipStatus readFlagship(ServerLevel level, List<Row> rows) {
        FlagshipStatus next = flagshipReading(level, rows);
        if (Trace.enabled() && next != flagshipStatus) {
            RiftDriveBlockEntity drive = coupler.linkedDrive();
            FleetCourse course = this.course;
            WarpCost.Formula range = drive == null ? null : WarpCost.fromConfig(drive.tier());
            Trace.log("fleet", "{} flagship is {} (was {}): course {}, its {} drive jumps {} to {}; "
                            + "phase {}, {} escort(s)",
                    Trace.pos(coupler.getBlockPos()), next, flagshipStatus,
                    course == null ? "not set" : course.label() + " " + Trace.num(course.distance()) + " away",
                    drive == null ? "missing" : drive.tier().toString(),
                    range == null ? "-" : Trace.num(range.minimumDistance()),
                    range == null ? "-" : Trace.num(range.maximumDistance()),
                    phase, rows.size());
        }
        return next;
    }

    private FlagshipStatus flagshipReading(ServerLevel level, List<Row> rows) {
        if (phase.folding()) return FlagshipStatus.FOLDING;
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (drive == null) return FlagshipStatus.NO_DRIVE;
        Airship flagship = coupler.airship();
        if (flagship == null) return FlagshipStatus.NOT_ABOARD;
        if (drive.mode() == DriveMode.FREE_CRUISE) return FlagshipStatus.CRUISE;
        FleetCourse course = this.course;
        if (course == null) return FlagshipStatus.NO_COURSE;
        if (course.crossing() && !CrossDimensionWarp.isSupported())
            return FlagshipStatus.NO_CROSSING;
        RiftDriveState state = drive.state();
        // The checks run in precedence order. Moving one changes which status the board shows when
        // several apply: for example, a fastened flagship reports FASTENED even when unpowered.
        if (state != RiftDriveState.IDLE && state != RiftDriveState.CHARGING
                && state != RiftDriveState.CHARGED) return FlagshipStatus.BUSY;
        // A fastened flagship outranks the power and charge checks.
        if (flagshipFastened) return FlagshipStatus.FASTENED;
        if (!drive.isRunningFastEnough()) return FlagshipStatus.UNPOWERED;
        if (state != RiftDriveState.CHARGED) return FlagshipStatus.UNCHARGED;
        WarpCost.Formula formula = WarpCost.fromConfig(drive.tier());
        WarpFailure range = formula.checkRange(course.distance());
        if (range.isFailure()) return range == WarpFailure.DESTINATION_TOO_CLOSE
                ? FlagshipStatus.TOO_CLOSE : FlagshipStatus.TOO_FAR;
        // The whole fleet's mass decides whether a full charge covers the fold.
        double own = WarpValidator.effectiveMass(flagship);
        double total = own;
        double reference = own;
        for (Row row : rows) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, row.record());
            Airship ship = hull == null ? null : hull.airship();
            if (ship == null) continue;
            double mass = WarpValidator.effectiveMass(ship);
            total += mass;
            reference = Math.max(reference, mass);
        }
        if (FlotillaRules.exceedsFullCharge(formula, course.distance(), own, total, reference,
                AWConfig.FLOTILLA_MASS_EXPONENT.get())) return FlagshipStatus.UNAFFORDABLE;
        // Affordability is reported before NOT_SOUNDED, so the board shows it before stations are
        // sounded.
        if (phase != Phase.MUSTER) return FlagshipStatus.NOT_SOUNDED;
        // The coupler must hold the essence for the whole fold before it can start.
        if (coupler.contents().getAmount() < essenceNeeded(rows.size(), drive.tier()))
            return FlagshipStatus.NO_ESSENCE;
        return switch (flagshipSurvey) {
            case CLEAR -> FlagshipStatus.READY;
            case OBSTRUCTED -> FlagshipStatus.OBSTRUCTED;
            case UNKNOWN -> FlagshipStatus.SURVEYING;
        };
    }

    /**
     * Surveys every footprint the fold would stand on - the flagship's and each mustered
     * escort's. An unloaded chunk stays UNKNOWN and is queued for preloading instead.
     */
    private void survey(ServerLevel level) {
        FleetCourse course = this.course;
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        // Without a course or flagship there is nothing to survey, so all readings fall back to
        // UNKNOWN rather than keep stale verdicts.
        if (course == null || flagship == null || drive == null) {
            flagshipSurvey = Readiness.Survey.UNKNOWN;
            surveys.clear();
            return;
        }
        Direction bow = drive.shipBow();
        Vector3d arrival = flagshipArrivalCentre(flagship, course);
        List<ArrivalTicket.Square> squares = new ArrayList<>();
        // One squares list collects the flagship's and every escort's chunks, so the preload
        // budget is shared across the whole fleet.
        BoundingBox3d own = around(flagship.worldBounds(), flagship.centre(new Vector3d()), arrival);
        flagshipSurvey = look(course.level(), flagship, own, squares);
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        for (Row row : rows) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(row.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            if (ship == null) {
                surveys.remove(row.coupler());
                continue;
            }
            Vector3d centre = new Vector3d(arrival).add(FleetSpace.worldStep(flagship, bow, row.slot()));
            surveys.put(row.coupler(), look(course.level(), ship,
                    around(ship.worldBounds(), ship.centre(new Vector3d()), centre), squares));
        }
        // Preload the looked-at chunks, within the ticket budget.
        if (!squares.isEmpty()) {
            ArrivalTicket.preload(course.level(),
                    ArrivalTicket.withinBudget(squares, ArrivalTicket.maxChunks()));
        }
    }

    /** An arrival box shifted from where a ship floats to where the fold would take it, padded. */
    private static BoundingBox3d around(BoundingBox3dc hull, Vector3d from, Vector3d to) {
        double pad = AWConfig.ARRIVAL_CLEARANCE.get();
        // The box is moved by (to - from) and padded. Example: minX 10, from x 15, to x 115, pad 2
        // gives minX 108.
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        return new BoundingBox3d(hull.minX() + dx - pad, hull.minY() + dy - pad, hull.minZ() + dz - pad,
                hull.maxX() + dx + pad, hull.maxY() + dy + pad, hull.maxZ() + dz + pad);
    }

    /** One pad's verdict, remembering its chunks for preloading. */
    private static Readiness.Survey look(ServerLevel level, Airship ship, BoundingBox3d box,
                                         List<ArrivalTicket.Square> squares) {
        // Math.floor before the int cast rounds negative coordinates down, not toward zero. >> 4
        // then gives the chunk. Example: x = -17.2 floors to -18, and -18 >> 4 = -2.
        int lx = (int) Math.floor(box.minX()) >> 4;
        int hx = (int) Math.floor(box.maxX()) >> 4;
        int lz = (int) Math.floor(box.minZ()) >> 4;
        int hz = (int) Math.floor(box.maxZ()) >> 4;
        List<ArrivalTicket.Square> one = ArrivalTicket.tile(lx, lz, hx, hz);
        // Chunks are recorded before the load check, so an unloaded pad still gets its chunks
        // preloaded and can be surveyed on a later pass.
        squares.addAll(one);
        if (!ArrivalTicket.loaded(level, one)) return Readiness.Survey.UNKNOWN;
        return switch (SafeArrival.clearance(ship, level, box)) {
            case CLEAR -> Readiness.Survey.CLEAR;
            case OBSTRUCTED -> Readiness.Survey.OBSTRUCTED;
            case UNPROVEN -> Readiness.Survey.UNKNOWN;
        };
    }

    // --- Mustering ---

    /** Sounds the stations. True if it was taken up. */
    public boolean soundStations(ServerLevel level, ServerPlayer player) {
        // Sounding needs at least one row. A repeat call while mustering replays the cue without
        // resetting the harmony or surveys.
        if (!coupler.mayCommand(player) || phase.folding() || rows.isEmpty()) return false;
        if (phase == Phase.STANDBY) {
            phase = Phase.MUSTER;
            harmony.clear();
            surveys.clear();
            flagshipSurvey = Readiness.Survey.UNKNOWN;
            resolved = false;
            surveyTimer = 0;
        }
        FleetCues.soundStations(level, coupler);
        return true;
    }

    /** Stands the muster down on a player's order. */
    public boolean standDown(ServerLevel level, ServerPlayer player) {
        // Only a plain muster can be stood down by order; a fold is called off by other routes.
        if (!coupler.mayCommand(player) || phase != Phase.MUSTER) return false;
        stand(level, StandDown.ORDERED);
        return true;
    }

    // --- The fold ---

    /** A fold asked for by a player - thin wrapper over {@link #call}. */
    public boolean fold(ServerLevel level, ServerPlayer player, boolean force) {
        WarpFailure outcome = call(level, player, force ? Call.FORCED : Call.BOARD);
        // A fastened ship gets no feedback packet, and neither does a null outcome. Only NONE
        // counts as success.
        if (outcome != null && outcome.isFailure() && outcome != WarpFailure.SHIP_FASTENED) {
            AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(outcome));
        }
        return outcome == WarpFailure.NONE;
    }

    /**
     * The one place the fold commits, whatever asked for it; the outcome is traced. A return
     * of null means the flotilla declined the call and nobody is owed an answer.
     */
    @Nullable
    public WarpFailure call(ServerLevel level, @Nullable ServerPlayer player, Call call) {
        WarpFailure outcome = commit(level, player, call);
        if (Trace.enabled()) {
            StringBuilder stations = new StringBuilder();
            for (Row row : rows) {
                stations.append(stations.isEmpty() ? "" : ", ").append(row.coupler()).append('=')
                        .append(row.status()).append(" drift ").append(Trace.num(row.drift()))
                        .append(" charge ").append(Trace.percent(row.charge()));
            }
            Trace.log("fleet", "{} {} fold by {} -> {} (phase {}, flotilla {}, course {}) stations: [{}]",
                    Trace.pos(coupler.getBlockPos()), call,
                    player == null ? "circuit or beacon" : Trace.who(player),
                    outcome == null ? "no flotilla to take - the flagship flies alone"
                            : outcome.getSerializedName(),
                    phase, coupler.couplerId(), course == null ? "none"
                            : course.label() + " " + Trace.pos(course.target()), stations);
        }
        return outcome;
    }

    @Nullable
    private WarpFailure commit(ServerLevel level, @Nullable ServerPlayer player, Call call) {
        UUID id = coupler.couplerId();
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        Flotilla own = id == null ? null : registry.led(id);
        boolean manual = call.fromBoard();
        // A circuit or beacon call with nothing to lead returns null so no feedback is owed. A
        // board call gets FLOTILLA_NOT_READY.
        if (own == null || own.escorts().isEmpty()) {
            return manual ? WarpFailure.FLOTILLA_NOT_READY : null;
        }
        if (call == Call.BEACON && !own.beaconCallsAll()) return null;
        // A call during a fold is refused for every caller, not only the board. This runs before
        // the drive lookup.
        if (phase.folding()) return WarpFailure.DRIVE_BUSY;
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        Airship flagship = coupler.airship();
        if (drive == null || flagship == null) return manual ? WarpFailure.NO_AIRSHIP : null;
        // Authorisation and the solo player checks run before the stations are re-read, so a
        // refused player costs no survey of the fleet.
        if (manual) {
            if (player == null || !coupler.mayCommand(player)) return WarpFailure.UNAUTHORISED;
            // The flagship's own player checks first, as for a solo fold.
            WarpFailure solo = WarpValidator.validatePlayer(player, drive);
            if (solo.isFailure()) return solo;
        }
        // Re-read the stations so the commit judges the flotilla as it stands now.
        read(level, registry, own);
        FleetCourse course = this.course;
        if (course == null) {
            return manual ? WarpFailure.ANCHOR_MISSING : null;
        }
        List<Row> ready = new ArrayList<>();
        List<Row> absent = new ArrayList<>();
        for (Row row : rows) {
            boolean meshed = row.status().ready();
            // A board takes only ready stations; other calls also take those still
            // harmonising, surveying or obstructed.
            boolean harmonising = row.status() == StationStatus.HARMONISING;
            boolean surveying = row.status() == StationStatus.SURVEYING
                    || row.status() == StationStatus.OBSTRUCTED;
            boolean willing = meshed || harmonising || surveying;
            // BOARD and FORCED take only stations whose status is ready. BEACON and REDSTONE also
            // take the willing ones, so they can fold with escorts still harmonising or surveying.
            if (call.fromBoard() ? meshed : willing) ready.add(row);
            else absent.add(row);
        }
        switch (call) {
            case BOARD -> {
                if (phase != Phase.MUSTER || !foldable()) return WarpFailure.FLOTILLA_NOT_READY;
            }
            case FORCED -> {
                if (phase != Phase.MUSTER || !flagshipStatus.forceable())
                    return WarpFailure.FLOTILLA_NOT_READY;
            }
            case BEACON, REDSTONE -> {
                if (ready.isEmpty()) return null;
            }
        }
        // Essence is priced on the escorts actually taken. A beacon fold may pass here while
        // foldable() would report NO_ESSENCE for the full board.
        if (coupler.contents().getAmount() < essenceNeeded(ready.size(), drive.tier()))
            return WarpFailure.INSUFFICIENT_ESSENCE;
        // The whole fold's mass is summed before any escort's cost is priced.
        double exponent = AWConfig.FLOTILLA_MASS_EXPONENT.get();
        double flagshipMass = WarpValidator.effectiveMass(flagship);
        double total = flagshipMass;
        double reference = flagshipMass;
        List<RiftCouplerBlockEntity> hulls = new ArrayList<>();
        // Mass is summed over the taken escorts only, so absent stations do not raise anyone's
        // cost. hulls stays index-aligned with ready, and holds null where a hull is missing.
        for (Row row : ready) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, row.record());
            hulls.add(hull);
            Airship ship = hull == null ? null : hull.airship();
            if (ship != null) {
                double mass = WarpValidator.effectiveMass(ship);
                total += mass;
                reference = Math.max(reference, mass);
            }
        }
        RiftDriveBlockEntity.FoldLook look = drive.foldLook();
        boolean shared = own.sharedRift();
        UUID fold = UUID.randomUUID();
        UUID ordered = player == null ? null : player.getUUID();
        var arriving = course.level().dimension();
        Direction bow = drive.shipBow();
        // Escorts arm first; under a board, one refusal stands the armed ones back down at
        // no cost before the whole ask is refused.
        List<Joined> armed = new ArrayList<>();
        List<RiftDriveBlockEntity> engaged = new ArrayList<>();
        // Escorts are armed before the flagship leads, so a refusal can be undone with standDown()
        // before the flagship commits. An escort without a ship or drive keeps the NO_AIRSHIP
        // outcome.
        for (int i = 0; i < ready.size(); i++) {
            Row row = ready.get(i);
            RiftCouplerBlockEntity hull = hulls.get(i);
            Airship ship = hull == null ? null : hull.airship();
            RiftDriveBlockEntity escortDrive = hull == null ? null : hull.linkedDrive();
            WarpFailure outcome = WarpFailure.NO_AIRSHIP;
            if (ship != null && escortDrive != null) {
                double distance = escortDistance(flagship, bow, ship, row.slot(), null);
                float cost = (float) FlotillaRules.foldCost(WarpCost.fromConfig(escortDrive.tier()),
                        distance, WarpValidator.effectiveMass(ship), total, reference, exponent);
                outcome = escortDrive.followFold(new FoldOrder(fold, id, row.coupler(), false, ordered,
                        arriving, course.target(), distance, cost,
                        course.label(), look.colour(), look.accent(), look.theme(), look.intensity()));
            }
            if (outcome.isFailure()) {
                // A board is refused whole; any other call leaves the escort behind.
                if (call == Call.BOARD) {
                    standDown(engaged);
                    return outcome;
                }
                absent.add(row);
                continue;
            }
            engaged.add(escortDrive);
            // The station number is the escort's 1-based row on the board, matching the i + 1
            // numbering in broadcast().
            armed.add(new Joined(row.coupler(), row.slot(), rows.indexOf(row) + 1, row.footprint()));
        }
        float flagshipCost = (float) FlotillaRules.foldCost(WarpCost.fromConfig(drive.tier()),
                course.distance(), flagshipMass, total, reference, exponent);
        WarpFailure outcome = drive.leadFold(new FoldOrder(fold, id, id, true, ordered, arriving,
                course.target(), course.distance(), flagshipCost,
                course.label(), look.colour(), look.accent(), look.theme(), look.intensity()), player);
        if (outcome.isFailure()) {
            standDown(engaged);
            return outcome;
        }
        // A forced fold casts off the stations it leaves behind.
        int left = 0;
        // Only a forced fold casts off stations. left counts only the cast-offs the registry
        // accepted.
        if (call == Call.FORCED) {
            for (Row row : absent) {
                if (registry.castOff(id, row.coupler())) {
                    left++;
                    FleetNotices.leftBehind(level, row.record(), registry.coupler(id));
                    RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, row.record());
                    FleetCues.leftBehind(level, hull == null ? null : hull.airship());
                }
            }
        }
        // Whether the fold filled the drive's escort cap.
        int cap = FlotillaRules.cap(drive.tier().flotillaEscorts());
        // Integer.MAX_VALUE from FlotillaRules.cap means the tier has no escort cap.
        boolean capped = cap != Integer.MAX_VALUE && armed.size() >= cap;
        List<UUID> ids = new ArrayList<>();
        for (Joined station : armed) ids.add(station.coupler());
        registry.folds().begin(fold, id, ids, left, capped, level.getGameTime());
        foldId = fold;
        sharedFold = shared;
        joined.clear();
        joined.addAll(armed);
        shaken.clear();
        releases.clear();
        countdown = 0;
        foldTicks = 0;
        upkeepTimer = 0;
        phase = Phase.COMMITTED;
        // A call from outside the board sounds the stations itself.
        if (!manual) FleetCues.soundStations(level, coupler);
        return WarpFailure.NONE;
    }

    /** Calls off escort drives already armed, at no cost to them. */
    private static void standDown(List<RiftDriveBlockEntity> engaged) {
        // Calling off is free for the escorts, and an empty list only skips the trace.
        if (!engaged.isEmpty()) Trace.log("fleet",
                "standing down {} escort drive(s) already committed, at no cost to them", engaged.size());
        for (RiftDriveBlockEntity escort : engaged) escort.callOffFold();
    }

    // --- Mid-fold ---

    /**
     * The flagship is spun up: a COMMITTED fold starts its countdown and returns false.
     * Otherwise returns true unless a countdown is still running.
     */
    public boolean readyToTear(ServerLevel level) {
        if (phase == Phase.COMMITTED) {
            phase = Phase.COUNTDOWN;
            countdown = AWConfig.FOLD_COUNTDOWN_TICKS.get();
            Trace.log("fleet", "{} flagship spun up: fold {} counting down {}t with {} escort(s)",
                    Trace.pos(coupler.getBlockPos()), foldId, countdown, joined.size());
            FleetCues.countdown(level, coupler, countdown);
            return false;
        }
        // The second call after spin-up and later ones return true only when no countdown is
        // running or it has reached zero or below. Outside a fold (STANDBY or MUSTER) this is
        // always true.
        return phase != Phase.COUNTDOWN || countdown <= 0;
    }

    // --- The wake ---

    /** The escorts' standing points beside the flagship's own hull, as the arrival solver wants them. */
    public List<SafeArrival.Companion> companions(ServerLevel level, @Nullable FleetPassage passage) {
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (flagship == null || drive == null) return List.of();
        Direction bow = drive.shipBow();
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        List<SafeArrival.Companion> companions = new ArrayList<>();
        for (Joined joined : joined) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            RiftDriveBlockEntity drv = hull == null ? null : hull.linkedDrive();
            if (ship == null || drv == null) continue;
            // An escort still in step rides the shared passage's heading and run-out; a
            // shaken one arrives along its own bow with its own emerge distance.
            boolean shared = passage != null && !shaken.contains(joined.coupler());
            Vector3d heading = shared ? new Vector3d(passage.heading())
                    : WarpFlight.worldBow(ship, drv.shipBow());
            double lags;
            if (shared) {
                lags = passage.emergeDistance();
            } else {
                FlightGeometry geometry = WarpFlight.geometry(ship, heading, drv.tier().arriveTicks());
                lags = geometry == null ? 0 : geometry.emergeDistance();
            }
            companions.add(new SafeArrival.Companion(ship, FleetSpace.worldStep(flagship, bow, joined.slot()),
                    new BoundingBox3d(ship.worldBounds()), heading, lags));
        }
        return companions;
    }

    /**
     * The rift crossed in company: the flagship's hull and every escort still in step.
     * Null unless the fold is shared and the flagship can be measured.
     */
    @Nullable
    public FleetPassage passage(ServerLevel level) {
        // Returns null unless the fold is shared. A flagship that cannot be measured also yields
        // null.
        if (!sharedFold || foldId == null) return null;
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (flagship == null || drive == null) return null;
        Vector3d heading = WarpFlight.worldBow(flagship, drive.shipBow());
        int ticks = drive.tier().arriveTicks();
        FleetPassage.Hull lead = hull(flagship, heading, ticks);
        if (lead == null) return null;
        List<FleetPassage.Hull> hulls = new ArrayList<>();
        hulls.add(lead);
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        for (Joined joined : joined) {
            if (shaken.contains(joined.coupler())) continue;
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            FleetPassage.Hull wing = ship == null ? null : hull(ship, heading, ticks);
            if (wing != null) hulls.add(wing);
        }
        return FleetPassage.of(heading, hulls, AWConfig.RIFT_LEAD_DISTANCE.get(),
                AWConfig.STATION_TOLERANCE.get(), AWConfig.RIFT_TRANSIT_TICKS.get(),
                drive.corridorTicks(), ticks, AWConfig.EMERGE_DISTANCE_FACTOR.get());
    }

    @Nullable
    private static FleetPassage.Hull hull(Airship ship, Vector3d heading, int emergeTicks) {
        FlightGeometry geometry = WarpFlight.geometry(ship, heading, emergeTicks);
        return geometry == null ? null : new FleetPassage.Hull(
                ship.worldBounds().center(new Vector3d()), geometry.hullSpan(), geometry.riftRadius());
    }

    /**
     * Plans every escort's release once the flagship's flight is planned, and finishes the
     * shared passage if there is one. Moves the fold into FOLDING.
     *
     * @return the finished shared passage, or null when the flotilla does not share the crossing
     */
    @Nullable
    public FleetPassage flagshipPlanned(ServerLevel level, ServerLevel destination,
                                        WarpFlight flight, @Nullable FleetPassage unfinished) {
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (flagship == null || drive == null || foldId == null) return null;
        Direction bow = drive.shipBow();
        Vector3d arrivalCentre = flight.arrivalCentre();
        List<FormationSlot> slots = new ArrayList<>();
        for (Joined joined : joined) slots.add(joined.slot());
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        FleetPassage passage = unfinished == null ? null
                : finishPassage(level, registry, flagship, bow, arrivalCentre, unfinished);
        List<Integer> ripple = Formation.rippleOrder(slots);
        int cadence = AWConfig.RIPPLE_TICKS.get();
        releases.clear();
        // ripple holds indexes into joined, in release order. Example: with foldTicks 40 and a
        // cadence of 5, rank 0 releases at 45 and rank 2 at 55. In-step escorts on a shared
        // passage release at 40, on the next fold tick.
        for (int rank = 0; rank < ripple.size(); rank++) {
            Joined joined = this.joined.get(ripple.get(rank));
            // This local shadows the shaken field, which is why the set is reached through
            // this.shaken.
            boolean shaken = this.shaken.contains(joined.coupler());
            // A shaken escort takes a wake-echo slot instead of its own.
            FormationSlot seat = joined.slot();
            if (shaken) {
                RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
                Airship ship = hull == null ? null : hull.airship();
                // A shaken escort whose ship cannot be found keeps its own committed slot.
                if (ship != null) seat = echoSlot(destination, flagship, bow, arrivalCentre, joined, ship);
            }
            Vector3d centre = new Vector3d(arrivalCentre).add(FleetSpace.worldStep(flagship, bow, seat));
            // A reserved berth overrides the slot's centre.
            Berths.Assignment berth = null;
            if (!berths.isEmpty()) {
                RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
                Airship ship = hull == null ? null : hull.airship();
                berth = ship == null ? null : berths.get(ship.uuid());
                // A berth replaces the centre even when a wake-echo slot was chosen.
                if (berth != null) centre.set(berth.centre());
            }
            // Escorts in step on the shared passage release at once; the rest ripple out in order.
            boolean formed = passage != null && !shaken;
            releases.add(new Release(joined.coupler(), new Vec3(centre.x, centre.y, centre.z),
                    formed ? foldTicks : foldTicks + (rank + 1) * cadence, shaken, formed ? passage : null,
                    berth));
        }
        // Berths are handed over for a single plan. A later fold needs berthed() again.
        berths.clear();
        phase = Phase.FOLDING;
        return passage;
    }

    /** Ends the shared passage at the arrival, with every hull still in step resting in formation. */
    private FleetPassage finishPassage(ServerLevel level, FlotillaRegistry registry, Airship flagship,
                                       Direction bow, Vector3d arrival, FleetPassage passage) {
        Vector3d heading = new Vector3d(passage.heading());
        List<FleetPassage.Hull> resting = new ArrayList<>();
        List<UUID> through = new ArrayList<>();
        FleetPassage.Hull lead = hull(flagship, heading, passage.emergeTicks());
        if (lead != null) resting.add(lead.at(arrival));
        // The flagship's id always counts as through, even when its hull cannot be measured.
        through.add(coupler.couplerId());
        for (Joined joined : joined) {
            if (shaken.contains(joined.coupler())) continue;
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            FleetPassage.Hull wing = ship == null ? null : hull(ship, heading, passage.emergeTicks());
            if (wing != null) {
                resting.add(wing.at(new Vector3d(arrival).add(FleetSpace.worldStep(flagship, bow, joined.slot()))));
                through.add(joined.coupler());
            }
        }
        // Nobody could be measured: the passage still ends on one hull at the arrival.
        if (resting.isEmpty()) resting.add(new FleetPassage.Hull(arrival, 0, passage.entry().radius()));
        registry.folds().share(foldId, through);
        return passage.arriving(resting, level.getGameTime() + 10);
    }

    /**
     * A wake-echo slot for a straggler: the first candidate clear of the rest of the
     * formation and of the destination's terrain.
     */
    private FormationSlot echoSlot(ServerLevel level, Airship flagship, Direction bow, Vector3d centre,
                                   Joined straggler, Airship ship) {
        double tolerance = AWConfig.STATION_TOLERANCE.get();
        double radius = straggler.footprint().radius() + tolerance;
        // The rest of the flotilla at their committed slots, the flagship included.
        List<FormationSlot> others = new ArrayList<>();
        List<Formation.Footprint> hulls = new ArrayList<>();
        others.add(FormationSlot.FLAGSHIP);
        hulls.add(FleetSpace.footprint(flagship));
        for (Joined joined : joined) {
            if (joined.coupler().equals(straggler.coupler())) continue;
            others.add(joined.slot());
            hulls.add(joined.footprint());
        }
        List<FormationSlot> candidates = WakeEcho.candidates(
                foldId.getLeastSignificantBits() ^ straggler.coupler().getMostSignificantBits(), ECHO_CANDIDATES,
                radius + AWConfig.WAKE_ECHO_MIN_OFFSET.get(), radius + AWConfig.WAKE_ECHO_MAX_OFFSET.get());
        Vector3d worldCentre = ship.centre(new Vector3d());
        BoundingBox3dc bounds = ship.worldBounds();
        double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        WakeEcho.Placement placement = WakeEcho.place(straggler.slot(), candidates, slot -> {
            // The cheap formation clash test runs before the terrain test at the destination.
            if (Formation.firstClash(slot, straggler.footprint(), others, hulls, tolerance) >= 0)
                return false;
            // The candidate must also be clear at the destination.
            Vector3d c = new Vector3d(centre).add(FleetSpace.worldStep(flagship, bow, slot));
            // The ship's bounds are moved from its current centre to the candidate's centre, then
            // padded by the arrival clearance on every side.
            BoundingBox3d proposed = new BoundingBox3d(
                    bounds.minX() - worldCentre.x + c.x - clearance, bounds.minY() - worldCentre.y + c.y - clearance,
                    bounds.minZ() - worldCentre.z + c.z - clearance, bounds.maxX() - worldCentre.x + c.x + clearance,
                    bounds.maxY() - worldCentre.y + c.y + clearance, bounds.maxZ() - worldCentre.z + c.z + clearance);
            return SafeArrival.clearance(ship, level, proposed) == SafeArrival.Clearance.CLEAR;
        });
        return placement.slot();
    }

    /** One server tick mid-fold: upkeep, the countdown, and the ripple. */
    private void foldTick(ServerLevel level) {
        foldTicks++;
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        // Whether the flagship's drive still holds this fold.
        boolean flagshipArmed = drive != null && drive.foldOrder() != null
                && foldId != null && foldId.equals(drive.foldOrder().fold());

        // The coupler's upkeep runs for every joined escort until the fold is done.
        if (--upkeepTimer <= 0) {
            upkeepTimer = Math.max(1, AWConfig.COUPLER_UPKEEP_INTERVAL.get());
            coupler.spend(AWConfig.COUPLER_UPKEEP_COST.get() * joined.size());
        }

        switch (phase) {
            case COMMITTED -> {
                // The flagship dropped the fold before spinning up: every held escort steps out.
                if (!flagshipArmed) callOff(level);
            }
            case COUNTDOWN -> {
                // The return skips the decrement once the fold is called off. Otherwise the
                // countdown keeps falling and may go below zero, which readyToTear() accepts as
                // done.
                if (!flagshipArmed) {
                    callOff(level);
                    return;
                }
                countdown--;
                watchStation(level);
            }
            case FOLDING -> release(level);
            default -> { }
        }
    }

    /** Marks escorts that drift off station as shaken; refreshes slot titles every TITLE_INTERVAL ticks. */
    private void watchStation(ServerLevel level) {
        Airship flagship = coupler.airship();
        RiftDriveBlockEntity drive = coupler.linkedDrive();
        if (flagship == null || drive == null || foldId == null) return;
        Direction bow = drive.shipBow();
        double tolerance = AWConfig.STATION_TOLERANCE.get();
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        // Slot titles are refreshed every TITLE_INTERVAL fold ticks; a newly shaken escort is
        // reported at once.
        boolean names = foldTicks % TITLE_INTERVAL == 0;
        for (Joined joined : this.joined) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
            Airship ship = hull == null ? null : hull.airship();
            // A ship that cannot be found is skipped, not marked shaken.
            if (ship == null) continue;
            boolean clear = Formation.inStation(Formation.drift(
                    FleetSpace.slotOf(flagship, bow, ship), joined.slot()), tolerance);
            // Set.add returns true only the first time, so each escort is reported shaken to the
            // registry once per fold. Once shaken, it is shown as off its slot even after it
            // drifts back.
            if (!clear && shaken.add(joined.coupler())) {
                registry.folds().shaken(foldId, joined.coupler());
                FleetCues.slotState(level, hull, joined.number(), false);
            } else if (names) {
                FleetCues.slotState(level, hull, joined.number(), clear && !shaken.contains(joined.coupler()));
            }
        }
    }

    /** Releases whatever the ripple timer has reached. */
    private void release(ServerLevel level) {
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        Iterator<Release> due = releases.iterator();
        while (due.hasNext()) {
            Release release = due.next();
            // Times are in fold ticks. An entry planned at the current foldTicks is due here,
            // because foldTick() increments foldTicks before calling release().
            if (release.at() > foldTicks) continue;
            // The entry is removed before the drive check. An escort whose drive no longer holds
            // this fold is dropped, not retried.
            due.remove();
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(release.coupler()));
            RiftDriveBlockEntity drive = hull == null ? null : hull.linkedDrive();
            if (drive == null || drive.foldOrder() == null
                    || foldId == null || !foldId.equals(drive.foldOrder().fold())) continue;
            drive.releaseFold(release.centre(),
                    release.echo() ? AWConfig.WAKE_ECHO_DELAY_TICKS.get() : 0, release.echo(),
                    release.passage());
            if (release.berth() != null) drive.berthFold(release.berth());
        }
        // An empty release list ends the fold. With no joined escorts this happens on the first
        // FOLDING tick.
        if (releases.isEmpty()) finish();
    }

    // --- Standing down ---

    /**
     * Calls the fold off: every escort drive still holding this fold stands down, and the
     * stations go back to muster.
     */
    private void callOff(ServerLevel level) {
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        for (Joined joined : this.joined) {
            RiftCouplerBlockEntity hull = RiftCouplerBlockEntity.find(level, registry.coupler(joined.coupler()));
            RiftDriveBlockEntity drive = hull == null ? null : hull.linkedDrive();
            if (drive != null && drive.foldOrder() != null
                    && foldId != null && foldId.equals(drive.foldOrder().fold())) {
                drive.callOffFold();
            }
        }
        FleetCues.calledOff(level, coupler);
        // finish() resets the phase to STANDBY and clears the surveys. The lines after it put the
        // phase back to MUSTER, so the stations muster again and are re-surveyed from UNKNOWN on
        // the same course. Reordering these lines would leave the coupler in STANDBY.
        finish();
        // Back to muster on the course still set.
        phase = Phase.MUSTER;
        harmony.clear();
        resolved = false;
    }

    private void finish() {
        foldId = null;
        sharedFold = false;
        joined.clear();
        releases.clear();
        shaken.clear();
        countdown = 0;
        phase = Phase.STANDBY;
        harmony.clear();
        surveys.clear();
        flagshipSurvey = Readiness.Survey.UNKNOWN;
        resolved = false;
    }

    /**
     * Every clean exit of the mustering state. Mid-fold, standing down releases the
     * whole remaining grid at once.
     */
    void stand(ServerLevel level, StandDown why) {
        if (phase == Phase.STANDBY) return;
        // callOff() leaves the phase at MUSTER, so it is forced to STANDBY afterwards. This path
        // plays the called-off cue, not the stood-down one.
        if (phase == Phase.COMMITTED || phase == Phase.COUNTDOWN) {
            callOff(level);
            phase = Phase.STANDBY;
            return;
        }
        if (phase == Phase.FOLDING) {
            // Every pending release is rewritten to tick 0 so the release call below frees the
            // whole remaining grid in one pass. Iterating a copy lets the live list be edited
            // inside the loop. Since release() empties the list, it always calls finish(), so this
            // path ends in STANDBY without the stoodDown cue.
            for (Release release : List.copyOf(releases)) {
                releases.remove(release);
                releases.add(new Release(release.coupler(), release.centre(), 0, release.echo(),
                        release.passage(), release.berth()));
            }
            release(level);
            return;
        }
        phase = Phase.STANDBY;
        harmony.clear();
        surveys.clear();
        flagshipSurvey = Readiness.Survey.UNKNOWN;
        resolved = false;
        FleetCues.stoodDown(level, coupler);
    }
}
