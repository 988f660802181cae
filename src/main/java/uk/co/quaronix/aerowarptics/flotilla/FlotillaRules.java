package uk.co.quaronix.aerowarptics.flotilla;

import uk.co.quaronix.aerowarptics.warp.WarpCost;

/**
 * Pure arithmetic for escort caps, the shared fold charge and essence.
 */
public final class FlotillaRules {

    private FlotillaRules() {}

    /**
     * Default escort counts per flagship tier. -1 means unlimited.
     */
    static final int[] DEFAULT_ESCORTS = { 1, 2, 4, 8, -1 };

    // ---- escorts per tier ---------------------------------------------------------------------

    public static int defaultEscorts(int tierIndex) {
        // Out-of-range tiers are clamped: −3 gives 1, 9 gives unlimited.
        return DEFAULT_ESCORTS[Math.max(0, Math.min(DEFAULT_ESCORTS.length - 1, tierIndex))];
    }

    /**
     * Effective escort cap, where -1 (unlimited) becomes an effectively-infinite integer.
     */
    public static int cap(int configured) {
        return configured < 0 ? Integer.MAX_VALUE : configured;
    }

    public static boolean hasRoom(int escorts, int configured) {
        // hasRoom(3, 4) is true and hasRoom(4, 4) false. A configured 0 never has room; −1 always
        // does.
        return escorts < cap(configured);
    }

    // ---- the shared charge --------------------------------------------------------------------

    /**
     * The mass a fold is charged for, given the combined mass of a flotilla folding as one.
     *
     * <p>Not the total: the premium rides on the ratio of the total to the heaviest ship, scaled by the cost exponent. With exponent 1 the flotilla costs no
     * more than its flagship alone.
     *
     *   chargedMass = own × (total / heaviest)^(costExponent − 1)
     *
     * Returns {@code own} itself when nothing is joined, so this is safe to call unconditionally. Non-finite or negative masses count as zero, and a
     * non-finite exponent counts as 1.
     *
     * @param own      the mass of the ship folding (the flagship)
     * @param total    the combined mass of the whole flotilla, flagship included
     * @param heaviest the heaviest ship in it (flagship included - pass {@code own} when the flagship is the heaviest)
     */
    public static double chargedMass(double own, double total, double heaviest, double costExponent) {
        double flagship = finite(own);
        double heavy = Math.max(flagship, finite(heaviest));
        // heavy is at least own and fleet at least heavy, so the ratio is ≥ 1 and joining never
        // discounts the fold.
        double fleet = Math.max(heavy, finite(total));
        // Every mass is zero or invalid here, so own (then 0) is returned and no division by zero
        // occurs.
        if (heavy <= 0) {
            return flagship;
        }
        // An exponent below 1 clamps to no premium. Example: own 100, total 300, heaviest 150,
        // exponent 2 gives 100 × (300/150)¹ = 200.
        double extra = Math.max(0, (Double.isFinite(costExponent) ? costExponent : 1) - 1);
        return flagship * Math.pow(fleet / heavy, extra);
    }

    /**
     * The cost of folding a flotilla, charged on {@link #chargedMass} rather than the total.
     */
    public static double foldCost(WarpCost.Formula formula, double distance, double own, double total, double heaviest, double costExponent) {
        return formula.cost(distance, chargedMass(own, total, heaviest, costExponent));
    }

    /**
     * Whether folding the flotilla over {@code distance} exceeds a full charge, judged on {@link #chargedMass}.
     */
    public static boolean exceedsFullCharge(WarpCost.Formula formula, double distance, double own, double total, double heaviest, double costExponent) {
        return formula.exceedsFullCharge(distance, chargedMass(own, total, heaviest, costExponent));
    }

    // ---- essence ------------------------------------------------------------------------

    /**
     * Essence for folding a flotilla: {@code costPerEscort} per escort per fold interval, counting a started interval as whole. Zero when there are no
     * escorts or no per-escort cost; capped at {@link Integer#MAX_VALUE}.
     *
     * @param foldTicks     how long the fold takes
     * @param intervalTicks ticks per charged interval
     */
    public static int essenceForFold(int escorts, int costPerEscort, int foldTicks, int intervalTicks) {
        if (escorts <= 0 || costPerEscort <= 0) {
            return 0;
        }
        // A partial interval counts whole, and non-positive ticks count as 1. Example: fold 50,
        // interval 20 gives ceil(2.5) = 3, so 2 escorts at 5 cost 30.
        int intervals = (int) Math.ceil(Math.max(1, foldTicks) / (double) Math.max(1, intervalTicks));
        // Multiplied in long so products past the int range are clamped below instead of wrapping.
        long escortEssence = (long) escorts * costPerEscort * intervals;
        return (int) Math.min(Integer.MAX_VALUE, escortEssence);
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? Math.max(0, value) : 0;
    }

}
