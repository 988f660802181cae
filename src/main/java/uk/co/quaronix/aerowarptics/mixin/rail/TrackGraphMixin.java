package uk.co.quaronix.aerowarptics.mixin.rail;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.signal.TrackEdgePoint;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import uk.co.quaronix.aerowarptics.rail.RailPoints;

/**
 * {@code removeNode} invalidates every edge point it loses with the same {@link LevelAccessor}; this
 * passes the level chosen for the point and removed node instead.
 */
@Mixin(TrackGraph.class)
public abstract class TrackGraphMixin {

    /**
     * Each edge point that removeNode drops is invalidated in the level RailPoints.levelFor picks.
     * It picks from the incoming level, the point and the removed node's location, instead of
     * always using the single level removeNode received.
     */
    @WrapOperation(method = "removeNode", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/signal/TrackEdgePoint;invalidate(Lnet/minecraft/world/level/LevelAccessor;)V"))
    private void aerowarptics$invalidateInItsOwnWorld(TrackEdgePoint point, LevelAccessor level,
            Operation<Void> original, @Local(argsOnly = true) TrackNodeLocation removed) {
        original.call(point, RailPoints.levelFor(level, point, removed));
    }
}
