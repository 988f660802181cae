package uk.co.quaronix.aerowarptics.mixin.rail;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import uk.co.quaronix.aerowarptics.rail.RailGates;

/**
 * Keeps a train a rail gate holds from counting as waiting for chunks, where Create marks it so as it aligns a
 * carriage's entity.
 */
@Mixin(Carriage.DimensionalCarriageEntity.class)
public abstract class DimensionalCarriageEntityMixin {

    /** A train a gate held this tick is waiting on the gate, not on chunks. Only the first write (the mark) is
     * guarded; the later one clears it. */
    @WrapOperation(method = "alignEntity(Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;)V",
            at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, ordinal = 0,
                    target = "Lcom/simibubi/create/content/trains/entity/Train;carriageWaitingForChunks:I"))
    private void aerowarptics$heldIsNotWaiting(Train train, int carriage, Operation<Void> original) {
        if (!RailGates.waitingAtGate(train)) {
            original.call(train, carriage);
        }
    }
}
