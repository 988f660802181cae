package uk.co.quaronix.aerowarptics.rifting;

import java.util.List;

/**
 * The brazier's flame, as math: pure functions of height along a tongue, time, phase and flame level.
 */
public final class RiftFlame {
    public static final double FLOOR = 0.50;
    public static final double CORE = 0.78;
    public static final double GLOW_FROM = 0.30;
    public static final double HAZE = 1.6;
    public static final double TEAR = 0.24;
    /** Maximum sideways lean of a tongue's tip. */
    public static final double SWAY = 0.085;
    /** Flicker depth. */
    public static final double FLICKER = 0.23;
    /**
     * These match the reach of the brazier's render bounding box.
     */
    public static final double REACH_OUT = 0.25;
    public static final double REACH_UP = 1.5;

    /** Flame level gained and lost per step. */
    public static final double CATCH = 0.12;
    public static final double DIE = 0.08;

    /** One tongue of a brazier's flame. */
    public record Tongue(double x, double z, double height, double halfWidth, double phase) {}

    /**
     * Corner tongues sit at 0.5 ± 0.235 and the short ones at 0.5 ± 0.34. Phases are spread across
     * about 0 to 2π so the tongues never flicker in step.
     */
    public static final List<Tongue> TONGUES = List.of(
            // Four tall tongues near the corners...
            new Tongue(0.735, 0.735, 0.92, 0.120, 0.0),
            new Tongue(0.265, 0.735, 0.78, 0.110, 1.9),
            new Tongue(0.265, 0.265, 0.98, 0.120, 3.7),
            new Tongue(0.735, 0.265, 0.84, 0.110, 5.3),
            // ...four shorter between them, so the bowl reads as round by eye.
            new Tongue(0.8400000000000001, 0.50, 0.46, 0.080, 0.8),
            new Tongue(0.50, 0.8400000000000001, 0.40, 0.075, 2.6),
            new Tongue(0.15999999999999998, 0.50, 0.50, 0.080, 4.4),
            new Tongue(0.50, 0.15999999999999998, 0.44, 0.075, 6.1));

    private RiftFlame() {
    }

    /** A tongue's outline: wide at the heel, round through the body, drawn to a point. */
    public static double shape(double s) {
        double t = clamp01(s);
        // At the heel sin(0.1π) ≈ 0.31, so the width is about 0.56. It peaks near s ≈ 0.44 and
        // reaches 0 at the tip. The max stops a rounding negative at sin(π) from turning into NaN.
        return Math.sqrt(Math.max(0, Math.sin(Math.PI * (0.1 + 0.9 * t))));
    }

    /** Width ripple along a tongue: two travelling waves around 1. */
    public static double wander(double s, double time, double phase) {
        // Stays within 1 ± 0.24.
        return 1.0 + 0.16 * Math.sin(s * 9.0 - time * 0.45 + phase)
                + 0.08 * Math.sin(s * 21.0 - time * 0.9 + phase * 2.0);
    }

    /** Sideways lean at height s, growing quadratically toward the tip. */
    public static double sway(double s, double time, double phase) {
        double t = clamp01(s);
        // The weights add to 1, so the tip leans at most SWAY (0.085) and the midpoint at most a
        // quarter of that.
        return t * t * (SWAY * 0.70 * Math.sin(time * 0.12 + phase) + SWAY * 0.30 * Math.sin(time * 0.47 + phase * 2.0));
    }

    /** Three out-of-step waves on a tongue's height. */
    public static double flicker(double time, double phase) {
        // The weights add to 1, so the height stays within 1 ± 0.23.
        return 1.0 + FLICKER * (0.52 * Math.sin(time * 0.31 + phase) + 0.30 * Math.sin(time * 0.83 + phase * 2.0)
                + 0.18 * Math.sin(time * 1.9 + phase * 3.0));
    }

    /** A tongue's live height: its base size, breathed by the flicker, scaled by the flame level. */
    public static double height(Tongue tongue, double time, double level) {
        return tongue.height() * flicker(time, tongue.phase()) * clamp01(level);
    }

    /** A tongue's half-width at a height, rippled and scaled by the flame level. */
    public static double halfWidth(Tongue tongue, double s, double time, double level) {
        // Width bottoms out at half size as the level falls, while height goes to zero.
        return tongue.halfWidth() * shape(s) * wander(s, time, tongue.phase()) * (0.5 + 0.5 * clamp01(level));
    }

    /** The core's brightness: full up to 0.72, then smoothstepped down to zero at the tip. */
    public static double core(double s) {
        // E.g. s = 0.86 gives t = 0.5 and a brightness of 0.5.
        double t = clamp01((s - 0.72) / 0.28);
        return 1.0 - t * t * (3.0 - 2.0 * t);
    }

    /** One step of the flame level toward the wanted state. */
    public static double step(double level, boolean lit) {
        // From cold to full takes 9 steps; from full to out takes 13.
        return lit ? Math.min(1.0, level + CATCH) : Math.max(0.0, level - DIE);
    }

    static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
