/*
 * Decides whether a Create carriage must stop before an edge that crosses between the corridor
 * dimension and a lane's outside track, and keeps server-wide static state for that: gate dial
 * requests, admitted trains, this tick's holds and corridor slot occupancy. holds records holds,
 * exit waits and dial requests while trains move. The Post server tick then tells owners about
 * those holds, clears them, and rebuilds slot occupancy. It then turns admissions into arrivals
 * and has the waiting gates dial. inTransit, busy, waitingAt and runningThrough expose this state
 * to other code, and everything is cleared when the server stops.
 */
package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.gate.GateFailure;
import uk.co.quaronix.aerowarptics.gate.RiftGate;
import uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateRegistry;
import uk.co.quaronix.aerowarptics.gate.RiftGateState;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.hold.RailWake;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

@EventBusSubscriber(modid = "aerowarptics")
public final class RailTransit {

    /**
     * Requests not re-asked within this many ticks are dropped, and exit waits expire after it.
     * Exit holds expire after twice it (20 ticks), and the pre-dial look runs on ticks that are
     * multiples of it.
     */
    private static final int REQUEST_TICKS = 10;

    /**
     * An admitted train that is never found in its lane's corridor slot within 100 ticks loses its
     * admission without counting as an arrival.
     */
    private static final int ADMISSION_GRACE = 100;

    /**
     * An owner is not told the same hold reason again for a train until 600 ticks have passed
     * since the last message.
     */
    private static final int TELL_AGAIN_TICKS = 600;

    private static final int GATE_HOLD_LIFESPAN = 100;

    /**
     * Chunk ticket type passed to Holds.ground around a waiting gate's controller, with
     * GATE_HOLD_LIFESPAN as its timeout in ticks.
     */
    private static final TicketType<ChunkPos> RAIL_CALL =
            TicketType.create("aerowarptics:rail_call",
                    Comparator.comparingLong(ChunkPos::toLong), GATE_HOLD_LIFESPAN);

    /**
     * waiting is the gate that must dial, other is the gate it must connect to, and lane is the
     * lane the train wants. Equal triples share one Asking.
     */
    private record Request(UUID waiting, UUID other, UUID lane) {}

    /**
     * Per-request state. lastAttempt starts at Long.MIN_VALUE / 2, so now minus it is a huge
     * positive number without overflowing, as if no dial had been tried.
     */
    private static final class Asking {
        long lastAsked;
        long lastAttempt = Long.MIN_VALUE / 2;
        GateFailure lastAnswer = GateFailure.NONE;
        final Set<UUID> trains = new HashSet<>();
    }

    // seen[0] turns true once the train has been found inside the corridor slot
    private record Admitted(UUID lane, boolean inAtNear, long at, boolean[] seen) {}

    /**
     * Keyed by the waiting, other and lane triple, and refreshed by holds and askAhead.
     * answerRequests drops a request once it goes unasked for more than REQUEST_TICKS.
     */
    private static final Map<Request, Asking> REQUESTS = new HashMap<>();
    /**
     * One admission per train id, so admitting a train into another lane replaces its earlier
     * entry.
     */
    private static final Map<UUID, Admitted> ADMITTED = new HashMap<>();
    /**
     * Train id to the reason for its latest hold this tick. tellOwners reads it and the tick
     * handler then clears it.
     */
    private static final Map<UUID, GateFailure> HELD = new HashMap<>();
    private static final Map<UUID, Told> TOLD = new HashMap<>();
    /**
     * Corridor slot index to the trains with a carriage in that slot. It is rebuilt from scratch
     * by survey every tick.
     */
    private static final Map<Integer, Set<UUID>> OCCUPANCY = new HashMap<>();

    /**
     * Train id to the tick it was last held for an occupied exit. heldForExit treats entries up to
     * 20 ticks old as current.
     */
    private static final Map<UUID, Long> EXIT_HELD = new HashMap<>();

