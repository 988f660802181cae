package uk.co.quaronix.aerowarptics.berth;

import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The berth's mooring zone: which ships it catches and keeps, the attitude a ship is turned to,
 * and the linear and angular pull that brings a ship to its mark.
 */
public final class BerthMooring {
    private BerthMooring() {}

    /** How close to the mark counts as moored. */
    public static final double MOORED_DISTANCE = 0.5;

    /** How much misalignment, in radians, still counts as moored. */
    public static final double MOORED_ANGLE = Math.toRadians(3);

    /** Largest linear pull per tick. */
    public static final double MAX_DRAW = 0.35;

    /** Largest turning rate per tick, in radians. */
    public static final double MAX_TURN = Math.toRadians(2.5);

    /** Share of the distance to the mark asked for while drawing a ship in. */
    public static final double DRAW_GAIN = 0.08;

    /** Share of the angle to the wanted attitude asked for while drawing a ship in. */
    public static final double TURN_GAIN = 0.12;

    /** Gain for both distance and angle while holding a moored ship. */
    public static final double HOLD_GAIN = 0.5;

    /** How far beyond the box a ship's centre may stray before the berth lets go. */
    public static final double KEEP_SLACK = 4.0;

    /** The hull's horizontal axes a ship can be lined up by: two ends and two sides. */
    private static final Vector3d[] ENDS = {
            new Vector3d(0, 0, 1), new Vector3d(0, 0, -1),
            new Vector3d(1, 0, 0), new Vector3d(-1, 0, 0)
    };

    /**
     * The attitude a ship is turned to: the hull's axis nearest to its flattened bow is yawed
     * onto the berth's facing.
     */
    public static Quaterniond attitude(Quaterniondc current, Vector3dc bow, BerthBox box) {
        //  The bow in the hull's own frame, flattened.
        Vector3d own = new Quaterniond(current).conjugate().transform(new Vector3d(bow));
        // Only heading matters, so the vertical part is dropped.
        own.y = 0;
        // The bow is straight up or down in the hull's frame.
        if (own.lengthSquared() < 1e-9) {
            //  No horizontal bow in the hull's frame: fall back to the bow itself, then to +z.
            own.set(bow.x(), 0, bow.z());
            if (own.lengthSquared() < 1e-9) own.set(0, 0, 1);
            return yawTurning(own.normalize(), box.facing());
        }
        return yawTurning(nearestEnd(own), box.facing());
    }

    private static Vector3d nearestEnd(Vector3dc own) {
        Vector3d best = ENDS[0];
        // Because the comparison is strict, ties go to the earlier entry of ENDS, so +z wins.
        for (Vector3d candidate : ENDS) if (candidate.dot(own) > best.dot(own)) best = candidate;
        return new Vector3d(best);
    }

