package uk.co.quaronix.aerowarptics.hold;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Comparator;
import java.util.function.LongPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Where airships live in a level: the plot space Sable keeps their blocks in, and the wake
 * chunk that keeps a level with held ships ticking.
 */
public final class AirshipResidency {
    /** The radius of the wake ticket: its centre chunk ticks entities (level 31). */
    private static final int WAKE_RADIUS = 2;

    private static final TicketType<ChunkPos> WAKE =
            TicketType.create("aerowarptics:wake", Comparator.comparingLong(ChunkPos::toLong));

    private AirshipResidency() {}

    /** Tests packed chunk positions for Sable's plot space in this level. */
    public static LongPredicate plotSpace(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Without a container no chunk is plot space.
        return chunk -> container != null && container.inPlotGrid(ChunkPos.getX(chunk), ChunkPos.getZ(chunk));
    }

    /**
     * Move the ticket that keeps the level awake from one chunk to another. Either end may be
     * absent, told by its flag (chunk 0 packs to 0, so the long alone cannot say).
     */
    public static void wake(ServerLevel level, long from, boolean hadFrom, long to, boolean hasTo) {
        if (hasTo) {
            ChunkPos chunk = new ChunkPos(to);
            level.getChunkSource().addRegionTicket(WAKE, chunk, WAKE_RADIUS, chunk, true);
        }
        if (hadFrom) {
            ChunkPos chunk = new ChunkPos(from);
            level.getChunkSource().removeRegionTicket(WAKE, chunk, WAKE_RADIUS, chunk);
        }
        Trace.log("hold", "{} kept awake {}", level.dimension().location(),
                hasTo ? "by chunk " + new ChunkPos(to) : "by nothing now");
    }
}
