package uk.co.quaronix.aerowarptics.gate;

/**
 * Timing curves for the traveller's view of a gate hop.
 *
 * <p>Pure functions of (age, forecast, arrived), all in ticks. A negative {@code overByNow}
 * means no arrival is known yet.
 */
public final class GatePassage {

    /** Plunge length in ticks. */
    public static final int PLUNGE_TICKS = 10;
    /** Flare length in ticks. */
    public static final int FLARE_TICKS = 12;
    /** Length of the fade after emerging, in ticks. */
    public static final int EMERGE_TICKS = 14;
    /** Ticks past the forecast after which the traveller emerges at the latest. */
    public static final int LOST_TICKS = 60;
    /** Peak FOV widening. */
    public static final double FOV_WIDEN = 0.28;
    /** Scale of the forward dive depth. */
    public static final double PACE = 0.34;
    /** Floor of the rush and of the linear share of the dive. */
    private static final double STANDING_START = 0.25;
    /** Sway amplitude. */
    private static final double SWAY = 0.24;

    private GatePassage() {
    }

    // Durations scale with the forecast (half of it), capped at their tick constants.

    private static double flareTicks(double arrivalForecast) {
        // Half the forecast, kept between 1 tick and the constant. Forecast 8 gives 4, forecast 30
        // gives 12, and forecast 0 gives 1, which keeps the divisors in flare() and splash()
        // non-zero.
        return Math.min(FLARE_TICKS, Math.max(1.0, arrivalForecast * 0.5));
    }

    private static double plungeTicks(double arrivalForecast) {
        return Math.min(PLUNGE_TICKS, Math.max(1.0, arrivalForecast * 0.5));
    }

    /** The flare onset: as late as the forecast allows, never past a known arrival. */
    static double flareBegins(double arrivalForecast, double overByNow) {
        // The flare ends at the forecast, but starts at a known arrival if that comes first.
        // Forecast 30 starts it at 18; an arrival at 10 starts it at 10 and ends it at 22.
        double forecastWhole = Math.max(0.0, arrivalForecast - flareTicks(arrivalForecast));
        return overByNow >= 0.0 ? Math.min(overByNow, forecastWhole) : forecastWhole;
    }

    /** The flare's end — its onset plus its full length. */
    static double flareWhole(double arrivalForecast, double overByNow) {
        return flareBegins(arrivalForecast, overByNow) + flareTicks(arrivalForecast);
    }

    /** Age at which the traveller emerges. Without a known arrival this is
     * {@code forecast + LOST_TICKS}, which also caps it otherwise. */
    public static double emergesAt(double arrivalForecast, double overByNow) {
        double lost = Math.max(0.0, arrivalForecast) + LOST_TICKS;
        // Emerges at the arrival, but not before the flare finishes, and never after forecast +
        // 60. For forecast 30, arrivals at 40, 10 and 200 emerge at 40, 22 and 90.
        return overByNow < 0.0 ? lost : Math.min(lost, Math.max(overByNow, flareWhole(arrivalForecast, overByNow)));
    }

    /** Veil strength in [0,1]: full until emerging, then fading out over {@link #EMERGE_TICKS}. */
    public static double veil(double age, double arrivalForecast, double overByNow) {
        if (age < 0.0) return 0.0;
        double emerges = emergesAt(arrivalForecast, overByNow);
        // Before emerging the smooth argument is negative, so the veil stays at 1.
        return 1.0 - smooth((age - emerges) / EMERGE_TICKS);
    }

    /** Weight ramping from 0 to 1 across the flare. */
    public static double flare(double age, double arrivalForecast, double overByNow) {
        return smooth((age - flareBegins(arrivalForecast, overByNow)) / flareTicks(arrivalForecast));
    }

    /** 1.0 at the start, fading to 0 across the plunge. */
    public static double splash(double age, double arrivalForecast) {
        return 1.0 - smooth(age / plungeTicks(arrivalForecast));
    }

    /** Rush strength: {@code 0.25 + 0.75·smooth(age/2T)} with T the plunge length. */
    public static double rush(double age, double arrivalForecast) {
        return STANDING_START + (1.0 - STANDING_START)
                * smooth(age / (2.0 * plungeTicks(arrivalForecast)));
    }

    /** Forward dive depth: an eased ramp over twice the plunge length, linear afterwards,
     * blended with a linear term and scaled by {@link #PACE}. */
    public static double depth(double age, double arrivalForecast) {
        if (age <= 0.0) return 0.0;
        double rampTicks = 2.0 * plungeTicks(arrivalForecast);
        double s = Math.min(1.0, age / rampTicks);
        double sCubed = s * s * s;
        // s³ − s⁴/2 has smoothstep as its derivative, so speed eases from 0 to 1 and then stays at
        // 1. With rampTicks 20, age 20 gives ramp 10 and age 30 gives 20.
        double ramp = rampTicks * (sCubed - 0.5 * sCubed * s) + Math.max(0.0, age - rampTicks);
        return PACE * (STANDING_START * age + (1.0 - STANDING_START) * ramp);
    }

    /** Seed-phased sideways sway; grows in over the ramp and calms as the flare rises. */
    public static double swayX(double age, double arrivalForecast, double overByNow, double seed) {
        return swing(age, arrivalForecast, overByNow) * Math.sin(age * 0.11 + seed);
    }

    public static double swayY(double age, double arrivalForecast, double overByNow, double seed) {
        return swing(age, arrivalForecast, overByNow) * 0.7 * Math.sin(age * 0.073 + 1.3 + seed * 1.7);
    }

    private static double swing(double age, double arrivalForecast, double overByNow) {
        // Zero at age 0, growing over twice the plunge length, and cut to zero once the flare
        // completes.
        return SWAY * smooth(age / (2.0 * plungeTicks(arrivalForecast)))
                * (1.0 - flare(age, arrivalForecast, overByNow));
    }

    /** Roll: a steady turn plus a seed-phased wobble. */
    public static double roll(double age, double seed) {
        return age * 0.021 + 0.55 * Math.sin(age * 0.05 + seed);
    }

    /** Chromatic strength, following the rush with a slow pulse. */
    public static double chroma(double age, double arrivalForecast) {
        return rush(age, arrivalForecast) * (0.6 + 0.4 * Math.sin(age * 0.19));
    }

    /** FOV widening: {@link #FOV_WIDEN} until emerging, then fading out over {@link #EMERGE_TICKS}. */
    public static double fov(double age, double arrivalForecast, double overByNow) {
        if (age < 0.0) return 0.0;
        return FOV_WIDEN * (1.0 - smooth((age - emergesAt(arrivalForecast, overByNow)) / EMERGE_TICKS));
    }

    /** Is the traveller still held at this age? */
    public static boolean held(double age, double arrivalForecast, double overByNow) {
        return age >= 0.0 && age < emergesAt(arrivalForecast, overByNow);
    }

    /** Has the passage, including the fade after emerging, finished? */
    public static boolean over(double age, double arrivalForecast, double overByNow) {
        // Uses the same emergesAt as held(), so "over" always comes EMERGE_TICKS after "held"
        // ends.
        return age >= emergesAt(arrivalForecast, overByNow) + EMERGE_TICKS;
    }

    /** Smoothstep ease in [0,1]. */
    static double smooth(double t) {
        // The negated test also maps NaN to 0.
        if (!(t > 0.0)) return 0.0;
        if (t >= 1.0) return 1.0;
        return t * t * (3.0 - 2.0 * t);
    }
}