    /**
     * The yaw that lines the hull up with the berth by the axis already pointing closest to the
     * berth's facing, among those that fit; {@code null} if none fits.
     */
    @Nullable
    public static Quaterniond lineUp(
            Quaterniondc current,
            double sizeX,
            double sizeY,
            double sizeZ,
            BerthBox box,
            double clearance
    ) {
        Quaterniond best    = null;
        // This starts below any possible dot product (the least is -1), so the first fitting axis
        // is always taken.
        double bestScore = -2;
        Vector3d facing   = box.facing();

        for (Vector3d end : ENDS) {
            Vector3d pointing = current.transform(new Vector3d(end));
            pointing.y = 0;
            // An axis pointing straight up or down has no heading to compare.
            if (pointing.lengthSquared() < 1e-9) continue;
            pointing.normalize();
            // The candidate is yaw alone, so any pitch or roll of current is dropped.
            Quaterniond candidate = yawTurning(end, facing);
            double score = pointing.dot(facing);
            if (score > bestScore && BerthFit.fits(sizeX, sizeY, sizeZ, candidate, box, clearance)) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /** The yaw-only rotation that carries one horizontal vector onto another. */
    static Quaterniond yawTurning(Vector3dc from, Vector3dc onto) {
        // These are the 2D dot and cross products; atan2 needs no normalising. For example, from
        // (0, 0, 1) onto (1, 0, 0) gives an angle of 90°.
        double cosine = from.x() * onto.x() + from.z() * onto.z();
        double sine = from.z() * onto.x() - from.x() * onto.z();
        return new Quaterniond().rotateY(Math.atan2(sine, cosine));
    }

    /** Whether the berth catches a ship: it fits, is slow enough, and its centre is in the box. */
    public static boolean catches(BerthBox box, Vector3dc centre, double speed, double ceiling, boolean fits) {
        // A speed equal to the ceiling still counts as slow enough.
        return fits && speed <= ceiling
                && box.contains(centre.x(), centre.y(), centre.z());
    }

    /** Whether the berth keeps a ship: its centre is within {@link #KEEP_SLACK} of the box. */
    public static boolean keeps(BerthBox box, Vector3dc centre) {
        Vector3d at = box.local(centre.x(), centre.y(), centre.z());
        // The slack applies on every side, below the floor included.
        return Math.abs(at.x) <= box.width() * 0.5 + KEEP_SLACK
                && Math.abs(at.z) <= box.length() * 0.5 + KEEP_SLACK
                && at.y >= -KEEP_SLACK && at.y <= box.height() + KEEP_SLACK;
    }

    /** One tick's pull on a ship, with the distance and angle still to go. */
    public record Pull(Vector3d linear, Vector3d angular, double distance, double angle) {
        public boolean moored() {
            // Both limits count as moored when met exactly.
            return distance <= MOORED_DISTANCE && angle <= MOORED_ANGLE;
        }
    }

    /** The pull that draws a ship towards its mark and attitude. */
    public static Pull draw(Vector3dc centre, Vector3dc mark, Quaterniondc current, Quaterniondc wanted) {
        return pull(centre, mark, current, wanted, DRAW_GAIN, TURN_GAIN);
    }

    /** The firmer pull that holds a moored ship in place. */
    public static Pull hold(Vector3dc centre, Vector3dc mark, Quaterniondc current, Quaterniondc wanted) {
        return pull(centre, mark, current, wanted, HOLD_GAIN, HOLD_GAIN);
    }

    private static Pull pull(
            Vector3dc centre,
            Vector3dc mark,
            Quaterniondc current,
            Quaterniondc wanted,
            double drawGain,
            double turnGain
    ) {
        Vector3d error = new Vector3d(mark).sub(centre);
        double distance = error.length();
        Vector3d linear = error.mul(drawGain, new Vector3d());
        // The cap keeps the direction. For example, 10 blocks away a draw asks for 0.8, which is
        // capped to 0.35.
        if (linear.length() > MAX_DRAW) linear.normalize().mul(MAX_DRAW);

        //  The rotation still to go, taken the short way round.
        Quaterniond delta = new Quaterniond(wanted).mul(new Quaterniond(current).conjugate()).normalize();
        // q and -q are the same rotation; with w kept non-negative, the angle is at most π, so the
        // turn takes the short way.
        if (delta.w < 0) delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        AxisAngle4d axis = new AxisAngle4d(delta);
        // The size is taken unsigned for the moored test, and the sign is put back through the
        // axis below.
        double angle = Math.abs(axis.angle);

        Vector3d angular = new Vector3d();
        // Near zero the axis is undefined, so no turn is asked for.
        if (angle > 1e-6) {
            // For example, 10° at a turn gain of 0.12 asks for 1.2°, under the cap, while holding
            // at gain 0.5 asks for 5°, capped to 2.5°.
            double speed = Math.min(angle * turnGain, MAX_TURN);
            angular.set(axis.x, axis.y, axis.z).normalize().mul(speed * Math.signum(axis.angle));
        }
        // The distance and angle are those before this tick's pull.
        return new Pull(linear, angular, distance, angle);
    }
}
