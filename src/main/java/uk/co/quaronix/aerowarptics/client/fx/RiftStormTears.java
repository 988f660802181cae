package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Jagged tears in the sky during a rift storm, each fringed with a lavender lip. The stormier the
 * sky, the sooner new tears can appear.
 *
 * <p>Each tear is a short jagged polyline on the sky dome. {@link RiftStormShapes} opens and
 * shapes it, and the lip is a second band of light hugging its edges.
 */
@OnlyIn(Dist.CLIENT)
final class RiftStormTears {

    private static final int MOST = 2;           // a storm parts the sky in at most this many places

    private static final int LEAST_LIFE = 200;   // a tear's lifetime, in ticks
    private static final int MOST_LIFE = 500;

    private static final int LEAST_GAP = 160;    // ticks between new tears, sooner in heavier weather
    private static final int MOST_GAP = 600;

    private static final float TEARING = 0.5F;   // weather needed before the sky can tear at all

    private static final int POINTS = 14;
    private static final float REACH = 0.96F;    // of the dome radius
    private static final float WIDEST = 0.11F;   // the open wound's width scale

    private static final float HALO = 0.018F;    // the lips' outward spans
    private static final float CORE = 0.0035F;

    private static final int CORE_COLOUR = 0xF0E6FF; // bright, near-white
    private static final int HALO_COLOUR = 0x8A6BFF; // electric-lavender

    private static final List<Tear> TEARS = new ArrayList<>();
    private static int countdown = LEAST_GAP;

    private RiftStormTears() {
    }

    /** Wipe the tears and reset the countdown. */
    static void clear() {
        TEARS.clear();
        countdown = LEAST_GAP;
    }

    /** Age the tears and part the sky for new ones, as the weather demands. */
    static void tick(RandomSource random, float storm) {
        // Every tear ages each tick, even with no storm, and goes once its age reaches its life.
        TEARS.removeIf(t -> ++t.age >= t.life);
        // With no storm the countdown is left alone, since the short-circuit skips the decrement.
        // The wait resumes where it stopped when weather returns.
        if (storm <= 0F || --countdown > 0) {
            return;
        }
        // Heavier weather shortens the wait for the next tear.
        int delay = LEAST_GAP + random.nextInt(MOST_GAP - LEAST_GAP + 1);
        // A 300-tick draw gives 300 at storm 1 and 600 at storm 0.5. Below 0.2 the divisor stays
        // at 0.2, so 300 becomes at most 1500.
        countdown = Math.round(delay / Math.max(0.2F, storm));
        // The countdown restarts even when no tear is added, whether the sky is full or the
        // weather is under the tearing mark.
        if (TEARS.size() < MOST && storm >= TEARING) {
            TEARS.add(roll(random));
        }
    }

    /** A fresh tear; its jags are drawn once so it stays still as it opens and shuts. */
    private static Tear roll(RandomSource random) {
        Tear t = new Tear();
        // 200 to 500 ticks inclusive.
        t.life = LEAST_LIFE + random.nextInt(MOST_LIFE - LEAST_LIFE + 1);
        t.bearing = random.nextFloat() * (float) (Math.PI * 2);
        // 15 to 60 degrees above the horizon, in radians.
        t.elevation = (15F + random.nextFloat() * 45F) * ((float) Math.PI / 180F);
        t.length = 0.25F + random.nextFloat() * 0.35F;
        // A tilt of 0.3 to 1.2 radians, leaning either way.
        t.tilt = (random.nextBoolean() ? 1F : -1F) * (0.3F + random.nextFloat() * 0.9F);

        // A 0.42-long tear wavers at most 0.42 / 14 * 0.6 = 0.018 either side of its spine.
        float amp = (t.length / POINTS) * 0.6F;
        for (int i = 0; i < POINTS; i++) {
            boolean edge = i == 0 || i == POINTS - 1;          // the ends stay on the spine
            t.jag[i] = edge ? 0F : (random.nextFloat() - 0.5F) * 2F * amp;
            // 0.7 to 1.3 times the profile's width.
            t.spread[i] = 0.7F + random.nextFloat() * 0.6F;    // the irregular widths
        }
        return t;
    }

