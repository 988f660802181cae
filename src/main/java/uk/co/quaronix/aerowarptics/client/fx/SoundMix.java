package uk.co.quaronix.aerowarptics.client.fx;

/**
 * The mod's sound mix: every sound in this namespace plays at half the asked gain.
 */
public final class SoundMix {
    private static final String NAMESPACE = "aerowarptics";

    /** The gain trim applied to the mod's sounds. */
    public static final float TRIM = 0.5f;

    private SoundMix() {
    }

    /** Whether this namespace is ours. */
    public static boolean covers(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /** The trim as a multiplier over a channel setting; non-positive settings give 0. */
    public static float level(double channel) {
        // The negated test also sends NaN to 0.
        if (!(channel > 0.0)) return 0f;
        return TRIM * (float) channel;
    }

    /** The gain for a sound asked at {@code asked} with channel setting {@code channel}. */
    public static float gain(float asked, double channel) {
        if (!(asked > 0f)) return 0f;
        // Asked volume is capped at 1 before trimming. Asked 2 at channel 1 gives 0.5; the
        // loudness beyond 1 goes into reach() instead.
        return Math.min(1f, Math.min(asked, 1f) * level(channel));
    }

    /**
     * The attenuation distance for {@code asked}: unchanged up to a volume of one, scaled
     * up by the volume beyond it, since the gain itself is clamped.
     */
    public static int reach(int attenuation, float asked) {
        if (!(asked > 1f)) return attenuation;
        // Attenuation 16 asked at 2 becomes 32. NaN falls through unchanged.
        return Math.round(attenuation * asked);
    }
}
