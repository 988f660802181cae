package uk.co.quaronix.aerowarptics.sunderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The sunderer's hand as plain geometry: elbow, wrist, five fingers of joints and the palm's facing,
 * computed purely from the phase of one beat, the grip point and an optional viewer.
 *
 * <p>Positions are in a local frame where {@code u} and {@code v} lie in the wall's plane and
 * {@code n} points out of it.
 */
public final class RiftHandPose {

    private RiftHandPose() {}

    // ---- phase boundaries, as fractions of one beat ---------------------------------------------

    /** The bulge has swelled and the split is open. */
    public static final double BULGE_END = 0.12;

    /** The fingers have pushed out of the wall. */
    public static final double FINGERS_END = 0.3;

    /** The arm has come out after them. */
    public static final double ARM_END = 0.45;

    /** The fingers have spread and curled lightly, feeling around. */
    public static final double FEEL_END = 0.6;

    /** The palm has turned toward the viewer and back. */
    public static final double NOTICE_END = 0.7;

    /** The wrist has reached the grip point and the fingers have closed. */
    public static final double GRIP_END = 0.85;

    public static final double TAKES = 0.85;

    /** Wrist to knuckles, along the hand's forward direction. */
    public static final double PALM = 0.7;

    /** How far apart the outer finger bases sit across the palm. */
    public static final double PALM_WIDTH = 0.55;

    /** The length of one finger bone. */
    public static final double KNUCKLE = 0.33;

    /** Bones per finger. */
    public static final int JOINTS = 4;

    public static final int FINGERS = 5;

    /** A whole finger's length: {@link #JOINTS} bones of {@link #KNUCKLE}. */
    public static final double FINGER = 1.32;

    // ---- the wrist ------------------------------------------------------------------------------

    /** How far out of the wall the wrist rests before it reaches for the grip. */
    private static final double WRIST_OUT = 1.5;

    /** How far short of the grip point, in the wall's plane, the wrist stops. */
    private static final double GRIP_STANDOFF = 1.2;

    /** How far out of the wall the wrist is held while gripping. */
    private static final double GRIP_LIFT = 0.8;

    /** How far behind the wall the elbow sits. */
    private static final double ELBOW_BEHIND = 0.3;

    // ---- the fingers ----------------------------------------------------------------------------

    /** How far each joint turns at full curl, in radians. */
    private static final double CURL_PER_JOINT = Math.toRadians(24);

    /**
     * This is the per-finger fan step when closed; at() multiplies it by each finger's place.
     */
    private static final double SPLAY_LEAST = Math.toRadians(5); // closed

    private static final double SPLAY_MOST = Math.toRadians(22); // spread

    /** How far the hand sways side to side while it feels around. */
    private static final double SWEEP = Math.toRadians(25);

    /** How far the slit may lie from the grip point before it is pulled toward it. */
    public static final double SLIT_REACH = 2.5;

    // ---- geometry -------------------------------------------------------------------------------

    public record Point(double u, double v, double n) {

        Point plus(Point o) { return new Point(u + o.u, v + o.v, n + o.n); }

        Point minus(Point o) { return new Point(u - o.u, v - o.v, n - o.n); }

        Point times(double k) { return new Point(u * k, v * k, n * k); }

        double length() { return Math.sqrt(u * u + v * v + n * n); }

        /** This direction at unit length, or straight out of the wall if it has none. */
        Point unit() {
            var len = length();
            return len < 1.0e-9 ? new Point(0, 0, 1) : times(1.0 / len);
        }

        double dot(Point o) { return u * o.u + v * o.v + n * o.n; }

        /** Cross product: perpendicular to both, by the right-hand rule. */
        Point cross(Point o) {
            return new Point(v * o.n - n * o.v, n * o.u - u * o.n, u * o.v - v * o.u);
        }

        public double distance(Point o) { return minus(o).length(); }
    }

