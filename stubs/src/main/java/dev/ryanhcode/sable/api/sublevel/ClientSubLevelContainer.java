// Stand-in for Sable: a client level's sub-levels, kept in step with the server's (one process).
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public class ClientSubLevelContainer extends SubLevelContainer {
    private static final Map<ClientLevel, ClientSubLevelContainer> CONTAINERS = new IdentityHashMap<>();

    private final ClientLevel level;
    private final Map<UUID, ClientSubLevel> subLevels = new LinkedHashMap<>();

    private ClientSubLevelContainer(ClientLevel level) {
        this.level = level;
    }

    /** The client level's container, brought up to date with the server level of its dimension. */
    @Nullable
    static ClientSubLevelContainer of(ClientLevel level) {
        // This stub reads the sub-levels straight from the server level of the same dimension, so
        // it gives null when no server runs in this process. Sable's client containers also exist
        // on a client joined to a remote server.
        host.Game game = host.Game.current();
        ServerLevel server = game == null || game.server == null ? null : game.server.getLevel(level.dimension());
        if (server == null) return null;
        ClientSubLevelContainer container = CONTAINERS.computeIfAbsent(level, ClientSubLevelContainer::new);
        Map<UUID, ServerSubLevel> live = new LinkedHashMap<>();
        for (ServerSubLevel sub : getContainer(server).getAllSubLevels()) live.put(sub.getUniqueId(), sub);
        container.subLevels.values().removeIf(sub -> {
            if (live.containsKey(sub.getUniqueId())) return false;
            sub.markRemoved();
            return true;
        });
        live.forEach((id, sub) -> container.subLevels.computeIfAbsent(id, k -> new ClientSubLevel(level, id,
                new LevelPlot(level, sub.getPlot().getChunkMin(), sub.getPlot().getChunkMax()))).follow(sub));
        return container;
    }

    @Override
    @Nullable
    public ClientSubLevel getSubLevel(UUID id) { return subLevels.get(id); }

    @Override
    public Collection<ClientSubLevel> getAllSubLevels() { return List.copyOf(subLevels.values()); }

    /** The sub-levels whose bounds meet the box. */
    public List<SubLevel> queryIntersecting(BoundingBox3dc box) {
        List<SubLevel> out = new ArrayList<>();
        for (ClientSubLevel sub : subLevels.values()) {
            if (sub.boundingBox().intersects(box)) out.add(sub);
        }
        return out;
    }
}
