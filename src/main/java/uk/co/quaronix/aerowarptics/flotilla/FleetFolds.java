package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket;
import uk.co.quaronix.aerowarptics.registry.AWSounds;

/**
 * Each ship's part in a fleet fold, recorded in the registry's fold log, with the cues that
 * follow from it.
 */
public final class FleetFolds {
	private FleetFolds() {}

	/**
	 * This ship arrived through the fold.
	 *
	 * <p>Its crew and coupler position are recorded as an arrival; the resulting outcome is
	 * announced.
	 */
	public static void arrived(ServerLevel level, FoldOrder order,
							   @Nullable RiftCouplerBlockEntity coupler, Airship ship, boolean committedLate) {
		// Crew is stored as ids, and players are looked up again when announced. Anyone offline by
		// then is skipped.
		List<UUID> crew = new ArrayList<>();
		for (ServerPlayer player : ship.vesselCrew()) {
			crew.add(player.getUUID());
		}
		// An arrival without a coupler is logged at the origin position.
		BlockPos at = coupler == null ? BlockPos.ZERO : coupler.getBlockPos();

		FoldLog.Outcome outcome = FlotillaRegistry.get(level).folds().arrived(
				order.fold(), new FoldLog.Arrival(order.coupler(), level.dimension(), at, crew, committedLate));
		// Announced before the shaken-loose cue, so the assembled and echo cues reach crews first.
		announce(level.getServer(), outcome);

		// A straggler's own crew learns it was shaken loose.
		if (outcome.straggler() != null) {
			FleetCues.shakenLoose(level, ship);
		}
	}

	/**
	 * This ship's fold failed.
	 */
	public static void failed(ServerLevel level, FoldOrder order) {
		announce(level.getServer(), FlotillaRegistry.get(level).folds().failed(order.fold(), order.coupler()));
	}

	/**
	 * Whether this ship is the first in its fold to claim a shared cue.
	 */
	public static boolean firstTo(ServerLevel level, FoldOrder order, FoldLog.SharedCue cue) {
		return FlotillaRegistry.get(level).folds().firstTo(order.fold(), cue);
	}

	/**
	 * This ship crossed the fold's entry.
	 */
	public static boolean throughEntry(ServerLevel level, FoldOrder order) {
		return FlotillaRegistry.get(level).folds().throughEntry(order.fold(), order.coupler());
	}

	/**
	 * This ship left the fold's exit.
	 */
	public static boolean outOfExit(ServerLevel level, FoldOrder order) {
		return FlotillaRegistry.get(level).folds().outOfExit(order.fold(), order.coupler());
	}

	/**
	 * This ship leaves the fold.
	 */
	public static FoldLog.Closing leave(ServerLevel level, FoldOrder order) {
		return FlotillaRegistry.get(level).folds().leave(order.fold(), order.coupler());
	}

	private static void announce(MinecraftServer server, FoldLog.Outcome outcome) {
		FoldLog.Fold assembled = outcome.assembledNow();
		if (assembled != null) {
			// Every arrival's coupler gets the bell, and the wake echo when stragglers are due.
			boolean stragglers = assembled.stragglersDue();
			for (FoldLog.Arrival arrival : assembled.arrivals()) {
				ServerLevel level = server.getLevel(arrival.dimension());
				// Sounds play only where the dimension and the coupler's chunk are loaded. Crew
				// cues below are sent either way.
				if (level != null && level.isLoaded(arrival.couplerPos())) {
					// A coupler aboard an airship sounds where its ship carries it in the world.
					Airship ship = Airship.containing(level, arrival.couplerPos());
					Vec3 at = Vec3.atCenterOf(arrival.couplerPos());
					if (ship != null) at = ship.toWorld(at);
					level.playSound(null, at.x, at.y, at.z, AWSounds.FLOTILLA_BELL.get(),
							SoundSource.BLOCKS, 2.0f, 1.0f);
					if (stragglers) {
						level.playSound(null, at.x, at.y, at.z, AWSounds.WAKE_ECHO.get(),
								SoundSource.BLOCKS, 2.0f, 0.9f);
					}
				}
				// Each arrival's crew gets the assembled cue, and the echo cue when stragglers are due.
				for (ServerPlayer player : players(server, arrival)) {
					AWNetwork.sendTo(player, new ClientboundFlotillaCuePacket(
							ClientboundFlotillaCuePacket.Cue.ASSEMBLED, 0, !stragglers));
					if (stragglers) {
						AWNetwork.sendTo(player, new ClientboundFlotillaCuePacket(
								ClientboundFlotillaCuePacket.Cue.ECHO_INBOUND, 0, false));
					}
				}
			}
		}

		FoldLog.Fold finished = outcome.finishedNow();
		if (finished == null) {
			return;
		}

		// A fold of a single ship earns nothing.
		if (finished.ships() >= 2) {
			// Only crew online now are credited. Offline members of the arrivals get nothing.
			List<ServerPlayer> crews = new ArrayList<>();
			for (FoldLog.Arrival arrival : finished.arrivals()) {
				crews.addAll(players(server, arrival));
			}
			AWCriteria.flotillaFolded(crews,
					finished.ships(), finished.fleetInBeing(), finished.nobodyLeftBehind());
		}
	}

	private static List<ServerPlayer> players(MinecraftServer server, FoldLog.Arrival arrival) {
		List<ServerPlayer> out = new ArrayList<>();
		for (UUID id : arrival.crew()) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player != null) {
				out.add(player);
			}
		}
		return out;
	}
}
