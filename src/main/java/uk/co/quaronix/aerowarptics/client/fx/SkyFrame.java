package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * How sky effects are framed from a level render stage event: drawn in the camera's
 * rotation with the translation removed, and sized against the far plane.
 */
@OnlyIn(Dist.CLIENT)
final class SkyFrame {
    private SkyFrame() {
    }

    /** Sets the model-view to the event's rotation without translation for the duration of {@code draw}. */
    static void turned(RenderLevelStageEvent event, Runnable draw) {
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        // Dropping the translation keeps sky effects centred on the camera wherever it stands.
        stack.set(event.getModelViewMatrix()).setTranslation(0, 0, 0);
        RenderSystem.applyModelViewMatrix();
        try {
            draw.run();
        } finally {
            stack.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** An identity view matrix. */
    static Matrix4f view(RenderLevelStageEvent event) {
        return new Matrix4f();
    }

    /** A radius as a share of the renderer's far plane distance. */
    static float radius(float reach) {
        return Minecraft.getInstance().gameRenderer.getDepthFar() * reach;
    }

    /** Whether the camera is inside lava or powder snow, where the sky effects are hidden. */
    static boolean hidden(RenderLevelStageEvent event) {
        FogType inside = event.getCamera().getFluidInCamera();
        return inside == FogType.LAVA || inside == FogType.POWDER_SNOW;
    }

    /** A sky-frame point at a bearing and elevation on a sphere of {@code radius}. */
    static void point(float[] out, float bearing, float elevation, float radius) {
        // Elevation 0 is the horizon and π/2 is straight up, with y as up. Bearing 0 points along
        // +x.
        float flat = Mth.cos(elevation) * radius;
        out[0] = Mth.cos(bearing) * flat;
        out[1] = Mth.sin(elevation) * radius;
        out[2] = Mth.sin(bearing) * flat;
    }

    /** Packs an RGB colour with an alpha into ARGB. */
    static int argb(int rgb, float alpha) {
        // Alpha is rounded, then clamped to 0..255, so 0.5 gives 0x80. The mask drops any alpha
        // bits already in rgb.
        return Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24 | rgb & 0xFFFFFF;
    }
}
