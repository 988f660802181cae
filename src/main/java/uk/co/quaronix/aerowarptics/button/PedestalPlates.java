package uk.co.quaronix.aerowarptics.button;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** The pedestal's pad positions. */
public final class PedestalPlates {
    /** Horizontal offset of the pads from the block centre, px. */
    public static final double PLATE_OUT = 5.5;

    /** Height of the upper and lower plate centres above the block floor, px. */
    public static final double UPPER = 10;
    /**
     * 5 px is 0.3125 of a block; the upper pad's 10 px is 0.625.
     */
    public static final double LOWER = 5;

    /** How far the pad face stands out, px. */
    private static final double PROUD = 0.01;

    private PedestalPlates() {}

    /** Centre of the upper or lower pad in block-local unit coordinates,
     * offset towards the side opposite {@code facing}. */
    public static Vec3 centre(Direction facing, boolean upper) {
        Direction back = facing.getOpposite();
        double out = (PLATE_OUT + PROUD) / 16;
        // 5.51 / 16 = 0.344375. For facing NORTH
        // the back is SOUTH (z step +1), so the upper pad sits at (0.5, 0.625, 0.844375).
        return new Vec3(0.5 + back.getStepX() * out, (upper ? UPPER : LOWER) / 16.0,
                0.5 + back.getStepZ() * out);
    }
}
