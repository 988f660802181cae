package uk.co.quaronix.aerowarptics.rail;

/**
 * Corridor length rules: how long a corridor must be, and whether a warp of a
 * given span fits inside it.
 */
public final class CorridorFit {

    /** Blocks added to the longest assembly when sizing the corridor. */
    public static final int MARGIN = 32;

    /** Absolute length ceiling. */
    public static final int MAX_LENGTH = 1024;

    /** The smallest corridor length. */
    public static final int MIN_LENGTH = 16;

    /** Ticks of movement allowed for when checking a fit. */
    public static final int DISCARD_TICKS = 4;

    private CorridorFit() {
    }

    /**
     * The corridor length for a configured value and the longest assembly:
     * the configured value is a floor, raised when the longest assembly plus
     * the margin would not fit, and capped at {@link #MAX_LENGTH}.
     */
    public static int requiredLength(int configured, int maxAssemblyLength) {
        // Configured 64 with a longest assembly of 200 gives 232. The cap wins even if the
        // assembly then does not fit.
        int needed = Math.max(MIN_LENGTH, maxAssemblyLength + MARGIN);
        return Math.min(MAX_LENGTH, Math.max(configured, needed));
    }

    /**
     * Whether a warp over {@code span} stays clear of both mouths, allowing
     * {@link #DISCARD_TICKS} ticks of travel at {@code blocksPerTick}.
     */
    public static boolean fits(int span, int length, double blocksPerTick) {
        // Span 100 at 2 blocks per tick: 100 + 2 + 8 = 110, so the length must be over 112.
        // Negative speed counts as zero.
        double reach = span + 2.0 + DISCARD_TICKS * Math.max(0.0, blocksPerTick);
        return reach < length - 2;
    }
}
