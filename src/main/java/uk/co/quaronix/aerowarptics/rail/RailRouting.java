package uk.co.quaronix.aerowarptics.rail;

import com.simibubi.create.Create;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.EdgeData;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.RiftGate;
import uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateRegistry;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warpnet.NetworkAccess;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/** Plans train routes through rift gate rail links, and keeps the tickets and rejections that go with them. */
public final class RailRouting {
	/** How long a reserved route keeps its railheads locked before they are let go for others. */
	private static final int TICKET_TICKS = 20 * 60;
	/** Least gap between two messages to a train's owner. */
	private static final int TELL_AGAIN_TICKS = 600;

	/**
	 * One train's reserved route: the railheads it holds, when it asked, the destination pattern
	 * and the hops planned.
	 */
	private record Ticket(Set<UUID> railheads, long at, String regex, List<RailRoutes.Hop> hops) {}

	/** Railhead pairs ruled out for a train's destination, with when they were ruled out. */
	private record Rejected(String regex, Set<String> pairs, long at) {}

	private static final java.util.Map<UUID, Rejected> REJECTED = new java.util.HashMap<>();
	/**
	 * 2400 ticks, two minutes at 20 ticks a second.
	 */
	private static final int REJECTED_TICKS = 20 * 120;

	private static String pair(UUID one, UUID other) {
		// Orders the two ids so the key is the same whichever end comes first; pair(a, b) equals
		// pair(b, a).
		return one.compareTo(other) < 0 ? one + "|" + other : other + "|" + one;
	}

	private static boolean rejected(UUID train, String regex, UUID one, UUID other, long now) {
		Rejected gone = REJECTED.get(train);
		return gone != null && gone.regex().equals(regex) && now - gone.at() <= REJECTED_TICKS
			&& gone.pairs().contains(pair(one, other));
	}

	/**
	 * The last plan did not get the train there. Clear the ticket and try once more, but not over the same railhead
	 * pairs.
	 */
	static boolean retry(MinecraftServer server, Train train, String regex) {
		long now = server.overworld().getGameTime();
		Ticket ticket = TICKETS.get(train.id);
		// Only a live ticket for this same destination with at least one hop gives links to rule
		// out.
		boolean fresh = ticket != null && regex.equals(ticket.regex()) && now - ticket.at() <= TICKET_TICKS
			&& !ticket.hops().isEmpty();
		Rejected before = REJECTED.get(train.id);
		boolean ruledOut = before != null && before.regex().equals(regex) && now - before.at() <= REJECTED_TICKS;
		// With no ticket and nothing ruled out yet, rule out the links already standing on the train's side.
		Set<String> standing = fresh || ruledOut ? Set.of() : standingLinksOnTrainsSide(server, train, now);
		// Nothing new to rule out, so another plan would be the same one; returning false here
		// stops retries from looping.
		if (!fresh && !ruledOut && standing.isEmpty()) return false;
		Set<String> pairs = new java.util.HashSet<>(standing);
		if (!standing.isEmpty()) Trace.log("rail", "train {} finds no path for '{}' over the links already standing on its railway; ruling them out and trying others", train.name.getString(), regex);
		if (ruledOut) pairs.addAll(before.pairs());
		if (fresh) for (RailRoutes.Hop hop : ticket.hops()) pairs.add(pair(hop.from(), hop.to()));
		if (fresh) TICKETS.remove(train.id);
		if (fresh) Trace.log("rail", "train {} found no path for '{}' after its links were made; ruling out {} and trying again", train.name.getString(), regex, ticket.hops());
		// Keeping the earlier time when only adding to an old rejection stops repeated retries
		// from stretching its window; the set grows for at most REJECTED_TICKS from the first
		// rejection.
		REJECTED.put(train.id, new Rejected(regex, pairs, fresh || !ruledOut ? now : before.at()));
		return request(server, train, regex);
	}
	/**
	 * The railheads each routed train is going to use, with the time it asked. A ticket locks those railheads for
	 * other trains.
	 */
	private static final java.util.Map<UUID, Ticket> TICKETS = new java.util.HashMap<>();

