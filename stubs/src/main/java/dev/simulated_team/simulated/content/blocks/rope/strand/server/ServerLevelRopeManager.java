// Stand-in for Simulated: the ropes of a server level.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelRopeManager {
    private static final Map<ServerLevel, ServerLevelRopeManager> MANAGERS = new IdentityHashMap<>();

    private final List<ServerRopeStrand> strands = new ArrayList<>();

    public static ServerLevelRopeManager getOrCreate(ServerLevel level) {
        return MANAGERS.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public List<ServerRopeStrand> getAllStrands() { return List.copyOf(strands); }
}
