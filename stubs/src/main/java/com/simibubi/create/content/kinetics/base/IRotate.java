// Stand-in for Create: a block that turns with a kinetic network.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    enum SpeedLevel {
        NONE(0), SLOW(1), MEDIUM(30), FAST(100);

        private final float least;

        SpeedLevel(float least) { this.least = least; }

        public float getSpeedValue() { return least; }

        public static SpeedLevel of(float speed) {
            speed = Math.abs(speed);
            if (speed >= FAST.least) return FAST;
            if (speed >= MEDIUM.least) return MEDIUM;
            if (speed >= SLOW.least) return SLOW;
            return NONE;
        }
    }

    boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

    default SpeedLevel getMinimumRequiredSpeedLevel() { return SpeedLevel.NONE; }
}