	/** Links a planned route needs that do not stand yet; made on the next tick. */
	private static final List<RailRoutes.Hop> PENDING = new ArrayList<>();

	/**
	 * The sides, read once per game tick. Reading them walks every track graph, so it is not done on every call.
	 */
	private static Sides cachedSides;
	private static long cachedAt = Long.MIN_VALUE;

	/** When each train's owner was last told about its route, so that it is not told every tick. */
	private static final java.util.Map<UUID, Long> TOLD = new java.util.HashMap<>();
	/** When each train held at an unlinked railhead last asked for a route again ({@link #rerouteHeld}). */
	private static final java.util.Map<UUID, Long> REROUTED = new java.util.HashMap<>();
	/**
	 * 40 ticks, two seconds.
	 */
	private static final int REROUTE_TICKS = 40;

	private RailRouting() {}

	/**
	 * Find a route to one of the stations whose name matches, and queue the links it needs. Returns whether a route
	 * was found or the train is waiting for one.
	 *
	 * <p>The route goes through links already made and any that are free to make.
	 */
	static boolean request(MinecraftServer server, Train train, String regex) {
		// Nothing is routed while rail gates are off, or for a missing train or one with no
		// carriages.
		if (!AWConfig.RAIL_GATES.get() || train == null || train.carriages.isEmpty()) return false;
		long now = server.overworld().getGameTime();
		Sides sides = sides(now);
		Integer from = sides.ofTrain(train);
		if (from == null) return false;
		Set<Integer> targets;
		try {
			targets = sides.ofStationsMatching(regex);
		} catch (java.util.regex.PatternSyntaxException e) {
			return false;
		}
		if (targets.isEmpty()) return false;
		RailLaneRegistry lanes = RailLaneRegistry.get(server);
		List<RailRoutes.Head> heads = heads(server, sides, lanes, train.id, now);
		RailRoutes.MayLink may = (first, second) -> mayLink(server, train.owner, first.gate(), second.gate())
			&& !rejected(train.id, regex, first.id(), second.id(), now);
		// The may-link rule also excludes pairs this train has recently had rejected for this
		// destination.
		Optional<List<RailRoutes.Hop>> plan = RailRoutes.plan(from, targets, heads, may);
		// Already on a target's side: nothing to route.
		if (plan.isPresent() && plan.get().isEmpty()) return false;
		if (plan.isEmpty()) {
			/*
			 * Plan again as though no railhead were locked; if that finds a route, the train waits for a locked one, and
			 * its owner is told which gate it waits on.
			 */
			List<RailRoutes.Head> free = new ArrayList<>();
			// Same heads with every lock cleared; the may-link rule stays, so only locking can be
			// what blocks the route.
			for (RailRoutes.Head head : heads) free.add(new RailRoutes.Head(head.id(), head.gate(), head.side(), head.partner(), false));
			Optional<List<RailRoutes.Hop>> later = RailRoutes.plan(from, targets, free, may);
			// An empty plan means the train is already on a target's side, so there is nothing to
			// wait for.
			if (later.isEmpty() || later.get().isEmpty()) return false;
			tellWaiting(server, train, busyGate(server, lanes, heads, later.get()), now);
			return true;
		}
		Set<UUID> ticket = new LinkedHashSet<>();
		List<String> through = new ArrayList<>();
		RiftGateRegistry gates = RiftGateRegistry.get(server);
		for (RailRoutes.Hop hop : plan.get()) {
			ticket.add(hop.from());
			ticket.add(hop.to());
			RailLane one = lanes.get(hop.from());
			RailLane other = lanes.get(hop.to());
			// A hop whose railhead has vanished since planning fails the whole request.
			if (one == null || other == null) return false;
			RiftGate gate = gates.byId(one.gate());
			through.add(gate == null ? "?" : gate.displayName());
			if (!hop.existing()) PENDING.add(hop);
		}
		// The hops are kept so that retry() can rule out exactly these pairs if the route does not
		// get the train there.
		TICKETS.put(train.id, new Ticket(ticket, now, regex, List.copyOf(plan.get())));
		Trace.log("rail", "train {} routed through {} for '{}'", train.name.getString(), through, regex);
		tell(server, train, String.join(", ", through), now);
		return true;
	}