    /**
     * Waiting gate id to the tick a train was last held there for an occupied exit. This makes
     * busy report the gate for REQUEST_TICKS.
     */
    private static final Map<UUID, Long> EXIT_WAITING = new HashMap<>();

    private record Told(GateFailure reason, long at) {}

    private RailTransit() {}

    /**
     * Returns true to stop the carriage before the edge. Only edges with exactly one end in the
     * corridor and the outside end on or beside a lane's track are judged. A train whose outside
     * end is within 1.5 blocks of the lane's own track enters at the near gate. That gate must
     * then be open to the far gate, and the reverse holds for the far side. The flags gathered
     * here go to RailGateLogic.admit, whose verdict either admits the train or becomes a recorded
     * hold with a reason.
     */
    static boolean holds(
            MinecraftServer server, Carriage carriage,
            TrackNodeLocation from, TrackNodeLocation to) {
        boolean fromCorridor = RailCorridor.isCorridor(from.dimension);
        boolean toCorridor = RailCorridor.isCorridor(to.dimension);
        // Both ends inside or both outside the corridor means no gate is crossed here.
        if (fromCorridor == toCorridor) {
            return false;
        }

        TrackNodeLocation outside = fromCorridor ? to : from;
        RailLane lane = laneAt(server, outside);
        if (lane == null) {
            return false;
        }

        Train train = carriage.train;
        long now = now(server);

        // A carriage pivoting on either end node, or already having a corridor entity, counts as
        // crossing.
        boolean crossing = straddles(carriage, from, to)
                || carriage.getDimensionalIfPresent(RailCorridor.KEY) != null;
        Admitted admitted = ADMITTED.get(train.id);
        boolean inThisLane = admitted != null && admitted.lane().equals(lane.id());
        // A train is at the near side only when the node is in the lane's own dimension and near
        // its track block. Every other crossing point on this lane is treated as the far side.
        boolean atNear = lane.dimension().equals(outside.dimension)
                && near(outside, lane.track());

        UUID waiting = atNear ? lane.gate() : lane.far();
        UUID other = atNear ? lane.far() : lane.gate();
        RiftGateBlockEntity gate = waiting == null ? null : loadedGate(server, waiting);
        // open requires a loaded waiting gate in the OPEN state whose connected gate is exactly
        // the lane's other end. A gate open to any other gate does not count.
        boolean open = gate != null
                && gate.state() == RiftGateState.OPEN
                && other != null
                && other.equals(gate.connected());
        boolean fits = CorridorFit.fits(carriage.bogeySpacing, lane.length(), topSpeedPerTick());
        // Trains already crossing or already admitted to this lane skip the scan of other trains
        // for the exit.
        boolean exitClear = crossing || inThisLane || exitClear(train, lane, atNear, now);

        // Short-circuiting means RailWorks.linkBound is only called when the lane is ready and the
        // train is neither crossing nor admitted here.
        boolean ready = lane.ready() && (crossing || inThisLane || RailWorks.linkBound(server, lane));

        RailGateLogic.Admission verdict =
                RailGateLogic.admit(crossing, inThisLane, ready, fits, open, exitClear);
        switch (verdict) {
            case ALREADY_CROSSING, PASS -> {
                // Only a PASS for a train not yet admitted to this lane creates an admission,
                // stamped now with an unseen flag. ALREADY_CROSSING records nothing.
                if (verdict == RailGateLogic.Admission.PASS && !inThisLane) {
                    ADMITTED.put(train.id,
                            new Admitted(lane.id(), atNear, now, new boolean[1]));
                    Trace.log("rail", "train {} let into lane {} at {}",
                            train.name.getString(), lane.id(),
                            atNear ? "its own gate" : "the far gate");
                }
                return false;
            }
            default -> {
                // A lane that is built but fails the link check gets NONE rather than the building
                // reason. Verdicts not listed here, such as HOLD_GATE_SHUT, start from NONE.
                GateFailure reason = switch (verdict) {
                    case HOLD_LANE_BUILDING ->
                            lane.ready() ? GateFailure.NONE : GateFailure.RAIL_LANE_BUILDING;
                    case HOLD_TOO_LONG -> GateFailure.RAIL_CARRIAGE_TOO_LONG;
                    case HOLD_EXIT_OCCUPIED -> GateFailure.RAIL_EXIT_OCCUPIED;
                    default -> GateFailure.NONE;
                };

                // Rerouting is only asked for while the lane itself is still being built, not when
                // only the link is unbound.
                if (verdict == RailGateLogic.Admission.HOLD_LANE_BUILDING
                        && !lane.ready()) {

                    RailRouting.rerouteHeld(server, train, now);
                }
                if (verdict == RailGateLogic.Admission.HOLD_EXIT_OCCUPIED
                        && waiting != null) {

                    EXIT_WAITING.put(waiting, now);
                }
                if (verdict == RailGateLogic.Admission.HOLD_EXIT_OCCUPIED) {
                    EXIT_HELD.put(train.id, now);
                }
                // A shut gate creates or refreshes the dial request and adds this train to it. The
                // reported reason is whatever answerRequests last found, so a brand-new request
                // reports NONE.
                if (verdict == RailGateLogic.Admission.HOLD_GATE_SHUT
                        && waiting != null && other != null) {
                    Asking asking = REQUESTS.computeIfAbsent(
                            new Request(waiting, other, lane.id()), x -> new Asking());
                    asking.lastAsked = now;
                    asking.trains.add(train.id);
                    reason = asking.lastAnswer;
                }
                // A later hold of the same train in the same tick overwrites the earlier reason.
                HELD.put(train.id, reason);
                return true;
            }
        }
    }

