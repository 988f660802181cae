package uk.co.quaronix.aerowarptics.probe;

import net.minecraft.core.BlockPos;

/**
 * Aims a dimension probe: take the player's position, scale it into the other
 * dimension, and step a fixed distance along the bearing. The result is
 * clamped into the destination's bounds.
 */
public final class ProbeAim {

    private ProbeAim() {
    }

    /**
     * Units matter: position is scaled into the other dimension, then the bearing step is added in
     * destination blocks. From x 800 at scale 0.125 with dx 1 and range 64 this gives 100 + 64 =
     * 164.
     */
    public static BlockPos target(double fromX, double fromY, double fromZ,
                                  double scale, ProbeBearing bearing, int range,
                                  double minX, double maxX, double minZ, double maxZ,
                                  int minY, int maxY) {
        int x = floor(fromX * scale + bearing.dx() * range);
        int z = floor(fromZ * scale + bearing.dz() * range);
        // Upper bounds are exclusive: a max of 100.0 or 99.5 both end at block 99.
        return new BlockPos(
                clamp(x, floor(minX), ceil(maxX) - 1),
                clamp(floor(fromY), minY, maxY - 1),
                clamp(z, floor(minZ), ceil(maxZ) - 1));
    }

    // Collapses to the low bound when the range is empty.
    private static int clamp(int value, int low, int high) {
        return high < low ? low : Math.max(low, Math.min(high, value));
    }

    private static int floor(double value) {
        // Saturates at the int range instead of wrapping, so a far-out value still clamps to the
        // nearest edge.
        return (int) Math.max(-0x8000_0000L, Math.min(0x7fff_ffffL, Math.floor(value)));
    }

    private static int ceil(double value) {
        return (int) Math.max(-0x8000_0000L, Math.min(0x7fff_ffffL, Math.ceil(value)));
    }
}
