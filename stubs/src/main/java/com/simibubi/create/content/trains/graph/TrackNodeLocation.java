// Stand-in for Create: where a track graph node is: a point in one dimension.
package com.simibubi.create.content.trains.graph;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackNodeLocation {
    public ResourceKey<Level> dimension;
    private final Vec3 location;

    public TrackNodeLocation(Vec3 location, ResourceKey<Level> dimension) {
        this.location = location;
        this.dimension = dimension;
    }

    public Vec3 getLocation() { return location; }
    public ResourceKey<Level> getDimension() { return dimension; }

    /**
     * This stub counts locations as equal only when the doubles match exactly, unlike Create,
     * which snaps node coordinates to a half-block grid.
     */
    @Override public boolean equals(Object o) {
        return o instanceof TrackNodeLocation other && other.location.equals(location) && other.dimension.equals(dimension);
    }
    @Override public int hashCode() { return location.hashCode() * 31 + dimension.hashCode(); }
    @Override public String toString() { return dimension.location() + " " + location; }
}
