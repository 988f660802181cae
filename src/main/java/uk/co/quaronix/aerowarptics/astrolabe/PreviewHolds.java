package uk.co.quaronix.aerowarptics.astrolabe;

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
import uk.co.quaronix.aerowarptics.network.ClientboundAstrolabeChartPacket;
import uk.co.quaronix.aerowarptics.probe.ProbeTicket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.ward.WardScans;

/**
 * Preview-hold bookkeeping for the astrolabe's on-demand surveys: when the chart turns to an anchor whose ground is not loaded,
 * hold the surroundings on a timed ticket so it stays readable while the player looks at it, and once it is ready (or failing to
 * be, after {@link #WAIT_TICKS}) ship the chart rather than leave the contours forever blank.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class PreviewHolds {

    /** How long a preview ticket holds its chunks before lapsing. */
    private static final int LIFESPAN_TICKS = 600;

    /** How long to wait for an unloaded destination before sending the chart as it stands. */
    private static final int WAIT_TICKS = 200;

    private static final int POLL_INTERVAL = 5;

    /** Created with a lifespan, so the ticket lapses on its own after {@code LIFESPAN_TICKS} even if nothing removes it. */
    private static final TicketType<ChunkPos> PREVIEW = TicketType.create("aerowarptics:preview",
            Comparator.comparingLong(ChunkPos::toLong), LIFESPAN_TICKS);

    /**
     * Keyed by player, so each player has at most one queued chart.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private PreviewHolds() {}

    /**
     * Refuses - returning {@code false}, so the chart is sent as it stands - when loading previews is switched off, the
     * destination is already ready, or the ground could not be held. Otherwise it holds the ground around {@code centre} and
     * queues the chart for this player.
     *
     * @return {@code true} when the chart was held and will be sent once ready (or after {@link #WAIT_TICKS}), {@code false} when
     *         it should be sent as it stands.
     */
    public static boolean request(ServerPlayer player, UUID anchorId, ServerLevel level, BlockPos centre) {
        // Any earlier pending chart for this player is dropped first, even when this call then
        // refuses, so only the latest anchor is ever sent.
        PENDING.remove(player.getUUID());
        if (!AWConfig.ASTROLABE_LOADS_PREVIEWS.get() || DestinationSurvey.ready(level, centre, 1.0)) {
            return false;
        }
        boolean held = Holds.ground(level, PREVIEW, new ChunkPos(centre), ProbeTicket.radiusFor(DestinationSurvey.RADIUS));
        if (!held) return false;
        // Overworld game time is used here and in onServerTick, so the deadline and polling share
        // one clock whatever the chart's level.
        long now = level.getServer().overworld().getGameTime();
        // centre is stored as an immutable position because it is read again on later ticks.
        PENDING.put(player.getUUID(), new Pending(anchorId, level, centre.immutable(), now + WAIT_TICKS));
        Trace.log("chart",
                "{} is looking at anchor {} at {} in {}, which is not loaded - loading its surroundings for the chart",
                Trace.who(player), anchorId, Trace.pos(centre), level.dimension().location());
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Readiness is polled only every POLL_INTERVAL ticks, so a chart can go out up to 4 ticks
        // after its deadline, for example at tick 205 for a deadline of 201.
        if (now % POLL_INTERVAL != 0L) return;

        Iterator<Map.Entry<UUID, Pending>> entries = PENDING.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<UUID, Pending> entry = entries.next();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Pending pending = entry.getValue();
            if (player == null) {
                // A player who has left gets nothing, and the preview ticket simply lapses.
                entries.remove();
                continue;
            }
            // 1.0 asks for the whole survey area to be loaded.
            boolean ready = DestinationSurvey.ready(pending.level(), pending.centre(), 1.0);
            if (!ready && now < pending.deadline()) continue;
            // The entry is removed before sending, so each queued chart is sent at most once.
            entries.remove();
            if (!ready) {
                Trace.log("chart", "{}'s chart of anchor {} sent after {}t with its ground only partly loaded",
                        Trace.who(player), pending.anchorId(), WAIT_TICKS);
            }
            AWNetwork.sendTo(player, new ClientboundAstrolabeChartPacket.Preview(
                    pending.anchorId(), WardScans.probe(pending.level(), DestinationSurvey.of(pending.level(), pending.centre()), player.getUUID())));
        }
    }

    /** A pending entry's holds lapse on their own anyway; this just keeps the map from carrying a finished server's leftovers. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    /**
     * deadline is an overworld game time, after which the chart is sent even if unready.
     */
    private record Pending(UUID anchorId, ServerLevel level, BlockPos centre, long deadline) {}
}