    /** One frame of the gesture: the joint positions and how far the split and bulge have gone. */
    public record Pose(
            /** How far the split is open, 0 to 1. */
            double split,
            /** How far the wall bulges out, 0 to 0.5. */
            double bulge,
            Point elbow,
            Point wrist,
            /** Five fingers, thumb first, each a list of joints from base to tip. */
            List<List<Point>> fingers,
            /** The direction the palm faces. */
            Point palmNormal) {

        /** The five tips, thumb first. */
        public List<Point> tips() {
            var out = new ArrayList<Point>(fingers.size());
            for (var finger : fingers) {
                // Each finger from at() holds five points, so the last one is the tip.
                out.add(finger.get(finger.size() - 1));
            }
            return out;
        }

        /** Every joint as one flat list: elbow, wrist, then each finger from base to tip. */
        public List<Point> joints() {
            var out = new ArrayList<Point>();
            out.add(elbow);
            out.add(wrist);
            for (var finger : fingers) {
                out.addAll(finger);
            }
            return out;
        }

        /** Where the carried rift sits: the average of the five tips. */
        public Point carried() {
            var sum = new Point(0, 0, 0);
            for (var tip : tips()) {
                sum = sum.plus(tip);
            }
            // 0.2 is one fifth, matching the five tips that at() always builds.
            return sum.times(0.2);
        }
    }

