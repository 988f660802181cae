package uk.co.quaronix.aerowarptics.siphon;

/**
 * The Siphon Vent's pooled <i>draught</i> and how it is shared out - pure
 * arithmetic.
 */
public final class SiphonPool {

    /** The yield every draught starts with. */
    public static final int BASE_YIELD = 40;

    /** Upper bound of the further yield won by spread. */
    public static final int BASE_SPREAD = 160;

    /** Upper bound of the further yield won by reach. */
    public static final int REACH_BONUS = 300;

    /** A distance at or beyond this gives the full reach bonus ceiling. */
    public static final double REACH_REFERENCE = 4000.0;

    private SiphonPool() {}

    /**
     * The draught: {@link #BASE_YIELD} plus a share of {@link #BASE_SPREAD}
     * and a share of a ceiling that grows with distance.
     *
     * @param distance scaled against {@link #REACH_REFERENCE} and clamped to
     *                 {@code 0}–{@code 1} to set the reach ceiling, up to
     *                 {@link #REACH_BONUS}.
     * @param spread   fraction, {@code 0}–{@code 1}, of {@link #BASE_SPREAD}.
     * @param depth    fraction, {@code 0}–{@code 1}, of the reach ceiling.
     */
    public static int draught(double distance, double spread, double depth) {
        // Negative distances count as 0 and anything past 4000 as 1. At 2000 the reach is 0.5,
        // giving depthCap 1 + 150 = 151.
        double reach = Math.max(0.0, Math.min(1.0, distance / REACH_REFERENCE));
        // The +1 keeps the cap at least 1. At zero distance, roll returns 0, so depth adds
        // nothing. The largest draught is 40 + 159 + 300 = 499.
        int depthCap = 1 + (int) (reach * REACH_BONUS);
        return BASE_YIELD + roll(BASE_SPREAD, spread) + roll(depthCap, depth);
    }

    /**
     * Split {@code draught} across the given rooms, in order.
     *
     * <p>Waterfill, not proportion: each room takes as much as it has space
     * for, first come first served, until the draught runs out.</p>
     *
     * @return amount granted to each room, in {@code rooms}' order.
     */
    public static int[] pour(int draught, int[] rooms) {
        int[] took = new int[rooms.length];
        int left = Math.max(0, draught);
        // Stops as soon as the draught is gone, leaving later rooms at 0. Draught 100 into rooms
        // [60, 30, 50] gives [60, 30, 10].
        for (int i = 0; i < rooms.length && left > 0; i++) {
            // A negative room gets 0 and does not add to what is left.
            int grant = Math.max(0, Math.min(left, rooms[i]));
            took[i] = grant;
            left -= grant;
        }
        return took;
    }

    /** {@code fraction} of {@code space}, floored and kept below {@code space}. */
    private static int roll(int space, double fraction) {
        if (space <= 1) return 0;
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // Floors, then caps at space - 1. With space 160, f = 1 gives 159 and f = 0.5 gives 80.
        return Math.min(space - 1, (int) Math.floor(f * space));
    }
}
