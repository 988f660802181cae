/*
 * Turns an effect's age in ticks and its run-up length `total` into 0..1 phase values, almost all
 * shaped by a clamped smoothstep. The run-up splits into reach (first quarter), catch (to 40%) and
 * skid (the rest). Burst, ghost, ring and lift then run past `total`, and the effect is over
 * SETTLE_TICKS after it. Phase edges only line up when every method is given the same `total`.
 */
package uk.co.quaronix.aerowarptics.ward;

public final class WardChoreography {

    public static final int SHORTEST = 40;

    public static final int SETTLE_TICKS = 240;

    public static final int BURST_TICKS = 8;

    public static final int GHOST_TICKS = 24;

    public static final int RING_TICKS = 40;

    public static final int LIFT_TICKS = 80;

    private static final double REACH_END = 0.25;
    private static final double CATCH_END = 0.40;
    private static final double SWING_PERIOD = 38.0;
    private static final double SWING_DECAY = 70.0;

    private WardChoreography() {
    }

    /**
     * Keeps the run-up at least SHORTEST ticks, so a corridor of 10 still gets 40.
     */
    public static int runUp(int corridorTicks) {
        return Math.max(SHORTEST, corridorTicks);
    }

    /**
     * The tick where reach ends and catch starts; `total` 40 gives 10, and 50 gives 12.5, rounded
     * to 13.
     */
    public static int tollAt(int total) {
        return (int) Math.round(total * REACH_END);
    }

    public static boolean over(double age, int total) {
        return age >= total + SETTLE_TICKS;
    }

    public static double reach(double age, int total) {
        return smooth(age / (total * REACH_END));
    }

    /**
     * With `total` 40 this rises from 0 at age 10 to 1 at age 16.
     */
    public static double caught(double age, int total) {
        return smooth((age - total * REACH_END) / (total * (CATCH_END - REACH_END)));
    }

    public static double skid(double age, int total) {
        return smooth((age - total * CATCH_END) / (total * (1.0 - CATCH_END)));
    }

    public static double burst(double age, int total) {
        return smooth((age - total) / (double) BURST_TICKS);
    }

    public static double tear(double age, int total) {
        return 0.5 * reach(age, total) + 0.5 * burst(age, total);
    }

    public static double ghost(double age, int total) {
        // Stays 1 until BURST_TICKS past `total`, then falls to 0 over GHOST_TICKS more.
        return 1.0 - smooth((age - total - (double) BURST_TICKS) / GHOST_TICKS);
    }

    public static double strain(double age, int total) {
        return caught(age, total) * (1.0 - burst(age, total));
    }

    public static double dim(double age, int total) {
        return caught(age, total) * (1.0 - smooth((age - total) / (double) LIFT_TICKS));
    }

    /**
     * Before `total` it eases out on `caught`, which has already reached 1 by 40% of `total`.
     * After `total` it swings as a cosine that starts at 1, so there is no jump, and shrinks by
     * exp(-since/70); at since 38 the swing is back to its peak, scaled to about 0.58.
     */
    public static double lean(double age, int total) {
        if (age <= total) {
            double p = caught(age, total);
            return 1.0 - (1.0 - p) * (1.0 - p);
        }
        double since = age - total;
        return Math.cos(since * Math.PI * 2.0 / SWING_PERIOD) * Math.exp(-since / SWING_DECAY);
    }

    public static double ring(double age, int total) {
        return clamp((age - total) / (double) RING_TICKS);
    }

    public static double ringFade(double age, int total) {
        return age < total ? 0.0 : 1.0 - ring(age, total);
    }

    public static double bend(double age, int total) {
        return strain(age, total);
    }

    public static double shake(double age, int total) {
        // Two decaying pulses: a weaker one at the reach/catch boundary, and one at `total`.
        return Math.max(0.6 * pulse(age - total * REACH_END, 16.0), pulse(age - total, 22.0));
    }

    public static double slackLean(double age, int total) {
        double p = caught(age, total);
        return 0.5 * Math.sin(Math.PI * p);
    }

    public static double sag(double age, int total) {
        // With `total` 40 this goes from 0 at age 13 to 1 at age 16, the end of the catch.
        double die = total * 0.65;
        return smooth((age - die * 0.5) / (total * (CATCH_END - REACH_END) * 0.5));
    }

    public static double along(double from, double to, double share) {
        return from + (to - from) * share;
    }

    private static double pulse(double since, double length) {
        // Ramps from 0 to 1 over the first 2 ticks, then falls linearly to 0 over `length` more
        // ticks.
        if (since <= 0.0) return 0.0;
        return since < 2.0 ? since / 2.0 : Math.max(0.0, 1.0 - (since - 2.0) / length);
    }

    /**
     * Smoothstep 3t² - 2t³ on the clamped share; 0.25 gives 0.15625.
     */
    private static double smooth(double share) {
        double t = clamp(share);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
