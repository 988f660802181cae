package uk.co.quaronix.aerowarptics.plotter;

import net.minecraft.world.phys.Vec3;

import org.joml.AxisAngle4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.warp.FlightGeometry;

/**
 * Docking alignment: a craft is drawn to a mark in front of a rift face,
 * centred on it, and turned so one of its ends points along the face normal.
 */
public final class DockAlign {
    /** Blocks kept between the craft and the face when it sits at its mark. */
    public static final double STANDOFF = 2.0;

    /** Extra depth kept beyond the mark by {@link #keepDepth}. */
    public static final double KEEP_SLACK = 4.0;

    /** Close enough and turned enough that the ship is called lined up. */
    public static final double LINED_UP_DISTANCE = 0.75;
    /**
     * Both this and LINED_UP_DISTANCE must hold at once; see Steer.linedUp.
     */
    public static final double LINED_UP_ANGLE = Math.toRadians(4);

    /** How fast the approach may go: blocks and radians per tick. */
    public static final double MAX_DRAW = 0.35;
    public static final double MAX_TURN = Math.toRadians(2.5);

    /** Proportional gains: the share of the remaining offset and angle closed per tick. */
    public static final double DRAW_GAIN = 0.08;
    public static final double TURN_GAIN = 0.12;

    private DockAlign() {
    }

    /** The radius of the docking zone around a rift of the given radius. */
    public static double zoneRadius(double riftRadius) {
        // For example, a rift of radius 4 gives a zone of 4 * 1.5 + 6 = 12 blocks.
        return riftRadius * 1.5 + 6.0;
    }

    /** The dock depth needed to hold the craft at its mark, plus {@link #KEEP_SLACK}. */
    public static double keepDepth(PlotGeometry.Frame entry, double draft, double[] extents, Quaterniondc orientation) {
        // The mark lies on the negative-z side of the face frame, so negating its z gives how deep
        // it sits. For example, a draft of 3 and a mark 5 deep give max(3, 5) + 4 = 9.
        double beyond = -entry.local(mark(entry, extents, orientation)).z();
        return Math.max(draft, beyond) + KEEP_SLACK;
    }

    /** Whether a point lies in the dock: behind the face, within the depth and
     *  within the radius of the face's axis. */
    public static boolean inDock(PlotGeometry.Frame entry, double radius, double depth, Vec3 point) {
        Vec3 local = entry.local(point);
        // Here z runs along the face normal and x, y run across it. The face plane itself (z == 0)
        // and the far bound both count as inside.
        return local.z <= 0.0 && local.z >= -depth && Math.hypot(local.x, local.y) <= radius;
    }

    /** The yaw-only orientation that lines the craft up with the face: of the
     *  ends that fit through the rift, the one already pointing most nearly along
     *  the face normal; if none fits, the nearest end overall. */
    public static Quaterniond lineUp(Quaterniondc hull, double[] extents, PlotGeometry.Frame entry, double radius) {
        Vector3d out = new Vector3d(entry.normal().x, 0, entry.normal().z);
        if (out.lengthSquared() < 1.0e-6) {
            // Vertical face: keep the craft's current heading.
            Vector3d bow = hull.transform(new Vector3d(0, 0, 1));
            bow.y = 0;
            if (bow.lengthSquared() < 1.0e-9) {
                bow.set(0, 0, 1);
            }
            // Turning fore onto the flattened heading drops any pitch and roll but keeps the yaw.
            return yawTurning(new Vector3d(0, 0, 1), bow.normalize());
        }
        out.normalize();
        Quaterniond squareOn = null;
        // The search starts below -1, so the first end always seeds squareOn, even one pointing
        // straight up.
        double squareDot = -2;
        Quaterniond fits = null;
        double fitsDot = -2;
        // Two picks are tracked: the best-aligned end overall as a fallback, and the best-aligned
        // end that fits. The strict > lets ties keep the earlier end in ENDS.
        for (Vector3d axis : ENDS) {
            Vector3d body = hull.transform(new Vector3d(axis));
            body.y = 0;
            // An end pointing straight up or down has no heading, so it scores lowest.
            double facing = body.lengthSquared() < 1.0e-9 ? -1 : body.normalize().dot(out);
            Quaterniond wants = yawTurning(axis, out);
            if (facing > squareDot) {
                squareDot = facing;
                squareOn = wants;
            }
            if (facing > fitsDot
                    && PlotGeometry.needs(extents[0], extents[1], extents[2], wants, entry) <= radius) {
                fitsDot = facing;
                fits = wants;
            }
        }
        // squareOn is never null here, because ENDS is not empty.
        return fits != null ? fits : squareOn;
    }

