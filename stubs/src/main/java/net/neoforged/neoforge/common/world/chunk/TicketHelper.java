// Stand-in for NeoForge: the tickets a controller had saved, handed to its validator on load.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TicketHelper {
    private final Map<UUID, Set<Long>> entityTickets = new HashMap<>();

    public Map<UUID, Set<Long>> getEntityTickets() { return entityTickets; }

    public void removeAllTickets(UUID owner) { entityTickets.remove(owner); }
}
