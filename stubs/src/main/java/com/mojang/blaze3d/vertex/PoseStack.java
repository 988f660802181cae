// Stand-in for Blaze3D: a stack of model matrices (real JOML matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }

    public void pushPose() { poses.push(poses.peek().copy()); }
    public void popPose() { poses.pop(); }
    public Pose last() { return poses.peek(); }
    public boolean clear() { return poses.size() == 1; }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
        // A uniform scale of 2 halves the normals here; Blaze3D leaves them alone for equal
        // positive scales.
        if (x != 0 && y != 0 && z != 0) last().normal.scale(Math.signum(x) / Math.abs(x), Math.signum(y) / Math.abs(y), Math.signum(z) / Math.abs(z));
    }

    public void mulPose(Quaternionf q) {
        last().pose.rotate(q);
        last().normal.rotate(q);
    }

    public void rotateAround(Quaternionf q, float x, float y, float z) {
        last().pose.rotateAround(q, x, y, z);
        last().normal.rotate(q);
    }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    /**
     * Normals stay as they are here; Blaze3D also updates them unless m only translates.
     */
    public void mulPose(Matrix4f m) { last().pose.mul(m); }
}
