package uk.co.quaronix.aerowarptics.wellhead;

/**
 * The comparator signal of a wellhead: 0 when unformed or unstrained, 1–14 scaling with strain, and
 * {@link #ALARM} from {@link WellheadReactor#CRITICAL} strain upward.
 */
public final class WellheadSignal {
    /// The top of the scale, reached only at critical strain.
    public static final int ALARM = 15;

    private WellheadSignal() {}

    /// The signal a wellhead reports at this strain.
    public static int of(boolean formed, double strain) {
        // Strain exactly 0 reads 0, so 1 always means some strain.
        if (!formed || strain <= 0.0) {
            return 0;
        }

        // Below this line the signal scales with strain. For example, 0.45 gives 1 + floor(7) = 8,
        // and 0.899 caps at 14.
        if (strain >= WellheadReactor.CRITICAL) {
            return ALARM;
        }

        // Any strain at all reads at least 1; below critical it never reaches the alarm.
        return Math.min(14, 1 + (int) Math.floor(strain / WellheadReactor.CRITICAL * 14));
    }
}
