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
 * Shooting stars: a small bright head crosses the dome, leaving a tapering tail fading back
 * behind it. The head is pale; the tail is mostly violet, with the odd green one.
 */
@OnlyIn(Dist.CLIENT)
final class RiftStormStreaks {
    // Ticks between streaks at a full storm; the per-roll gap is irregular.
    private static final int LEAST_GAP = 60;
    private static final int MOST_GAP = 200;

    private static final int LEAST_LIFE = 20;
    private static final int MOST_LIFE = 40;

    // Segments along the trail.
    private static final int SAMPLES = 10;
    // Radius of the dome the streaks are drawn on.
    private static final float REACH = 0.88f;
    // Base half-width of the head, in radians.
    private static final float HEAD_WIDTH = 0.004f;

    // Pale head, coloured tail: a burning object's head is its hottest and whitest part.
    private static final int CORE_COLOUR = 0xF0E6FF;
    private static final int[] TAIL_COLOURS = {0x8A6BFF, 0xC060FF, 0x4AD9C7};

    private static final List<Streak> STREAKS = new ArrayList<>();
    /**
     * The first streak comes no sooner than LEAST_GAP ticks after clear().
     */
    private static int countdown = LEAST_GAP;

    private RiftStormStreaks() {
    }

    static void clear() {
        STREAKS.clear();
        countdown = LEAST_GAP;
    }

    static void tick(RandomSource random, float weatherStrength) {
        // Echoes start at negative age and still last until age reaches life, so each one outlives
        // the lead by its delay.
        STREAKS.removeIf(streak -> ++streak.age >= streak.life);
        if (weatherStrength <= 0f || --countdown > 0) {
            return;
        }
        // Stronger weather shortens the gap.
        int gap = LEAST_GAP + random.nextInt(MOST_GAP - LEAST_GAP + 1);
        // A gap of 130 at strength 0.5 becomes 260 ticks. Strengths below 0.2 count as 0.2.
        countdown = Math.round(gap / Math.max(0.2f, weatherStrength));
        Streak lead = roll(random);
        STREAKS.add(lead);
        // Sometimes one or two more streaks follow close behind the first's bearing, a few
        // ticks apart and narrower.
        if (random.nextInt(4) == 0) {
            int echoes = 1 + random.nextInt(2);
            for (int n = 1; n <= echoes; n++) {
                Streak echo = lead.copy();
                // Follower n is delayed by n × 2-5 ticks, so a second follower trails by 4-10.
                echo.age = -(n * (2 + random.nextInt(4))); // starts a few ticks late
                echo.bearing += (random.nextFloat() - 0.5f) * 0.04f;
                echo.elevation += (random.nextFloat() - 0.5f) * 0.03f;
                echo.width *= 0.6f;
                STREAKS.add(echo);
            }
        }
    }

    private static Streak roll(RandomSource random) {
        Streak streak = new Streak();
        streak.life = LEAST_LIFE + random.nextInt(MOST_LIFE - LEAST_LIFE + 1);
        streak.bearing = random.nextFloat() * Mth.TWO_PI;
        // 30-70 degrees, in radians.
        streak.elevation = (30f + random.nextFloat() * 40f) * Mth.DEG_TO_RAD;
        // Heading left or right, tilted downward: |sin| plus an explicit down term, so the
        // streak never climbs and never runs level.
        float heading = (random.nextBoolean() ? 0f : (float) Math.PI) + (0.2f + random.nextFloat() * 0.5f)
                * (random.nextBoolean() ? 1f : -1f);
        float speed = 0.012f + random.nextFloat() * 0.012f;
        streak.across = Mth.cos(heading) * speed;
        // The extra 0.004 makes downward motion at least about 0.0064 per tick. speed() includes
        // it, so it runs above the rolled speed.
        streak.down = -Math.abs(Mth.sin(heading)) * speed - 0.004f;
        streak.trail = 0.12f + random.nextFloat() * 0.18f;
        streak.width = HEAD_WIDTH * (0.8f + random.nextFloat() * 0.5f);
        // Mostly violet, with the occasional green.
        streak.colour = TAIL_COLOURS[random.nextInt(4) == 0 ? 2 : random.nextInt(2)];
        return streak;
    }

