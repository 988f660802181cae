package uk.co.quaronix.aerowarptics.client;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;

/**
 * What the plotter terminal is showing the player: the plotter it is shown for,
 * the plot and the firing. Only one can be up at a time.
 */
@OnlyIn(Dist.CLIENT)
public final class PlotterPreview {

    private static @Nullable BlockPos plotter;
    private static Plot plot = Plot.NONE;
    private static Firing firing = Firing.DEFAULT;

    private PlotterPreview() {}

    /**
     * Stores an immutable copy of the position, so a mutable one passed in cannot move the preview
     * later.
     */
    public static void show(BlockPos at, Plot shown, Firing fired) {
        plotter = at.immutable();
        plot = shown;
        firing = fired;
    }

    /**
     * Clears only the plotter; plot and firing keep their last values.
     */
    public static void hide() {
        plotter = null;
    }

    public static @Nullable BlockPos plotter() {
        return plotter;
    }

    public static Plot plot() {
        return plot;
    }

    public static Firing firing() {
        return firing;
    }
}
