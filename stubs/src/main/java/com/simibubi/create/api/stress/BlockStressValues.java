// Stand-in for Create: the stress each block puts on (or adds to) a kinetic network, per rpm.
package com.simibubi.create.api.stress;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

import net.minecraft.world.level.block.Block;

public final class BlockStressValues {
    public static final Registry IMPACTS = new Registry();
    public static final Registry CAPACITIES = new Registry();

    private BlockStressValues() {
    }

    public static double getImpact(Block block) { return IMPACTS.get(block); }

    public static double getCapacity(Block block) { return CAPACITIES.get(block); }

    /**
     * Create uses SimpleRegistry here, which also takes providers; this stub is only a per-block
     * map.
     */
    public static final class Registry {
        private final Map<Block, DoubleSupplier> values = new HashMap<>();

        public void register(Block block, DoubleSupplier value) { values.put(block, value); }

        public double get(Block block) {
            DoubleSupplier s = values.get(block);
            return s == null ? 0 : s.getAsDouble();
        }
    }
}