	/**
	 * Ask again for a route to its destination, for a train held at a railhead that has no link to follow. Asked at
	 * most once every {@link #REROUTE_TICKS} per train.
	 */
	static void rerouteHeld(MinecraftServer server, Train train, long now) {
		if (train.navigation == null || train.navigation.destination == null || train.navigation.destination.name == null) return;
		Long last = REROUTED.get(train.id);
		// At most one request per train every REROUTE_TICKS (40 ticks, two seconds).
		if (last != null && now - last < REROUTE_TICKS) return;
		REROUTED.put(train.id, now);
		// Quoted so the station name is matched literally, not as a pattern.
		String regex = java.util.regex.Pattern.quote(train.navigation.destination.name);
		boolean asked = request(server, train, regex);
		Trace.changed("rail-reroute:" + train.id, "rail", "train {} held at an unlinked railhead for '{}': {}", train.name.getString(), train.navigation.destination.name, asked ? "route asked for" : "no route");
	}

	/** The railhead pairs of every standing link with an end on the train's side. */
	private static Set<String> standingLinksOnTrainsSide(MinecraftServer server, Train train, long now) {
		Sides sides = sides(now);
		Integer side = sides.ofTrain(train);
		if (side == null) return Set.of();
		RailLaneRegistry lanes = RailLaneRegistry.get(server);
		Set<String> pairs = new java.util.HashSet<>();
		for (RailLane lane : lanes.all()) {
			RailLane partner = lanes.get(lane.linkedTo());
			if (partner == null) continue;
			if (!side.equals(sides.ofTrack(lane.dimension(), lane.track()))
				&& !side.equals(sides.ofTrack(partner.dimension(), partner.track()))) continue;
			pairs.add(pair(lane.id(), partner.id()));
		}
		return pairs;
	}

	/**
	 * The gate of the first hop, in route order, with a locked end; "?" when none is found.
	 */
	private static String busyGate(MinecraftServer server, RailLaneRegistry lanes, List<RailRoutes.Head> heads,
	                               List<RailRoutes.Hop> route) {
		Set<UUID> locked = new java.util.HashSet<>();
		for (RailRoutes.Head head : heads) if (head.locked()) locked.add(head.id());
		RiftGateRegistry gates = RiftGateRegistry.get(server);
		for (RailRoutes.Hop hop : route) {
			UUID held = locked.contains(hop.from()) ? hop.from()
				: locked.contains(hop.to()) ? hop.to() : null;
			RailLane lane = held == null ? null : lanes.get(held);
			RiftGate gate = lane == null ? null : gates.byId(lane.gate());
			if (gate != null) return gate.displayName();
		}
		return "?";
	}

	private static void tellWaiting(MinecraftServer server, Train train, String gate, long now) {
		Long last = TOLD.get(train.id);
		// && binds tighter than ||: return when told within TELL_AGAIN_TICKS, or when the train
		// has no owner. TOLD is shared with tell(), so each throttles the other.
		if (last != null && now - last < TELL_AGAIN_TICKS || train.owner == null) return;
		TOLD.put(train.id, now);
		ServerPlayer owner = server.getPlayerList().getPlayer(train.owner);
		if (owner != null) owner.displayClientMessage(uk.co.quaronix.aerowarptics.util.AWLang.translate("gate.rail.route_waiting", train.name, gate).component(), false);
	}

	/** The sides, read once and held for the game tick they were read in. */
	private static Sides sides(long now) {
		// Cached by tick number; cachedAt starts at Long.MIN_VALUE so the first call always reads.
		if (cachedSides == null || cachedAt != now) {
			cachedSides = Sides.read();
			cachedAt = now;
		}
		return cachedSides;
	}

	private static void tell(MinecraftServer server, Train train, String through, long now) {
		Long last = TOLD.get(train.id);
		if (last != null && now - last < TELL_AGAIN_TICKS || train.owner == null) return;
		TOLD.put(train.id, now);
		ServerPlayer owner = server.getPlayerList().getPlayer(train.owner);
		if (owner != null) owner.displayClientMessage(uk.co.quaronix.aerowarptics.util.AWLang.translate("gate.rail.routing", train.name, through).component(), false);
	}

