// Stand-in for Minecraft: a kind of fluid.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;

public class Fluid {
    /**
     * One fixed state per fluid; Minecraft's fluids have a state for each property value, such as
     * each flowing level.
     */
    private final FluidState defaultState = new FluidState(this, 8, true);
    private final Item bucket;

    public Fluid() { this(null); }

    public Fluid(Item bucket) { this.bucket = bucket; }

    public FluidState defaultFluidState() { return defaultState; }
    public boolean isSame(Fluid other) { return other == this; }
    public Item getBucket() { return bucket == null ? net.minecraft.world.item.Items.AIR : bucket; }

    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this);
        return "Fluid{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
