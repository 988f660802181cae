package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * The screen's edge in a warp corridor: a violet frame that closes in while the hyperspace
 * streaks run and lifts once they relax. A session overlay, so it rides through the level change
 * a warp into another dimension makes.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WarpCorridorOverlay {
    /** Ticks the frame takes to close in, and to lift. */
    private static final int FADE_TICKS = 12;
    private static final int COLOUR = 0x2A0E48;
    private static final float MAX_ALPHA = 0.55F;
    /** The frame's depth at full strength, as a share of the screen's shorter side. */
    private static final float DEPTH = 0.12F;
    private static final int BANDS = 6;

    private static float strength;
    private static float lastStrength;

    private WarpCorridorOverlay() {
    }

    public static void clear() {
        strength = lastStrength = 0.0F;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        lastStrength = strength;
        boolean wanted = HyperspaceStreaks.visible() && AWConfig.WARP_CORRIDOR.get();
        strength = Mth.clamp(strength + (wanted ? 1.0F : -1.0F) / FADE_TICKS, 0.0F, 1.0F);
    }

    /** Bands from each edge inward, each fainter than the one outside it. */
    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        float shown = Mth.lerp(delta.getGameTimeDeltaPartialTick(false), lastStrength, strength);
        if (shown <= 0.001F || Minecraft.getInstance().options.hideGui) return;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        int depth = Math.max(BANDS, (int) (Math.min(w, h) * DEPTH * shown));
        int step = Math.max(1, depth / BANDS);
        for (int band = 0; band < BANDS; band++) {
            int alpha = (int) (255 * MAX_ALPHA * shown * (BANDS - band) / BANDS);
            int colour = alpha << 24 | COLOUR;
            int in = band * step;
            int out = in + step;
            graphics.fill(in, in, w - in, out, colour);
            graphics.fill(in, h - out, w - in, h - in, colour);
            graphics.fill(in, out, out, h - out, colour);
            graphics.fill(w - out, out, w - in, h - out, colour);
        }
    }
}
