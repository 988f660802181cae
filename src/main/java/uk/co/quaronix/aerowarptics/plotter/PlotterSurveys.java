package uk.co.quaronix.aerowarptics.plotter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundPlotterSurveyPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.ward.WardScans;

/**
 * Answers a plotting interface's ground request.
 *
 * <p>
 * When the ground is loaded the survey goes out at once. Otherwise the area is held through
 * {@link Holds} and the request waits, polled every {@link #POLL_INTERVAL} ticks, until the ground
 * is loaded or {@link #WAIT_TICKS} have passed - then it answers with whatever was measured.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class PlotterSurveys {

	/** How long the survey ticket holds its chunks. */
	private static final int LIFESPAN_TICKS = 1200;

	/** How long a request waits for its ground before answering with whatever was measured. */
	private static final int WAIT_TICKS = 300;

	/** How often the pending requests are looked at. */
	private static final int POLL_INTERVAL = 5;

	/**
	 * The ticket's life of 1200 ticks outlasts the 300-tick wait, so the held chunks stay loaded
	 * until the answer goes out.
	 */
	private static final TicketType<ChunkPos> SURVEY = TicketType.create(
			"aerowarptics:plotter_survey", Comparator.comparingLong(ChunkPos::toLong), LIFESPAN_TICKS);

	/** The requests still waiting for ground, by who asked. At most one per player. */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();

	private record Pending(BlockPos plotter, ServerLevel level, int x, int z, long deadline) {}

	private PlotterSurveys() {}

	/** The survey radius in blocks, from the configured chunk count. */
	public static int radius() {
		// Half a chunk past the configured count: 4 chunks gives 72 blocks. PlotterSurvey.of
		// clamps to 136, which 8 chunks reaches exactly.
		return AWConfig.PLOTTER_SURVEY_CHUNKS.get() * 16 + 8;
	}

	/**
	 * Answers a player's ground request for the plotter at {@code plotter}.
	 *
	 * <p>
	 * With the ground loaded the answer goes out now. With it not loaded the area is held and the
	 * answer waits; if nothing can be held, it goes out now from what is loaded. Asking again
	 * drops the earlier request.
	 */
	public static void request(ServerPlayer player, ServerLevel level, BlockPos plotter, int x, int z) {
		// Asking again replaces the earlier request, so a player never has two answers waiting.
		PENDING.remove(player.getUUID());

		int radius = radius();
		if (PlotterSurvey.ready(level, x, z, radius)) {
			send(level, player, plotter, PlotterSurvey.of(level, x, z, radius));
			return;
		}

		// The hold reaches one chunk past the configured count, since the radius runs 8 blocks
		// beyond it.
		boolean held = Holds.ground(level, SURVEY, new ChunkPos(x >> 4, z >> 4),
				AWConfig.PLOTTER_SURVEY_CHUNKS.get() + 1);
		if (!held) {
			// Nothing could be held: answer from what is loaded.
			send(level, player, plotter, PlotterSurvey.of(level, x, z, radius));
			return;
		}
		// Deadlines use overworld time, the same clock the tick handler reads, whatever level the
		// plotter is in.
		long now = level.getServer().overworld().getGameTime();
		// Stored immutable so the caller's position object cannot shift the stored key later.
		PENDING.put(player.getUUID(), new Pending(plotter.immutable(), level, x, z, now + WAIT_TICKS));
		Trace.log("plotter", "{} is plotting on ({}, {}) at the plotter at {}, which is not loaded - "
				+ "loading {} chunks out for the table", Trace.who(player), x, z, Trace.pos(plotter),
				AWConfig.PLOTTER_SURVEY_CHUNKS.get());
	}

	/** Tables and delivers the reply, and tells the machine the surveyed ground. */
	private static void send(ServerLevel level, ServerPlayer player, BlockPos plotter, PlotterSurvey survey) {
		AWNetwork.sendTo(player, new ClientboundPlotterSurveyPacket(plotter,
				WardScans.table(level, survey, player.getUUID())));
		// The plotter may have been broken or replaced meanwhile; the packet still goes out, but
		// only a live machine is told.
		if (level.getBlockEntity(plotter) instanceof RiftPlotterBlockEntity machine)
			machine.groundSurveyed(survey.centreX(), survey.centreZ(), survey.groundY());
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (PENDING.isEmpty())
			return;
		MinecraftServer server = event.getServer();
		long now = server.overworld().getGameTime();
		// Requests are polled only every POLL_INTERVAL ticks of overworld time.
		if (now % POLL_INTERVAL != 0)
			return;

		int radius = radius();
		Iterator<Map.Entry<UUID, Pending>> entries = PENDING.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<UUID, Pending> entry = entries.next();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			Pending pending = entry.getValue();
			if (player == null) {
				// Removed through the iterator, which is the only safe way to drop an entry
				// mid-walk.
				entries.remove(); // they left - there is nobody to answer
				continue;
			}
			boolean ready = PlotterSurvey.ready(pending.level(), pending.x(), pending.z(), radius);
			// It keeps waiting while the ground is short and time remains; ready ground or a
			// passed deadline both answer now.
			if (!ready && now < pending.deadline())
				continue;
			// Dropped before sending, so this request can never be answered twice.
			entries.remove();
			// Past the deadline the survey covers whatever did load; the rest is unknown.
			PlotterSurvey survey = PlotterSurvey.of(pending.level(), pending.x(), pending.z(), radius);
			if (!ready)
				Trace.log("plotter", "{}'s model of ({}, {}) sent after {}t with {}% of its ground loaded",
						Trace.who(player), pending.x(), pending.z(), WAIT_TICKS,
						Math.round(survey.coverage() * 100f));
			send(pending.level(), player, pending.plotter(), survey);
		}
	}

	/** The requests die with the server. */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static and holds levels, so without this it would outlive the server that
		// filled it.
		PENDING.clear();
	}
}
