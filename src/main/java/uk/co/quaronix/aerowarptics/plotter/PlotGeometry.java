package uk.co.quaronix.aerowarptics.plotter;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.warp.FlightGeometry;

/**
 * The plotter's geometry in pure {@link Vec3}: its planes, where segments cross them, and how a crossing at the entry
 * plane is remapped onto the exit plane.
 */
public final class PlotGeometry {

    /** The lens's centre above the master block. */
    public static final double LENS_HEIGHT = 1.875;

    /** How far along the input direction the focus lies from the lens. */
    public static final double FOCUS = 0.5;

    public static final double CLEARANCE = 1.0;

    private PlotGeometry() {}

    /**
     * An orthonormal frame: {@code right = normal × up}, {@code normal} along the axis of transit.
     */
    public record Frame(Vec3 centre, Vec3 normal, Vec3 up, Vec3 right) {

        /** Signed distance along the axis of transit — positive in front of the {@link #centre() centre}. */
        public double side(Vec3 point) {
            return point.subtract(centre).dot(normal);
        }

        /** Coordinates along {@code right}, {@code up} and {@code normal}, relative to the centre. */
        public Vec3 local(Vec3 point) {
            Vec3 offset = point.subtract(centre);
            return new Vec3(offset.dot(right), offset.dot(up), offset.dot(normal));
        }

        /** The inverse of {@link #local}: place an in-plane coordinate and a signed transit distance in the world. */
        public Vec3 world(double across, double upward, double through) {
            return centre.add(right.scale(across)).add(up.scale(upward)).add(normal.scale(through));
        }

        /**
         * The same plane read from behind. {@code normal} and {@code right} are both negated so
         * {@code right = normal × up} still holds.
         */
        public Frame reversed() {
            return new Frame(centre, normal.scale(-1), up, right.scale(-1));
        }

        /**
         * The matrix with columns {@code right}, {@code up}, {@code normal}, taking frame coordinates to world ones.
         */
        Matrix3d basis() {
            // JOML's nine-argument constructor fills the matrix column by column, so each triple
            // here becomes one column.
            return new Matrix3d(right.x, right.y, right.z, up.x, up.y, up.z, normal.x, normal.y, normal.z);
        }
    }

    /**
     * A tested segment meeting a plane's circle. {@code past} is how far the segment's end lies beyond the plane.
     */
    public record Crossing(Vec3 point, boolean forward, double past) {
    }

    /** The position, motion and turn of something arriving at the exit plane. */
    public record Arrival(Vec3 position, Vec3 motion, Quaterniond turn) {
    }

    /** The unit vector for a {@code yaw/pitch}. */
    public static Vec3 direction(double yaw, double pitch) {
        // Yaw 0 and pitch 0 give (0, 0, 1), and yaw 90 gives (-1, 0, 0). Positive pitch tips the
        // vector downward, so pitch 90 gives (0, -1, 0).
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        double level = Math.cos(p);
        return new Vec3(-Math.sin(y) * level, -Math.sin(p), Math.cos(y) * level);
    }

