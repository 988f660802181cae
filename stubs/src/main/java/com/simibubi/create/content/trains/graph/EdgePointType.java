// Stand-in for Create: a kind of point that sits on track edges (stations, signals ...).
package com.simibubi.create.content.trains.graph;

import com.simibubi.create.content.trains.signal.TrackEdgePoint;
import com.simibubi.create.content.trains.station.GlobalStation;

import net.minecraft.resources.ResourceLocation;

public class EdgePointType<T extends TrackEdgePoint> {
    public static final EdgePointType<GlobalStation> STATION = new EdgePointType<>(ResourceLocation.fromNamespaceAndPath("create", "station"));

    private final ResourceLocation id;

    public EdgePointType(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }
}
