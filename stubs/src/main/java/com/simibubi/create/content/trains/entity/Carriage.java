// Stand-in for Create: one carriage of a train: its two bogey points and where it is present, per dimension.
package com.simibubi.create.content.trains.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Carriage {
    public Train train;
    public int bogeySpacing;
    private final TravellingPoint leading = new TravellingPoint();
    private final TravellingPoint trailing = new TravellingPoint();
    private final Map<ResourceKey<Level>, DimensionalCarriageEntity> entities = new LinkedHashMap<>();

    public Carriage(Train train, int bogeySpacing) {
        this.train = train;
        this.bogeySpacing = bogeySpacing;
    }

    public TravellingPoint getLeadingPoint() { return leading; }
    public TravellingPoint getTrailingPoint() { return trailing; }

    public DimensionalCarriageEntity getDimensionalIfPresent(ResourceKey<Level> dimension) { return entities.get(dimension); }
    public Set<ResourceKey<Level>> getPresentDimensions() { return entities.keySet(); }

    /** Moves both points by {@code distance} along the train's graph; the carriage's own portal listener lets a
     * point through a portal. Returns the distance the leading point moved. */
    public double travel(double distance) {
        TravellingPoint.IPortalListener portals = portalListener();
        double moved = leading.travel(train.graph, distance, portals);
        trailing.travel(train.graph, moved, portals);
        // Stopped short of where it was going: the far side of a portal is not there yet.
        if (moved < distance) train.carriageWaitingForChunks = train.carriages.indexOf(this);
        return moved;
    }

    /** Create's own answer at a portal: go through. */
    protected TravellingPoint.IPortalListener portalListener() {
        return edge -> false;
    }

    /** The carriage's presence in one dimension. */
    public class DimensionalCarriageEntity {
        public TrackNodeLocation pivot;
        public Vec3 positionAnchor;
    }
}
