package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The rigid motion carrying an airship from where it was to where it now is - the same motion for every point on
 * that airship.
 */
public final class HullJump {

    private final Vector3d from;

    private final Vector3d to;

    private final Quaterniond fromOrientation;

    private final Quaterniond toOrientation;

    /**
     * the turn itself - to-orientation composed with the inverse of from-orientation
     */
    private final Quaterniond turn;

    /**
     * Inputs are copied, so later changes to the caller's vectors do not move the jump.
     */
    private HullJump(Vector3dc from, Quaterniondc fromOrientation, Vector3dc to, Quaterniondc toOrientation) {
        this.from = new Vector3d(from);
        this.to = new Vector3d(to);
        this.fromOrientation = new Quaterniond(fromOrientation).normalize();
        this.toOrientation = new Quaterniond(toOrientation).normalize();
        // The conjugate is the inverse only for a unit quaternion, which is why fromOrientation is
        // normalized first.
        this.turn = new Quaterniond(this.toOrientation).mul(new Quaterniond(this.fromOrientation).conjugate()).normalize();
    }

    /**
     * The motion carrying {@code from} before to {@code to} now.
     */
    public static HullJump between(Vector3dc from, Quaterniondc fromOrientation, Vector3dc to, Quaterniondc toOrientation) {
        return new HullJump(from, fromOrientation, to, toOrientation);
    }

    /**
     * The motion carrying a pose before to the same pose now.
     */
    public static HullJump between(Pose3dc from, Pose3dc to) {
        return new HullJump(from.position(), from.orientation(), to.position(), to.orientation());
    }

    public Vector3dc from() {
        return from;
    }

    public Vector3dc to() {
        return to;
    }

    public Quaterniondc fromOrientation() {
        return fromOrientation;
    }

    public Quaterniondc toOrientation() {
        return toOrientation;
    }

    /**
     * How far the jump carried the space.
     */
    public double distance() {
        // Counts only the shift between positions. The turn adds nothing.
        return from.distance(to);
    }

    /**
     * {@code world} carried to where it now sits.
     *
     * @param dest receives the result
     */
    public Vector3d apply(Vector3dc world, Vector3d dest) {
        // Shift to the start, turn, then shift to the end. With from (0,0,0), to (10,0,0) and no
        // turn, (1,2,3) becomes (11,2,3). dest may be world itself.
        return turn.transform(dest.set(world).sub(from)).add(to);
    }

    /**
     * Direction carried without the shift, only turned.
     */
    public Vector3d applyToDirection(Vector3dc direction, Vector3d dest) {
        // Directions take only the turn, never the shift.
        return turn.transform(dest.set(direction));
    }

    /**
     * Pose carried onto where it now sits, position and orientation both, in place.
     */
    public void applyTo(Pose3d pose) {
        // Passing the same vector as input and result works, because set reads it before anything
        // is written.
        apply(pose.position(), pose.position());
        // premul applies the turn in world space, on top of the pose's existing orientation.
        pose.orientation().premul(turn).normalize();
    }

    /**
     * A copy of {@code pose} carried onto where it now sits, the original untouched.
     */
    public Pose3d moved(Pose3dc pose) {
        Pose3d copy = new Pose3d(pose);
        applyTo(copy);
        return copy;
    }

    /**
     * Whether a world position lies nearer the jump's start than its end.
     */
    public boolean behind(Vector3dc position) {
        // A position exactly halfway between start and end is not behind.
        return position.distanceSquared(from) < position.distanceSquared(to);
    }

}
