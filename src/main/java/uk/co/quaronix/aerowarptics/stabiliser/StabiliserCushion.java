package uk.co.quaronix.aerowarptics.stabiliser;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A velocity cushion: given what a ship is doing now and what it was left
 * doing last tick, say how much of the difference to take out.
 *
 * <p>Each step keeps only part of the change in linear and angular velocity
 * since the last step ({@link Settings#cushion()}) and then damps the result
 * toward rest ({@link Settings#settle()}); the correction is the difference
 * from the current velocity. The cushion restarts instead of correcting on the
 * first sample, after a jump beyond the jolt limits, and when the position
 * does not follow from the velocity (a teleport).</p>
 */
public final class StabiliserCushion {

    /** Position off from where the velocity would put it by more than this, in blocks, counts as a teleport. */
    public static final double TELEPORT_MARGIN = 1.0;

    /** Below this length a linear correction is dropped. */
    public static final double LINEAR_EPSILON = 1e-4;

    /** Below this length an angular correction is dropped. */
    public static final double ANGULAR_EPSILON = 1e-5;

    /** The most a sample may cushion of a measured change. */
    public static final double MAX_CUSHION = 0.95;

    /** The most a sample may settle toward rest. */
    public static final double MAX_SETTLE = 0.5;

    /** One ship's tuning, clamped to valid ranges. */
    public record Settings(double cushion, double settle, double joltLimit, double spinJoltLimit) {
        public Settings {
            // Non-finite values fall back to the low bound. Cushion is capped at 0.95 so some of
            // each change always gets through.
            cushion = clamp(cushion, 0.0, MAX_CUSHION);
            settle = clamp(settle, 0.0, MAX_SETTLE);
            // A non-finite limit would never trip the jolt check, so it falls back to zero.
            joltLimit = Math.max(0.0, finiteOr(joltLimit, 0.0));
            spinJoltLimit = Math.max(0.0, finiteOr(spinJoltLimit, 0.0));
        }

        private static double clamp(double value, double lo, double hi) {
            return Math.max(lo, Math.min(hi, finiteOr(value, lo)));
        }

        private static double finiteOr(double value, double fallback) {
            return Double.isFinite(value) ? value : fallback;
        }
    }

    public record Correction(Vector3dc linear, Vector3dc angular) {
        /**
         * Shared instance backed by mutable vectors, which must not be changed.
         */
        public static final Correction NONE = new Correction(new Vector3d(), new Vector3d());

        public boolean isNone() {
            // Exact zero works because step zeroes any correction below the epsilons.
            return linear.lengthSquared() == 0.0 && angular.lengthSquared() == 0.0;
        }
    }

    /** Why {@link #step} did what it did. */
    public enum Outcome {
        /** A correction was computed. */
        CUSHIONED,
        /** The first sample, or input that was not finite: nothing to compare against yet. */
        PRIMED,
        /** The velocity jumped beyond a jolt limit, and the cushion restarted. */
        IMPACT,
        /** The position jumped, and the cushion restarted. */
        TELEPORT
    }

    /**
     * False until the first finite sample, and again after release or non-finite input.
     */
    private boolean primed;

    /**
     * The velocity as left by the last step, including the correction sent.
     */
    private final Vector3d leftLinear = new Vector3d();

    private final Vector3d leftAngular = new Vector3d();

    /** Where the ship was at the last step. */
    private final Vector3d lastPosition = new Vector3d();

    private Outcome lastOutcome = Outcome.PRIMED;

    /** Forget the last sample: the next step primes from the present alone. */
    public void release() {
        primed = false;
    }

    /** @return whether a previous sample is held to compare against. */
    public boolean primed() {
        return primed;
    }

    public Outcome lastOutcome() {
        return lastOutcome;
    }

    /**
     * @param linear       the ship's velocity this tick
     * @param angular      its angular velocity this tick
     * @param position     where it is, used only to detect teleports
     * @return the correction to send, or {@link Correction#NONE}
     */
    public Correction step(Vector3dc linear, Vector3dc angular, Vector3dc position, Settings settings) {
        // Non-finite input drops the memory and does nothing.
        if (!linear.isFinite() || !angular.isFinite() || !position.isFinite()) {
            primed = false;
            lastOutcome = Outcome.PRIMED;
            return Correction.NONE;
        }

        if (!primed) return restart(linear, angular, position, Outcome.PRIMED);
        // Checked before the jolt limits, so a teleport is reported as TELEPORT rather than
        // IMPACT.
        if (teleported(position, linear)) return restart(linear, angular, position, Outcome.TELEPORT);

        // A jump beyond the jolt limits restarts instead of being corrected.
        if (leftLinear.distance(linear) > settings.joltLimit()
                || leftAngular.distance(angular) > settings.spinJoltLimit()) {
            return restart(linear, angular, position, Outcome.IMPACT);
        }

        Vector3d linearCorrection = correction(leftLinear, linear, settings);
        Vector3d angularCorrection = correction(leftAngular, angular, settings);

        // Tiny corrections are dropped, so a settled ship is not nudged every tick.
        if (linearCorrection.length() < LINEAR_EPSILON) linearCorrection.zero();
        if (angularCorrection.length() < ANGULAR_EPSILON) angularCorrection.zero();

        // Remember the velocity as corrected, counting only what is actually sent.
        leftLinear.set(linear).add(linearCorrection);
        leftAngular.set(angular).add(angularCorrection);
        lastPosition.set(position);
        lastOutcome = Outcome.CUSHIONED;
        return linearCorrection.lengthSquared() == 0.0 && angularCorrection.lengthSquared() == 0.0
                ? Correction.NONE
                : new Correction(linearCorrection, angularCorrection);
    }

    /** Keep {@code 1 - cushion} of the change since {@code left}, damp by {@code 1 - settle}, and return the difference from {@code now}. */
    static Vector3d correction(Vector3dc left, Vector3dc now, Settings settings) {
        // Example with left 1, now 2, cushion 0.5 and settle 0.1: (2 - 1) × 0.5 + 1 = 1.5, then ×
        // 0.9 = 1.35, so the correction is -0.65.
        Vector3d out = new Vector3d(now).sub(left).mul(1.0 - settings.cushion())
                    .add(left).mul(1.0 - settings.settle());
        return out.sub(now);
    }

    /**
     * Whether the position is more than {@link #TELEPORT_MARGIN} away from
     * where the last position and the average of the last and current
     * velocity would put it.
     */
    private boolean teleported(Vector3dc position, Vector3dc linear) {
        // One tick at the mean of the left and current velocity. With last position 0, left 1 and
        // now 3, the expected position is 2.
        Vector3d expected = new Vector3d(leftLinear).add(linear).mul(0.5).add(lastPosition);
        return expected.distance(position) > TELEPORT_MARGIN;
    }

    /** Prime on the present sample and send nothing. */
    private Correction restart(Vector3dc linear, Vector3dc angular, Vector3dc position, Outcome why) {
        leftLinear.set(linear);
        leftAngular.set(angular);
        lastPosition.set(position);
        primed = true;
        lastOutcome = why;
        return Correction.NONE;
    }
}
