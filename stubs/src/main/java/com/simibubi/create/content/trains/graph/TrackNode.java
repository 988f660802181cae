// Stand-in for Create: a node of a track graph.
package com.simibubi.create.content.trains.graph;

public class TrackNode {
    private final TrackNodeLocation location;

    public TrackNode(TrackNodeLocation location) { this.location = location; }

    public TrackNodeLocation getLocation() { return location; }
}
