package uk.co.quaronix.aerowarptics.ward;

/**
 * The ward's three pieces of rotating framework that open while it is enabled
 * and fold up when it is not. Pure motion, so the renderer only ever asks for
 * numbers.
 */
public final class WardWorks {

    /** The pieces of framework. */
    public static final int PIECES = 3;

    /** How far each piece lifts per step out, at full spread. */
    public static final double GAP = 1.5;

    /** Per-piece shear factors and spin rates. */
    private static final double[] SHEAR = {0.6, 1.2, 2.0};
    /**
     * Both arrays are indexed by piece, so a piece must lie in 0 to PIECES - 1 or the lookup
     * throws.
     */
    private static final double[] RATES = {1.0, -1.3, 0.7};

    /** Radians per tick at full speed, and the ring spin rates. */
    public static final double TURN_RATE = 0.012;
    public static final double OUTER_RING_RATE = 0.5;
    public static final double MIDDLE_RING_RATE = -1.6;

    private WardWorks() {}

    // ------------------------------------------------------------------
    // Pose
    // ------------------------------------------------------------------

    /** This piece's shear factor. */
    public static double shear(int piece) {
        return SHEAR[piece];
    }

    /**
     * How far this piece is lifted: higher for each piece further out, scaled
     * by the spread clamped to [0, 1].
     */
    public static double lift(int piece, double spread) {
        // Piece 2 at full spread lifts 1.5 * 3 = 4.5. At spread 0.5 it lifts 2.25.
        return GAP * (piece + 1) * clamp01(spread);
    }

    /** The angle this piece is spun to, at its own rate. */
    public static double turn(int piece, double angle) {
        // A negative rate spins that piece the other way.
        return angle * RATES[piece];
    }

    /** The piece's shear along x, against the direction, with drag clamped to [-1, 1]. */
    public static double shearX(int piece, double ux, double drag) {
        // Only the x shear is negated. Z follows its direction.
        return -ux * SHEAR[piece] * clamp(drag);
    }

    public static double shearZ(int piece, double uz, double drag) {
        return uz * SHEAR[piece] * clamp(drag);
    }

    // ------------------------------------------------------------------
    // Light
    // ------------------------------------------------------------------

    /**
     * The brightness the ward's light is drawn at: a slow breathing while it
     * stands, a flicker while it does not, raised by strain. No light when it
     * is not enabled.
     */
    public static double glow(boolean placed, boolean standing, double heat, double veil,
                              double phase) {
        if (!placed) return 0.0;
        double floor;
        if (standing) {
            // At heat 0 to 1 this runs from 0.30 to 0.58, with a slow swing of 0.05 on top.
            floor = 0.30 + 0.28 * clamp01(heat) + 0.05 * Math.sin(phase / 53.0);
        } else {
            // The product of two sines keeps the flicker between 0.02 and 0.12.
            floor = 0.07 + 0.05 * Math.sin(phase / 5.0) * Math.sin(phase / 1.7);
        }
        // Veil adds up to 0.60. A standing ward at full heat and veil would reach about 1.18, so
        // the clamp holds it at 1.0.
        return clamp01(floor + 0.60 * clamp01(veil));
    }

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /**
     * One ward's motion, for the client: a smoothed spread eased toward where
     * the ward is, and a spin that runs only while it stands. Both ease in and
     * out, so a ward never snaps from asleep to alight.
     */
    public static final class Motion {

        private double spread;
        private double lastSpread;
        private double amount;
        private double angle;
        private double lastAngle;

        public void tick(boolean placed, boolean standing) {
            // Last values are saved before stepping, so the partial-tick reads blend the previous
            // tick with this one.
            this.lastSpread = spread;
            this.lastAngle = angle;

            // Eases 6% of the remaining gap per tick. From 0 it reaches half spread after about 11
            // ticks.
            this.spread += ((placed ? 1.0 : 0.0) - spread) * 0.06;
            this.amount += ((placed && standing ? 1.0 : 0.0) - amount) * 0.04;
            // The angle only accumulates and is never wrapped. Once amount eases to 0 the spin
            // stops where it is.
            this.angle += TURN_RATE * amount;
        }

        public double spread(float partialTick) {
            // The partial tick is expected in 0 to 1.
            return lastSpread + (spread - lastSpread) * partialTick;
        }

        public double angle(float partialTick) {
            return lastAngle + (angle - lastAngle) * partialTick;
        }
    }

    private static double clamp(double value) {
        return Math.max(-1.0, Math.min(1.0, value));
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
