// Stand-in for Sable: a read-only pose, mapping a sub-level's plot space into the world.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    /** Where the rotation point sits in the world. */
    Vector3dc position();

    Quaterniondc orientation();

    /** The point in plot space the sub-level turns about; it sits at {@link #position()}. */
    Vector3dc rotationPoint();

    /** A plot-space point carried into the world, in place. */
    default Vector3d transformPosition(Vector3d point) {
        return orientation().transform(point.sub(rotationPoint())).add(position());
    }

    /** A plot-space point carried into the world. */
    default net.minecraft.world.phys.Vec3 transformPosition(net.minecraft.world.phys.Vec3 point) {
        Vector3d at = transformPosition(new Vector3d(point.x, point.y, point.z));
        return new net.minecraft.world.phys.Vec3(at.x, at.y, at.z);
    }

    /** A plot-space direction turned into the world's, in place. */
    default Vector3d transformNormal(Vector3d direction) {
        return orientation().transform(direction);
    }

    /** A world point carried into plot space, in place. */
    default Vector3d transformPositionInverse(Vector3d point) {
        return orientation().transformInverse(point.sub(position())).add(rotationPoint());
    }
}
