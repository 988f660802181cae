package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Keeps a copy of the main target's depth taken before the clouds are drawn, so that something
 * can later be drawn against the depth without clouds in it.
 *
 * <p>{@link #keep} copies the depth; {@link #drawOver} saves the full depth, swaps the kept one
 * in, runs the drawing, and puts the full depth back.
 */
@OnlyIn(Dist.CLIENT)
final class CloudlessDepth {

    /** Copies of the main target's depth, sized to it: before the clouds, and with everything. */
    private static TextureTarget solid, full;
    /** Whether {@link #solid} holds this frame's copy. */
    private static boolean kept;

    private CloudlessDepth() {}

    /**
     * Only without Fabulous transparency, with clouds on, and without a shader pack.
     */
    static boolean available() {
        return !Minecraft.useShaderTransparency()
                && Minecraft.getInstance().options.getCloudsType() != CloudStatus.OFF
                && !GravityLens.shaderPackInUse();
    }

    /**
     * Copies the main target's depth into {@link #solid}, when available.
     */
    static void keep() {
        // Cleared first, so a frame where keeping is unavailable leaves no stale copy for
        // drawOver.
        kept = false;
        if (!available()) return;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Fitted before the blit, so the copy matches the main target's size.
        solid = fit(solid, main);
        blitDepth(main, solid);
        kept = true;
    }

    /**
     * Runs {@code draw} against the depth kept by {@link #keep}, then restores the full depth.
     *
     * <p>If nothing was kept this frame, or it is no longer available, {@code draw} runs against
     * the main target's depth as it is.
     */
    static void drawOver(Runnable draw) {
        if (!kept || !available()) {
            draw.run();
            return;
        }
        // Cleared before use, so each keep serves at most one drawOver.
        kept = false;
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        full = fit(full, main);
        // The full depth must be saved before the next blit overwrites the main target's depth.
        blitDepth(main, full);
        blitDepth(solid, main);
        try {
            // The finally block puts the full depth back even if draw throws.
            draw.run();
        } finally {
            blitDepth(full, main);
        }
    }

    /**
     * Forgets the kept depth without using it.
     */
    static void release() {
        // Only the flag is dropped; the target stays allocated for reuse.
        if (kept) {
            kept = false;
        }
    }

    /**
     * Returns the given target when it is non-null, or a new one when it is null; callers must
     * store the result.
     */
    static TextureTarget fit(TextureTarget target, RenderTarget main) {
        // creating or resizing a target changes the bound framebuffers and viewport; save them
        // here and restore them afterwards.
        int drawing = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int reading = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        if (target == null) {
            target = new TextureTarget(main.width, main.height, true, Minecraft.ON_OSX);
        }
        // A depth blit needs matching depth/stencil formats, so the copy takes a stencil whenever
        // the main target has one.
        if (main.isStencilEnabled() && !target.isStencilEnabled()) target.enableStencil();
        if (target.width != main.width || target.height != main.height) {
            target.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, reading);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawing);
        GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        return target;
    }

    static void blitDepth(RenderTarget from, RenderTarget to) {
        // the blit rebinds the read and draw framebuffers; restore what was bound before.
        int drawing = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int reading = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.frameBufferId);
        // OpenGL allows only GL_NEAREST filtering when blitting the depth buffer.
        GlStateManager._glBlitFrameBuffer(0, 0, from.width, from.height, 0, 0, to.width, to.height,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, reading);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawing);
    }
}
