package uk.co.quaronix.aerowarptics.ward;

/**
 * The shared accounting for the ward's charge: upkeep, costs, and whether the field stands.
 */
public final class WardCharge {
    public static final double REFERENCE_RADIUS = 32.0;

    private WardCharge() {
    }

    /// Decay in mB per second at a radius: quadratic, because the surface being held grows as its
    /// square. Never below zero.
    public static double upkeepPerSecond(double radius, double atReference) {
        // Radius 64 against the reference 32 gives ratio 2. An upkeep of 10 becomes 40 mB/s. A
        // negative radius or rate counts as zero.
        double ratio = Math.max(0, radius) / REFERENCE_RADIUS;
        return Math.max(0, atReference) * ratio * ratio;
    }

    /// The charge left after a span of ticks of decay, floored at empty.
    public static double after(double charge, long elapsedTicks, double upkeepPerSecond) {
        // Zero or negative spans take nothing but still floor the charge at zero.
        if (elapsedTicks <= 0) return Math.max(0, charge);
        // Twenty ticks to the second. At 40 mB/s, 100 ticks take 200 mB.
        return Math.max(0, charge - upkeepPerSecond * elapsedTicks / 20.0);
    }

    /// The charge a deflection costs: a floor plus a charge per unit of the rift's mass.
    public static long deflection(double base, double perMass, double mass, double massReference) {
        // A reference of zero or below leaves only the base. With base 100, perMass 50, mass 3 and
        // reference 2, the cost is 100 + 75 = 175.
        double units = massReference <= 0 ? 0 : Math.max(0, mass) / massReference;
        return Math.round(Math.max(0, base) + Math.max(0, perMass) * units);
    }

    /// The draw for one plot: the flat cost plus the charge per block of distance.
    public static long plotted(double base, double perRadius, double displacement) {
        // With base 20, perRadius 2 and displacement 40.4, the draw is 20 + 80.8 = 100.8, rounded
        // to 101.
        return Math.round(Math.max(0, base) + Math.max(0, perRadius) * Math.max(0, displacement));
    }

    /// Whether the field holds given its word and its charge. A ward goes down once and does not climb
    /// back to its feet at the first lick above zero: it picks itself up at a fraction of capacity.
    public static boolean standing(boolean wasStanding, boolean enabled, double charge, double capacity, double recoverFraction) {
        if (!enabled || charge <= 0) return false;
        // The fraction is clamped to 0..1. With capacity 32000 and fraction 0.25, a fallen field
        // returns at 8000 mB.
        return wasStanding || charge >= capacity * Math.max(0, Math.min(1, recoverFraction));
    }

    /// Whether enough charge remains to pay a cost.
    public static boolean affords(double charge, long cost) {
        // A charge exactly equal to the cost is enough.
        return charge >= cost;
    }

    /// The gauge's fill as a 0..1 fraction, with a zero capacity reading as empty rather than an Infinity.
    public static double fraction(double charge, double capacity) {
        // Over-full charge reads as 1 and negative charge as 0.
        return capacity <= 0 ? 0 : Math.max(0, Math.min(1, charge / capacity));
    }
}
