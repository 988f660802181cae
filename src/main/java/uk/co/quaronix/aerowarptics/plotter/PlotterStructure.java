/*
 * Gives the plotter's multiblock layout by passing each call unchanged to CradleStructure, so the
 * plotter takes the same shape as the cradle. Offsets, cells, placement and box all come from
 * there, with their arguments and results untouched. Any change to the layout has to be made in
 * CradleStructure, since nothing in this class alters its answers.
 */
package uk.co.quaronix.aerowarptics.plotter;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import uk.co.quaronix.aerowarptics.collapse.CradleStructure;

/**
 * The plotter's multiblock layout, which delegates to {@link CradleStructure}.
 */
public final class PlotterStructure {

    public static final int SIZE = 3;

    private PlotterStructure() {}

    public static List<Vec3i> offsets() {
        return CradleStructure.offsets();
    }

    public static List<BlockPos> cells(BlockPos master) {
        return CradleStructure.cells(master);
    }

    /**
     * The {@code {x, y, z}} place a member's offset names.
     */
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
     * The build heights and the replaceable test go straight to CradleStructure, so the caller
     * chooses what counts as replaceable.
     */
    public static boolean fits(BlockPos master, int minBuildHeight, int maxBuildHeight,
                               Predicate<BlockPos> replaceable) {
        return CradleStructure.fits(master, minBuildHeight, maxBuildHeight, replaceable);
    }

    public static List<BlockPos> around(BlockPos master) {
        return CradleStructure.around(master);
    }

    public static double[] box() {
        return CradleStructure.box();
    }
}
