// Stand-in for Create: where on a block a value box (a setting slot) sits.
package com.simibubi.create.foundation.blockEntity.behaviour;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class ValueBoxTransform {
    /** The slot's centre, in block-local coordinates (0..1). */
    public abstract Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state);

    public float getScale() { return 0.5f; }

    /** Turns the drawn box to face the way the slot does. */
    public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {
    }

    /** One of a pair of slots. */
    public abstract static class Dual extends ValueBoxTransform {
        private final boolean first;

        protected Dual(boolean first) { this.first = first; }

        public boolean isFirst() { return first; }

        public static Pair<ValueBoxTransform, ValueBoxTransform> makeSlots(Function<Boolean, ? extends Dual> factory) {
            return Pair.of(factory.apply(true), factory.apply(false));
        }
    }
}
