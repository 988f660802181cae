// Stand-in for Minecraft: a level's chunks (every chunk is there) and its tickets.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    public final ChunkMap chunkMap;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    /**
     * Builds a fresh chunk on every call and never gives null, whereas the game returns null for a
     * chunk that is not loaded.
     */
    public LevelChunk getChunkNow(int x, int z) { return new LevelChunk(level, new ChunkPos(x, z)); }
    public LevelChunk getChunk(int x, int z, boolean load) { return getChunkNow(x, z); }
    public boolean hasChunk(int x, int z) { return true; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.add(new Ticket(type, pos, radius, value, level.getGameTime()));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        addRegionTicket(type, pos, radius, value);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.removeIf(t -> t.type == type && t.pos.equals(pos) && t.radius == radius && java.util.Objects.equals(t.value, value));
    }

    /**
     * Records nothing and always returns true.
     */
    public boolean updateChunkForced(ChunkPos pos, boolean add) { return true; }

    /** The tickets that have not timed out, for the host and tests. */
    public List<Ticket> tickets() {
        tickets.removeIf(t -> t.type.timeout() > 0 && level.getGameTime() - t.since >= t.type.timeout());
        return List.copyOf(tickets);
    }

    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value, long since) {
    }
}
