// Stand-in for Create: a point (a bogey wheel) riding a track edge, and the listener asked before it crosses a portal.
package com.simibubi.create.content.trains.entity;

import java.util.function.Predicate;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.phys.Vec3;

public class TravellingPoint {
    public TrackNode node1;
    public TrackNode node2;
    public TrackEdge edge;
    /** Distance travelled from node1 along the edge. */
    public double position;

    /** Asked with the edge's two ends before the point goes through a portal; true stops the point there. */
    public interface IPortalListener extends Predicate<Couple<TrackNodeLocation>> {
    }

    public Vec3 getPosition(TrackGraph graph) {
        Vec3 from = node1.getLocation().getLocation();
        Vec3 to = node2.getLocation().getLocation();
        double length = edge == null ? 0 : edge.getLength();
        return length <= 0 ? from : from.lerp(to, Math.min(1, position / length));
    }

    /** Moves along the edge by {@code distance}; at the end of an edge into another dimension the portal listener
     * decides, and a blocked point stays at the end. Returns the distance actually moved. */
    public double travel(TrackGraph graph, double distance, IPortalListener portalListener) {
        double length = edge.getLength();
        double moved = Math.min(distance, length - position);
        position += moved;
        if (position < length) return moved;
        // At the edge's end: go on over the next edge leaving node2, if there is one.
        for (var next : graph.getConnectionsFrom(node2).entrySet()) {
            if (next.getKey() == node1) continue;
            TrackEdge onward = next.getValue();
            if (onward.isInterDimensional() && portalListener.test(Couple.create(node2.getLocation(), next.getKey().getLocation())))
                return moved;
            node1 = node2;
            node2 = next.getKey();
            edge = onward;
            position = 0;
            return moved + (distance - moved > 0 ? travel(graph, distance - moved, portalListener) : 0);
        }
        return moved;
    }
}