    /**
     * The hand at {@code beat} ∈ [0,1] of the cycle.
     *
     * @param grip the point the hand reaches for and grips
     * @param viewer the eye the palm turns toward, or null for no turn
     */
    public static Pose at(double beat, Point grip, Point viewer) {
        var t = clamp01(beat);

        // The split opens over 0.072 to 0.12 and closes over the last 5% of the beat.
        var split = smooth(span(t, 0.072, BULGE_END)) * (1 - smooth(span(t, 0.95, 1)));
        // The bulge peaks at 0.5 at BULGE_END, then settles back by FINGERS_END as the fingers
        // break through.
        var bulge = 0.5 * smooth(span(t, 0, BULGE_END)) * (1 - smooth(span(t, BULGE_END, FINGERS_END)));

        // how far the hand has pushed out of the wall; it draws back in at the end of the beat
        var outward = FINGER * smooth(span(t, BULGE_END, FINGERS_END))
                + 2.2 * smooth(span(t, FINGERS_END, ARM_END));
        // Over 0.85 to 0.98 everything pushed out is drawn back in.
        outward *= 1 - smooth(span(t, 0.85, 0.98));

        // Reach rises from NOTICE_END to GRIP_END, then lets go by 0.95.
        var reach = smooth(span(t, NOTICE_END, GRIP_END)) * (1 - smooth(span(t, GRIP_END, 0.95)));
        // Curl eases from 0.35 down to 0.1 while feeling, then gains 0.9 while gripping. It ends
        // at 1.0, or 24° per joint and 96° per finger, and stays there to the end of the beat.
        var curl = lerp(smooth(span(t, ARM_END, FEEL_END)), 0.35, 0.1)
                + 0.9 * smooth(span(t, NOTICE_END, GRIP_END));
        var splay = smooth(span(t, ARM_END, FEEL_END)) * (1 - smooth(span(t, NOTICE_END, GRIP_END)));
        // Turn rises over 0.6 to 0.64 and falls over 0.7 to 0.74, so it overlaps the first part of
        // the reach. A null viewer keeps it at zero.
        var turn = viewer == null
                ? 0.0
                : smooth(span(t, FEEL_END, 0.64)) * (1 - smooth(span(t, NOTICE_END, 0.74)));
        // one full side-to-side sway while feeling, stilled by the turn and the reach
        var sweep = SWEEP * Math.sin(span(t, ARM_END, NOTICE_END) * Math.PI * 2)
                * smooth(span(t, ARM_END, FEEL_END)) * (1 - turn) * (1 - reach);

        var out = new Point(0, 0, 1);
        var restWrist = new Point(Math.sin(sweep) * 0.6, 0, WRIST_OUT);

        // The grip's n is dropped. A grip at u = v = 0 gives a direction straight out and a
        // distance of 0, so the wrist only lifts by GRIP_LIFT.
        var flat = new Point(grip.u(), grip.v(), 0);
        var gripDistance = flat.length();
        var toGrip = flat.unit();
        // For a grip at (3, 4) the distance is 5, and the wrist stops 3.8 along it at (2.28, 3.04,
        // 0.8).
        var gripWrist = toGrip.times(Math.max(0, gripDistance - GRIP_STANDOFF)).plus(out.times(GRIP_LIFT));
        var wristHeld = lerpPoint(reach, restWrist, gripWrist);

        var restForward = new Point(Math.sin(sweep), 0, Math.cos(sweep));
        var gripForward = grip.plus(out.times(0.3)).minus(gripWrist).unit();
        // Blending two unit vectors shortens the result, so it is rescaled. If they cancel, unit()
        // falls back to straight out.
        var forward = lerpPoint(reach, restForward, gripForward).unit();

        // the part of the arm and hand still inside the wall is slid back behind it
        var handLength = FINGER + 2.2;
        // handLength is the full outward travel, FINGER + 2.2 = 3.52, so the slide reaches zero
        // only once the arm is fully out. At beat 0 the elbow and wrist sit 3.52 further behind
        // their held places.
        var slide = out.times(-Math.max(0, handLength - outward));
        var elbow = new Point(0, 0, -ELBOW_BEHIND).plus(slide);
        var wrist = wristHeld.plus(slide);

        // With forward straight out, the palm faces -v.
        var palmNormal = carried(PALM_AT_REST, forward);
        if (reach > 0) {
            // while gripping, roll the palm to face back toward the wall
            var gripPalm = carried(PALM_AT_REST, gripForward);
            // This is straight into the wall with its component along gripForward removed, so it
            // lies in the plane the roll turns through.
            var wanted = out.times(-1).minus(gripForward.times(-gripForward.n()));
            // Scaling by reach blends the roll in and out with the reach itself.
            palmNormal = rotateAbout(palmNormal, forward, reach * twist(gripPalm, wanted, gripForward));
        }
        if (viewer != null && turn > 0) {
            var look = viewer.minus(wrist);
            var facing = look.minus(forward.times(look.dot(forward)));
            // A viewer on the line of forward gives no sideways facing, so no turn is applied.
            if (facing.length() > 1.0e-6) {
                palmNormal = rotateAbout(palmNormal, forward, turn * twist(palmNormal, facing, forward));
            }
        }
        // Any part of palmNormal along forward is removed, so side, palmNormal and forward stay
        // mutually perpendicular.
        palmNormal = palmNormal.minus(forward.times(palmNormal.dot(forward))).unit();
        var side = palmNormal.cross(forward).unit();

        var knuckles = wrist.plus(forward.times(PALM));
        var fingers = new ArrayList<List<Point>>(FINGERS);
        for (var finger = 0; finger < FINGERS; finger++) {
            // -0.5 for the thumb side, +0.5 for the little finger
            var place = finger / 4.0 - 0.5;
            // Each finger fans by four times its place times the splay angle. The little finger
            // gets twice the angle: 10° closed, 44° spread.
            var spread = place * 2 * lerp(splay, SPLAY_LEAST, SPLAY_MOST) * 2;
            var base = knuckles.plus(side.times(place * PALM_WIDTH));
            if (finger == 0) {
                // the thumb starts lower on the palm and angles further out
                base = wrist.plus(forward.times(0.315)).plus(side.times(-0.35500000000000004));
                // The extra 30° on the thumb gives it -74° at full spread.
                spread -= Math.toRadians(30);
            }
            var direction = rotateAbout(forward, palmNormal, spread).unit();
            // A negative turn about this axis bends each bone toward palmNormal, the side the palm
            // faces.
            var bend = palmNormal.cross(direction).unit();
            // Five is the base plus JOINTS.
            var chain = new ArrayList<Point>(5);
            chain.add(base);
            var at = base;
            for (var joint = 0; joint < JOINTS; joint++) {
                direction = rotateAbout(direction, bend, -curl * CURL_PER_JOINT).unit();
                at = at.plus(direction.times(KNUCKLE));
                chain.add(at);
            }
            fingers.add(chain);
        }
        return new Pose(split, bulge, elbow, wrist, fingers, palmNormal);
    }

