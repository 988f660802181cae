// Stand-in for Create: one carriage of a train: its two bogey points and where it is present, per dimension.
package com.simibubi.create.content.trains.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Carriage {
    private static final AtomicInteger NET_IDS = new AtomicInteger();

    public Train train;
    public final int id = NET_IDS.incrementAndGet();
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

    /** Moves both points by {@code distance} along the graph, each taking the first way on at a fork; the portal
     * listener handed to each point lets it through a portal (Create's own answer: go through). Returns the distance
     * the trailing point moved. */
    public double travel(Level level, TrackGraph graph, double distance, TravellingPoint toFollowForward,
                         TravellingPoint toFollowBackward, int type) {
        double moved = distance;
        for (TravellingPoint point : List.of(leading, trailing))
            moved = point.travel(graph, moved, (g, ways) -> ways.get(0), (at, passed) -> false, (at, edge) -> {
            }, edge -> false);
        return moved;
    }

    /** The carriage's presence in one dimension. */
    public class DimensionalCarriageEntity {
        public TrackNodeLocation pivot;
        public Vec3 positionAnchor;

        /** Puts the carriage's entity at its anchor; on the server a carriage whose way ahead is not ticking marks
         * the train as waiting for chunks, and stays. */
        public void alignEntity(CarriageContraptionEntity entity) {
            if (positionAnchor == null) return;
            if (!entity.level().isClientSide()) {
                if (!entity.level().isPositionEntityTicking(BlockPos.containing(positionAnchor))) {
                    train.carriageWaitingForChunks = id;
                    return;
                }
                if (train.carriageWaitingForChunks == id) train.carriageWaitingForChunks = -1;
            }
            entity.setPos(positionAnchor);
        }
    }
}
