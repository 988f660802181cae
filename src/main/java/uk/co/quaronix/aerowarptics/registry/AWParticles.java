/*
 * Registers the mod's two particle types through one deferred register under the "aerowarptics"
 * namespace. The holders resolve only after register has attached that register to the mod event
 * bus and registration has run.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AWParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "aerowarptics");

    /**
     * Passing false leaves the client's particle limiter in force for this type and for
     * WARP_STREAK below.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> RIFT_SPARK =
            PARTICLES.register("rift_spark", () -> new SimpleParticleType(false));
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> WARP_STREAK =
            PARTICLES.register("warp_streak", () -> new SimpleParticleType(false));

    private AWParticles() {
    }

    public static void register(IEventBus modBus) {
        PARTICLES.register(modBus);
    }
}
