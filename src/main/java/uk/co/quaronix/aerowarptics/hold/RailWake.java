package uk.co.quaronix.aerowarptics.hold;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Keeps chunks awake for trains at gates in levels with no players in them, each on a lease
 * that asking again renews.
 */
public final class RailWake {
    /**
     * Tickets restored from disk are all removed on load. The owners are copied first so the
     * ticket map is not changed while it is iterated.
     */
    private static final TicketController CONTROLLER = new TicketController(
            AeroWarptics.id("rail_wake"),
            // Tickets saved from an earlier run are dropped when they are loaded: their
            // leases were not kept.
            (level, tickets) -> List.copyOf(tickets.getEntityTickets().keySet())
                    .forEach(owner -> tickets.removeAllTickets(owner)));

    // The one owner every ticket of this controller is issued under.
    private static final UUID OWNER = UUID.nameUUIDFromBytes("aerowarptics:rail_wake".getBytes(StandardCharsets.UTF_8));

    /** How long a chunk stays kept after it was last asked for, in ticks. */
    public static final int LEASE_TICKS = 200;

    /** Per level, the chunks kept and the game time each one's lease runs out. */
    private static final Map<ResourceKey<Level>, Map<Long, Long>> KEPT = new HashMap<>();

    private RailWake() {}

    /** Registers the ticket controller. */
    public static void onRegisterControllers(RegisterTicketControllersEvent event) {
        event.register(CONTROLLER);
    }

    /**
     * Keep one chunk awake until {@link #LEASE_TICKS} ticks after {@code now}.
     *
     * Only a chunk that is already loaded, in a level with no players, is kept; the ticket is
     * forced only when the chunk was not already kept.
     */
    public static void keep(ServerLevel level, ChunkPos chunk, long now) {
        // A chunk not already loaded is never loaded by this, and a level with players in it is
        // left alone.
        if (!level.players().isEmpty() || !level.hasChunk(chunk.x, chunk.z)) {
            return;
        }
        Map<Long, Long> kept = KEPT.computeIfAbsent(level.dimension(), dimension -> new HashMap<>());
        // Asking again only pushes the lease on. The ticket is forced just once, when the chunk
        // was not kept.
        Long previous = kept.put(chunk.toLong(), now + LEASE_TICKS);
        if (previous == null) {
            // true adds the ticket and the last false asks for the non-ticking kind. tick passes
            // the same false so its removal matches it.
            CONTROLLER.forceChunk(level, OWNER, chunk.x, chunk.z, true, false);
            Trace.log("hold", "{} kept awake at {} for a train at a gate", level.dimension().location(), chunk);
        }
    }

    /** Release every chunk whose lease has run out. */
    public static void tick(MinecraftServer server, long now) {
        for (var entry : KEPT.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            var chunks = entry.getValue().entrySet().iterator();
            while (chunks.hasNext()) {
                var chunk = chunks.next();
                // A lease ending exactly now is released, as HoldRules.lapsed counts it.
                if (chunk.getValue() > now) {
                    continue;
                }
                // Removed through the iterator, the one way to drop an entry mid-iteration.
                chunks.remove();
                // A level the server no longer has still loses its entry, but no ticket call is
                // made.
                if (level != null) {
                    CONTROLLER.forceChunk(
                            level, OWNER, ChunkPos.getX(chunk.getKey()), ChunkPos.getZ(chunk.getKey()), false, false);
                    Trace.log("hold", "{} no longer kept awake at {} for a train", entry.getKey().location(), new ChunkPos(chunk.getKey()));
                }
            }
        }
    }

    /** Forget every kept chunk. */
    public static void clear() {
        // Forgets leases without touching tickets. Any ticket saved with a world is dropped by the
        // controller on the next load.
        KEPT.clear();
    }
}
