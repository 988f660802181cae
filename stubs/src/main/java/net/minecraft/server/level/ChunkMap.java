// Stand-in for Minecraft: which players see which chunks (all within the view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) { this.level = level; }

    public List<ServerPlayer> getPlayers(ChunkPos chunk, boolean onlyOnEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players())
            if (p.chunkPosition().getChessboardDistance(chunk) <= host.Network.VIEW_DISTANCE) out.add(p);
        return out;
    }
}
