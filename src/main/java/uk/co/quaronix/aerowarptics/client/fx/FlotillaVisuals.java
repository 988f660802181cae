package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Pure maths for the flotilla's hums, tethers, off-station arrow and countdown shake.
 */
public final class FlotillaVisuals {
    private FlotillaVisuals() {}

    /** Hum pitch per tier. */
    private static final float[] HUM_PITCH = {0.80F, 0.93F, 1.07F, 0.71F, 1.19F};

    /** Three harmonised voices strung from the flagship's note. */
    private static final float[] CHORD = {1.0F, 1.2599F, 1.4983F};

    public static float humPitch(int level) {
        return HUM_PITCH[Math.max(0, Math.min(HUM_PITCH.length - 1, level))];
    }

    /**
     * Where a hull's hum pitch sits between its own note and the flagship's. {@code harmony} runs 0..1; the
     * curve is eased and picks up a small deterministic wobble while harmony is low.
     */
    public static float slide(int level, int leaderLevel, float harmony, float age) {
        float h = clamp(harmony);
        float own = humPitch(level);
        float target = humPitch(leaderLevel);
        float settled = own + (target - own) * ease(h);
        float wobble = (1f - h) * 0.03f * (float) Math.sin(age * 0.21f + level);
        return settled + wobble;
    }

    /** The chord built on a tier's hum pitch, each voice capped at 2. */
    public static float[] chord(int anchorLevel) {
        float root = humPitch(anchorLevel);
        float[] out = new float[CHORD.length];
        for (int i = 0; i < CHORD.length; i++) out[i] = Math.min(2f, root * CHORD[i]);
        return out;
    }

    /** Tether shimmer: flickering while harmony is low, steady at full harmony. */
    public static float tetherAlpha(float harmony, float time, int seed) {
        float h = clamp(harmony);
        double shimmer = 0.5 + 0.5 * Math.sin(time * 1.7 + seed * 0.37) * Math.sin(time * 0.53 + seed * 1.3);
        float flicker = (float) shimmer;
        return 0.35f + 0.65f * (h + (1f - h) * flicker * flicker);
    }

    /** How much slack a tether hangs with: most at no harmony, taut at full harmony. */
    public static float tetherSag(float harmony) {
        return (1f - clamp(harmony)) * 0.9f;
    }

    /**
     * The off-station arrow's angle, in radians, wrapped to -pi..pi, pointing at a slot {@code (dRight, dAhead)}
     * blocks away. {@code lookYaw} and {@code bowYaw} are Minecraft yaws in degrees.
     */
    public static double arrow(double dRight, double dAhead, double lookYaw, double bowYaw) {
        double toSlot = Math.atan2(-dRight, -dAhead);
        return wrap(toSlot + Math.toRadians(bowYaw - lookYaw));
    }

    /** The Minecraft yaw that points along a horizontal {@code (x, z)} vector. */
    public static double yawOf(double x, double z) {
        return Math.toDegrees(Math.atan2(-x, z));
    }

    /**
     * The countdown's shake amplitude: grows with the square of {@code progress} (0..1), scaled by
     * {@code magnitude}.
     */
    public static float countdownShake(float progress, float magnitude) {
        float p = clamp(progress);
        return Math.max(0f, magnitude) * 0.07f * p * p;
    }

    private static float ease(float t) {
        return t * t * (3f - 2f * t);
    }

    private static float clamp(float v) {
        return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
    }

    private static double wrap(double a) {
        double full = 2 * Math.PI;
        double r = a % full;
        if (r > Math.PI) r -= full;
        else if (r < -Math.PI) r += full;
        return r;
    }
}
