package uk.co.quaronix.aerowarptics.warp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import uk.co.quaronix.aerowarptics.hold.Holds;

/**
 * The ground tickets laid ahead of an arrival: squares of chunks covering a rectangle, kept
 * within one chunk budget.
 */
public final class ArrivalTicket {
    /** How many chunks one set of arrival squares may load at most. */
    private static final int MAX_CHUNKS = 441;

    /** The largest reach of one square round its centre, in chunks. */
    private static final int MAX_REACH = 4;

    /** How long a preload ticket lasts, in ticks. */
    private static final int PRELOAD_LIFESPAN = 100;

    private static final TicketType<ChunkPos> PRELOAD =
            TicketType.create("aerowarptics:arrival", (a, b) -> Long.compare(a.toLong(), b.toLong()), PRELOAD_LIFESPAN);

    private ArrivalTicket() {}

    /**
     * A region ticket of {@code radius} round a chunk. It loads every chunk within the radius
     * and ticks blocks within one chunk less (see {@code HoldRules.blockTicking}).
     */
    public record Square(int chunkX, int chunkZ, int radius) {}

    /** The chunk budget every set of squares is kept within. */
    public static int maxChunks() {
        return MAX_CHUNKS;
    }

    /** Squares that load every chunk of the rectangle (corners inclusive). */
    public static List<Square> tile(int minCX, int minCZ, int maxCX, int maxCZ) {
        return cover(minCX, minCZ, maxCX, maxCZ, 0);
    }

    /** Squares that tick blocks in every chunk of the rectangle (corners inclusive). */
    public static List<Square> tickingTile(int minCX, int minCZ, int maxCX, int maxCZ) {
        // A square ticks blocks one chunk short of its radius, so each is one wider.
        return cover(minCX, minCZ, maxCX, maxCZ, 1);
    }

    private static List<Square> cover(int minCX, int minCZ, int maxCX, int maxCZ, int extra) {
        int lowX = Math.min(minCX, maxCX), highX = Math.max(minCX, maxCX);
        int lowZ = Math.min(minCZ, maxCZ), highZ = Math.max(minCZ, maxCZ);
        // The reach each square needs: half the longer side, rounded up, and no more than the most.
        int side = Math.max(highX - lowX, highZ - lowZ) + 1;
        int reach = Math.min(MAX_REACH, side / 2);
        int step = 2 * reach + 1;
        List<Square> squares = new ArrayList<>();
        for (int x = lowX; x <= highX; x += step) {
            for (int z = lowZ; z <= highZ; z += step) {
                squares.add(new Square(x + reach, z + reach, reach + extra));
            }
        }
        return squares;
    }

    /**
     * The leading squares whose chunks together stay within the budget; the first square that
     * would go past it, and every square after it, is dropped.
     */
    public static List<Square> withinBudget(List<Square> squares, int maxChunks) {
        Set<Long> chunks = new LinkedHashSet<>();
        List<Square> kept = new ArrayList<>();
        for (Square square : squares) {
            Set<Long> more = new LinkedHashSet<>(chunks);
            add(more, square);
            if (more.size() > maxChunks) {
                break;
            }
            chunks = more;
            kept.add(square);
        }
        return kept;
    }

    /** Every chunk the squares load, each once. */
    public static Collection<Long> chunksOf(List<Square> squares) {
        Set<Long> chunks = new LinkedHashSet<>();
        for (Square square : squares) {
            add(chunks, square);
        }
        return chunks;
    }

    private static void add(Set<Long> into, Square square) {
        int r = Math.max(0, square.radius());
        for (int x = square.chunkX() - r; x <= square.chunkX() + r; x++) {
            for (int z = square.chunkZ() - r; z <= square.chunkZ() + r; z++) {
                into.add(ChunkPos.asLong(x, z));
            }
        }
    }

    /** Whether every chunk the squares cover is loaded now. */
    public static boolean loaded(ServerLevel level, List<Square> squares) {
        for (long chunk : chunksOf(squares)) {
            if (!level.getChunkSource().hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) {
                return false;
            }
        }
        return true;
    }

    /** Start loading the squares' ground, each for a short while. */
    public static void preload(ServerLevel level, List<Square> squares) {
        for (Square square : squares) {
            Holds.ground(level, PRELOAD, new ChunkPos(square.chunkX(), square.chunkZ()), square.radius());
        }
    }
}
