// Stand-in for Create: a point (a bogey wheel) riding a track edge, and the listeners asked as it travels.
package com.simibubi.create.content.trains.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    /** Distance travelled from node1 along the edge. */
    public double position;

    /** Picks the way on at the end of an edge, from the ways leaving its far node. */
    public interface ITrackSelector extends BiFunction<TrackGraph, List<Map.Entry<TrackNode, TrackEdge>>, Map.Entry<TrackNode, TrackEdge>> {
    }

    /** Told of an edge point the point passes; true stops the point there. */
    public interface IEdgePointListener extends BiPredicate<Double, TrackEdgePoint> {
    }

    /** Told of each edge the point turns onto, with the distance moved so far. */
    public interface ITurnListener extends BiConsumer<Double, TrackEdge> {
    }

    /** Asked with the edge's two ends before the point goes through a portal; true stops the point there. */
    public interface IPortalListener extends Predicate<Couple<TrackNodeLocation>> {
    }

    public Vec3 getPosition(TrackGraph graph) {
        Vec3 from = node1.getLocation().getLocation();
        Vec3 to = node2.getLocation().getLocation();
        double length = edge == null ? 0 : edge.getLength();
        return length <= 0 ? from : from.lerp(to, Math.min(1, position / length));
    }

    /** Moves along the edge by {@code distance}; at the end of an edge the selector picks the way on, and on an edge
     * into another dimension the portal listener decides: a blocked point stays at the end. Edge points are not walked
     * here, so the signal listener is never asked. Returns the distance actually moved. */
    public double travel(TrackGraph graph, double distance, ITrackSelector trackSelector, IEdgePointListener signalListener,
                         ITurnListener turnListener, IPortalListener portalListener) {
        double length = edge.getLength();
        double moved = Math.min(distance, length - position);
        position += moved;
        if (position < length) return moved;
        List<Map.Entry<TrackNode, TrackEdge>> ways = new ArrayList<>();
        for (var next : graph.getConnectionsFrom(node2).entrySet())
            if (next.getKey() != node1) ways.add(next);
        if (ways.isEmpty()) return moved;
        Map.Entry<TrackNode, TrackEdge> next = trackSelector.apply(graph, ways);
        TrackEdge onward = next.getValue();
        if (onward.isInterDimensional() && portalListener.test(Couple.create(node2.getLocation(), next.getKey().getLocation())))
            return moved;
        node1 = node2;
        node2 = next.getKey();
        edge = onward;
        position = 0;
        turnListener.accept(moved, onward);
        return moved + (distance - moved > 0
                ? travel(graph, distance - moved, trackSelector, signalListener, turnListener, portalListener) : 0);
    }
}
