/*
 * Keeps a static table of loaded shaders per passage style, filled and cleared through setShader,
 * and draws the transit overlay from it. draw returns early when the frame's veil is zero or less.
 * Otherwise it either feeds the frame's uniforms to the style's loaded program and draws a
 * full-screen textured quad, or fills the screen with a colour mixed from the fixed constants.
 * drawable reports which of the two paths draw will take for a style.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.gate.GatePassageStyle;
import uk.co.quaronix.aerowarptics.gate.PassageFrame;

/**
 * Draws the player's own transit overlay.
 *
 * <p>A {@link GatePassageStyle} may name a shader. When that shader has been loaded it
 * is drawn as a full-screen quad; when it has not, the style falls back to a quiet
 * colour wash.
 */
@OnlyIn(Dist.CLIENT)
public final class GatePassagePainter {
    private static final int QUIET_DARK = 0x0B0716;
    private static final int QUIET_LIGHT = 0xECE8F8;
    private static final int PANE_LIGHT = 0x9FB6FF;

    /**
     * A style with no entry here always takes the colour-fill path in draw, whatever shader it
     * names.
     */
    private static final Map<GatePassageStyle, ShaderInstance> SHADERS = new EnumMap<>(GatePassageStyle.class);

    private GatePassagePainter() {
    }

    /**
     * Holds a shader for a style. {@code null} removes it, so the style then draws
     * quietly rather than with a stale binding.
     */
    public static void setShader(GatePassageStyle style, @Nullable ShaderInstance loaded) {
        if (loaded == null) {
            SHADERS.remove(style);
        } else {
            SHADERS.put(style, loaded);
        }
    }

    /**
     * The style that will actually be drawn for {@code wanted}: {@link GatePassageStyle#QUIET}
     * when it needs a shader that is not loaded.
     */
    public static GatePassageStyle drawable(GatePassageStyle wanted) {
        // A style naming a shader with no loaded entry maps to QUIET. A style naming no shader
        // maps to itself, since it never needs one.
        return wanted.shader() != null && !SHADERS.containsKey(wanted)
                ? GatePassageStyle.QUIET
                : wanted;
    }

    public static void draw(GuiGraphics graphics, GatePassageStyle style, PassageFrame frame) {
        if (frame.veil() <= 0) {
            return;
        }
        ShaderInstance program = SHADERS.get(style);
        // Both checks are needed: a program stored for a style whose shader() is null still draws
        // the colour fill.
        if (style.shader() != null && program != null) {
            authored(graphics, program, frame);
        } else {
            quiet(graphics, frame);
        }
    }

    private static void authored(GuiGraphics graphics, ShaderInstance program, PassageFrame frame) {
        // Submits batched GUI geometry before raw RenderSystem state changes, so earlier GUI draws
        // are not mixed into this quad.
        graphics.flush();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // A zero or negative height would divide by zero, so aspect falls back to 1.
        float aspect = height <= 0 ? 1 : (float) width / height;
        for (Map.Entry<String, float[]> uniform : frame.uniforms(aspect).entrySet()) {
            float[] value = uniform.getValue();
            // Two-element arrays are set as a pair; any other length sets only the first element.
            if (value.length == 2) {
                program.safeGetUniform(uniform.getKey()).set(value[0], value[1]);
            } else {
                program.safeGetUniform(uniform.getKey()).set(value[0]);
            }
        }
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> program);
        Matrix4f pose = graphics.pose().last().pose();
        BufferBuilder quad = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // GUI y grows downward, so the top edge (y 0) takes v 1 and the bottom edge takes v 0.
        corner(quad, pose, 0, 0, 0f, 1f);
        corner(quad, pose, 0, height, 0f, 0f);
        corner(quad, pose, width, height, 1f, 0f);
        corner(quad, pose, width, 0, 1f, 1f);
        BufferUploader.drawWithShader(quad.buildOrThrow());
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }

    private static void corner(BufferBuilder quad, Matrix4f pose, float x, float y, float u, float v) {
        quad.addVertex(pose, x, y, 0).setUv(u, v);
    }

    private static void quiet(GuiGraphics graphics, PassageFrame frame) {
        // splash mixes from dark towards the pane colour, then flare mixes that towards light;
        // with flare at 1 the result is QUIET_LIGHT whatever splash is.
        int colour = blend(QUIET_DARK, PANE_LIGHT, frame.splash());
        colour = blend(colour, QUIET_LIGHT, frame.flare());
        // Veil 0.5 gives round(127.5) = 128; veil above 1 is capped at 255.
        int alpha = Mth.clamp(Math.round(frame.veil() * 255), 0, 255);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (alpha << 24) | colour);
    }

    private static int blend(int from, int to, float amount) {
        // Each channel is interpolated on its own; channel 0 to 255 at amount 0.5 gives 127.5,
        // which rounds to 128.
        float t = Mth.clamp(amount, 0, 1);
        int red = Math.round(Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int green = Math.round(Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int blue = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        // Alpha bits are left zero; quiet ORs in its own alpha.
        return (red << 16) | (green << 8) | blue;
    }
}
