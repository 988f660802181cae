// Stand-in for Sable: a sub-level on the server side, with the players tracking it.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final ServerLevelPlot plot;
    private final Collection<UUID> tracking = new LinkedHashSet<>();

    public ServerSubLevel(ServerLevel level, UUID id, ServerLevelPlot plot) {
        super(id);
        this.level = level;
        this.plot = plot;
    }

    @Override public ServerLevel getLevel() { return level; }
    @Override public ServerLevelPlot getPlot() { return plot; }

    /** The players this sub-level is sent to (mutable, as Sable's own list is). */
    public Collection<UUID> getTrackingPlayers() { return tracking; }

    /** Marks it gone; its container calls this. */
    public void markRemoved() { removed = true; }
}
