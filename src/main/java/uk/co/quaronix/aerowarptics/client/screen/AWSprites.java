package uk.co.quaronix.aerowarptics.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiSpriteManager;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.gui.GuiSpriteScaling;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * Blits panel art through the engine's own GUI sprite blit.
 */
@OnlyIn(Dist.CLIENT)
public final class AWSprites {

    private AWSprites() {}

    public static ResourceLocation id(String path) {
        return AeroWarptics.id(path);
    }

    /** The sprite drawn into the box, with blending on. */
    public static void draw(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        // Returning before blend state is touched leaves an empty box with no side effects.
        if (w <= 0 || h <= 0) return;
        // blending lets the sprite's transparency compose over what is beneath it
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        GuiSpriteManager gui = Minecraft.getInstance().getGuiSprites();
        TextureAtlasSprite atlased = gui.getSprite(sprite);
        var scaling = gui.getSpriteScaling(atlased);
        // a nine-slice sprite whose borders do not fit the box is drawn without slicing
        if (scaling instanceof GuiSpriteScaling.NineSlice nineSlice && !sliceable(nineSlice, w, h)) {
            g.blit(x, y, 0, w, h, atlased);
        } else {
            g.blitSprite(sprite, x, y, w, h);
        }
        // Blending is switched off afterwards whatever its state was before the call.
        RenderSystem.disableBlend();
    }

    /** True when every slice border keeps a positive size at width w x height h. */
    static boolean sliceable(GuiSpriteScaling.NineSlice nine, int w, int h) {
        // a width or height matching the authored size needs no border check
        if (w == nine.width() || h == nine.height()) return true;
        GuiSpriteScaling.NineSlice.Border b = nine.border();
        // Each border is capped at half the box size, so a 1-pixel width fails (1 / 2 is 0), and
        // any zero border fails unless a dimension matches.
        return Math.min(b.left(), w / 2) > 0 && Math.min(b.right(), w / 2) > 0
                && Math.min(b.top(), h / 2) > 0 && Math.min(b.bottom(), h / 2) > 0;
    }

    /** The sprite drawn into the box and tinted; fully transparent colours draw nothing. */
    public static void tinted(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h, int argb) {
        // The unsigned shift reads alpha as 0 to 255; 0x80FF0000 tints pure red at alpha 128/255,
        // about 0.5.
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
        g.setColor(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f,
                (argb & 0xFF) / 255f, ((argb >>> 24) & 0xFF) / 255f);
        draw(g, sprite, x, y, w, h);
        // The colour is reset to opaque white, not to whatever it was before.
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** A tinted rectangle between two corners given in any order. */
    public static void span(GuiGraphics g, ResourceLocation mask, int x0, int y0, int x1, int y1, int argb) {
        // Corners (10, 20) and (4, 5) give a 6x15 box at (4, 5).
        tinted(g, mask, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0), argb);
    }
}