	/**
	 * Every non-legacy railhead on a known side, flagged with whether it is locked for the asking train.
	 */
	private static List<RailRoutes.Head> heads(MinecraftServer server, Sides sides, RailLaneRegistry lanes,
	                                           @Nullable UUID asking, long now) {
		List<RailLane> all = new ArrayList<>(lanes.all());
		Set<UUID> locked = lockedRailheads(server, sides, lanes, all, asking, now);
		List<RailRoutes.Head> heads = new ArrayList<>();
		for (RailLane lane : all) {
			// Legacy railheads are never offered to the planner.
			if (lane.state() == RailLaneState.LEGACY) continue;
			Integer side = sides.ofTrack(lane.dimension(), lane.track());
			// Railheads on no known side are left out.
			if (side == null) continue;
			heads.add(new RailRoutes.Head(lane.id(), lane.gate(), side, lane.partner(), locked.contains(lane.id())));
		}
		return heads;
	}

	/**
	 * The railheads the asking train may not use: those on other trains' live tickets, both ends of links a train is
	 * in or waiting on, and both ends of standing links that other trains' journeys need.
	 */
	private static Set<UUID> lockedRailheads(MinecraftServer server, Sides sides, RailLaneRegistry lanes,
	                                         List<RailLane> all, @Nullable UUID asking, long now) {
		Set<UUID> locked = new java.util.HashSet<>();
		for (java.util.Map.Entry<UUID, Ticket> entry : TICKETS.entrySet()) {
			// The asking train's own ticket, expired tickets and trains held for exit do not lock
			// anything.
			if (!entry.getKey().equals(asking) && now - entry.getValue().at() <= TICKET_TICKS
				&& !RailTransit.heldForExit(entry.getKey(), now)) locked.addAll(entry.getValue().railheads());
		}
		// Links already made.
		List<RailRoutes.Join> joins = new ArrayList<>();
		java.util.Map<RailRoutes.Join, RailLane> owners = new java.util.HashMap<>();
		for (RailLane lane : all) {
			RailLane partner = lanes.get(lane.linkedTo());
			if (!lane.ready() || partner == null) continue;
			if (RailTransit.inTransit(lane) || RailTransit.waitedOn(lane)) {
				locked.add(lane.id()); locked.add(partner.id());
			}
			Integer one = sides.ofTrack(lane.dimension(), lane.track());
			Integer other = sides.ofTrack(partner.dimension(), partner.track());
			// A link with an end on no known side joins nothing.
			if (one == null || other == null) continue;
			RailRoutes.Join join = new RailRoutes.Join(one, other);
			joins.add(join);
			owners.put(join, lane);
		}
		// Where the other trains are going.
		List<RailRoutes.Journey> journeys = new ArrayList<>();
		for (Train train : Create.RAILWAYS.trains.values()) {
			if (train.id.equals(asking) || train.navigation == null || train.navigation.destination == null
				|| RailTransit.heldForExit(train.id, now)) continue;
			Integer from = sides.ofTrain(train);
			Integer to = sides.ofStation(train.navigation.destination);
			if (from != null && to != null) journeys.add(new RailRoutes.Journey(from, to));
		}
		for (RailRoutes.Join join : joins) {
			RailLane lane = owners.get(join);
			// Links already locked are skipped; otherwise a standing link is kept for other trains
			// whenever their journeys need it.
			if (lane == null || locked.contains(lane.id()) || !RailRoutes.needed(joins, join, journeys)) continue;
			locked.add(lane.id());
			// Both ends are locked so neither end can be used for a new link.
			locked.add(lane.linkedTo());
		}
		return locked;
	}

	/**
	 * Whether these two gates may be linked for {@code owner}: two different gates, both known and enabled, in one
	 * dimension unless cross-dimension rails are allowed, and both usable by the owner.
	 */
	static boolean mayLink(MinecraftServer server, @Nullable UUID owner, UUID one, UUID other) {
		if (one.equals(other)) return false;
		RiftGateRegistry gates = RiftGateRegistry.get(server);
		RiftGate a = gates.byId(one);
		RiftGate b = gates.byId(other);
		if (a == null || b == null || !a.enabled() || !b.enabled()) return false;
		if (!a.dimension().equals(b.dimension()) && !AWConfig.RAIL_CROSS_DIMENSION.get()) return false;
		WarpNetworkRegistry networks = WarpNetworkRegistry.get(server);
		return usable(a, owner, networks) && usable(b, owner, networks);
	}

