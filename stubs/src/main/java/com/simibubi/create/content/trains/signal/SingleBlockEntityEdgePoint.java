// Stand-in for Create: an edge point owned by one block entity, in one dimension.
package com.simibubi.create.content.trains.signal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class SingleBlockEntityEdgePoint extends TrackEdgePoint {
    public ResourceKey<Level> blockEntityDimension;

    public ResourceKey<Level> getBlockEntityDimension() { return blockEntityDimension; }
}
