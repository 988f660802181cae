package uk.co.quaronix.aerowarptics.plotter;

/**
 * The essence costs of a plotted rift: opening it, carrying a craft through it
 * and keeping it up.
 */
public final class PlotCost {
    /** The largest multiple of the base rate a fast craft draws. */
    public static final double MOST_DRAW = 4.0;

    private PlotCost() {
    }

    /**
     * The essence it takes to open the rift: a base, a charge per thousand
     * blocks of distance and a charge per block of radius. Non-finite or
     * negative inputs count as zero.
     */
    public static long essence(double distance, double radius, int base, int perKm, int perRadius) {
        double far = Double.isFinite(distance) ? Math.max(0.0, distance) : 0.0;
        double wide = Double.isFinite(radius) ? Math.max(0.0, radius) : 0.0;
        // For example, a base of 10, 5 per km over 2000 blocks and 3 per block of a radius of 4
        // give 10 + 10 + 12 = 32.
        double cost = Math.max(0, base) + Math.max(0, perKm) * far / 1000.0 + Math.max(0, perRadius) * wide;
        // The cap at a quarter of Long.MAX_VALUE lets up to four such costs be added without
        // overflow.
        return (long) Math.ceil(Math.min(cost, (double) Long.MAX_VALUE / 4.0));
    }

    /**
     * The drain for carrying a craft at {@code speed}: zero below the design
     * speed or when the rate is not positive, otherwise the rate scaled by how
     * far past the design speed the craft goes, up to {@link #MOST_DRAW} times.
     */
    public static int drawRate(double speed, double designSpeed, int perCraft) {
        double magnitude = Math.abs(speed);
        // The floor of 1e-6 means that even with a zero design speed, a craft at rest draws
        // nothing.
        if (perCraft <= 0 || magnitude < Math.max(1.0e-6, designSpeed)) {
            return 0;
        }
        // A design speed of zero or below jumps straight to MOST_DRAW.
        double factor = designSpeed <= 0.0 ? MOST_DRAW : Math.min(MOST_DRAW, magnitude / designSpeed);
        // For example, a rate of 5 at three times the design speed gives 15. The floor of 1 keeps
        // a small positive product from rounding to zero.
        return Math.max(1, (int) Math.round(perCraft * factor));
    }

    /** Upkeep owed: a percentage of the journey's price, never less than one unit. */
    public static long upkeep(long price, double percent) {
        double share = Double.isFinite(percent) ? Math.max(0.0, percent) : 0.0;
        // For example, a price of 250 at 2% gives 5, and a price of 0 still owes 1.
        return Math.max(1L, (long) Math.ceil(Math.max(0L, price) * share / 100.0));
    }

    /** Fraction of the cost in hand, between 0 and 1. */
    public static float progress(long charge, long cost) {
        // A zero or negative cost counts as fully charged.
        if (cost <= 0L) {
            return 1.0F;
        }
        // For example, 30 of 120 gives 0.25. Negative charge reads as 0, and overcharge as 1.
        return (float) Math.max(0.0, Math.min(1.0, (double) charge / (double) cost));
    }
}
