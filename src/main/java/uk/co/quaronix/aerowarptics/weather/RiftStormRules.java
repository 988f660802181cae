package uk.co.quaronix.aerowarptics.weather;

import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;

/**
 * The storm's rules, kept free of game state so they can be checked without a server.
 */
public final class RiftStormRules {

    private RiftStormRules() {
    }

    /**
     * The cooldown to set when a storm ends.
     *
     * @param baseTicks      the configured cooldown
     * @param singularityUp  whether the storm is raging
     * @param damping        the fraction applied while raging, clamped to [0, 1]
     * @return the cooldown in ticks, never negative
     */
    public static int cooldownTicks(int baseTicks, boolean singularityUp, double damping) {
        // Without a raging storm the configured cooldown is used as is; a negative one becomes 0.
        if (!singularityUp || baseTicks <= 0) {
            return Math.max(0, baseTicks);
        }
        double fraction = Math.max(0.0D, Math.min(1.0D, damping));
        // Rounded to the nearest tick: 100 ticks at 0.125 gives 12.5, which becomes 13.
        return (int) Math.round(baseTicks * fraction);
    }

    /**
     * The instability to use: the own value clamped to [0, 1], plus the singularity's instability
     * during a raging storm for tiers that are neither creative nor the singularity itself.
     */
    public static double instability(RiftDriveTier tier, double owned, double burning, boolean ragingStorm) {
        double fought = clamp01(owned);
        // Creative tiers and the singularity itself never take on the storm's instability.
        if (ragingStorm && !tier.creative() && tier != RiftDriveTier.SINGULARITY) {
            return clamp01(fought + burning);
        }
        return fought;
    }

    /**
     * An inclusive roll in [least, most] from a fraction along the range.
     */
    public static int roll(int least, int most, double fraction) {
        int low = Math.min(least, most);
        int high = Math.max(least, most);
        double f = Math.max(0.0D, Math.min(1.0D, fraction));
        // Worked in long so a range spanning the whole int range cannot overflow.
        long span = (long) high - low + 1L;
        // For roll(2, 5, 0.5) the span is 4, and 2 + floor(2.0) gives 4. A fraction of 1 would
        // land one past high, so it is capped there.
        return (int) Math.min(high, (long) low + (long) Math.floor(f * span));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
