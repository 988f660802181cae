package uk.co.quaronix.aerowarptics.mixin.rail;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.simibubi.create.content.trains.entity.TrainStatus;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.DestinationInstruction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import uk.co.quaronix.aerowarptics.rail.RailGates;

/**
 * When a destination instruction fails to navigate, try routing the train through gates first; if that is
 * not possible, the train fails as usual.
 */
@Mixin(DestinationInstruction.class)
public abstract class DestinationInstructionMixin {

    /**
     * If routeThroughGates succeeds, the no-target failure is never reported and the train travels
     * through gates instead.
     */
    @WrapOperation(method = "start", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/TrainStatus;failedNavigationNoTarget(Ljava/lang/String;)V"))
    private void aerowarptics$throughTheGates(TrainStatus status, String filter,
            Operation<Void> original, @Local(argsOnly = true) ScheduleRuntime runtime) {
        // The gate lookup uses the instruction's regex filter, not the filter string passed to the
        // status.
        String destination = ((DestinationInstruction) (Object) this).getFilterForRegex();
        if (!RailGates.routeThroughGates(runtime.train, destination)) {
            // There is no gate to take, so fail as usual.
            original.call(status, filter);
        }
    }

    /**
     * When navigation fails otherwise, retryThroughGates gets a chance first. The usual failure is
     * reported only if it returns false.
     */
    @WrapOperation(method = "start", at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/TrainStatus;failedNavigation()V"))
    private void aerowarptics$tryOtherGates(TrainStatus status, Operation<Void> original,
            @Local(argsOnly = true) ScheduleRuntime runtime) {
        String destination = ((DestinationInstruction) (Object) this).getFilterForRegex();
        if (!RailGates.retryThroughGates(runtime.train, destination)) {
            // No further gate to try, so give up as usual.
            original.call(status);
        }
    }
}
