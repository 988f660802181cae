package uk.co.quaronix.aerowarptics.lever;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Where on the lever a click lands: hits at or above {@link #HANDLE_HEIGHT} count as
 * the handle, everything below it is the base.
 */
public final class LeverZone {
    /** Local-y a hit must clear to count as the handle. */
    public static final double HANDLE_HEIGHT = 0.75;

    private LeverZone() {
    }

    public static boolean isHandle(BlockPos pos, Vec3 location) {
        // Only height above the block's bottom counts: at y=64 a hit at 64.8 gives 0.8, which is
        // the handle.
        return location.y - pos.getY() >= HANDLE_HEIGHT;
    }
}
