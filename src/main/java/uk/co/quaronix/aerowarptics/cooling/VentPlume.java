package uk.co.quaronix.aerowarptics.cooling;

/**
 * The shape of a vent's plume over time, as pure functions of the ticks since it started venting.
 */
public final class VentPlume {

    /** How long the plume stays at full strength. */
    public static final int BLAST_TICKS = 30;
    /** How long it then eases down to the breath. */
    public static final int EASE_TICKS = 50;
    /** The strength the plume settles to. */
    public static final double BREATH = 0.12;

    /** How many jets a full-strength plume emits, per unit of density. */
    public static final double BLAST_JETS = 3;
    public static final double BLAST_SPEED = 0.24;
    public static final double BREATH_SPEED = 0.05;

    private VentPlume() {
    }

    /**
     * How strong the plume is, {@code 0..1}, as a function of ticks since the vent started venting.
     *
     * <p>Negative ticks give {@code 0}. The plume is full during the blast, then eases out to
     * {@link #BREATH} rather than to zero.
     */
    public static double strength(final int ticks) {
        if (ticks < 0) {
            return 0;
        }
        if (ticks < BLAST_TICKS) {
            return 1;
        }
        final int easing = ticks - BLAST_TICKS;
        if (easing >= EASE_TICKS) {
            return BREATH;
        }

        // Ease-out, quadratic.
        final double left = 1 - (double) easing / EASE_TICKS;
        // For example, 25 ticks into the ease: left is 0.5, so the strength is 0.12 + 0.88 × 0.25
        // = 0.34.
        return BREATH + (1 - BREATH) * left * left;
    }

    /**
     * How many jets to emit, scaled by strength and a non-negative density.
     */
    public static double jets(final int ticks, final double density) {
        return BLAST_JETS * strength(ticks) * Math.max(0, density);
    }

    /** How fast the plume moves. */
    public static double speed(final int ticks) {
        final double value = strength(ticks);

        // Maps the strength between the breath and full onto the speed between breath and blast.
        return BREATH_SPEED + (BLAST_SPEED - BREATH_SPEED) * (value - BREATH) / (1 - BREATH);
    }

    /**
     * Whether this instant is still part of the jet.
     */
    public static boolean isJet(final int ticks) {
        // The fixed cut-off of 55 falls 25 ticks into the 50-tick ease.
        return ticks >= 0 && ticks < 55;
    }

    /**
     * The tick count of a plume that has already settled.
     */
    public static int settled() {
        // This is 80, the first tick at which strength is exactly BREATH.
        return BLAST_TICKS + EASE_TICKS;
    }
}
