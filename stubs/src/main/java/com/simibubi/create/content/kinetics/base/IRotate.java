// Stand-in for Create: a block that turns with a kinetic network.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    /** How fast a block must turn to work. */
    enum SpeedLevel { NONE, SLOW, MEDIUM, FAST }

    boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

    default SpeedLevel getMinimumRequiredSpeedLevel() { return SpeedLevel.NONE; }
}
