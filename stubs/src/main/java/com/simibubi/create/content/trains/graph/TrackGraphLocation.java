// Stand-in for Create: a place on a track graph: the graph it is on.
package com.simibubi.create.content.trains.graph;

public class TrackGraphLocation {
    public TrackGraph graph;
}
