package uk.co.quaronix.aerowarptics.client.fx;

/**
 * The drive's voice as it winds up: pitch and volume as functions of the spin-up fraction.
 * Pitch rises with the square of the fraction; at full wind a small shimmer is added.
 */
public final class SpinUpVoice {
    /** Lowest pitch returned. */
    public static final float PITCH_FLOOR = 0.5f;

    /** Highest pitch returned. */
    public static final float PITCH_CEILING = 2.0f;

    private static final float PITCH_START = 0.55f;
    private static final float PITCH_FULL = 1.85f;

    /** Shimmer amplitude, applied at full fraction only. */
    private static final float SHIMMER = 0.04f;

    private static final float VOLUME_START = 0.3f;
    private static final float VOLUME_FULL = 1.0f;

    /** Per-tick easing factor. */
    public static final float EASE = 0.2f;

    private SpinUpVoice() {
    }

    /**
     * The pitch multiplier at a spin-up fraction, clamped to the pitch range. NaN and
     * negative fractions count as 0.
     */
    public static float pitch(float fraction, float phase) {
        float wind = clamp01(fraction);
        // Half wind gives 0.55 + 1.3 × 0.25 = 0.875, and full wind gives 1.85.
        float pitch = PITCH_START + (PITCH_FULL - PITCH_START) * wind * wind;
        if (wind >= 1f) {
            // The shimmer swings ±0.04 around 1.85 and stays under the ceiling. The clamp below
            // still bounds any change to these constants.
            pitch += SHIMMER * (float) Math.sin(phase * 0.6f);
        }
        return Math.max(PITCH_FLOOR, Math.min(PITCH_CEILING, pitch));
    }

    /** The volume at a spin-up fraction, linear between start and full. */
    public static float volume(float fraction) {
        return VOLUME_START + (VOLUME_FULL - VOLUME_START) * clamp01(fraction);
    }

    private static float clamp01(float value) {
        // NaN needs its own check because Math.max and Math.min pass NaN through.
        return Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
    }
}
