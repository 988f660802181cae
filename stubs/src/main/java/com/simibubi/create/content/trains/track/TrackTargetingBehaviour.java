// Stand-in for Create: the behaviour of a block entity that puts an edge point (station, signal ...) on nearby track.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

public class TrackTargetingBehaviour<T extends TrackEdgePoint> extends BlockEntityBehaviour {
    public static final BehaviourType<TrackTargetingBehaviour<?>> TYPE = new BehaviourType<>("Track Target");

    private T edgePoint;
    private TrackGraphLocation location;

    public TrackTargetingBehaviour(SmartBlockEntity be, T edgePoint, TrackGraphLocation location) {
        super(be);
        this.edgePoint = edgePoint;
        this.location = location;
    }

    public T getEdgePoint() { return edgePoint; }
    /**
     * Gives back the fixed location passed to the constructor, where Create works it out from the
     * targeted track and the graph.
     */
    public TrackGraphLocation determineGraphLocation() { return location; }

    @Override public BehaviourType<?> getType() { return TYPE; }
}