    static void render(RenderLevelStageEvent event, float partialTick, float weatherStrength) {
        if (STREAKS.isEmpty() || SkyFrame.hidden(event)) {
            return;
        }
        Matrix4f view = SkyFrame.view(event);
        float radius = SkyFrame.radius(REACH);
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer buffer = buffers.getBuffer(AWRenderTypes.RIFT_AURORA);
        // The corner arrays are reused for every sample of every streak.
        float[] nearU = new float[3];
        float[] nearD = new float[3];
        float[] farD = new float[3];
        float[] farU = new float[3];
        for (Streak streak : STREAKS) {
            float age = streak.age + partialTick;
            // partialTick is added first, so a follower shows from the frame its age passes 0.
            if (age <= 0f) {
                continue; // delayed followers have not started yet
            }
            float alpha = RiftStormShapes.streakLife(age / streak.life) * weatherStrength;
            if (alpha <= 0.001f) {
                continue;
            }
            // The trail is capped by the distance the head has travelled so far.
            float travelled = age * streak.speed();
            // While travelled is below trail the tail grows out of the head. At speed 0.02 and age
            // 2 the run is 0.04.
            float run = Math.min(streak.trail, travelled);
            for (int sample = 0; sample < SAMPLES; sample++) {
                float uA = (float) sample / SAMPLES;
                float uB = (float) (sample + 1) / SAMPLES;
                // The ribbon narrows toward its tail.
                float wu = streak.width * (1f - uA);
                // Width falls linearly to 0 at the tail's end.
                float wd = streak.width * (1f - uB);
                // The corners go near-top, near-bottom, far-bottom, far-top, walking round the
                // quad. The far side uses the negated width.
                streak.at(nearU, age, uA * run, wu, radius);
                streak.at(nearD, age, uB * run, wd, radius);
                streak.at(farD, age, uB * run, -wd, radius);
                streak.at(farU, age, uA * run, -wu, radius);
                int upper = colour(streak, uA, alpha);
                int lower = colour(streak, uB, alpha);
                vertex(buffer, view, nearU, upper);
                vertex(buffer, view, nearD, lower);
                vertex(buffer, view, farD, lower);
                vertex(buffer, view, farU, upper);
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_AURORA);
    }

    private static int colour(Streak streak, float tail, float alpha) {
        // Pale at the hot head, settling to the streak's own colour along the tail.
        float cool = RiftStormShapes.clamp01(1f - tail * 3f);
        int r = lerp(cool, streak.colour >> 16 & 0xFF, CORE_COLOUR >> 16 & 0xFF);
        int g = lerp(cool, streak.colour >> 8 & 0xFF, CORE_COLOUR >> 8 & 0xFF);
        int b = lerp(cool, streak.colour & 0xFF, CORE_COLOUR & 0xFF);
        return SkyFrame.argb(r << 16 | g << 8 | b, RiftStormShapes.streakTrail(tail) * alpha);
    }

    private static int lerp(float t, int from, int to) {
        return Math.round(from + (to - from) * t);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f view, float[] p, int argb) {
        buffer.addVertex(view, p[0], p[1], p[2]).setColor(argb);
    }

    /**
     * One streak in flight, kept as a bearing, elevation and per-tick motion, and positioned
     * per vertex by {@link #at} from the age being drawn.
     */
    private static final class Streak {
        private float bearing;
        private float elevation;
        // Motion per tick: across the dome, and downward from the elevation.
        private float across;
        private float down;
        private float trail;
        private float width;
        private int colour;
        private int life;
        private float age;

        float speed() {
            return (float) Math.sqrt(across * across + down * down);
        }

        /**
         * The point on the dome a given distance behind the head at a given age, shifted
         * sideways by {@code side} along the normal of the direction of travel.
         */
        void at(float[] out, float age, float behind, float side, float radius) {
            // The floor keeps the direction division finite.
            float speed = Math.max(1e-5f, speed());
            float ax = across / speed;
            float ay = down / speed;
            // (ax, ay) is the unit direction of travel and (−ay, ax) its normal. behind steps back
            // along the path and side steps out along the normal.
            float x = across * age - ax * behind - ay * side;
            float y = down * age - ay * behind + ax * side;
            // Sideways offset is widened by 1/cos(elevation), clamped near the zenith.
            float above = elevation + y;
            // A bearing step shrinks toward the zenith, so the offset is widened by 1/cos. The 0.2
            // floor caps that at 5× once elevation passes about 78°.
            SkyFrame.point(out, bearing + x / Math.max(0.2f, Mth.cos(above)), above, radius);
        }

        Streak copy() {
            Streak echo = new Streak();
            echo.bearing = bearing;
            echo.elevation = elevation;
            echo.across = across;
            echo.down = down;
            echo.trail = trail;
            echo.width = width;
            echo.colour = colour;
            echo.life = life;
            // Copies the age too; tick overwrites it for each follower.
            echo.age = age;
            return echo;
        }
    }
}