	/** Whether {@code owner} may use the gate under its access setting; operators get no special say here. */
	private static boolean usable(RiftGate gate, @Nullable UUID owner, WarpNetworkRegistry networks) {
		boolean isOwner = owner != null && gate.isOwnedBy(owner);
		boolean member = owner != null && networks.isMember(gate.network(), owner);
		// Fixed at false, so operator status never widens access here.
		boolean operator = false;
		return NetworkAccess.permits(gate.access(), gate.access().permitted(), isOwner, operator, member);
	}

	/**
	 * Take down links that are no longer allowed: either gate gone or disabled, or the link crossing dimensions while
	 * that is off. Links with a train in transit are left alone.
	 */
	static void dropForbidden(MinecraftServer server) {
		RailLaneRegistry lanes = RailLaneRegistry.get(server);
		RiftGateRegistry gates = RiftGateRegistry.get(server);
		for (RailLane lane : lanes.all()) {
			// Read afresh, as an unlink earlier in this loop may have changed this lane or its
			// partner.
			RailLane now = lanes.get(lane.id());
			RailLane partner = now == null ? null : lanes.get(now.linkedTo());
			// Links with a train in transit are never taken down here, even when no longer
			// allowed.
			if (now == null || partner == null || RailTransit.inTransit(now)) continue;
			RiftGate a = gates.byId(now.gate());
			RiftGate b = gates.byId(partner.gate());
			boolean allowed = a != null && b != null && a.enabled() && b.enabled()
				&& (a.dimension().equals(b.dimension()) || AWConfig.RAIL_CROSS_DIMENSION.get());
			if (!allowed) {
				Trace.log("rail", "link from railhead {} to {} is no longer allowed; taken down", now.id(), partner.id());
				RailWorks.unlink(server, now);
			}
		}
	}

	/**
	 * Links each idle railhead to the first free railhead of the gate its controller points to, where the link is
	 * allowed.
	 */
	static void idleFallback(MinecraftServer server) {
		if (!AWConfig.RAIL_GATES.get()) return;
		RailLaneRegistry lanes = RailLaneRegistry.get(server);
		for (RailLane lane : lanes.all()) {
			RailLane now = lanes.get(lane.id());
			if (now == null || now.inLink() || now.state() == RailLaneState.LEGACY) continue;
			UUID route = routeOf(server, now.gate());
			// Tried first with no owner, which passes only gates open to anyone, then as the idle
			// gate's own owner.
			if (route == null || (!mayLink(server, null, now.gate(), route) && !mayLinkForOwner(server, now, route))) continue;
			for (RailLane other : lanes.ownedBy(route)) {
				if (other.inLink() || other.state() == RailLaneState.LEGACY || other.id().equals(now.id())) continue;
				// Only one link per idle railhead, to the first free railhead found on the target
				// gate.
				RailWorks.link(server, now, other);
				break;
			}
		}
	}

	private static boolean mayLinkForOwner(MinecraftServer server, RailLane lane, UUID route) {
		RiftGate gate = RiftGateRegistry.get(server).byId(lane.gate());
		return gate != null && mayLink(server, gate.owner(), lane.gate(), route);
	}

	/** The destination the gate's controller is set to, or null when its chunk is not loaded. */
	@Nullable
	private static UUID routeOf(MinecraftServer server, UUID gateId) {
		RiftGate record = RiftGateRegistry.get(server).byId(gateId);
		if (record == null) return null;
		ServerLevel level = server.getLevel(record.dimension());
		// A controller in an unloaded chunk gives no destination and does not load it.
		if (level == null || !level.isLoaded(record.controller())) return null;
		return level.getBlockEntity(record.controller()) instanceof RiftGateBlockEntity gate ? gate.destination() : null;
	}

