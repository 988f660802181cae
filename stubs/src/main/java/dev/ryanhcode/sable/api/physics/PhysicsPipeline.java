// Stand-in for Sable: the rigid bodies of a level's sub-levels, with plain velocities (blocks and radians per tick).
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class PhysicsPipeline {
    private static final class Body {
        final Vector3d position = new Vector3d();
        final Quaterniond orientation = new Quaterniond();
        final Vector3d linear = new Vector3d();
        final Vector3d angular = new Vector3d();
    }

    private final Map<ServerSubLevel, Body> bodies = new LinkedHashMap<>();

    public void add(ServerSubLevel sub) {
        Body body = new Body();
        body.position.set(sub.logicalPose().position());
        body.orientation.set(sub.logicalPose().orientation());
        bodies.put(sub, body);
    }

    public void remove(ServerSubLevel sub) {
        bodies.remove(sub);
    }

    private Body body(ServerSubLevel sub) {
        Body body = bodies.get(sub);
        if (body == null) throw new IllegalArgumentException(sub + " is not in the physics world");
        return body;
    }

    public Vector3d getLinearVelocity(ServerSubLevel sub, Vector3d dest) { return dest.set(body(sub).linear); }

    public Vector3d getAngularVelocity(ServerSubLevel sub, Vector3d dest) { return dest.set(body(sub).angular); }

    public void addLinearAndAngularVelocity(ServerSubLevel sub, Vector3dc linear, Vector3dc angular) {
        Body body = body(sub);
        body.linear.add(linear);
        body.angular.add(angular);
    }

    /** Puts the body straight at this position and orientation; velocities stay. */
    public void teleport(ServerSubLevel sub, Vector3dc position, Quaterniondc orientation) {
        Body body = body(sub);
        body.position.set(position);
        body.orientation.set(orientation).normalize();
    }

    /** One step: each body moves by its linear velocity and turns by its angular velocity (world axes). */
    public void step() {
        for (Body body : bodies.values()) {
            body.position.add(body.linear);
            double angle = body.angular.length();
            if (angle > 0) {
                body.orientation.premul(new Quaterniond().fromAxisAngleRad(
                        body.angular.x / angle, body.angular.y / angle, body.angular.z / angle, angle)).normalize();
            }
        }
    }

    /** Copies the body's place into the sub-level's pose. */
    public void readPose(ServerSubLevel sub) {
        Body body = body(sub);
        sub.logicalPose().position().set(body.position);
        sub.logicalPose().orientation().set(body.orientation);
    }
}
