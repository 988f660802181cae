// Stand-in for Create: what an edge carries: the signal group it belongs to (the passive group when unsignalled).
package com.simibubi.create.content.trains.graph;

import java.util.UUID;

public class EdgeData {
    public static final UUID passiveGroup = new UUID(1984L, 1984L);

    /** No signal stands here, so the whole edge is in the passive group. */
    public boolean hasSignalBoundaries() { return false; }
    public UUID getGroupAtPosition(TrackGraph graph, double position) { return passiveGroup; }
    public UUID getEffectiveEdgeGroupId(TrackGraph graph) { return passiveGroup; }
}
