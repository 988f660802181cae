package uk.co.quaronix.aerowarptics.client.screen;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warpnet.NetworkFilter;
import uk.co.quaronix.aerowarptics.warpnet.NetworkOption;

/// The network selector strip: a previous and a next arrow with the current filter's name
/// between them.
@OnlyIn(Dist.CLIENT)
final class NetworkFilterStrip {
    private NetworkFilterStrip() {}

    /// Draws the strip with the same geometry [#side] hit-tests. The arrows light up by the side
    /// under the pointer and disappear for an empty list.
    static void draw(
            GuiGraphics graphics,
            Font font,
            int originX,
            int originY,
            AWLayout.Rect strip,
            List<NetworkOption> options,
            @Nullable UUID filter,
            double mouseX,
            double mouseY
    ) {
        final int left = originX + strip.x();
        final int top = originY + strip.y();
        // With no options the arrows are hidden, but the label is still drawn, faded.
        final boolean live = !options.isEmpty();
        if (live) {
            // The pointer is moved into panel-space first, so drawing and clicking share one
            // hit-test.
            final int side = side(strip, mouseX - originX, mouseY - originY);
            arrow(graphics, left + 1, top + 3, false, side < 0 ? 0xFFE6E1D6 : 0xFF7C6C57);
            arrow(graphics, left + strip.width() - 4, top + 3, true, side > 0 ? 0xFFE6E1D6 : 0xFF7C6C57);
        }
        // A null filter means every network.
        final String label = filter == null ? AWLang.translate("gui.network.filter_all").string() : NetworkFilter.nameOf(options, filter);
        // Sixteen pixels are kept back for the two arrows.
        final String shown = AWScreenStyle.trim(font, label, strip.width() - 16);
        // Faded when there is nothing to pick, muted for all networks, violet for a single chosen
        // network.
        final int colour = !live ? AWAnim.fade(0xFF7C6C57, 0.5F) : filter == null ? 0xFF7C6C57 : 0xFFC86CFF;
        graphics.drawString(
                font,
                shown,
                left + (strip.width() - font.width(shown)) / 2,
                top + 2,
                colour,
                false
        );
    }

    /// The authoritative hit-test: negative is the previous side, positive is next, zero is
    /// outside the strip.
    static int side(AWLayout.Rect strip, double x, double y) {
        if (!strip.contains(x, y)) return 0;
        // A point exactly on the centre counts as next.
        return x < strip.centreX() ? -1 : 1;
    }

    private static void arrow(GuiGraphics graphics, int x, int y, boolean right, int colour) {
        AWScreenStyle.arrow(graphics, x, y, right, colour);
    }
}
