package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import uk.co.quaronix.aerowarptics.trace.ClientTrace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The visit clock, for those inside the corridor.
 *
 * <p>A countdown at the top of the screen of the time left in the corridor.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class CorridorVisitOverlay {

    private CorridorVisitOverlay() {}

    /** The ticks the server last said were left, or -1 with no clock up; and ticks counted since. */
    private static int told = -1;
    private static int since;

    /** At or below this many ticks left, the clock turns to the urgent colour. */
    private static final int URGENT_TICKS = 200;
    private static final int CALM = 0xFFC9A9FF;
    private static final int URGENT = 0xFFFF9955;

    /**
     * Put the clock up, or take it down when {@code ticks} is zero or less.
     *
     * @param ticks ticks left on this clock
     */
    public static void set(int ticks) {
        // Zero or negative takes the clock down; the end is logged only if a clock was up.
        if (ticks <= 0) {
            if (told >= 0) ClientTrace.log("rail", "the corridor says the visit is over");
            told = -1;
            since = 0;
            return;
        }
        if (told < 0) ClientTrace.log("rail", "in the corridor, with {} ticks to look round", ticks);
        // since resets on every update, so the countdown restarts from the server's latest figure.
        told = ticks;
        since = 0;
    }

    /** Takes the clock down. */
    public static void clear() {
        told = -1;
        since = 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // since never passes told, so the clock stops at zero until the next set or clear.
        if (told >= 0 && since < told) since++;
    }

    private static int left() {
        // -1 means no clock; otherwise never below 0.
        return told < 0 ? -1 : Math.max(0, told - since);
    }

    /** Drawn centred near the top of the screen. */
    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        int left = left();
        if (left < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;

        Component msg = AWLang.component("gate.rail.visit", AWLang.clock(left));
        // At 200 ticks left or fewer, the clock turns to the urgent colour.
        int colour = left <= URGENT_TICKS ? URGENT : CALM;
        int width = mc.font.width(msg);
        // Centred horizontally, 12 pixels from the top, with a shadow.
        graphics.drawString(mc.font, msg, (graphics.guiWidth() - width) / 2, 12, colour, true);
    }
}
