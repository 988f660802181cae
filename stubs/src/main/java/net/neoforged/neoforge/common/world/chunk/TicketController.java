// Stand-in for NeoForge: a mod's named source of forced chunks, owned by UUIDs.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidator validator;
    private final Map<UUID, Set<Long>> forced = new HashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id, LoadingValidator validator) {
        this.id = id;
        this.validator = validator;
    }

    public ResourceLocation id() { return id; }
    public LoadingValidator validator() { return validator; }

    /** Adds or removes a forced chunk under an owner; refused (false) while the controller is unregistered. */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException("Ticket controller " + id + " is not registered");
        long chunk = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
        if (add) return forced.computeIfAbsent(owner, o -> new HashSet<>()).add(chunk);
        Set<Long> chunks = forced.get(owner);
        return chunks != null && chunks.remove(chunk);
    }

    public interface LoadingValidator {
        void validateTickets(ServerLevel level, TicketHelper tickets);
    }
}
