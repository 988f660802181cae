/*
 * Adds a rifting processing type to Create's fan processing registry under the aerowarptics
 * namespace, active once register hooks the deferred register onto the mod event bus.
 */
package uk.co.quaronix.aerowarptics.registry;

import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.rifting.RiftingType;

public final class AWFanTypes {
    public static final DeferredRegister<FanProcessingType> TYPES =
            DeferredRegister.create(CreateRegistries.FAN_PROCESSING_TYPE, "aerowarptics");

    /**
     * The RiftingType instance is built lazily at registration, so RIFTING.get() fails if called
     * earlier.
     */
    public static final DeferredHolder<FanProcessingType, RiftingType> RIFTING =
            TYPES.register("rifting", RiftingType::new);

    private AWFanTypes() {
    }

    public static void register(IEventBus modEventBus) {
        TYPES.register(modEventBus);
    }
}