	/**
	 * Pending links are made before tickets expire, so a route queued this tick is built even if
	 * its ticket then goes.
	 */
	static void tick(MinecraftServer server, long now) {
		if (!PENDING.isEmpty()) {
			RailLaneRegistry lanes = RailLaneRegistry.get(server);
			// Iterates a copy because RailWorks.link runs while the pending list is still held.
			for (RailRoutes.Hop hop : List.copyOf(PENDING)) {
				RailLane one = lanes.get(hop.from());
				RailLane other = lanes.get(hop.to());
				if (one != null && other != null) RailWorks.link(server, one, other);
			}
			PENDING.clear();
			// Whatever was learnt beforehand was learnt with the links not in.
			cachedSides = null;
		}
		// Rejections last REJECTED_TICKS (2400 ticks, two minutes) from when they were first
		// recorded.
		REJECTED.values().removeIf(gone -> now - gone.at() > REJECTED_TICKS);
		TICKETS.entrySet().removeIf(entry -> {
			Train train = Create.RAILWAYS.trains.get(entry.getKey());
			// A ticket goes when its train is gone, after TICKET_TICKS (1200 ticks, a minute at 20
			// a second), or after 20 ticks once the train has a destination.
			return train == null || now - entry.getValue().at() > TICKET_TICKS
				// A train with a destination a second after routing is under way.
				|| (train.navigation != null && train.navigation.destination != null
				&& now - entry.getValue().at() > 20);
		});
		// TOLD entries are dropped after four times TELL_AGAIN_TICKS (2400 ticks); REROUTED after
		// 160.
		TOLD.entrySet().removeIf(entry -> now - entry.getValue() > TELL_AGAIN_TICKS * 4);
		REROUTED.entrySet().removeIf(entry -> now - entry.getValue() > 4 * REROUTE_TICKS);
	}
	/**
	 * Resets all routing state, including the tick cache, so the next sides() call reads the
	 * graphs again.
	 */
	static void clear() {
		REJECTED.clear();
		REROUTED.clear();
		TICKETS.clear();
		TOLD.clear();
		PENDING.clear();
		cachedSides = null;
		cachedAt = Long.MIN_VALUE;
	}

	/** The side a given track lies on, without re-reading the graphs within a tick. */
	@Nullable
	static Integer sideOfTrack(long now, ResourceKey<Level> dimension, BlockPos track) {
		return sides(now).ofTrack(dimension, track);
	}

	/** The side a graph node is on, or null where none is known. */
	@Nullable
	static Integer sideOfNode(long now, TrackNodeLocation node) {
		return sides(now).side.get(node);
	}

