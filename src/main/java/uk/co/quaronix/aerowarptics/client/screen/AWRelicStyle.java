package uk.co.quaronix.aerowarptics.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * The relic panel family: parchment slabs, brass plates and tabs, tinted seams and fills,
 * all drawn from atlas sprites.
 */
@OnlyIn(Dist.CLIENT)
public final class AWRelicStyle {

    /** The dark inked stroke for type laid on brass. */
    public static final int INK = 0xFF2A1C0C;
    /** Pale ink, for text on the dark well. */
    public static final int INK_PALE = 0xFFE8D8B0;
    /** Inactive label colour. */
    public static final int INK_DEAD = 0xFF6A5A40;
    public static final int UNLIT = 0xFF2A1838;

    private static final ResourceLocation SLAB = AWSprites.id("relic/slab");
    private static final ResourceLocation SLAB_GLOW = AWSprites.id("relic/slab_glow_mask");
    private static final ResourceLocation WELL = AWSprites.id("relic/well");
    private static final ResourceLocation SIDEBAR_PATINA = AWSprites.id("relic/sidebar_patina");
    private static final ResourceLocation SIDEBAR_BRASS = AWSprites.id("relic/sidebar_brass");
    private static final ResourceLocation SEAM = AWSprites.id("relic/seam_mask");
    private static final ResourceLocation BUTTON = AWSprites.id("relic/brass_button");
    private static final ResourceLocation BUTTON_OFF = AWSprites.id("relic/brass_button_off");
    private static final ResourceLocation TAB_ON = AWSprites.id("relic/tab_on");
    private static final ResourceLocation TAB_OFF = AWSprites.id("relic/tab_off");
    private static final ResourceLocation CHECK = AWSprites.id("relic/check");
    private static final ResourceLocation CHECK_ON = AWSprites.id("relic/check_on");
    private static final ResourceLocation CHECK_DEAD = AWSprites.id("relic/check_dead");
    private static final ResourceLocation CHECK_ON_DEAD = AWSprites.id("relic/check_on_dead");
    private static final ResourceLocation LAMP = AWSprites.id("relic/lamp");
    private static final ResourceLocation LAMP_ON = AWSprites.id("relic/lamp_on");
    private static final ResourceLocation SLIDER_TRACK = AWSprites.id("relic/slider_track");
    private static final ResourceLocation SLIDER_KNOB = AWSprites.id("relic/slider_knob");
    private static final ResourceLocation SLIDER_KNOB_DEAD = AWSprites.id("relic/slider_knob_dead");
    private static final ResourceLocation FILL = AWSprites.id("relic/fill_mask");

    private AWRelicStyle() {}

    /** A parchment slab with its carving tinted over it. */
    public static void slab(GuiGraphics g, int x, int y, int w, int h, int carving) {
        // The plain slab goes down first so the tinted carving mask lands on top of it.
        AWSprites.draw(g, SLAB, x, y, w, h);
        // the carving colour is forced fully opaque
        AWSprites.tinted(g, SLAB_GLOW, x, y, w, h, 0xFF000000 | carving);
    }

    /** A darkened well, drawn one pixel outside the given box. */
    public static void well(GuiGraphics g, int x, int y, int w, int h) {
        // A 20x10 box at (5, 5) draws the well as 22x12 at (4, 4).
        AWSprites.draw(g, WELL, x - 1, y - 1, w + 2, h + 2);
    }

    /** The navigation sidebar: patina or brass, with a tinted seam. */
    public static void sidebar(GuiGraphics g, int x, int w, int h, boolean patina, int carving) {
        // The seam sits 4 pixels in from the sidebar's left edge and 4 from top and bottom; at h
        // 100 it runs 92 pixels tall, and at h 8 or less it draws nothing.
        AWSprites.draw(g, patina ? SIDEBAR_PATINA : SIDEBAR_BRASS, x, 0, w, h);
        // the seam colour is forced fully opaque
        AWSprites.tinted(g, SEAM, x + 4, 4, 1, h - 8, 0xFF000000 | carving);
    }

    /** A brass plate with its label centred and trimmed to fit. */
    public static void button(GuiGraphics g, Font f, int x, int y, int w, int h, Component text, boolean active) {
        AWSprites.draw(g, active ? BUTTON : BUTTON_OFF, x, y, w, h);
        // Trimming to w - 4 keeps at least 2 pixels clear on each side of the centred label.
        String label = AWScreenStyle.trim(f, text.getString(), w - 4);
        // Centring assumes an 8-pixel text line: at h 20 the label sits at y + 6.
        g.drawString(f, label, x + (w - f.width(label)) / 2, y + (h - 8) / 2, active ? INK : INK_DEAD, false);
    }

    /** A top-edge tab, selected or not. */
    public static void tab(GuiGraphics g, Font f, int x, int y, int w, int h, Component text, boolean selected) {
        // The sprite stops one pixel short of w, while the label is still centred on the full w.
        AWSprites.draw(g, selected ? TAB_ON : TAB_OFF, x, y, w - 1, h);
        // The label is not trimmed and sits a fixed 3 pixels below the tab's top.
        g.drawString(f, text, x + (w - f.width(text)) / 2, y + 3, selected ? INK : INK_PALE, false);
    }

    /** A check box, ticked or not, live or dead. */
    public static void check(GuiGraphics g, int x, int y, int size, boolean on, boolean live) {
        // live picks the live pair of sprites, otherwise the dead pair, ticked or not.
        ResourceLocation sprite = live
                ? (on ? CHECK_ON : CHECK)
                : (on ? CHECK_ON_DEAD : CHECK_DEAD);
        AWSprites.draw(g, sprite, x, y, size, size);
    }

    /** A 10x10 lamp, lit or unlit. */
    public static void lamp(GuiGraphics g, int x, int y, boolean lit) {
        AWSprites.draw(g, lit ? LAMP_ON : LAMP, x, y, 10, 10);
    }

    /** The slider track, a tinted fill over its value and a knob at the fill's end. */
    public static void slider(GuiGraphics g, int x, int y, int w, int h, float fraction, int jadeFill, boolean active) {
        AWSprites.draw(g, SLIDER_TRACK, x, y, w, h);
        // The clamped fraction of w is rounded to the nearest pixel; a zero fill draws no tint but
        // the knob still shows at x.
        int fill = Math.round(w * AWAnim.clamp(fraction));
        // The fill is inset one pixel top and bottom, so a track 2 or fewer pixels high shows no
        // fill.
        AWSprites.tinted(g, FILL, x, y + 1, fill, h - 2, jadeFill);
        int kx = x + fill;
        // The knob is 4 pixels wide, centred on the fill's end, and overhangs the track by 2
        // pixels above and below.
        AWSprites.draw(g, active ? SLIDER_KNOB : SLIDER_KNOB_DEAD, kx - 2, y - 2, 4, h + 4);
    }

    /** A flat tinted rectangle between two corners. */
    public static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Corners may come in either order; equal x or equal y draws nothing.
        AWSprites.span(g, FILL, x0, y0, x1, y1, color);
    }
}
