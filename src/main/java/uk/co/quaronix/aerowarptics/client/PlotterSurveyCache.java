package uk.co.quaronix.aerowarptics.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.client.fx.PlotterHologram;
import uk.co.quaronix.aerowarptics.network.ClientboundPlotterSurveyPacket;

/**
 * The hologram tables that have arrived from the server, one per plotter. A new
 * survey for the same plotter replaces and closes the old table.
 */
@OnlyIn(Dist.CLIENT)
public final class PlotterSurveyCache {

    private static final Map<BlockPos, PlotterHologram> TABLE = new HashMap<>();
    private static int arrivals;

    private PlotterSurveyCache() {}

    static void accept(ClientboundPlotterSurveyPacket packet) {
        // The key is made immutable because a HashMap key must not change once stored. The table
        // it displaces is closed only after it is out of the map.
        PlotterHologram old = TABLE.put(packet.plotter().immutable(),
                PlotterHologram.of(packet.survey()));
        if (old != null) old.close();
        // Replacements are counted as well as first arrivals.
        arrivals++;
    }

    public static @Nullable PlotterHologram table(BlockPos plotter) {
        return TABLE.get(plotter);
    }

    /**
     * How many surveys have arrived so far; a change tells a watcher that a new
     * one has landed.
     */
    public static int arrivals() {
        return arrivals;
    }

    /**
     * The arrival count is left as it is, so it never goes back to an earlier value.
     */
    public static void clear() {
        TABLE.values().forEach(PlotterHologram::close);
        TABLE.clear();
    }
}
