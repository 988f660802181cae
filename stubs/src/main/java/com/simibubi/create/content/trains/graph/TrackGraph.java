// Stand-in for Create: one connected network of track: nodes, the edges between them, and the points on them.
package com.simibubi.create.content.trains.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.minecraft.world.level.LevelAccessor;

public class TrackGraph {
    public UUID id = UUID.randomUUID();
    private final Map<TrackNodeLocation, TrackNode> nodes = new LinkedHashMap<>();
    private final Map<TrackNode, Map<TrackNode, TrackEdge>> connections = new HashMap<>();
    private final Map<EdgePointType<?>, Map<UUID, TrackEdgePoint>> points = new HashMap<>();

    public Set<TrackNodeLocation> getNodes() { return nodes.keySet(); }
    public TrackNode locateNode(TrackNodeLocation location) { return nodes.get(location); }
    public Map<TrackNode, TrackEdge> getConnectionsFrom(TrackNode node) { return connections.get(node); }

    public TrackNode addNode(TrackNodeLocation location) {
        return nodes.computeIfAbsent(location, at -> {
            TrackNode node = new TrackNode(at);
            connections.put(node, new LinkedHashMap<>());
            return node;
        });
    }

    /** Joins two nodes both ways. */
    public void connect(TrackNode one, TrackNode other) {
        // Both edges are straight lines between the two nodes with no curve, unlike Create, where
        // track edges can follow a curved connection.
        connections.get(one).put(other, new TrackEdge(one, other));
        connections.get(other).put(one, new TrackEdge(other, one));
    }

    /** Takes a node out with its edges; the points on those edges are invalidated in the level given. */
    public boolean removeNode(LevelAccessor level, TrackNodeLocation location) {
        TrackNode node = nodes.remove(location);
        if (node == null) return false;
        Map<TrackNode, TrackEdge> out = connections.remove(node);
        for (TrackNode other : out.keySet()) connections.get(other).remove(node);
        for (Map<UUID, TrackEdgePoint> byId : points.values())
            for (TrackEdgePoint point : List.copyOf(byId.values()))
                if (point.edgeLocation != null && (location.equals(point.edgeLocation.getFirst()) || location.equals(point.edgeLocation.getSecond()))) {
                    byId.remove(point.getId());
                    point.invalidate(level);
                }
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> T getPoint(EdgePointType<T> type, UUID id) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        return byId == null ? null : (T) byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends TrackEdgePoint> Collection<T> getPoints(EdgePointType<T> type) {
        Map<UUID, TrackEdgePoint> byId = points.get(type);
        return byId == null ? List.of() : (Collection<T>) new ArrayList<>(byId.values());
    }
}