    /** Whether any of the four ends, turned onto the face, fits through the rift. */
    public static boolean fitsSomeWay(double[] extents, PlotGeometry.Frame entry, double radius) {
        Vector3d out = new Vector3d(entry.normal().x, 0, entry.normal().z);
        // When there is no horizontal normal, +Z stands in as the heading to test.
        if (out.lengthSquared() < 1.0e-6) {
            out.set(0, 0, 1);
        }
        out.normalize();
        for (Vector3d axis : ENDS) {
            if (PlotGeometry.needs(extents[0], extents[1], extents[2], yawTurning(axis, out), entry) <= radius) {
                return true;
            }
        }
        return false;
    }

    /** The four horizontal ends a craft can lead with: fore, aft and each beam. */
    private static final Vector3d[] ENDS = {
            new Vector3d(0, 0, 1), new Vector3d(0, 0, -1),
            new Vector3d(1, 0, 0), new Vector3d(-1, 0, 0)};

    /** The rotation about Y that turns the given end onto the given horizontal direction. */
    static Quaterniond yawTurning(Vector3d axis, Vector3d faceNormal) {
        // These are the cosine and sine of the signed XZ angle from axis to faceNormal; the y
        // parts are ignored. For example, +X onto +Z gives cos 0 and sin -1, a turn of -90°, and
        // rotateY by that carries +X to +Z.
        double cos = axis.x * faceNormal.x + axis.z * faceNormal.z;
        double sin = axis.z * faceNormal.x - axis.x * faceNormal.z;
        return new Quaterniond().rotateY(Math.atan2(sin, cos));
    }

    /** The point a craft is flown towards, so that getting there leaves it
     *  concentric in the face and sitting clear of it. */
    public static Vec3 mark(PlotGeometry.Frame entry, double[] extents, Quaterniondc orientation) {
        // This is half the hull's extent along the normal in the given orientation, so the hull's
        // near side stops STANDOFF short of the face. For example, an extent of 6 puts the mark 3
        // + 2 = 5 blocks back from the centre.
        double half = FlightGeometry.extentAlong(extents[0], extents[1], extents[2], orientation,
                new Vector3d(entry.normal().x, entry.normal().y, entry.normal().z)) * 0.5;
        return entry.centre().subtract(entry.normal().scale(half + STANDOFF));
    }

    /**
     * linear and angular are this tick's rates. distance and angle are what remained before the
     * step, and both are non-negative.
     */
    public record Steer(Vec3 linear, Vec3 angular, double distance, double angle) {
        public boolean linedUp() {
            return distance <= LINED_UP_DISTANCE && angle <= LINED_UP_ANGLE;
        }
    }

    /** One tick of the approach: proportional controllers under a rate limit. */
    public static Steer steer(Vec3 position, Vec3 mark, Quaterniondc orientation, Quaterniondc orientationTarget) {
        Vec3 toMark = mark.subtract(position);
        double distance = toMark.length();
        Vec3 linear = toMark.scale(DRAW_GAIN);
        // Only far from the mark does the cap govern: 10 blocks gives 0.8, which is cut to 0.35.
        // Within 0.35 / 0.08 = 4.375 blocks the gain alone sets the pace.
        if (linear.length() > MAX_DRAW) {
            linear = linear.normalize().scale(MAX_DRAW);
        }

        // The rotation that takes us to the target, expressed as a rate.
        Quaterniond delta = new Quaterniond(orientationTarget).mul(new Quaterniond(orientation).conjugate()).normalize();
        // q and -q are the same rotation. Forcing w to be non-negative takes the short way round,
        // keeping the angle at or under 180°.
        if (delta.w < 0) {
            delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
        }
        AxisAngle4d axisAngle = new AxisAngle4d(delta);
        double angle = Math.abs(axisAngle.angle);
        Vec3 angular = Vec3.ZERO;
        if (angle > 1.0e-6) {
            // For example, 10° gives 1.2° per tick. Above about 20.8° the cap of 2.5° governs.
            double rate = Math.min(angle * TURN_GAIN, MAX_TURN);
            // The sign keeps the turn's direction should the axis-angle carry a negative angle.
            angular = new Vec3(axisAngle.x, axisAngle.y, axisAngle.z).normalize().scale(rate * Math.signum(axisAngle.angle));
        }
        return new Steer(linear, angular, distance, angle);
    }

    /** The velocity handed to a captured craft: along the face normal at the given speed. */
    public static Vec3 launch(PlotGeometry.Frame entry, double speed) {
        return entry.normal().scale(speed);
    }
}
