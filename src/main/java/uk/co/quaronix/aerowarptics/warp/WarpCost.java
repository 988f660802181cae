/*
 * Builds the warp charge formula for a drive tier, from built-in defaults or from config, and
 * evaluates it. Cost as a fraction of full charge is (base + distance times price + mass over
 * reference times size) divided by efficiency, clamped to 0..1. The per-block price is lowered
 * when needed so a full charge covers the tier's finite range. World-spanning ranges become
 * infinite, and creative tiers get a free formula with no minimum distance.
 */
package uk.co.quaronix.aerowarptics.warp;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;

public final class WarpCost {

    public static final double DEFAULT_BASE_COST = 0.2;

    public static final double DEFAULT_DISTANCE_MULTIPLIER = 0.00004;

    public static final double DEFAULT_SIZE_MULTIPLIER = 0.15;

    public static final double DEFAULT_MASS_REFERENCE = 40_000.0;

    public static final double DEFAULT_MINIMUM_DISTANCE = 128.0;

    public static final double DEFAULT_MAXIMUM_DISTANCE = 2_000_000.0;

    private WarpCost() {}

    public static Formula defaults(RiftDriveTier tier) {
        RiftDriveTier.Defaults defaults = tier.defaults();
        // Non-creative default ranges are capped at 2,000,000 blocks.
        double range = tier.creative()
                ? defaults.maximumRange()
                : Math.min(defaults.maximumRange(), DEFAULT_MAXIMUM_DISTANCE);
        Formula formula = new Formula(DEFAULT_BASE_COST,
                distancePrice(DEFAULT_DISTANCE_MULTIPLIER, DEFAULT_BASE_COST, DEFAULT_SIZE_MULTIPLIER,
                        defaults.costEfficiency(), range),
                DEFAULT_SIZE_MULTIPLIER,
                DEFAULT_MASS_REFERENCE, defaults.costEfficiency(),
                minimumDistance(tier, DEFAULT_MINIMUM_DISTANCE),
                unlimited(range) ? Double.POSITIVE_INFINITY : range);
        return tier.creative() ? formula.free() : formula;
    }

    // Lowers the per-block price so that a full charge can reach the whole finite range.
    public static double distancePrice(double configured, double baseCost, double sizeMultiplier,
                                       double efficiency, double range) {
        // Non-positive, NaN, infinite or world-spanning ranges keep the configured price.
        if (!(range > 0.0) || unlimited(range) || !Double.isFinite(range)) return configured;
        // Spare is the charge left for distance by a ship at the reference mass, where massTerm
        // equals sizeMultiplier. Example: efficiency 1 leaves 0.65. A range of 2,000,000 gives
        // 3.25e-7, below the default 0.00004, so it is used; a range of 10,000 gives 6.5e-5, so
        // the configured price stays.
        double spare = Math.max(0.01, efficiency) - baseCost - sizeMultiplier;
        if (!(spare > 0.0)) return configured;
        return Math.min(configured, spare / range);
    }

    public record Formula(
            double baseCost,
            double distanceMultiplier,
            double sizeMultiplier,
            double massReference,
            double efficiency,
            double minimumDistance,
            double maximumDistance
    ) {
        public double cost(double distance, double mass) {
            return Math.min(1.0, Math.max(0.0, unclampedCost(distance, mass)));
        }

        public boolean exceedsFullCharge(double distance, double mass) {
            return unclampedCost(distance, mass) > 1.0;
        }

        public double unclampedCost(double distance, double mass) {
            // Efficiency is floored at 0.01 to keep the division finite; a higher efficiency makes
            // every term cheaper.
            return (baseCost + distanceTerm(distance) + massTerm(mass)) / Math.max(0.01, efficiency);
        }

        public double distanceTerm(double distance) {
            return Math.max(0.0, distance) * distanceMultiplier;
        }

        public double massTerm(double mass) {
            return Math.max(0.0, mass) / Math.max(1.0, massReference) * sizeMultiplier;
        }

        public double reach(double mass) {
            double spare = Math.max(0.01, efficiency) - baseCost - massTerm(mass);
            if (spare < 0.0) return -1.0;
            double byCharge = distanceMultiplier > 0.0
                    ? spare / distanceMultiplier
                    : Double.POSITIVE_INFINITY;
            double reach = Math.min(maximumDistance, byCharge);
            // Example with defaults, efficiency 1 and reference mass: spare 0.65 buys 16,250
            // blocks. The result is -1 when fixed costs exceed efficiency or the reach falls under
            // the minimum.
            return reach < minimumDistance ? -1.0 : reach;
        }

        public WarpFailure checkRange(double distance) {
            if (distance < minimumDistance) return WarpFailure.DESTINATION_TOO_CLOSE;
            if (distance > maximumDistance) return WarpFailure.DESTINATION_TOO_FAR;
            return WarpFailure.NONE;
        }

        public Formula free() {
            // Zeroes base, distance and size prices so cost is always 0, while the range limits
            // are kept.
            return new Formula(0.0, 0.0, 0.0, massReference, efficiency, minimumDistance, maximumDistance);
        }
    }

    /**
     * The diagonal of a 60,000,000 block square, about 84.85 million blocks.
     */
    public static final double WORLD_SPAN = Math.hypot(60_000_000, 60_000_000);

    public static boolean unlimited(double reach) {
        return reach >= WORLD_SPAN;
    }

    public static Formula fromConfig(RiftDriveTier tier) {
        // Unlike defaults, the tier's range here is not capped at 2,000,000.
        double range = tier.maximumRange();
        double baseCost = AWConfig.BASE_WARP_COST.get();
        double sizeMultiplier = AWConfig.SIZE_MULTIPLIER.get();
        Formula formula = new Formula(baseCost,
                distancePrice(AWConfig.DISTANCE_MULTIPLIER.get(), baseCost, sizeMultiplier,
                        tier.costEfficiency(), range),
                sizeMultiplier, AWConfig.MASS_REFERENCE.get(), tier.costEfficiency(),
                minimumDistance(tier, AWConfig.MINIMUM_WARP_DISTANCE.get()),
                unlimited(range) ? Double.POSITIVE_INFINITY : range);
        return tier.creative() ? formula.free() : formula;
    }

    public static double minimumDistance(RiftDriveTier tier, double configured) {
        return tier.creative() ? 0.0 : configured;
    }
}
