// Stand-in for Create: an edge of a track graph between two nodes, with its data (signal groups).
package com.simibubi.create.content.trains.graph;

public class TrackEdge {
    public final TrackNode node1;
    public final TrackNode node2;
    private final EdgeData data = new EdgeData();

    public TrackEdge(TrackNode node1, TrackNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public boolean isInterDimensional() { return !node1.getLocation().dimension.equals(node2.getLocation().dimension); }
    public EdgeData getEdgeData() { return data; }

    /** The length along the edge; an edge between dimensions has none. */
    public double getLength() { return isInterDimensional() ? 0 : node1.getLocation().getLocation().distanceTo(node2.getLocation().getLocation()); }
}