    static boolean heldThisTick(Train train) {
        return HELD.containsKey(train.id);
    }

    /**
     * For a near-side entry the exit is the far stub in the far dimension; otherwise it is the
     * lane's own track. Missing exit data or an unknown exit side counts as clear. Each other
     * train is placed on the exit side if any carriage's leading or trailing point has a node1 on
     * the same side as the exit. RailGateLogic.blocksExit then decides, using whether the exit has
     * a signal block and whether that train occupies it.
     */
    private static boolean exitClear(Train train, RailLane lane, boolean atNear, long now) {
        ResourceKey<Level> dimension = atNear ? lane.farDimension() : lane.dimension();
        BlockPos exit = atNear ? lane.farStub() : lane.track();
        if (dimension == null || exit == null) {
            return true;
        }

        Integer exitSide = RailRouting.sideOfTrack(now, dimension, exit);
        if (exitSide == null) {
            return true;
        }

        UUID block = RailRouting.exitSignalBlock(dimension, exit);

        for (Train other : Create.RAILWAYS.trains.values()) {
            if (other.id.equals(train.id)) {
                continue;
            }

            boolean onExitSide = false;
            for (Carriage carriage : other.carriages) {
                for (var point : new TravellingPoint[]{carriage.getLeadingPoint(), carriage.getTrailingPoint()}) {
                    if (point == null || point.node1 == null) {
                        continue;
                    }
                    if (exitSide.equals(RailRouting.sideOfNode(now, point.node1.getLocation()))) {
                        onExitSide = true;
                    }
                }
            }

            boolean inBlock = block != null
                    && other.occupiedSignalBlocks != null
                    && other.occupiedSignalBlocks.containsKey(block);
            if (RailGateLogic.blocksExit(onExitSide, block != null, inBlock)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when any of the carriage's per-dimension entities pivots exactly on one of the edge's
     * two nodes.
     */
    private static boolean straddles(Carriage carriage, TrackNodeLocation from, TrackNodeLocation to) {
        for (ResourceKey<Level> dimension : carriage.getPresentDimensions()) {
            Carriage.DimensionalCarriageEntity present = carriage.getDimensionalIfPresent(dimension);
            if (present != null && present.pivot != null
                    && (present.pivot.equals(from) || present.pivot.equals(to))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raises the node by 0.25 before taking its block, so a node at y 63.9 resolves to block y 64.
     * If no lane is registered there, the four horizontal neighbours at the same height are tried.
     * The first match in Direction.Plane.HORIZONTAL order wins.
     */
    @Nullable
    static RailLane laneAt(MinecraftServer server, TrackNodeLocation node) {
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        BlockPos at = BlockPos.containing(node.getLocation().add(0, 0.25, 0));
        RailLane lane = lanes.atTrack(node.dimension, at);
        if (lane != null) {
            return lane;
        }

        for (Direction side : Direction.Plane.HORIZONTAL) {
            lane = lanes.atTrack(node.dimension, at.relative(side));
            if (lane != null) {
                return lane;
            }
        }
        return null;
    }

    /**
     * 2.25 is 1.5 squared, so this accepts nodes within 1.5 blocks of the bottom centre of the
     * track block.
     */
    private static boolean near(TrackNodeLocation node, BlockPos track) {
        return node.getLocation().distanceToSqr(track.getBottomCenter()) <= 2.25;
    }

    /**
     * Returns null unless the gate is registered, its dimension exists, its controller position is
     * already loaded and holds a RiftGateBlockEntity.
     */
    @Nullable
    private static RiftGateBlockEntity loadedGate(MinecraftServer server, UUID id) {
        RiftGate record = RiftGateRegistry.get(server).byId(id);
        if (record == null) {
            return null;
        }

        ServerLevel level = server.getLevel(record.dimension());
        if (level == null || !level.isLoaded(record.controller())) {
            return null;
        }
        return level.getBlockEntity(record.controller()) instanceof RiftGateBlockEntity gate
                ? gate : null;
    }

    /**
     * Divides the configured powered top speed by 20 ticks a second to get a per-tick figure for
     * CorridorFit.
     */
    private static double topSpeedPerTick() {
        return AllConfigs.server().trains.poweredTrainTopSpeed.get() / 20.0;
    }

    /**
     * Every timestamp in this class uses overworld game time, so holds seen in different
     * dimensions compare on one clock.
     */
    private static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * A lane is in transit while any train occupies its slot or any admission names it. This
     * includes admissions that have not yet reached the corridor.
     */
    public static boolean inTransit(RailLane lane) {
        Set<UUID> present = OCCUPANCY.get(lane.slot());
        if (present != null && !present.isEmpty()) {
            return true;
        }

        for (Admitted admitted : ADMITTED.values()) {
            if (admitted.lane().equals(lane.id())) {
                return true;
            }
        }
        return false;
    }

    public static boolean inTransitBetween(MinecraftServer server, UUID one, @Nullable UUID other) {
        if (other == null) {
            return false;
        }

        for (RailLane lane : RailLaneRegistry.get(server).touching(one)) {
            if (lane.joins(one, other) && inTransit(lane)) {
                return true;
            }
        }
        return false;
    }

    public static boolean ownLanesInTransit(MinecraftServer server, UUID gate) {
        for (RailLane lane : RailLaneRegistry.get(server).ownedBy(gate)) {
            if (inTransit(lane)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a train waited here for an occupied exit within REQUEST_TICKS, or this gate is the
     * dialling side of a request asked that recently. Otherwise it falls back to whether a lane
     * joining this gate to other is in transit.
     */
    public static boolean busy(MinecraftServer server, UUID gate, @Nullable UUID other) {
        long now = now(server);

        Long exitWait = EXIT_WAITING.get(gate);
        if (exitWait != null && now - exitWait <= REQUEST_TICKS) {
            return true;
        }
        for (Map.Entry<Request, Asking> entry : REQUESTS.entrySet()) {
            if (entry.getKey().waiting().equals(gate)
                    && now - entry.getValue().lastAsked <= REQUEST_TICKS) {
                return true;
            }
        }

        return inTransitBetween(server, gate, other);
    }

    /**
     * Counts any live request or admission for the lane. Stale requests are already removed each
     * tick by answerRequests.
     */
    static boolean waitedOn(RailLane lane) {
        for (Map.Entry<Request, Asking> entry : REQUESTS.entrySet()) {
            if (entry.getKey().lane().equals(lane.id())) {
                return true;
            }
        }

        for (Map.Entry<UUID, Admitted> entry : ADMITTED.entrySet()) {
            if (entry.getValue().lane().equals(lane.id())) {
                return true;
            }
        }
        return false;
    }

    static boolean heldForExit(UUID train, long now) {
        Long at = EXIT_HELD.get(train);
        return at != null && now - at <= REQUEST_TICKS * 2L;
    }

    /**
     * Unions the trains of every request where this gate must dial, so a train in two requests is
     * counted once.
     */
    public static int waitingAt(UUID gate) {
        Set<UUID> trains = new HashSet<>();
        for (Map.Entry<Request, Asking> entry : REQUESTS.entrySet()) {
            if (entry.getKey().waiting().equals(gate)) {
                trains.addAll(entry.getValue().trains);
            }
        }
        return trains.size();
    }

    /**
     * Unions the occupants of the slots of all lanes touching the gate, so a train spanning two of
     * those slots counts once.
     */
    public static int runningThrough(MinecraftServer server, UUID gate) {
        Set<UUID> trains = new HashSet<>();
        for (RailLane lane : RailLaneRegistry.get(server).touching(gate)) {
            trains.addAll(OCCUPANCY.getOrDefault(lane.slot(), Set.of()));
        }
        return trains.size();
    }

    /**
     * Registers the same dial request holds would, before the train reaches the gate. It does
     * nothing when the lane is not ready or either end is missing, and ignores linkBound's result.
     */
    static void askAhead(MinecraftServer server, RailLane lane, boolean atNear, UUID train) {
        UUID waiting = atNear ? lane.gate() : lane.far();
        UUID other = atNear ? lane.far() : lane.gate();
        if (waiting == null || other == null || !lane.ready()) {
            return;
        }
        RailWorks.linkBound(server, lane);
        Asking asking = REQUESTS.computeIfAbsent(
                new Request(waiting, other, lane.id()), x -> new Asking());
        asking.lastAsked = now(server);
        asking.trains.add(train);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = now(server);

        // owners hear about the holds recorded during the previous tick
        tellOwners(server, now);
        // Cleared after tellOwners has read it, so HELD then only carries holds recorded after
        // this point.
        HELD.clear();
        // survey must run before settleAdmissions, which reads the fresh slot occupancy.
        survey(server);
        settleAdmissions(server, now);
        answerRequests(server, now);
        RailWake.tick(server, now);
        RailRouting.tick(server, now);

        // Expiry here uses the same windows that busy and heldForExit apply.
        EXIT_WAITING.values().removeIf(at -> now - at > REQUEST_TICKS);
        EXIT_HELD.values().removeIf(at -> now - at > REQUEST_TICKS * 2L);

        if (now % REQUEST_TICKS == 0 && AWConfig.RAIL_GATES.get()) {
            RailPreDial.look(server);
        }

        CorridorWarden.tick(server, now);
        // The warden receives an unmodifiable copy of the slot map.
        CorridorWarden.tickTrains(server, now, Map.copyOf(OCCUPANCY));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        REQUESTS.clear();
        ADMITTED.clear();
        HELD.clear();
        TOLD.clear();
        OCCUPANCY.clear();
        EXIT_WAITING.clear();
        EXIT_HELD.clear();
        RailWake.clear();
        RailRouting.clear();
    }

    /**
     * A carriage counts when its corridor entity has a position anchor whose z maps to a slot.
     * Negative slots mean no slot and are ignored. With no corridor level the map stays empty.
     */
    private static void survey(MinecraftServer server) {
        OCCUPANCY.clear();
        if (RailCorridor.level(server) == null) {
            return;
        }

        for (Train train : Create.RAILWAYS.trains.values()) {
            for (Carriage carriage : train.carriages) {
                Carriage.DimensionalCarriageEntity present =
                        carriage.getDimensionalIfPresent(RailCorridor.KEY);
                if (present == null || present.positionAnchor == null) {
                    continue;
                }

                int slot = CorridorSlots.slotAt(present.positionAnchor.z);
                if (slot >= 0) {
                    OCCUPANCY.computeIfAbsent(slot, x -> new HashSet<>()).add(train.id);
                }
            }
        }
    }

    /**
     * An admission moves from admitted to seen in its slot, and leaving that slot afterwards
     * counts as an arrival. For example, a train admitted at tick 1000 and never seen in the slot
     * is dropped at tick 1101 without an arrival. Entries whose lane or train no longer exists are
     * dropped at once.
     */
    private static void settleAdmissions(MinecraftServer server, long now) {
        RailLaneRegistry lanes = RailLaneRegistry.get(server);
        Iterator<Map.Entry<UUID, Admitted>> entries = ADMITTED.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Admitted> entry = entries.next();
            Admitted admitted = entry.getValue();
            RailLane lane = lanes.get(admitted.lane());
            Train train = Create.RAILWAYS.trains.get(entry.getKey());
            if (lane == null || train == null) {

                entries.remove();
                continue;
            }

            boolean inside = OCCUPANCY.getOrDefault(lane.slot(), Set.of()).contains(train.id);
            // The flag lives in a one-element array so it can change inside the record.
            if (inside) {
                admitted.seen()[0] = true;
            } else if (admitted.seen()[0]) {
                entries.remove();
                arrived(server, lane, admitted.inAtNear(), train);
            } else if (now - admitted.at() > ADMISSION_GRACE) {
                entries.remove();
            }
        }
    }

    /**
     * The exit is the opposite end from the entry: entering at the near side comes out at the far
     * stub in the far dimension. The log line is written before the null checks, so arrivals
     * without a usable exit are still logged. Detectors around the exit block, inflated by 2, are
     * announced, and only players in that dimension riding one of this train's carriages get the
     * criterion.
     */
    private static void arrived(MinecraftServer server, RailLane lane, boolean inAtNear, Train train) {
        ServerLevel level = server.getLevel(inAtNear ? lane.farDimension() : lane.dimension());
        BlockPos out = inAtNear ? lane.farStub() : lane.track();
        Trace.log("rail", "train {} came out of lane {} at {}",
                train.name.getString(), lane.id(), out == null ? "?" : Trace.pos(out));
        if (level == null || out == null) {
            return;
        }
        SpatialWaveDetectorBlockEntity.announce(
                level, new AABB(out).inflate(2.0));

        List<ServerPlayer> riders = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (player.getVehicle() instanceof AbstractContraptionEntity carriage
                    && carriage instanceof CarriageContraptionEntity entity
                    && train.id.equals(entity.trainId)) {
                riders.add(player);
            }
        }
        AWCriteria.trainThroughGate(riders);
    }

    /**
     * Each live request prunes trains that no longer exist and keeps the waiting gate's chunks
     * grounded. It waits for the controller to load, keeps the gate awake, then lets
     * RailGateLogic.call choose among nothing, held, wait or dial. lastAnswer is what holds
     * reports to held trains.
     */
    private static void answerRequests(MinecraftServer server, long now) {
        Iterator<Map.Entry<Request, Asking>> entries = REQUESTS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Request, Asking> entry = entries.next();
            Request request = entry.getKey();
            Asking asking = entry.getValue();
            if (now - asking.lastAsked > REQUEST_TICKS) {

                entries.remove();
                continue;
            }

            asking.trains.removeIf(id -> !Create.RAILWAYS.trains.containsKey(id));

            RiftGate record = RiftGateRegistry.get(server).byId(request.waiting());
            ServerLevel level = record == null ? null : server.getLevel(record.dimension());
            // A missing gate or dimension keeps the request but reports DESTINATION_MISSING until
            // it goes stale.
            if (record == null || level == null) {
                asking.lastAnswer = GateFailure.DESTINATION_MISSING;
                continue;
            }

            ChunkPos chunk = new ChunkPos(record.controller());
            // Grounded on every pass, so the area stays held for as long as trains keep asking.
            Holds.ground(level, RAIL_CALL, chunk, 2);
            if (!level.isLoaded(record.controller())
                    || !(level.getBlockEntity(record.controller()) instanceof RiftGateBlockEntity gate)) {

                Trace.changed("rail-call:" + request.waiting(), "rail",
                        "{} waiting for {} to load to dial for a train",
                        record.displayName(), Trace.pos(record.controller()));
                // While the controller is still loading, the hold reason is NONE rather than a
                // failure.
                asking.lastAnswer = GateFailure.NONE;
                continue;
            }
            RailWake.keep(level, chunk, now);

            // Engaged with the lane's other gate counts as engagedWithOther; engaged with any
            // other gate counts as engagedElsewhere.
            boolean engagedWithOther = gate.state().engaged() && request.other().equals(gate.connected());
            boolean engagedElsewhere = gate.state().engaged() && !engagedWithOther;
            RailGateLogic.Call call = RailGateLogic.call(
                    engagedWithOther,
                    engagedElsewhere,
                    level.hasNeighborSignal(record.controller()),
                    now - asking.lastAttempt,
                    AWConfig.RAIL_RETRY_TICKS.get());
            switch (call) {
                // NOTHING only clears the answer when the gate is OPEN; otherwise the previous
                // answer stays.
                case NOTHING -> {

                    if (gate.state() == RiftGateState.OPEN) {
                        asking.lastAnswer = GateFailure.NONE;
                    }
                }
                case HELD -> asking.lastAnswer = GateFailure.RAIL_HELD;
                // WAIT only changes the answer when the gate is engaged with a different gate.
                case WAIT -> {

                    if (engagedElsewhere) {
                        asking.lastAnswer = GateFailure.DESTINATION_BUSY;
                    }
                }
                case DIAL -> {
                    // The attempt time feeds the next call's elapsed-ticks argument, which is
                    // compared against RAIL_RETRY_TICKS.
                    asking.lastAttempt = now;
                    GateFailure answer = gate.dialForTrain(request.other());
                    // DESTINATION_LOADING is reported as NONE, so owners are not told about a far
                    // side that is still loading.
                    asking.lastAnswer = answer == GateFailure.DESTINATION_LOADING
                            ? GateFailure.NONE : answer;
                }
            }
        }
    }

    /**
     * Trains without an owner are skipped entirely. TOLD is updated and the hold logged even when
     * the owner is offline, so a returning owner hears nothing until the reason changes or 600
     * ticks pass. For example, a train held at tick 1000 is reported, the same reason at 1300
     * stays silent, and at 1600 it is reported again.
     */
    private static void tellOwners(MinecraftServer server, long now) {
        for (Map.Entry<UUID, GateFailure> entry : HELD.entrySet()) {
            Train train = Create.RAILWAYS.trains.get(entry.getKey());
            if (train == null || train.owner == null) {
                continue;
            }

            Told told = TOLD.get(train.id);
            if (told != null && told.reason() == entry.getValue()
                    && now - told.at() < TELL_AGAIN_TICKS) {
                continue;
            }
            TOLD.put(train.id, new Told(entry.getValue(), now));

            ServerPlayer owner = server.getPlayerList().getPlayer(train.owner);
            Trace.log("rail", "train {} held at a gate: {}",
                    train.name.getString(), entry.getValue().getSerializedName());
            if (owner == null) {
                continue;
            }

            Component why = entry.getValue().isFailure()
                    ? AWLang.translate(entry.getValue().translationKey()).component()
                    : AWLang.translate("gate.rail.opening").component();
            owner.displayClientMessage(
                    AWLang.translate("gate.rail.held", train.name, why).component(), false);
        }

        // A train's TOLD entry is kept while it is still held or was told within 600 ticks, so a
        // short release does not cause a repeat message.
        TOLD.entrySet().removeIf(entry -> !HELD.containsKey(entry.getKey())
                && now - entry.getValue().at() > TELL_AGAIN_TICKS);
    }
}
