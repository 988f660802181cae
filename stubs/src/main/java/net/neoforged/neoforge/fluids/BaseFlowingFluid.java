// Stand-in for NeoForge: a mod fluid built from properties: its type, source and flowing forms, bucket and block.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Properties properties;

    protected BaseFlowingFluid(Properties properties) {
        this.properties = properties;
    }

    public FluidType getFluidType() { return properties.type.get(); }

    @Override public Fluid getSource() { return properties.still.get(); }

    @Override public Fluid getFlowing() { return properties.flowing.get(); }

    @Override public Item getBucket() { return properties.bucket == null ? Items.AIR : properties.bucket.get(); }

    public LiquidBlock getBlock() { return properties.block == null ? null : properties.block.get(); }

    @Override public boolean isSame(Fluid other) { return other == getSource() || other == getFlowing(); }

    /**
     * Empty here; NeoForge's Source answers isSource true and amount 8.
     */
    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) { super(properties); }
    }

    /**
     * Empty here; NeoForge's Flowing reads its amount from the LEVEL state property.
     */
    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) { super(properties); }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> type;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends Item> bucket;
        private Supplier<? extends LiquidBlock> block;

        public Properties(Supplier<? extends FluidType> type, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.type = type;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties bucket(Supplier<? extends Item> bucket) { this.bucket = bucket; return this; }

        public Properties block(Supplier<? extends LiquidBlock> block) { this.block = block; return this; }
    }
}
