package uk.co.quaronix.aerowarptics.button;

import net.minecraft.util.Mth;

/**
 * The lid's swing as a pure function of the time since it last changed: it opens with a
 * back-out ease that overshoots slightly before settling, and falls shut quadratically.
 */
public final class LidSwing {
    private LidSwing() {}

    /** How far the lid swings, in degrees. */
    public static final float OPEN_ANGLE = 110f;

    /** Ticks the open leg takes. */
    public static final float OPEN_TICKS = 6f;

    /** Ticks the close leg takes. */
    public static final float CLOSE_TICKS = 5f;

    // Overshoot of the back-out easing.
    private static final float OVERSHOOT = 1.70158f;

    static float backOut(float t) {
        float shifted = t - 1f;
        // backOut(0) = 0 and backOut(1) = 1. It peaks at about 1.10 near t ≈ 0.58, so the lid
        // reaches about 121° around 3.5 ticks in.
        return 1f + (OVERSHOOT + 1f) * shifted * shifted * shifted + OVERSHOOT * shifted * shifted;
    }

    /** Lid rotation in degrees at {@code since} ticks into the given leg, clamped at its end. */
    public static float angle(boolean open, float since) {
        // A negative time is treated as the start of the leg.
        float t = Mth.clamp(since, 0f, Float.MAX_VALUE);
        if (open) return OPEN_ANGLE * backOut(Math.min(1f, t / OPEN_TICKS));
        float progress = Math.min(1f, t / CLOSE_TICKS);
        // Example: 2.5 ticks into closing, progress is 0.5, so the angle is 110 × 0.75 = 82.5°.
        return OPEN_ANGLE * (1f - progress * progress);
    }
}
