package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Rift storm curves, free of any GL/GUI type. Each method is one distinct curve.
 */
public final class RiftStormShapes {

    // ---- tear waveform ----------------------------------------------------------------------

    // Phase breakpoints, as fractions of the tear's progress.

    /** Progress at which the tear starts to open. */
    static final float TEAR_SEAM = 0.12f;

    /** Progress at which the tear is fully open. */
    static final float TEAR_OPEN = 0.32f;

    /** Progress at which the tear starts to close. */
    static final float TEAR_CLOSE = 0.76f;

    /** Progress at which the tear is closed again. */
    static final float TEAR_HEAL = 0.92f;

    /** Fade-in span of the seam. */
    static final float SEAM_IN = 0.08f;

    /**
     * The tear's opening: 0 shut, 1 fully open, with smooth ramps between the phase
     * breakpoints.
     */
    public static float tearOpening(float progress) {
        // Shut at and outside the seam and heal breakpoints, endpoints included.
        if (progress <= TEAR_SEAM || progress >= TEAR_HEAL) {
            return 0f;
        }
        if (progress < TEAR_OPEN) {
            // Opens across 0.12-0.32. At progress 0.22 the ramp input is 0.5, and smooth gives
            // 0.5.
            return smooth((progress - TEAR_SEAM) / (TEAR_OPEN - TEAR_SEAM));
        }
        if (progress > TEAR_CLOSE) {
            // Closes across 0.76-0.92, mirroring the opening ramp.
            return smooth((TEAR_HEAL - progress) / (TEAR_HEAL - TEAR_CLOSE));
        }
        return 1f;
    }

    /**
     * The seam's visibility over the tear's progress: fades in over {@link #SEAM_IN}, holds at
     * 1, and fades out after {@link #TEAR_HEAL}.
     */
    public static float tearSeam(float progress) {
        if (progress <= 0f || progress >= 1f) {
            return 0f;
        }
        if (progress < SEAM_IN) {
            // The seam is fully visible by 0.08, before the tear starts opening at 0.12.
            return smooth(progress / SEAM_IN);
        }
        if (progress > TEAR_HEAL) {
            // The seam lingers after the tear has healed and fades over 0.92-1.
            return smooth((1f - progress) / (1f - TEAR_HEAL));
        }
        return 1f;
    }

    /**
     * How wide the silhouette is at one point along it: zero at both ends, widest at the
     * centre.
     */
    public static float tearWidth(float along) {
        if (along <= 0f || along >= 1f) {
            return 0f;
        }
        // An exponent below 1 fattens the shoulders: at along 0.25, sin is 0.707 and the width is
        // ≈ 0.78.
        return (float) Math.pow(Math.sin(Math.PI * along), 0.7);
    }

    // ---- vortex -----------------------------------------------------------------------------

    /** Number of logarithmic spiral arms. */
    static final float VORTEX_ARMS = 3f;

    /** How far the arms wind per unit of log-radius. */
    static final float VORTEX_TWIST = 2.6f;

    /** Radius of the dark core: nothing draws inside it. */
    static final float VORTEX_EYE = 0.06f;

    /** Radius at which the arms reach full strength. */
    static final float VORTEX_BODY = 0.22f;

    /** Radius from which the arms fade out toward the rim. */
    static final float VORTEX_THIN = 0.55f;

    /**
     * Shade of the vortex at one point — 0 where nothing draws, up to 1 on the bright arm
     * cores, fading out toward the rim.
     *
     * @param radial 0 at the eye, 1 at the field's rim
     * @param theta  the point's angle around the axis
     * @param phase  the spin angle
     */
    public static float vortexShade(float radial, float theta, float phase) {
        if (radial < 0f || radial >= 1f) {
            return 0f;
        }
        // Log spirals: rotating theta and shifting log(r)·twist trace the same curve.
        double coil = VORTEX_ARMS * (theta - phase) + VORTEX_TWIST * Math.log(radial + 0.05);
        float arms = (float) (0.5 + 0.5 * Math.cos(coil));
        // A mid value of 0.5 drops to 0.25 while 1 stays 1, narrowing the bright crests.
        arms *= arms; // sharpen the crests
        // The body ramps in past the eye; the arms thin to zero out at the rim.
        float body = smooth((radial - VORTEX_EYE) / (VORTEX_BODY - VORTEX_EYE));
        float thin = 1f - smooth((radial - VORTEX_THIN) / (1f - VORTEX_THIN));
        // The 0.25 floor leaves the gaps between arms at a quarter strength within the body.
        return clamp01((0.25f + 0.75f * arms) * body * thin);
    }

    /**
     * The eye's strength at a radius — 1 at the centre, falling quadratically to 0 at the rim.
     */
    public static float vortexEye(float radial) {
        if (radial < 0f || radial >= 1f) {
            return 0f;
        }
        float inside = 1f - radial;
        return inside * inside;
    }

    // ---- shooting stars ---------------------------------------------------------------------

    /**
     * The star's tail brightness: 1 at its head ({@code trail} 0), falling quadratically to 0
     * at its end ({@code trail} 1).
     */
    public static float streakTrail(float trail) {
        if (trail <= 0f) {
            return 1f;
        }
        if (trail >= 1f) {
            return 0f;
        }
        float left = 1f - trail;
        return left * left;
    }

    /**
     * One shooting star's overall fade over its life: ramps in over the first tenth, holds,
     * and fades out after 0.66.
     */
    public static float streakLife(float age) {
        if (age <= 0f || age >= 1f) {
            return 0f;
        }
        if (age < 0.1f) {
            return smooth(age / 0.1f);
        }
        if (age > 0.66f) {
            // 0.34 is 1 − 0.66, so the fade reaches 0 exactly at age 1.
            return smooth((1f - age) / 0.34f);
        }
        return 1f;
    }

    // ---- lightning sheet --------------------------------------------------------------------

    /**
     * The sheet's flicker: a few sharp pulses, each dimmer than the one before.
     *
     * @param age    0 ignition &rarr; 1 gone
     * @param pulses how many pulses flicker across the flash
     * @return multiplier in [0, 1]
     */
    public static float sheetFlicker(float age, int pulses) {
        if (age <= 0f || age >= 1f) {
            return 0f;
        }
        int count = Math.max(1, pulses);
        float phase = age * count;
        // The fractional part restarts at 0 for each pulse, so each sine spike rises and falls
        // once.
        float flash = phase - (float) Math.floor(phase);
        float strike = (float) Math.sin(Math.PI * flash); // one bright spike per pulse
        // the whole sheet dims as it unwinds, so the last pulse is the faintest
        return strike * (0.35f + 0.65f * (1f - age));
    }

    static float smooth(float t) {
        float c = clamp01(t);
        // Smoothstep has zero slope at both ends, so the ramps join the holds without a kink.
        return c * c * (3f - 2f * c);
    }

    static float clamp01(float value) {
        return value < 0f ? 0f : Math.min(1f, value);
    }

}
