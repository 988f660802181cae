/*
 * Tuning constants and small pure formulas for wards: radius limits, default penetration per tier,
 * a 0..15 comparator level, and a per-column hash.
 */
package uk.co.quaronix.aerowarptics.ward;

public final class WardRules {

    public static final int MIN_RADIUS = 16;
    public static final int DEFAULT_RADIUS = 32;

    public static final double RIM_MARGIN = 4.0;

    public static final double RIM_STEP_DEGREES = 20.0;
    public static final int RIM_STEPS = 4;

    public static final int MOST_NETWORKS = 8;

    public static final int PULSE_TICKS = 20;

    private WardRules() {
    }

    /**
     * Tiers 0 to 3 map to growing penetration. Any other index, including a negative one, gives
     * 1.0, which leaves a ward nothing to meet.
     */
    public static double defaultPenetration(int tierIndex) {
        return switch (tierIndex) {
            case 0 -> 0.00;
            case 1 -> 0.15;
            case 2 -> 0.30;
            case 3 -> 0.50;
            default -> 1.00;
        };
    }

    public static int clampRadius(int wanted, int most) {
        // The result is never below MIN_RADIUS, even if `most` is. For example, wanted 100 with
        // most 48 gives 48, and most 8 gives 16.
        return Math.max(MIN_RADIUS, Math.min(Math.max(MIN_RADIUS, most), wanted));
    }

    public static int comparator(double charge, double capacity) {
        double fraction = WardCharge.fraction(charge, capacity);
        if (fraction <= 0.0) return 0;
        // Any positive fraction yields at least 1, so a nearly empty ward still shows a signal;
        // 0.5 gives 7.
        return Math.max(1, (int) Math.floor(fraction * 15.0));
    }

    // Mixes the column and seed into a stable value in [low, low + span).
    public static int interference(int x, int z, long seed, int low, int span) {
        // A span of 0 or 1 has only one possible value.
        if (span <= 1) return low;
        long mixed = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        mixed ^= mixed >>> 31;
        mixed *= -4658895280553007687L;
        mixed ^= mixed >>> 29;
        // floorMod keeps the result in range even when the mixed value is negative.
        return low + (int) Math.floorMod(mixed, (long) span);
    }
}
