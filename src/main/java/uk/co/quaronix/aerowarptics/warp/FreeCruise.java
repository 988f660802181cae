/*
 * Holds pure arithmetic for free cruising. It maps a redstone signal and block speeds to per-tick
 * values and steps speed under acceleration and braking. It sizes sensor reach and safe speed from
 * braking distance, and uses WarpCost.Formula to find how far a charge lasts and what remains.
 */
package uk.co.quaronix.aerowarptics.warp;

public final class FreeCruise {

    public static final double TICKS_PER_SECOND = 20.0;
    public static final int FULL_SIGNAL = 15;
    public static final int SENSOR_INTERVAL = 4;
    public static final int TICKET_INTERVAL = 20;
    public static final int CREW_INTERVAL = 5;
    public static final double STANDOFF = 6.0;
    public static final double STOPPED = 0.02;
    public static final int LOAD_AHEAD_TICKS = 100;

    private FreeCruise() {}

    public static double throttle(int signal) {
        // The signal is clamped to 0..15; signal 8 gives about 0.533.
        return Math.max(0, Math.min(FULL_SIGNAL, signal)) / (double) FULL_SIGNAL;
    }

    public static double perTick(double blocksPerSecond) {
        return Math.max(0.0, blocksPerSecond) / TICKS_PER_SECOND;
    }

    public static double rate(double top, int ticks) {
        return Math.max(0.0, top) / Math.max(1, ticks);
    }

    public static double nextSpeed(double current, double target, double accelerate, double brake) {
        double now = Math.max(0.0, current);
        double want = Math.max(0.0, target);
        // Moves toward the target by at most one step, without overshooting. Example: current 1.0,
        // target 0.2 and brake 0.3 give 0.7.
        return want > now
                ? Math.min(want, now + accelerate)
                : Math.max(want, now - brake);
    }

    public static double stoppingDistance(double speed, double brake) {
        if (!(brake > 0.0)) return speed > 0.0 ? Double.POSITIVE_INFINITY : 0.0;
        double v = Math.max(0.0, speed);
        return v * v / (2.0 * brake);
    }

    public static double safeSpeed(double clear, double brake, int reactionTicks) {
        if (!(clear > 0.0) || !(brake > 0.0)) return 0.0;
        double t = Math.max(0, reactionTicks);
        // Solves v*t + v*v/(2*brake) = clear for v, so reaction travel plus braking just fits the
        // clear distance. Example: clear 10, brake 0.5 and t 0 give about 3.16.
        return brake * (-t + Math.sqrt(t * t + 2.0 * clear / brake));
    }

    public static double sensorReach(double speed, double brake, int reactionTicks) {
        double v = Math.max(0.0, speed);
        // Example: speed 2, brake 0.5 and 4 reaction ticks give 4 + 8 + 6 = 18.
        return stoppingDistance(v, brake) + v * Math.max(0, reactionTicks) + STANDOFF;
    }

    // Distance the remaining charge can pay for once the fixed base and mass costs are taken out.
    public static double limit(WarpCost.Formula formula, double mass, double charge) {
        double efficiency = Math.max(0.01, formula.efficiency());
        double fixed = formula.baseCost()
                + Math.max(0.0, mass) / Math.max(1.0, formula.massReference()) * formula.sizeMultiplier();
        // Example: efficiency 1, base 0.2 and mass at the reference with size 0.15 give fixed
        // 0.35. Charge 0.5 then leaves budget 0.1501, which at price 0.00004 reaches 3752.5 blocks
        // unless maximumDistance is lower.
        double budget = Math.min(1.0, Math.max(0.0, charge) + 0.0001) * efficiency - fixed;
        if (budget < 0.0) return -1.0;
        if (formula.distanceMultiplier() <= 0.0) return formula.maximumDistance();
        return Math.min(formula.maximumDistance(), budget / formula.distanceMultiplier());
    }

    public static WarpFailure canEngage(WarpCost.Formula formula, double mass, double charge) {
        if (limit(formula, mass, charge) > 0.0) return WarpFailure.NONE;
        // When the fixed costs alone exceed a full charge, no charge level can pay, so the failure
        // is reported as too far.
        return formula.exceedsFullCharge(0.0, mass)
                ? WarpFailure.DESTINATION_TOO_FAR
                : WarpFailure.INSUFFICIENT_CHARGE;
    }

    public static boolean mustDropOut(double travelled, double speed, double brake, double limit) {
        // A limit of -1, or an infinite stopping distance with no brake while moving, always
        // forces a drop-out.
        return travelled + stoppingDistance(speed, brake) >= limit;
    }

    public static float chargeAfter(WarpCost.Formula formula, double mass, double start, double travelled) {
        return (float) Math.max(0.0, start - formula.cost(travelled, mass));
    }

    public static double countedTravel(double moved, double commanded) {
        if (!Double.isFinite(moved) || moved <= 0.0) return 0.0;
        // Example: moved 100 with commanded 2 counts only 6; with commanded 0 the cap is 0.5.
        return Math.min(moved, Math.max(0.5, Math.max(0.0, commanded) * 3.0));
    }
}
