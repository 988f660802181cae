package uk.co.quaronix.aerowarptics.client;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.collapse.CradlePanel;

/** The cradle panel last reported by the server. */
@OnlyIn(Dist.CLIENT)
public final class CradlePanels {

    /**
     * Only one panel is kept, so a report for another cradle makes of() return null for the
     * earlier one.
     */
    @Nullable
    private static CradlePanel latest;

    private CradlePanels() {}

    static void accept(CradlePanel panel) {
        latest = panel;
    }

    /** The last reported panel if it belongs to {@code pos}, otherwise null. */
    @Nullable
    public static CradlePanel of(BlockPos pos) {
        // Read once, so a forget() between the null check and the use cannot cause a null
        // dereference.
        CradlePanel panel = latest;
        return panel != null && panel.pos().equals(pos) ? panel : null;
    }

    /** Drops the stored panel. */
    public static void forget() {
        latest = null;
    }
}
