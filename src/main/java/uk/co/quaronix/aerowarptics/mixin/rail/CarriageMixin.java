package uk.co.quaronix.aerowarptics.mixin.rail;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import uk.co.quaronix.aerowarptics.rail.RailGates;

/**
 * Lets a rail gate hold a carriage at the edge into its corridor, and keeps a train held there from
 * counting as waiting for chunks.
 */
@Mixin(Carriage.class)
public abstract class CarriageMixin {

    /** The gates are asked before Create's own portal listener. */
    @ModifyReturnValue(method = "portalListener", at = @At("RETURN"))
    private TravellingPoint.IPortalListener aerowarptics$askTheGatesFirst(TravellingPoint.IPortalListener original) {
        return RailGates.portalListener((Carriage) (Object) this, original);
    }

    /** A train a gate held this tick is waiting on the gate, not on chunks. */
    @WrapOperation(method = "travel", at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD,
            target = "Lcom/simibubi/create/content/trains/entity/Train;carriageWaitingForChunks:I"))
    private void aerowarptics$heldIsNotWaiting(Train train, int carriage, Operation<Void> original) {
        if (!RailGates.waitingAtGate(train)) {
            original.call(train, carriage);
        }
    }
}
