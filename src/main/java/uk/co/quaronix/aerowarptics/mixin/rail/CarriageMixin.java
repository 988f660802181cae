package uk.co.quaronix.aerowarptics.mixin.rail;

import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import uk.co.quaronix.aerowarptics.rail.RailGates;

/**
 * Lets a rail gate hold a carriage at the edge into its corridor: the portal listener Create hands each of the
 * carriage's points as it travels is wrapped so the gates are asked first. The train held there is kept from counting
 * as waiting for chunks by {@link DimensionalCarriageEntityMixin}.
 */
@Mixin(Carriage.class)
public abstract class CarriageMixin {

    /** The gates are asked before Create's own portal listener (the last argument of each point's travel). */
    @ModifyArg(method = "travel(Lnet/minecraft/world/level/Level;Lcom/simibubi/create/content/trains/graph/TrackGraph;"
            + "DLcom/simibubi/create/content/trains/entity/TravellingPoint;"
            + "Lcom/simibubi/create/content/trains/entity/TravellingPoint;I)D",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/entity/TravellingPoint;travel("
                    + "Lcom/simibubi/create/content/trains/graph/TrackGraph;D"
                    + "Lcom/simibubi/create/content/trains/entity/TravellingPoint$ITrackSelector;"
                    + "Lcom/simibubi/create/content/trains/entity/TravellingPoint$IEdgePointListener;"
                    + "Lcom/simibubi/create/content/trains/entity/TravellingPoint$ITurnListener;"
                    + "Lcom/simibubi/create/content/trains/entity/TravellingPoint$IPortalListener;)D"),
            index = 5)
    private TravellingPoint.IPortalListener aerowarptics$askTheGatesFirst(TravellingPoint.IPortalListener original) {
        return RailGates.portalListener((Carriage) (Object) this, original);
    }
}
