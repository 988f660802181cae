// Stand-in for Minecraft: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("empty"), new Fluid());
    /**
     * Built with no bucket item, so getBucket gives air; Minecraft's water and lava give their
     * filled buckets.
     */
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("water"), new Fluid());
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace("lava"), new Fluid());

    private Fluids() {
    }
}
