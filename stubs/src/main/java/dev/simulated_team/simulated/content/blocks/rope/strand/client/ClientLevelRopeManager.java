// Stand-in for Simulated: the ropes of a client level.
package dev.simulated_team.simulated.content.blocks.rope.strand.client;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;

public class ClientLevelRopeManager {
    private static final Map<ClientLevel, ClientLevelRopeManager> MANAGERS = new IdentityHashMap<>();

    private final List<ClientRopeStrand> strands = new ArrayList<>();

    public static ClientLevelRopeManager getOrCreate(ClientLevel level) {
        return MANAGERS.computeIfAbsent(level, l -> new ClientLevelRopeManager());
    }

    public List<ClientRopeStrand> getAllStrands() { return List.copyOf(strands); }
}
