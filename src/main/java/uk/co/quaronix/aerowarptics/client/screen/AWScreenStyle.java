package uk.co.quaronix.aerowarptics.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import org.jetbrains.annotations.Nullable;

/** The flat dark-violet look of the warp panels, drawn with plain fills. */
@OnlyIn(Dist.CLIENT)
public final class AWScreenStyle {

    private static final int FRAME = 0xFF4A2E6B;
    private static final int BODY = 0xF0160E22;
    private static final int INSET = 0xFF0C0714;
    private static final int EDGE = 0xFF2C1C40;
    private static final int TEXT = 0xFFE6DCF7;
    private static final int DIM = 0xFF9A8DB5;
    /** The pitch of one readout line. */
    private static final int LINE = 11;

    private AWScreenStyle() {}

    /** The text cut to fit the width, ending in ".." when anything was cut. */
    public static String trim(Font font, String text, int width) {
        if (font.width(text) <= width) return text;
        String dots = "..";
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(dots))) + dots;
    }

    /** A window frame whose top-left corner is the window's own. */
    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        windowAt(g, x, y, w, h);
    }

    /** A window frame drawn exactly over the box: a one-pixel frame around the body. */
    public static void windowAt(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, FRAME);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BODY);
    }

    /** A sunken well with a one-pixel edge. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, EDGE);
        g.fill(x, y, x + w, y + h, INSET);
    }

    /** An inset box given in window coordinates. */
    public static void panel(GuiGraphics g, int guiLeft, int guiTop, AWLayout.Rect box) {
        inset(g, guiLeft + box.x(), guiTop + box.y(), box.width(), box.height());
    }

    /**
     * The header band: the title with its subject beside it, the subtitle on the line below, and
     * the status on the right of the first line.
     */
    public static void header(GuiGraphics g, Font font, int guiLeft, int guiTop, AWLayout.Rect box, Component title,
            String subtitle, String subject, @Nullable Component status, int statusColour, int colour) {
        int x = guiLeft + box.x();
        int y = guiTop + box.y();
        int statusWidth = status == null ? 0 : Math.min(font.width(status), box.width() / 2);
        int room = box.width() - statusWidth - 4;
        String titleText = trim(font, title.getString(), room);
        g.drawString(font, titleText, x, y, TEXT, false);
        if (!subject.isEmpty()) {
            int after = font.width(titleText) + 6;
            g.drawString(font, trim(font, subject, room - after), x + after, y, colour, false);
        }
        if (status != null) {
            String shown = trim(font, status.getString(), statusWidth);
            g.drawString(font, shown, x + box.width() - font.width(shown), y, statusColour, false);
        }
        if (!subtitle.isEmpty()) g.drawString(font, trim(font, subtitle, box.width()), x, y + LINE, DIM, false);
        rule(g, x, y + box.height() - 2, box.width());
    }

    /** A label on the left and its value on the right in the given colour; gives the next line's y. */
    public static int readout(GuiGraphics g, Font font, int x, int y, int w, Component label, String value, int colour) {
        int valueWidth = Math.min(font.width(value), w / 2);
        String shown = trim(font, value, valueWidth);
        g.drawString(font, trim(font, label.getString(), w - valueWidth - 4), x, y, DIM, false);
        g.drawString(font, shown, x + w - font.width(shown), y, colour, false);
        return y + LINE;
    }

    /** A track with the given share of it filled. */
    public static void bar(GuiGraphics g, int x, int y, int w, int h, float fraction, int colour) {
        g.fill(x, y, x + w, y + h, EDGE);
        int lit = Math.round(w * AWAnim.clamp(fraction));
        if (lit > 0) g.fill(x, y, x + lit, y + h, colour);
    }

    /** A slider knob: a three-pixel upright centred on x. */
    public static void knob(GuiGraphics g, int x, int yTop, int yBottom, int colour) {
        g.fill(x - 1, yTop, x + 2, yBottom, colour);
    }

    /** A small square: lit when ready. */
    public static void marker(GuiGraphics g, int x, int y, boolean lit) {
        g.fill(x, y, x + 5, y + 5, lit ? 0xFF49D9C4 : 0xFF4A3A5A);
    }

    /** A faint horizontal rule. */
    public static void rule(GuiGraphics g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, EDGE);
    }

    /** The bar at the left of a chosen row. */
    public static void selectionBar(GuiGraphics g, int x, int y, int h, int colour) {
        g.fill(x, y, x + 2, y + h, colour);
    }

    /** A scroll thumb along a track, sized and placed by what is shown of the total. */
    public static void scrollbar(GuiGraphics g, int x, int y, int h, int total, int visible, int scroll) {
        if (total <= visible || total <= 0) return;
        g.fill(x, y, x + 2, y + h, EDGE);
        int thumb = Math.max(6, h * visible / total);
        int top = y + (h - thumb) * scroll / Math.max(1, total - visible);
        g.fill(x, top, x + 2, top + thumb, DIM);
    }

    /** A row's background between two corners. */
    public static void row(GuiGraphics g, int x0, int y0, int x1, int y1, int colour) {
        g.fill(x0, y0, x1, y1, colour);
    }

    /** The width of a pill holding the text. */
    public static int pillWidth(Font font, String text) {
        return font.width(text) + 6;
    }

    /** A small rounded label: its text on a faded patch of its colour. */
    public static void pill(GuiGraphics g, Font font, int x, int y, String text, int colour) {
        g.fill(x, y, x + pillWidth(font, text), y + 10, AWAnim.fade(colour, 0.25f));
        g.drawString(font, text, x + 3, y + 1, colour, false);
    }

    /** A small arrowhead pointing right or left, its tip at (x, y). */
    public static void arrow(GuiGraphics g, int x, int y, boolean right, int colour) {
        AWDraw pen = g::fill;
        pen.triangle(x, y, 4, right, colour);
    }
}