    /**
     * Where the slit opens: at its centre, unless the grip lies more than {@link #SLIT_REACH} from it,
     * in which case the centre moves toward the grip until it lies exactly that far.
     */
    public static double[] slit(double centreAcross, double centreUp, double gripAcross, double gripUp) {
        var du = gripAcross - centreAcross;
        var dv = gripUp - centreUp;
        var distance = Math.sqrt(du * du + dv * dv);
        if (distance <= SLIT_REACH || distance < 1.0e-9) {
            return new double[] {centreAcross, centreUp};
        }
        // For a centre at (0, 0) and a grip at (5, 0), move is 0.5, which gives (2.5, 0), exactly
        // SLIT_REACH short of the grip.
        var move = (distance - SLIT_REACH) / distance;
        return new double[] {centreAcross + du * move, centreUp + dv * move};
    }

    private static final Point OUT = new Point(0, 0, 1);
    private static final Point PALM_AT_REST = new Point(0, -1, 0);

    /** {@code palm} carried by the rotation that turns straight out of the wall onto {@code forward}. */
    static Point carried(Point palm, Point forward) {
        // The angle is correct only for a unit forward, since the axis length is then the sine of
        // the angle from straight out.
        var axis = OUT.cross(forward);
        var sin = axis.length();
        // Forward parallel or opposite to straight out has no defined axis, and palm is returned
        // unchanged in both cases.
        if (sin < 1.0e-9) {
            return palm;
        }
        return rotateAbout(palm, axis, Math.atan2(sin, OUT.dot(forward)));
    }

    /** The signed angle about {@code axis} from {@code from} to {@code to}, both flattened onto its plane. */
    static double twist(Point from, Point to, Point axis) {
        var a = axis.unit();
        var f = from.minus(a.times(from.dot(a)));
        var t = to.minus(a.times(to.dot(a)));
        // A direction lying along the axis has no angle about it, so the result is 0.
        if (f.length() < 1.0e-9 || t.length() < 1.0e-9) {
            return 0.0;
        }
        // Positive means counter-clockwise about the axis, by the right-hand rule.
        return Math.atan2(a.dot(f.cross(t)), f.dot(t));
    }

    /** Rodrigues' rotation of {@code vector} about {@code axis} by {@code angle}. */
    static Point rotateAbout(Point vector, Point axis, double angle) {
        var k = axis.unit();
        var cos = Math.cos(angle);
        var sin = Math.sin(angle);
        return vector.times(cos).plus(k.cross(vector).times(sin)).plus(k.times(k.dot(vector) * (1 - cos)));
    }

    private static Point lerpPoint(double t, Point from, Point to) {
        return from.plus(to.minus(from).times(t));
    }

    /** How far {@code value} is from {@code from} to {@code to}, clamped to [0,1]; a step if the span is empty. */
    static double span(double value, double from, double to) {
        // An empty span steps from 0 to 1 once value reaches to.
        return to <= from ? (value >= to ? 1.0 : 0.0) : clamp01((value - from) / (to - from));
    }

    /** Smoothstep: eases in and out over [0,1]. */
    static double smooth(double t) {
        var c = clamp01(t);
        return c * c * (3 - 2 * c);
    }

    static double lerp(double t, double from, double to) {
        return from + (to - from) * t;
    }

    static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