    /**
     * Draw every open tear: first the wound in the end-sky render type, then its lips as additive
     * light in the aurora render type.
     *
     * @param partialTick the frame's sub-tick time
     * @param storm       the storm's strength; tears open fully from two thirds of it upward
     */
    static void render(RenderLevelStageEvent event, float partialTick, float storm) {
        if (TEARS.isEmpty() || SkyFrame.hidden(event)) {
            return;
        }
        Matrix4f view = SkyFrame.view(event);
        float radius = SkyFrame.radius(REACH);
        // A weaker storm keeps its tears only partly open.
        float rainy = Math.min(1F, storm * 1.5F);

        // The wound, cut through the sky.
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer dark = buffers.getBuffer(AWRenderTypes.RIFT_END_SKY);
        // Scratch corners, rewritten before every quad and reused by the lips.
        float[] p00 = new float[3];
        float[] p01 = new float[3];
        float[] p11 = new float[3];
        float[] p10 = new float[3];
        for (Tear t : TEARS) {
            // The tear's age as a fraction of its life, smoothed by the partial tick.
            float opening = RiftStormShapes.tearOpening((t.age + partialTick) / t.life) * rainy;
            if (opening <= 0F) {
                continue;
            }
            // Fourteen points give thirteen quads per tear.
            for (int i = 0; i + 1 < POINTS; i++) {
                float aw = width(t, i, opening);
                float bw = width(t, i + 1, opening);
                // Corners are written round the outline, out along one side and back along the
                // other, so each quad is a proper loop.
                t.at(p00, i, aw, radius);
                t.at(p01, i + 1, bw, radius);
                t.at(p11, i + 1, -bw, radius);
                t.at(p10, i, -aw, radius);
                vertex(dark, view, p00);
                vertex(dark, view, p01);
                vertex(dark, view, p11);
                vertex(dark, view, p10);
            }
        }
        // The wound batch is flushed before the lip batch opens, so the wound is drawn first.
        buffers.endBatch(AWRenderTypes.RIFT_END_SKY);

        // The lip, hugging the cut just outside it. Light, so it goes to the glow buffer.
        VertexConsumer light = buffers.getBuffer(AWRenderTypes.RIFT_AURORA);
        for (Tear t : TEARS) {
            float seam = RiftStormShapes.tearSeam((t.age + partialTick) / t.life) * rainy;
            if (seam <= 0.001F) {
                continue;
            }
            // The lips need the same opening as the wound so they sit on its edges.
            float opening = RiftStormShapes.tearOpening((t.age + partialTick) / t.life) * rainy;
            for (float side : new float[]{1F, -1F}) {
                // The wide halo carries 0.55 of the seam's alpha; the thin core carries all of it.
                lip(light, view, t, radius, opening, side, HALO, HALO_COLOUR, seam * 0.55F, p00, p01, p11, p10);
                lip(light, view, t, radius, opening, side, CORE, CORE_COLOUR, seam, p00, p01, p11, p10);
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_AURORA);
    }

    /** The half-width of a tear at a point. */
    private static float width(Tear t, int i, float opening) {
        // 0 at the first point, 1 at the last.
        float p = i / (float) (POINTS - 1);
        // Longer tears are also wider, since width scales with length.
        return RiftStormShapes.tearWidth(p) * t.spread[i] * WIDEST * t.length * opening;
    }

    /** One side-lip: bright at its inner edge, gone by its outer, both ends fading to nothing. */
    private static void lip(VertexConsumer buffer, Matrix4f view, Tear t, float radius, float opening,
            float side, float outward, int colour, float alpha, float[] p00, float[] p01, float[] p11, float[] p10) {
        int on = SkyFrame.argb(colour, alpha);
        int off = SkyFrame.argb(colour, 0F);
        for (int i = 0; i + 1 < POINTS; i++) {
            float aw = width(t, i, opening);
            float bw = width(t, i + 1, opening);
            float fade0 = taper(i);
            float fade1 = taper(i + 1);
            // The wound's edge points, and an outer edge that fans out past each of them.
            float si = side * aw;
            float sj = side * bw;
            t.at(p00, i, si, radius);
            t.at(p01, i + 1, sj, radius);
            t.at(p11, i + 1, sj + side * outward * fade1, radius);
            t.at(p10, i, si + side * outward * fade0, radius);
            // Where the taper is under 0.05 the inner edge is drawn transparent too, so the lip
            // fades out at the tips.
            colored(buffer, view, p00, fade0 < 0.05F ? off : on);
            colored(buffer, view, p01, fade1 < 0.05F ? off : on);
            // Outer corners are always transparent, giving the fall-off from the wound outward.
            colored(buffer, view, p11, off);
            colored(buffer, view, p10, off);
        }
    }

    /**
     * The square root of the wound's width profile. A profile value under 0.0025 gives a taper
     * under 0.05, which hides the lip there.
     */
    private static float taper(int i) {
        return (float) Math.sqrt(RiftStormShapes.tearWidth(i / (float) (POINTS - 1)));
    }

    private static void vertex(VertexConsumer buffer, Matrix4f view, float[] p) {
        buffer.addVertex(view, p[0], p[1], p[2]);
    }

    private static void colored(VertexConsumer buffer, Matrix4f view, float[] p, int argb) {
        buffer.addVertex(view, p[0], p[1], p[2]).setColor(argb);
    }

    /** One tear in the sky. */
    private static final class Tear {

        private final float[] jag = new float[POINTS];    // the spine's sideways waver at each point
        private final float[] spread = new float[POINTS]; // an irregular width factor at each point

        private float bearing;
        private float elevation;
        private float length;
        private float tilt;
        private int life;
        /**
         * Whole ticks, kept as a float so the partial tick can be added.
         */
        private float age;

        /**
         * Write the sky position of point {@code i}, offset {@code across} from the spine, at the
         * given radius.
         */
        void at(float[] out, int i, float across, float radius) {
            // Runs from -length/2 at the first point to +length/2 at the last, centred on the
            // tear's bearing and elevation.
            float p = (i / (float) (POINTS - 1) - 0.5F) * length;
            float off = jag[i] + across;
            // The tear's own axis, turned by its tilt.
            float c = Mth.cos(tilt);
            float s = Mth.sin(tilt);
            float axisUp = p * s + off * c;
            // Bearing lines crowd together toward the top of the dome, so sideways spans are
            // widened by 1/cos(elevation). The 0.2 floor caps the stretch at five times.
            float axisEast = (p * c - off * s) / Math.max(0.2F, Mth.cos(elevation));
            SkyFrame.point(out, bearing + axisEast, elevation + axisUp, radius);
        }
    }
}