	/**
	 * The signal group on the first ordinary edge leaving a node at this track, or null when there is none or it is
	 * the passive group.
	 */
	@Nullable
	static UUID exitSignalBlock(ResourceKey<Level> dimension, BlockPos track) {
		Vec3 at = Vec3.atBottomCenterOf(track);
		for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
			for (TrackNodeLocation location : graph.getNodes()) {
				// NODE_CUTOFF_SQR is 2.25, so nodes within 1.5 blocks of the track's bottom
				// centre.
				if (!location.getDimension().equals(dimension) || location.getLocation().distanceToSqr(at) > NODE_CUTOFF_SQR) continue;
				TrackNode node = graph.locateNode(location);
				Map<TrackNode, TrackEdge> out = node == null ? null : graph.getConnectionsFrom(node);
				if (out == null) continue;
				// Only the first edge that is neither inter-dimensional nor leading into a
				// corridor is looked at; the method returns on it.
				for (Map.Entry<TrackNode, TrackEdge> edge : out.entrySet()) {
					if (edge.getValue().isInterDimensional() || RailCorridor.isCorridor(edge.getKey().getLocation().getDimension()))
						continue;
					EdgeData data = edge.getValue().getEdgeData();
					// With signal boundaries on the edge, the group is taken at its midpoint
					// (0.5).
					UUID group = data.hasSignalBoundaries() ? data.getGroupAtPosition(graph, 0.5) : data.getEffectiveEdgeGroupId(graph);
					return group == null || group.equals(EdgeData.passiveGroup) ? null : group;
				}
			}
		}
		return null;
	}

	/** How near, squared, a position must be to a track node to count as on it. */
	private static final double NODE_CUTOFF_SQR = 1.5 * 1.5;

	/**
	 * Every track node grouped into sides, split wherever corridor track meets ordinary track.
	 */
	private static final class Sides {
		private final java.util.Map<TrackNodeLocation, Integer> side;
		private Sides(java.util.Map<TrackNodeLocation, Integer> side) { this.side = side; }
		static Sides read() {
			List<TrackNodeLocation> nodes = new ArrayList<>();
			java.util.Map<TrackNodeLocation, java.util.Collection<TrackNodeLocation>> around = new java.util.HashMap<>();
			for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
				for (TrackNodeLocation location : graph.getNodes()) {
					nodes.add(location);
					TrackNode node = graph.locateNode(location);
					List<TrackNodeLocation> next = new ArrayList<>();
					if (node != null && graph.getConnectionsFrom(node) != null)
						for (TrackNode other : graph.getConnectionsFrom(node).keySet()) next.add(other.getLocation());
					around.put(location, next);
				}
			}
			return new Sides(RailRoutes.sides(nodes, around::get,
				(one, other) -> RailCorridor.isCorridor(one.getDimension()) != RailCorridor.isCorridor(other.getDimension())));
		}

		/** The side of the nearest node within reach of {@code track} in {@code dimension}. */
		@Nullable Integer ofTrack(ResourceKey<Level> dimension, BlockPos track) {
			return near(dimension, Vec3.atBottomCenterOf(track));
		}

		/**
		 * The side of the edge a station sits on, by either end node; null when the station's first node is missing
		 * or in a corridor.
		 */
		@Nullable Integer ofStation(GlobalStation station) {
			if (station == null || station.edgeLocation == null) return null;
			TrackNodeLocation first = station.edgeLocation.getFirst();
			Integer found = first == null ? null : side.get(first);
			if (found == null && station.edgeLocation.getSecond() != null) found = side.get(station.edgeLocation.getSecond());
			// The first end must be present and outside a corridor even when the side came from
			// the second end.
			if (found == null || first == null || RailCorridor.isCorridor(first.getDimension())) return null;
			return found;
		}

		/** The side of every station in every graph whose name matches. */
		Set<Integer> ofStationsMatching(String regex) {
			Set<Integer> found = new java.util.HashSet<>();
			for (TrackGraph graph : Create.RAILWAYS.trackNetworks.values()) {
				for (GlobalStation station : graph.getPoints(EdgePointType.STATION)) {
					// String.matches needs the whole name to match; a bad pattern throws, and
					// request() treats that as no route.
					if (station.name == null || !station.name.matches(regex)) continue;
					Integer at = ofStation(station);
					if (at != null) found.add(at);
				}
			}
			return found;
		}

		/** The side the leading carriage of {@code train} is on, or null when unknown or in a corridor. */
		@Nullable Integer ofTrain(Train train) {
			if (train.carriages.isEmpty()) return null;
			Carriage first = train.carriages.get(0);
			TravellingPoint point = first.getLeadingPoint();
			// The side is taken from node1 of the leading point of the first carriage.
			if (point == null || point.node1 == null) return null;
			TrackNodeLocation location = point.node1.getLocation();
			// Standing in a corridor counts for nothing.
			if (RailCorridor.isCorridor(location.getDimension())) return null;
			return side.get(location);
		}

		@Nullable
		private Integer near(ResourceKey<Level> dimension, Vec3 at) {
			Integer best = null;
			double bestDistance = NODE_CUTOFF_SQR;
			for (java.util.Map.Entry<TrackNodeLocation, Integer> entry : side.entrySet()) {
				TrackNodeLocation node = entry.getKey();
				if (!node.getDimension().equals(dimension)) continue;
				double distance = node.getLocation().distanceToSqr(at);
				// Starting at the cutoff means only nodes within 1.5 blocks count; with <=, a tie
				// goes to whichever comes later in map order.
				if (distance <= bestDistance) { bestDistance = distance; best = entry.getValue(); }
			}
			return best;
		}
	}
}
