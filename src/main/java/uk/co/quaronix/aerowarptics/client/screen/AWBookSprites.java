/*
 * Static helpers that draw the book screen's sprites through AWSprites, with one sprite id held
 * per piece. Most of them stretch a sprite over the given rectangle. turnArrow tints a mask
 * sprite, and ornament builds a rule, diamond, rule divider from three draws.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AWBookSprites {

    private static final ResourceLocation COVER = AWSprites.id("book/cover");
    private static final ResourceLocation SPINE = AWSprites.id("book/spine");
    private static final ResourceLocation PAGE_LEFT = AWSprites.id("book/page_left");
    private static final ResourceLocation PAGE_RIGHT = AWSprites.id("book/page_right");
    private static final ResourceLocation RIBBON = AWSprites.id("book/ribbon");
    private static final ResourceLocation RIBBON_OPEN = AWSprites.id("book/ribbon_open");
    private static final ResourceLocation ARROW_FORWARD = AWSprites.id("book/arrow_forward_mask");
    private static final ResourceLocation ARROW_BACK = AWSprites.id("book/arrow_back_mask");
    private static final ResourceLocation DIAMOND = AWSprites.id("book/diamond");
    private static final ResourceLocation RULE = AWSprites.id("book/rule");

    private AWBookSprites() {
    }

    public static void cover(GuiGraphics graphics, int left, int top, int width, int height) {
        AWSprites.draw(graphics, COVER, left, top, width, height);
    }

    public static void spine(GuiGraphics graphics, int left, int top, int width, int height) {
        AWSprites.draw(graphics, SPINE, left, top, width, height);
    }

    /**
     * A page facing the spine uses the right-page sprite, and otherwise the left-page sprite.
     */
    public static void page(GuiGraphics graphics, int left, int top, int width, int height, boolean towardsSpine) {
        AWSprites.draw(graphics, towardsSpine ? PAGE_RIGHT : PAGE_LEFT, left, top, width, height);
    }

    /**
     * out lengthens the ribbon downward. For example, height 20 and out 6 draw a sprite 26 tall.
     */
    public static void ribbon(GuiGraphics graphics, int x, int y, int width, int height, int out, boolean open) {
        AWSprites.draw(graphics, open ? RIBBON_OPEN : RIBBON, x, y, width, height + out);
    }

    public static void turnArrow(GuiGraphics graphics, int centreX, int centreY, boolean forward,
                                 float emphasis, boolean available) {
        // An unavailable arrow uses a fixed colour with BRASS_DARK's RGB at alpha 0x55. An
        // available one blends from dark brass to brass as emphasis grows.
        int colour = available
                ? AWAnim.blend(AWBookStyle.BRASS_DARK, AWBookStyle.BRASS, emphasis)
                : 0x557A6038;
        // Emphasis moves the arrow up to about 2 px in its own direction. For example, 0.5 rounds
        // to 1 and 1.0 gives 2.
        int nudge = Math.round(emphasis * 2.0F) * (forward ? 1 : -1);
        // With forward, centreX 100 and emphasis 1, the nudge is 2 and the tip is 106, so the 9 px
        // mask starts at 98 and its right edge is the tip. Going back, the tip is 94 and the mask
        // starts there.
        int tip = centreX + nudge + (forward ? 4 : -4);
        int x = forward ? tip - 8 : tip;
        AWSprites.tinted(graphics, forward ? ARROW_FORWARD : ARROW_BACK,
                x, centreY - 4, 9, 9, colour);
    }

    /**
     * With left 0 and width 40, the centre is 20. The rules span 0..14 and 25..39, and the 5×5
     * diamond covers 18..22, starting 2 px above the rule so it is centred on it.
     */
    public static void ornament(GuiGraphics graphics, int left, int y, int width) {
        int centre = left + width / 2;
        AWSprites.draw(graphics, RULE, left, y, width / 2 - 5, 1);
        AWSprites.draw(graphics, RULE, centre + 5, y, width / 2 - 5, 1);
        AWSprites.draw(graphics, DIAMOND, centre - 2, y - 2, 5, 5);
    }
}
