// Stand-in for Catnip: angles of directions, in degrees.
package net.createmod.catnip.math;

import net.minecraft.core.Direction;

public final class AngleHelper {
    private AngleHelper() {
    }

    /** The yaw, in degrees, that turns something facing south to face this way. */
    public static float horizontalAngle(Direction facing) {
        return facing.getAxis().isVertical() ? 0 : facing.toYRot();
    }
}