    public static double yawOf(Vec3 direction) {
        // A vertical direction has no yaw, so 0 stands in rather than whatever atan2 makes of
        // rounding noise.
        if (direction.x * direction.x + direction.z * direction.z < 1e-12) {
            return 0;
        }
        return Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    public static double pitchOf(Vec3 direction) {
        double length = direction.length();
        // The clamp keeps asin from returning NaN when rounding puts y / length just past ±1. A
        // zero vector reads as pitch 0.
        return length < 1e-12 ? 0 : Math.toDegrees(-Math.asin(Math.max(-1, Math.min(1, direction.y / length))));
    }

    /** The centred frame for a normal along {@code yaw/pitch}; its {@code up} lies 90 degrees of pitch above it. */
    public static Frame frame(Vec3 centre, double yaw, double pitch) {
        Vec3 normal = direction(yaw, pitch);
        // At pitch 0, up comes out as (0, 1, 0). Facing +z, right = (0,0,1) × (0,1,0) = (-1, 0,
        // 0).
        Vec3 up = direction(yaw, pitch - 90);
        return new Frame(centre, normal, up, normal.cross(up));
    }

    public static Vec3 lens(BlockPos master) {
        return new Vec3(master.getX() + 0.5, master.getY() + LENS_HEIGHT, master.getZ() + 0.5);
    }

    /** The lens pushed {@link #FOCUS} along the input direction. */
    public static Vec3 focus(BlockPos master, Plot plot) {
        return lens(master).add(direction(plot.inputYaw(), plot.inputPitch()).scale(FOCUS));
    }

    /** The input plane, centred {@code inputReach} from the lens along the input direction. */
    public static Frame input(BlockPos master, Plot plot) {
        Vec3 along = direction(plot.inputYaw(), plot.inputPitch());
        return frame(lens(master).add(along.scale(plot.inputReach())), plot.facingYaw(), plot.facingPitch());
    }

    public static Vec3 target(Plot plot) {
        // This is the middle of the target block's top face.
        return new Vec3(plot.targetX() + 0.5, plot.targetY() + 1, plot.targetZ() + 0.5);
    }

    /** The exit centre: {@code distance} out from the target along the bearing, raised by {@code height}. */
    public static Vec3 exitCentre(Vec3 target, Plot plot) {
        double bearing = Math.toRadians(plot.bearing());
        // Bearing 0 puts the exit toward -z and bearing 90 toward +x. For example, distance 10 at
        // bearing 90 gives an offset of (10, height, 0).
        return target.add(Math.sin(bearing) * plot.distance(), plot.height(), -Math.cos(bearing) * plot.distance());
    }

    public static Frame exit(Vec3 target, Plot plot) {
        Vec3 centre = exitCentre(target, plot);
        double facing = plot.bearing();
        double yaw;
        double pitch;
        if (plot.aimed()) {
            // face the target, falling back to the bearing when the exit sits on top of it
            Vec3 toTarget = target.subtract(centre);
            // With the exit directly above or below the target, the direction to it has no yaw, so
            // the bearing is used.
            yaw = plot.distance() < 0.001 ? facing : yawOf(toTarget);
            // Pitch falls back to 0 only when the exit coincides with the target. A pure height
            // offset still gives ±90.
            pitch = toTarget.lengthSqr() < 1.0E-9 ? 0 : pitchOf(toTarget);
        } else {
            yaw = facing + plot.aimYaw();
            pitch = plot.aimPitch();
        }
        return frame(centre, yaw, pitch);
    }

    /**
     * Where a segment crosses the plane within its circle, or {@code null} if it does not cross or crosses outside it.
     */
    @Nullable
    public static Crossing crossing(Frame frame, double radius, Vec3 before, Vec3 after) {
        double from = frame.side(before);
        double to = frame.side(after);
        // A point exactly on the plane counts as in front. So a segment that starts on the plane
        // and moves forward is not a crossing, but one ending on it from behind is.
        boolean wasFront = from >= 0;
        boolean isFront = to >= 0;
        if (wasFront == isFront) {
            return null;
        }
        // The two sides differ in sign, so from - to is never zero and t lies in [0, 1].
        double t = from / (from - to);
        Vec3 point = before.add(after.subtract(before).scale(t));
        Vec3 local = frame.local(point);
        // Squared distances are compared to avoid a square root. A point on the rim counts as
        // inside.
        if (local.x * local.x + local.y * local.y > radius * radius) {
            return null;
        }
        return new Crossing(point, isFront, Math.abs(to));
    }

    /**
     * How far from the centre a segment meets the plane, or {@link Double#NaN NaN} where the plane is not crossed.
     */
    public static double metPlaneAt(Frame frame, Vec3 before, Vec3 after) {
        double from = frame.side(before);
        double to = frame.side(after);
        // This uses the same side rule as crossing but has no circle limit.
        if (from >= 0 == to >= 0) {
            return Double.NaN;
        }
        Vec3 local = frame.local(before.add(after.subtract(before).scale(from / (from - to))));
        return Math.hypot(local.x, local.y);
    }

    /**
     * Ticks until a point reaches a plane within its circle, or {@link Double#POSITIVE_INFINITY} if it is not closing
     * on the plane or would meet it outside the circle.
     */
    public static double ticksToCross(Frame frame, double radius, Vec3 at, Vec3 velocity) {
        double side = frame.side(at);
        double closing = velocity.dot(frame.normal());
        // Near-parallel motion, or motion away from the plane, never arrives. A point already on
        // the plane has side 0 and returns 0 ticks when it lies inside the circle.
        if (Math.abs(closing) < 1.0E-9 || side * closing > 0) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, side 3 with closing -0.5 gives 6 ticks.
        double ticks = -side / closing;
        Vec3 local = frame.local(at.add(velocity.scale(ticks)));
        return local.x * local.x + local.y * local.y <= radius * radius ? ticks : Double.POSITIVE_INFINITY;
    }

    /**
     * Maps a crossing of the entry plane onto the exit plane, turning the motion with it.
     */
    public static Arrival map(Frame entry, Frame exit, Crossing crossing, Vec3 motion) {
        // A backward crossing is read against the reversed frame, so both directions land as
        // travel along the exit normal. Local x is then mirrored to match the traveller's own left
        // and right.
        Frame from = crossing.forward() ? entry : entry.reversed();
        Vec3 local = from.local(crossing.point());
        // The arrival is placed one block in front of the exit plane plus the overshoot past the
        // entry. For example, past 0.3 lands 1.3 in front.
        Vec3 position = exit.world(local.x, local.y, 1 + crossing.past());
        Quaterniond turn = turn(from, exit);
        return new Arrival(position, rotate(turn, motion), turn);
    }

    /**
     * The motion to leave the exit with: along the exit normal at {@code blocksPerSecond}, or the arrival's turned
     * motion where that speed is negative or not a number.
     */
    public static Vec3 exitMotion(Arrival arrival, Frame exit, double blocksPerSecond) {
        // The negated comparison sends NaN down this branch as well as negative speeds.
        if (!(blocksPerSecond >= 0)) {
            return arrival.motion();
        }
        // Blocks per second become blocks per tick at 20 ticks a second, so 40 gives a step of 2
        // along the normal.
        return exit.normal().scale(blocksPerSecond / 20);
    }

    /**
     * The rotation bringing {@code from} onto {@code to}.
     */
    public static Quaterniond turn(Frame from, Frame to) {
        // Both bases are orthonormal, so from's transpose is its inverse. The product takes from's
        // right, up and normal onto to's. The copies matter because mul changes its receiver.
        Matrix3d rotation = new Matrix3d(to.basis()).mul(new Matrix3d(from.basis()).transpose());
        // The columns are normalised before conversion, so small rounding drift in the frames
        // still gives a unit quaternion.
        return rotation.getNormalizedRotation(new Quaterniond());
    }

    public static Vec3 rotate(Quaterniondc turn, Vec3 vector) {
        Vector3d turned = turn.transform(new Vector3d(vector.x, vector.y, vector.z));
        return new Vec3(turned.x, turned.y, turned.z);
    }

    /**
     * The radius of the circle a craft of this size and orientation needs within the frame's plane.
     */
    public static double needs(double sizeX, double sizeY, double sizeZ, Quaterniondc orientation, Frame frame) {
        double across = FlightGeometry.extentAlong(sizeX, sizeY, sizeZ, orientation, joml(frame.right()));
        double upward = FlightGeometry.extentAlong(sizeX, sizeY, sizeZ, orientation, joml(frame.up()));
        // This is half the diagonal of the two extents. For example, extents of 3 across and 4
        // upward need a radius of 2.5.
        return 0.5 * Math.hypot(across, upward);
    }

    private static Vector3d joml(Vec3 vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }
}
