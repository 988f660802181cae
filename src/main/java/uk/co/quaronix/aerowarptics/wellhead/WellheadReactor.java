package uk.co.quaronix.aerowarptics.wellhead;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The Rift Wellhead's reactor, as pure math stepped once a second.
 *
 * <p>The model, briefly:
 * <ul>
 *   <li><b>Matter</b> fed in is digested at a rate that grows with the accumulated
 *       {@linkplain #strain strain}; what is digested becomes essence, and whatever the tank has no
 *       room for is spilt.</li>
 *   <li><b>Pressure in</b> = digestion × the feed's strain per essence, growing with strain and with
 *       spilt essence, and shrinking with tolerance.</li>
 *   <li><b>Relief out</b> = a passive leak + {@linkplain #damping damping} × strain. Damping scales
 *       with the {@linkplain #cage cage}, the {@linkplain #speedShare speed} and the
 *       {@linkplain #integrity integrity}.</li>
 *   <li>Higher strain digests faster, which adds pressure, which raises strain — past some point the
 *       loop runs away on its own.</li>
 * </ul>
 *
 * <p>Strain and integrity are {@code 0..1}. Fluid amounts ({@code essence}, {@code spilt},
 * {@code bleed}) are whole mB, with the fractional part carried in the {@code *Carry} accumulators.
 */
public final class WellheadReactor {
    /// Band thresholds on the strain gauge (0..1). Below the first is CALM.
    public static final double STRAINING = 0.35;
    public static final double TEARING = 0.65;
    public static final double CRITICAL = 0.90;

    /// The meltdown: once strain reaches here, {@link #step} does no more work.
    public static final double MELTDOWN = 1.0;

    public enum Band implements StringRepresentable {
        CALM, STRAINING, TEARING, CRITICAL, MELTDOWN;
        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String translationKey() {
            return "wellhead.band." + getSerializedName();
        }

        /// Band of a strain value.
        public static Band of(double strain) {
            // Checked from the top down, so each band starts at its own threshold, inclusive.
            if (strain >= WellheadReactor.MELTDOWN) return MELTDOWN;
            if (strain >= WellheadReactor.CRITICAL) return CRITICAL;
            if (strain >= WellheadReactor.TEARING) return TEARING;
            if (strain >= WellheadReactor.STRAINING) return STRAINING;
            return CALM;
        }
    }

    /** Every constant the model reads. */
    public record Settings(double digestion, double yieldGain, double pressure, double feedback, double damping,
                           double cageFloor, double lopsided, double stormFactor, double overflow,
                           double leak, double wear, double mend, double integrityFloor, double bleed) {}
    /**
     * What the wellhead is standing in this second: its speed against the minimum and optimal speeds,
     * the stabilisers against those needed, the imbalance, the storm, the tolerance, the room left in
     * the tank, whether the frame is breached, and whether it is in grace (no work done).
     */
    public record Conditions(double speed, double minimumSpeed, double optimalSpeed,
                             int stabilisers, int needed, double imbalance, boolean storm,
                             double tolerance, int tankRoom, boolean breached, boolean grace) {}
    /** One second's result: essence made, essence spilt, fluid bled, and the band reached. */
    public record Step(int essence, int spilt, int bleed, Band band) {}

    // Persisted state.
    private double matter;
    private double feedStrain;
    private double strain;
    private double integrity = 1.0;

    // Fractional accumulators — fluid is whole mB, the model is not.
    private double essenceCarry;
    private double bleedCarry;

    public WellheadReactor() {}

    /**
     * Restored values are clamped, so bad saved data cannot give negative matter or strain outside
     * 0..1.
     */
    public WellheadReactor(double matter, double feedStrain, double strain, double integrity) {
        this.matter = Math.max(0.0, matter);
        this.feedStrain = Math.max(0.0, feedStrain);
        this.strain = clamp01(strain);
        this.integrity = clamp01(integrity);
    }

    // ---- the pipe ----

    /**
     * Feed matter in: add it to the pool and blend its strain per essence into the feed strain by
     * volume.
     */
    public void feed(double essence, double strainPerMillibucket) {
        // This also guards the division below when the pool is empty.
        if (essence <= 0.0) return;
        double total = matter + essence;
        // Blend by volume. For example, 100 mB at 0.2 plus 50 mB at 0.5 gives (20 + 25) / 150 =
        // 0.3.
        feedStrain = (feedStrain * matter + Math.max(0.0, strainPerMillibucket) * essence) / total;
        matter = total;
    }

    /** Empty the matter pool without running the cycle. */
    public void dump() {
        matter = 0.0;
        feedStrain = 0.0;
    }

    /**
     * A breach: the pool's whole strain load, spread over {@code strainCapacity}, lands on the strain
     * at once, and the pool is emptied.
     */
    public void breach(double strainCapacity) {
        // A non-positive capacity adds no strain, but the pool is still emptied.
        if (strainCapacity > 0.0) {
            // For example, 200 mB at 0.01 over capacity 4 adds 0.5 strain.
            strain = clamp01(strain + matter * feedStrain / strainCapacity);
        }
        dump();
    }

    // ---- one second ----

    /**
     * Advance one second. Returns the essence produced, the essence spilt for want of tank room, the
     * fluid bled on the tearing bands and above, and the resulting band.
     */
    public Step step(Conditions c, Settings s) {
        // In grace, or at the meltdown, nothing is digested and nothing changes.
        if (c.grace() || strain >= MELTDOWN) {
            // The carries, integrity and pool are all left untouched.
            return new Step(0, 0, 0, Band.of(strain));
        }

        double stormFactor = c.storm() ? s.stormFactor() : 1.0;

        // Digest: faster with strain and in a storm, capped by the matter there is.
        double want = s.digestion() * (1.0 + s.yieldGain() * strain) * stormFactor;
        // Never digests more than the pool holds, so matter cannot go below zero here.
        double digested = Math.min(want, matter);
        // Work is digestion as a multiple of the base rate, so it can exceed 1 with strain or
        // storm. Zero digestion gives zero work rather than a division by zero.
        double worked = s.digestion() <= 0 ? 0.0 : digested / s.digestion();
        matter -= digested;

        // Essence production (carried so no part is lost to rounding) → tank room → overflow.
        essenceCarry += digested;
        // Fractions carry between seconds. For example, 2.4 a second yields 2, 2, then 3 once the
        // carry passes 1.
        int whole = (int) Math.floor(essenceCarry);
        essenceCarry -= whole;
        // Negative tank room counts as none, so everything whole is spilt.
        int essence = Math.min(whole, Math.max(0, c.tankRoom()));
        int spilt = whole - essence;

        // Pressure in: the digested work times the feed strain, growing with strain, divided by tolerance.
        double pressureIn = s.pressure() * worked * feedStrain * (1.0 + s.feedback() * strain)
                / Math.max(0.25, c.tolerance());
        // Extra pressure is the spilt share of this second's output; whole > 0 guards that
        // division.
        if (whole > 0 && spilt > 0) {
            pressureIn += s.overflow() * spilt / whole; // spilt essence adds pressure
        }

        // Relief out: passive leak + damping in proportion to strain.
        double damping = damping(c, s);
        double relief = s.leak() + damping * strain;
        // Strain is clamped here, so it never leaves 0..1 however the terms balance.
        strain = clamp01(strain + pressureIn - relief);

        // Tearing and above: integrity wears and fluid bleeds; calm mends integrity.
        int bleed = 0;
        Band band = Band.of(strain);
        // TEARING, CRITICAL and MELTDOWN all wear integrity and bleed. STRAINING neither wears nor
        // mends.
        if (band.ordinal() >= Band.TEARING.ordinal()) {
            integrity = Math.max(s.integrityFloor(), integrity - s.wear());
            bleedCarry += s.bleed();
            bleed = (int) Math.floor(bleedCarry);
            bleedCarry -= bleed;
        } else if (band == Band.CALM) {
            integrity = Math.min(1.0, integrity + s.mend());
        }

        // Resets the feed strain so the next feed does not blend with a stale value.
        if (matter <= 0.0) {
            matter = 0.0;
            feedStrain = 0.0; // an empty pool carries no feed strain
        }
        return new Step(essence, spilt, bleed, band);
    }

    /**
     * How much relief each unit of strain yields this second. Zero when breached.
     */
    public double damping(Conditions c, Settings s) {
        // With the frame breached, only the passive leak relieves strain.
        if (c.breached()) return 0.0;
        // Each factor lies in 0..1 given sane settings, so this is at most the configured damping.
        return s.damping() * speedShare(c) * cage(c, s) * integrity;
    }

    /**
     * The speed factor: 0 below the minimum speed (or at a standstill), from 0.5 rising to 1 at
     * {@code optimalSpeed}. When the optimum is not above the minimum, any speed past the minimum
     * gives 1.
     */
    public static double speedShare(Conditions c) {
        // Direction of rotation does not matter.
        double v = Math.abs(c.speed());
        // Catches a standstill even when the minimum speed is zero.
        if (v < c.minimumSpeed() || v <= 0) return 0.0;
        // Also avoids dividing by zero or a negative span below.
        if (c.optimalSpeed() <= c.minimumSpeed()) return 1.0;
        // Just past the minimum the cage already holds half.
        return 0.5 + 0.5 * clamp01((v - c.minimumSpeed()) / (c.optimalSpeed() - c.minimumSpeed()));
    }

    /**
     * The holding factor: stabilisers against {@code needed} (saturating), shrunk by imbalance,
     * floored at {@code cageFloor}.
     */
    public static double cage(Conditions c, Settings s) {
        // With nothing needed the cage counts as full. Surplus stabilisers are clamped to full.
        double fill = c.needed() <= 0 ? 1.0
                : clamp01((double) Math.max(0, c.stabilisers()) / c.needed());
        fill *= (1.0 - s.lopsided() * clamp01(c.imbalance()));
        // For example, 3 of 4 stabilisers, lopsided 0.5, imbalance 0.4 and floor 0.2 give fill 0.6
        // and cage 0.68.
        return s.cageFloor() + (1.0 - s.cageFloor()) * fill;
    }

    /**
     * Look-ahead: run a copy of this reactor forward for up to {@code seconds} seconds with a
     * saturated feed and report the strain it would reach, stopping early at the meltdown.
     */
    public double heading(Conditions c, Settings s, int seconds) {
        // An empty pool is projected as a worst-case feed strain of 1.0. This reactor itself is
        // never changed.
        WellheadReactor clone = new WellheadReactor(Math.max(matter, 1.0), matter > 0 ? feedStrain : 1.0,
                strain, integrity);
        Conditions live = new Conditions(c.speed(), c.minimumSpeed(), c.optimalSpeed(),
                c.stabilisers(), c.needed(), c.imbalance(), c.storm(), c.tolerance(), c.tankRoom(),
                c.breached(), false); // no grace in the projection
        // With zero or fewer seconds, this returns the current strain.
        for (int i = 0; i < seconds && clone.strain < MELTDOWN; i++) {
            // keep the pool saturated: the projection is bounded by pressure, not by supply.
            clone.matter = Math.max(clone.matter, s.digestion() * 4);
            clone.step(live, s);
        }
        return clone.strain;
    }

    // ---- readouts ----

    /** Digestion rate at the current strain. */
    public double rate(Settings s, boolean storm) {
        // Must stay in step with the digestion formula in step().
        return s.digestion() * (1.0 + s.yieldGain() * strain) * (storm ? s.stormFactor() : 1.0);
    }

    public double matter() {
        return matter;
    }

    public double feedStrain() {
        return feedStrain;
    }

    public double strain() {
        return strain;
    }

    public double integrity() {
        return integrity;
    }

    public Band band() {
        return Band.of(strain);
    }

    /** Set the strain directly, clamped to 0..1. */
    public void forceStrain(double value) {
        // Only strain changes here; integrity and the pool wait for the next step.
        strain = clamp01(value);
    }

    static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
