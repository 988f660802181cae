package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The rift at the height of the storm: a slowly turning dark vortex about the top of the sky, with
 * a faint breathing glow at its eye.
 *
 * <p>The vortex is a disc of rings and sectors shaded by {@link RiftStormShapes}; only the shading
 * turns. A second, faint wash of additive light sits in the middle of it.
 */
@OnlyIn(Dist.CLIENT)
final class RiftStormVortex {

    private static final int RINGS = 16;
    private static final int SECTORS = 64;

    private static final float REACH = 0.94F;    // of the dome radius
    /**
     * About 35.5 degrees.
     */
    private static final float SPAN = 0.62F;     // angle, in radians, from the zenith to the edge

    /**
     * One full turn every 2400 ticks.
     */
    private static final float TURN_RATE = 0.0026179939F; // radians per tick

    private static final float PEAK_ALPHA = 0.6F;  // the shade's strongest alpha
    private static final float EYE = 0.12F;        // the eye's glow, as a fraction of the span
    private static final float EYE_ALPHA = 0.45F;  // the eye glow's strongest alpha

    private static final int SHADE_COLOUR = 0x1A0B2E;
    private static final int EYE_COLOUR = 0x8A6BFF;

    private RiftStormVortex() {
    }

    /**
     * @param partialTick the frame's sub-tick time
     * @param storm       the storm's strength; the vortex follows its square
     */
    static void render(RenderLevelStageEvent event, float partialTick, float storm) {
        if (SkyFrame.hidden(event)) {
            return;
        }
        // Squared, so the vortex only gathers late in the storm.
        float drift = storm * storm;
        if (drift <= 0.001F) {
            return;
        }
        // The render tick plus the partial tick, so the turn and the breath move smoothly between
        // ticks.
        float time = event.getRenderTick() + partialTick;
        float turn = time * TURN_RATE;
        Matrix4f view = SkyFrame.view(event);
        float radius = SkyFrame.radius(REACH);
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();

        // [Pass 1] The dark spiral.
        VertexConsumer shade = buffers.getBuffer(AWRenderTypes.RIFT_SKY_SHADE);
        float[] p00 = new float[3];
        float[] p01 = new float[3];
        float[] p11 = new float[3];
        float[] p10 = new float[3];
        // 16 rings by 64 sectors give 1024 quads. The innermost ring's inner corners meet at one
        // point.
        for (int ring = 0; ring < RINGS; ring++) {
            // 0 at the eye, 1 at the rim.
            float nr0 = ring / (float) RINGS;
            float nr1 = (ring + 1) / (float) RINGS;
            for (int sector = 0; sector < SECTORS; sector++) {
                float a0 = sector * (float) (Math.PI * 2) / SECTORS;
                float a1 = (sector + 1) * (float) (Math.PI * 2) / SECTORS;
                at(p00, nr0, a0, radius);
                at(p01, nr0, a1, radius);
                at(p11, nr1, a1, radius);
                at(p10, nr1, a0, radius);
                vertex(shade, view, p00, shade(nr0, a0, turn, drift));
                vertex(shade, view, p01, shade(nr0, a1, turn, drift));
                vertex(shade, view, p11, shade(nr1, a1, turn, drift));
                vertex(shade, view, p10, shade(nr1, a0, turn, drift));
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_SKY_SHADE);

        // [Pass 2] The eye: a small radial wash of faint additive light that slowly breathes.
        float breath = 0.75F + 0.15F * Mth.sin(time * 0.05F)
                + 0.1F * Mth.sin(time * 0.013F + 1.3F);
        VertexConsumer light = buffers.getBuffer(AWRenderTypes.RIFT_AURORA);
        int rings = 4;
        for (int ring = 0; ring < rings; ring++) {
            float nr0 = ring / (float) rings;
            float nr1 = (ring + 1) / (float) rings;
            // The colour depends only on the radius, so it is set once per ring.
            int colour0 = SkyFrame.argb(EYE_COLOUR, RiftStormShapes.vortexEye(nr0) * EYE_ALPHA * breath * drift);
            int colour1 = SkyFrame.argb(EYE_COLOUR, RiftStormShapes.vortexEye(nr1) * EYE_ALPHA * breath * drift);
            for (int sector = 0; sector < 24; sector++) {
                float a0 = sector * (float) (Math.PI * 2) / 24;
                float a1 = (sector + 1) * (float) (Math.PI * 2) / 24;
                // The eye reaches only 0.12 of the span, about 0.074 radians from the centre.
                at(p00, nr0 * EYE, a0, radius);
                at(p01, nr0 * EYE, a1, radius);
                at(p11, nr1 * EYE, a1, radius);
                at(p10, nr1 * EYE, a0, radius);
                vertex(light, view, p00, colour0);
                vertex(light, view, p01, colour0);
                vertex(light, view, p11, colour1);
                vertex(light, view, p10, colour1);
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_AURORA);
    }

    private static void at(float[] out, float nr, float angle, float radius) {
        // HALF_PI at nr 0, falling by SPAN to the rim at nr 1.
        float colatitude = Mth.HALF_PI - nr * SPAN;
        SkyFrame.point(out, angle, colatitude, radius);
    }

    /** The shade's colour at a point of the disc. */
    private static int shade(float nr, float angle, float turn, float drift) {
        float value = RiftStormShapes.vortexShade(nr, angle, turn);
        // The shade's alpha never passes 0.6 times drift.
        return SkyFrame.argb(SHADE_COLOUR, value * PEAK_ALPHA * drift);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f view, float[] p, int argb) {
        buffer.addVertex(view, p[0], p[1], p[2]).setColor(argb);
    }
}
