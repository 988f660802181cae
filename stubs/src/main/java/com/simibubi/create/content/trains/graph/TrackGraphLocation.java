// Stand-in for Create: a place on a track graph: the graph and the edge's two ends.
package com.simibubi.create.content.trains.graph;

import net.createmod.catnip.data.Couple;

public class TrackGraphLocation {
    public TrackGraph graph;
    public Couple<TrackNodeLocation> edge;
    public double position;
}
