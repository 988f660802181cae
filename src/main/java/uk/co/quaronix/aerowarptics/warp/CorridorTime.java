package uk.co.quaronix.aerowarptics.warp;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Distance-scaled corridor time. A longer warp holds the corridor open for longer.
 *
 * <p>The {@link #UNIT} constant is the blocks per "unit of distance" fed into the shaping
 * function &mdash; it does not divide straight out of the result, it sets where on the curve a
 * path of a given length sits.
 */
public final class CorridorTime {

    private CorridorTime() {}

    /** Blocks that count as one unit of distance when shaping. */
    public static final double UNIT = 1000.0;

    /** How distance translates into cruise time. */
    public enum Scaling {
        /** No scaling &mdash; a fixed cruise. */
        NONE,
        /** Cruise time grows in proportion to distance. */
        LINEAR,
        /** Grows with the square root of distance &mdash; faster start, slower tail. */
        SQUARE_ROOT,
        /** Grows with the logarithm of distance &mdash; fast early, near-flat for long hauls. */
        LOGARITHMIC
    }

    /**
     * Multiplier on the base cruise time for a warp of the given distance. Never below 1, so a
     * missing or zero distance leaves the base time untouched.
     */
    public static double factor(double distance, Scaling scaling, double perUnit) {
        // Written as a negated conjunction so NaN, zero or negative inputs all fall through to 1.0
        // instead of shrinking the time.
        if (!(distance > 0 && perUnit > 0)) return 1.0;
        double d = distance / UNIT;
        double shaped = switch (scaling) {
            case NONE -> 0;
            case LINEAR -> d;
            case SQUARE_ROOT -> Math.sqrt(d);
            // ln(1 + d) / ln 2  ==  log2(1 + d): zero at a 0-length warp, and 1 at d = 1.
            case LOGARITHMIC -> Math.log1p(d) / Math.log(2);
        };
        // shaped is never negative and perUnit is positive here, so the result is at least 1.
        // Example: LINEAR, 2000 blocks, perUnit 0.5 gives 1 + 0.5 * 2 = 2.0.
        return 1.0 + perUnit * shaped;
    }

    /**
     * Ticks the corridor holds open for a warp of the given distance, ceilinged to {@code limit}.
     * The cap floors at the base time, so the limit never shortens the window below the base time.
     */
    public static int ticks(int baseTicks, double distance, Scaling scaling, double perUnit, int limit) {
        // A zero or negative base still yields at least one tick.
        int base = Math.max(1, baseTicks);
        double scaled = base * factor(distance, scaling, perUnit);
        // A limit below the base is ignored rather than cutting under it.
        double cap = Math.max(base, limit);
        // Example: base 100, factor 2.0, limit 150 gives 150.
        return (int) Math.max(base, Math.round(Math.min(scaled, cap)));
    }

    /** Corridor length for a warp of the given distance, per the live config. */
    public static int fromConfig(int baseTicks, double distance) {
        return ticks(baseTicks, distance,
                AWConfig.WARP_TIME_SCALING.get(),
                AWConfig.WARP_TIME_MULTIPLIER.get(),
                AWConfig.WARP_TIME_LIMIT.get());
    }
}
