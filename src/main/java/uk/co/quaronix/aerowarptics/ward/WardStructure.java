/*
 * Gives the ward its 3x3 footprint by passing every geometry query (offsets, cells, master lookup,
 * cover test, fit check, surrounding cells, bounding box) straight to CradleStructure, so wards
 * and cradles share one layout.
 */
package uk.co.quaronix.aerowarptics.ward;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import uk.co.quaronix.aerowarptics.collapse.CradleStructure;

/**
 * The ward's 3x3: the cradle's footprint, delegated to {@link CradleStructure}.
 */
public final class WardStructure {

    /**
     * Changing SIZE alone does not change the footprint, since every method below takes its shape
     * from CradleStructure.
     */
    public static final int SIZE = 3;
    public static final double CORE_HEIGHT = 1.625;
    public static final double TOP_HEIGHT = 3.0;

    private WardStructure() {}

    public static List<Vec3i> offsets() {
        return CradleStructure.offsets();
    }

    public static List<BlockPos> cells(BlockPos master) {
        return CradleStructure.cells(master);
    }

    public static int[] placeOf(Vec3i offset) {
        return CradleStructure.placeOf(offset);
    }

    public static BlockPos master(BlockPos part, int x, int y, int z) {
        return CradleStructure.master(part, x, y, z);
    }

    public static boolean covers(BlockPos master, BlockPos pos) {
        return CradleStructure.covers(master, pos);
    }

    /**
     * The build-height bounds and the replaceable test are passed through unchanged;
     * CradleStructure decides what counts as fitting.
     */
    public static boolean fits(BlockPos master, int minBuildHeight, int maxBuildHeight,
                               Predicate<BlockPos> replaceable) {
        return CradleStructure.fits(master, minBuildHeight, maxBuildHeight, replaceable);
    }

    public static java.util.List<BlockPos> around(BlockPos master) {
        return CradleStructure.around(master);
    }

    public static double[] box() {
        return CradleStructure.box();
    }
}
