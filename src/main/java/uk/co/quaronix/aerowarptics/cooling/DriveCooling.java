package uk.co.quaronix.aerowarptics.cooling;

/**
 * How much a drive's vents and passive coolant shorten its cooldown.
 *
 * <p>Each counted part multiplies the cooldown by its share, and only up to a capped number of
 * parts is counted.
 */
public final class DriveCooling {

    /**
     * The cooling settings.
     *
     * @param most      how many parts of any kind are counted (vents and coolant together)
     * @param ventShare the cooldown multiplier for each counted vent, clamped to {@code [0, 1]}
     * @param iceShare  the cooldown multiplier for each counted coolant block, clamped to
     *                  {@code [0, 1]}
     */
    public record Settings(int most, double ventShare, double iceShare) {
        public Settings {
            // A negative most counts nothing. A NaN share becomes 1, which has no effect.
            most = Math.max(0, most);
            ventShare = clamp01(ventShare);
            iceShare = clamp01(iceShare);
        }
    }

    /** The default cooling settings. */
    public static final Settings DEFAULTS = new Settings(4, 0.5, 0.9);

    /** The default stress a vent puts on its network. */
    public static final double DEFAULT_VENT_STRESS = 4d;

    /** The default minimum RPM a vent needs to count as turning. */
    public static final int DEFAULT_VENT_MINIMUM_RPM = 32;

    private DriveCooling() {
    }

    /**
     * The numbers of vents and coolant blocks counted, never negative.
     */
    public record Fit(int vents, int ice) {
        public static final Fit NONE = new Fit(0, 0);

        public Fit {
            vents = Math.max(0, vents);
            ice = Math.max(0, ice);
        }

        public int total() {
            return vents + ice;
        }

        public boolean any() {
            return total() > 0;
        }
    }

    /**
     * Caps a pair of counts at {@code most} in total, vents first.
     */
    public static Fit fit(final int vents, final int ice, final int most) {
        final int cap = Math.max(0, most);
        // Vents fill the cap first and coolant takes what is left. For example, 3 vents and 5
        // coolant with most 4 give 3 and 1.
        final int v = Math.min(Math.max(0, vents), cap);
        final int i = Math.min(Math.max(0, ice), cap - v);
        return new Fit(v, i);
    }

    /**
     * Whether the {@code index}-th vent is one of the {@code most} that count.
     */
    public static boolean ventCounts(final int index, final int most) {
        // Indices are zero-based: with most 4, indices 0..3 count.
        return index >= 0 && index < most;
    }

    /**
     * The remaining fraction of the base cooldown.
     *
     * @param fit      the vents and coolant blocks found; capped to {@link Settings#most} here
     * @param settings the cooling settings
     * @return a multiplier in {@code [0, 1]}: {@code 1} is the full wait, {@code 0} none
     */
    public static double share(final Fit fit, final Settings settings) {
        // Cap vents first, then coolant.
        final Fit counted = fit(fit.vents(), fit.ice(), settings.most());
        return Math.pow(settings.ventShare(), counted.vents()) * Math.pow(settings.iceShare(), counted.ice());
    }

    /** {@code base} scaled by {@link #share}, rounded to whole ticks. */
    public static int cooldownTicks(final int base, final Fit fit, final Settings settings) {
        // A non-positive base gives 0 rather than a negative cooldown.
        if (base <= 0) {
            return 0;
        }
        // With the defaults, a base of 200 with 2 vents and no coolant gives 200 × 0.25 = 50
        // ticks.
        return (int) Math.round(base * share(fit, settings));
    }

    private static double clamp01(final double v) {
        return Double.isNaN(v) ? 1d : Math.max(0d, Math.min(1d, v));
    }
}
