// Stand-in for Minecraft: GUI drawing; records the text, fills, sprites and items drawn, at their place on screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    /** One thing drawn: kind is text, fill, sprite, item or tooltip; the box is in screen pixels. */
    public record Drawn(String kind, int x, int y, int x1, int y1, String label, int colour) {
        @Override public String toString() { return kind + " " + x + "," + y + (label.isEmpty() ? "" : " " + label); }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private final int width;
    private final int height;
    private int scissors;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public List<Drawn> drawn() { return drawn; }
    public PoseStack pose() { return pose; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    /** A box given in the current pose, as it lands on screen: {x0, y0, x1, y1}. */
    public int[] onScreen(int x0, int y0, int x1, int y1) {
        Vector3f a = pose.last().pose().transformPosition(new Vector3f(x0, y0, 0));
        Vector3f b = pose.last().pose().transformPosition(new Vector3f(x1, y1, 0));
        return new int[] {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
    }

    private void record(String kind, int x0, int y0, int x1, int y1, String label, int colour) {
        int[] box = onScreen(x0, y0, x1, y1);
        drawn.add(new Drawn(kind, box[0], box[1], box[2], box[3], label, colour));
    }

    public int drawString(Font font, String text, int x, int y, int colour, boolean shadow) {
        // Null or empty text draws nothing and gives back x; Minecraft gives back 0 for null text.
        if (text == null || text.isEmpty()) return x;
        record("text", x, y, x + font.width(text), y + font.lineHeight, text, colour);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int colour) { return drawString(font, text, x, y, colour, true); }
    public int drawString(Font font, Component text, int x, int y, int colour, boolean shadow) { return drawString(font, text.getString(), x, y, colour, shadow); }
    public int drawString(Font font, Component text, int x, int y, int colour) { return drawString(font, text.getString(), x, y, colour, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) { return drawString(font, text.text(), x, y, colour, shadow); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int colour) { return drawString(font, text.text(), x, y, colour, true); }

    public void drawCenteredString(Font font, String text, int x, int y, int colour) { drawString(font, text, x - font.width(text) / 2, y, colour, true); }
    public void drawCenteredString(Font font, Component text, int x, int y, int colour) { drawCenteredString(font, text.getString(), x, y, colour); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int colour) { drawCenteredString(font, text.text(), x, y, colour); }

    public void fill(int x0, int y0, int x1, int y1, int colour) { record("fill", x0, y0, x1, y1, "", colour); }

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) { record("sprite", x, y, x + w, y + h, sprite.toString(), -1); }

    public void blit(int x, int y, int blitOffset, int w, int h, TextureAtlasSprite sprite) {
        record("sprite", x, y, x + w, y + h, sprite.atlasLocation().toString(), -1);
    }

    /**
     * The tint is ignored, so recorded colours are never multiplied by it; Minecraft tints
     * everything drawn after this call.
     */
    public void setColor(float r, float g, float b, float a) { }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) record("item", x, y, x + 16, y + 16, stack.getCount() + " " + stack.getHoverName().getString(), -1);
    }

    /**
     * Draws nothing here; Minecraft draws the count and durability bar.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record("tooltip", x, y + i * font.lineHeight, x, y, lines.get(i).text(), -1);
    }

    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        record("tooltip", x, y, x, y, stack.getHoverName().getString(), -1);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) record("tooltip", x, y + i * font.lineHeight, x, y, lines.get(i).getString(), -1);
    }

    /**
     * Only counts nesting and clips nothing, so draws outside the box are still recorded;
     * Minecraft cuts them off.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) { scissors++; }
    public void disableScissor() { scissors--; }
    public void flush() { }
}
