/*
 * Declares the mod's rift pearl entity type in a deferred register for the aerowarptics namespace,
 * which becomes live once register attaches it to the mod event bus.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.pearl.RiftPearlEntity;

public final class AWEntities {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "aerowarptics");

    /**
     * A 0.25 by 0.25 block MISC entity, tracked by clients within 4 chunks and updated every 10
     * ticks; the supplier runs only during registration.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RiftPearlEntity>> RIFT_PEARL = ENTITIES.register("rift_pearl",
            () -> EntityType.Builder.<RiftPearlEntity>of(RiftPearlEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F)
                    .clientTrackingRange(4)
                    .updateInterval(10)
                    .build(AeroWarptics.id("rift_pearl").toString()));

    private AWEntities() {
    }

    /**
     * Call during mod construction, before registry events fire, or RIFT_PEARL never binds.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
