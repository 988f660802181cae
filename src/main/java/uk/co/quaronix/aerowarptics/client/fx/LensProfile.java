package uk.co.quaronix.aerowarptics.client.fx;

/**
 * The rift lens's aperture profile — a pure function, no GPU state. It maps
 * each radius-normalised screen distance in [0,1] to the radius it samples
 * from, at a given lens {@code strength} (0..1).
 *
 * <p>The pull is small near the axis (→ 0 at ρ=0) and eases out before the
 * rim (identity at ρ=1), so the mapping is continuous.</p>
 */
public final class LensProfile {

    private LensProfile() {
    }

    /**
     * @param rho      radius-normalised screen distance, 0 at the axis and 1
     *                 at the rim
     * @param strength 0 = a clear window, 1 = the full field
     * @return the radius-normalised origin this pixel samples from
     */
    public static float sample(float rho, float strength) {
        // Anything at or inside the axis, negatives included, maps to 0.
        if (rho <= 0f) {
            return 0f;                       // axis
        }
        if (rho >= 1f) {
            return rho;                      // rim: identity
        }
        float k = clamp(strength);
        // The pull rises and then falls, peaking at rho = CORE. With PULL = 0.8·CORE², the peak is
        // 0.4·CORE. CORE works out to 0.5, so sample(0.5, 1) = 0.5 − 0.2 = 0.3.
        float h = k * PULL * rho / (rho * rho + CORE * CORE);
        // The ease stays 1 up to rho 0.68 and reaches 0 at the rim, so the result meets rho = 1
        // without a jump.
        float ease = 1f - smoothstep(EASE_FROM, 1f, rho);
        return rho - h * ease;
    }

    /**
     * The lens strength over time, 0..1: the strongest of an arrival pulse,
     * an emergence pulse on the transit beat, and a collapse pulse at close.
     *
     * @param life         the time, in ticks
     * @param open         the window's full-open dwell, in ticks
     * @param transitFrom  the transit start, or negative when there is none
     * @param closeFrom    the close instant the collapse is timed against
     */
    public static float strength(float life, float open, float transitFrom, float closeFrom) {
        // The arrival pulse peaks at half the open dwell. It rises over that same half, at least 1
        // tick, and falls over 30.
        float arrive = ARRIVE * pulse(life, open * 0.5f, Math.max(1f, open * 0.5f),
                ARRIVE_FALL);
        // A negative transitFrom means there is no transit beat to light.
        float emerge = transitFrom < 0f
                ? 0f : pulse(life, transitFrom + EMERGE_RISE, EMERGE_RISE, EMERGE_FALL);
        float collapse = COLLAPSE * pulse(life, closeFrom + COLLAPSE_RISE, COLLAPSE_RISE, COLLAPSE_FALL);
        // Taking the max rather than the sum keeps the result within 0..1.
        return Math.max(arrive, Math.max(emerge, collapse));
    }

    /** A smooth pulse peaking at {@code peak}: rises over {@code rise} ticks,
     * falls over {@code fall} ticks, and is zero outside. */
    private static float pulse(float life, float peak, float rise, float fall) {
        if (life <= peak - rise || life >= peak + fall) {
            return 0f;
        }
        return life <= peak
                ? smoothstep(peak - rise, peak, life)
                : 1f - smoothstep(peak, peak + fall, life);
    }

    /** The lens's reach: twice the fog's. */
    public static final float REACH = Nebula.REACH * 2f;
    /** Core radius as a fraction of REACH. */
    public static final float CORE = Nebula.REACH / REACH;
    private static final float PULL = 0.8f * CORE * CORE;
    /** Peak and fall of the arrival pulse. */
    private static final float ARRIVE = 0.8f;
    private static final float ARRIVE_FALL = 30f;
    /** Rise and fall of the emergence pulse, in ticks. */
    private static final float EMERGE_RISE = 3f;
    private static final float EMERGE_FALL = 28f;
    /** Peak, rise and fall of the collapse pulse. */
    private static final float COLLAPSE = 0.9f;
    private static final float COLLAPSE_RISE = 6f;
    private static final float COLLAPSE_FALL = 12f;
    /** Where the pull begins easing out toward the rim, as a fraction of ρ. */
    private static final float EASE_FROM = 0.68f;

    private static float smoothstep(float a, float b, float x) {
        float t = clamp((x - a) / (b - a));
        return t * t * (3f - 2f * t);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
