// Stand-in for Create: a point on a track edge (a station, a signal ...), owned by a block entity beside the track.
package com.simibubi.create.content.trains.signal;

import java.util.UUID;

import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.level.LevelAccessor;

public abstract class TrackEdgePoint {
    public UUID id = UUID.randomUUID();
    public Couple<TrackNodeLocation> edgeLocation;
    private EdgePointType<?> type;

    public UUID getId() { return id; }
    public EdgePointType<?> getType() { return type; }
    public void setType(EdgePointType<?> type) { this.type = type; }

    /** The point has lost its place on the graph; its block entity will put it back. */
    public void invalidate(LevelAccessor level) {
        edgeLocation = null;
    }
}
