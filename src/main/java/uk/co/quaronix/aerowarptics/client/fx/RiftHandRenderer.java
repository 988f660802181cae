/*
 * Builds the sunderer hand's mesh from a RiftHandPose. Frame maps hand-plane points to world
 * space, and each bone is emitted as a tapered box of quads in camera-relative coordinates.
 * drawSolid writes opaque coloured vertices for the forearm, palm and finger segments. drawLight
 * writes wider translucent boxes plus camera-facing glints, with colour, UV, full-bright light and
 * a normal. Geometry at or behind the plane (n <= 0) is clipped or dropped, so the hand appears to
 * emerge from the slit. The two paths write different vertex attributes, so each needs a consumer
 * whose format matches.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.sunderer.RiftHandPose;

/**
 * Shared geometry for the sunderer's hand: each bone is drawn as a box between two joints,
 * either as opaque coloured volume or as a glowing rim with full-bright light.
 */
public final class RiftHandRenderer {
    /**
     * RGB fractions in 0..1; finger segments alternate between this and KNUCKLE.
     */
    private static final float[] SKIN = {0.63f, 0.58f, 0.67f};
    private static final float[] KNUCKLE = {0.42f, 0.37f, 0.48f};
    /**
     * Packed RGB for the light pass; alpha is combined per vertex in corner.
     */
    private static final int RIM = 0x8B4FE0;
    private static final int GLINT = 0xE8DAFF;
    /**
     * Packed light value used for both light coordinates, making emissive vertices full-bright.
     */
    private static final int GLOW_LIGHT = 240;

    /**
     * Box widths at each end of a bone; widths are linearly tapered between its two joints.
     */
    private static final double FOREARM_ROOT = 0.34;
    private static final double FOREARM_WRIST = 0.24;
    private static final double PALM_THICK = 0.13;
    private static final double FINGER_ROOT = 0.10;
    private static final double FINGER_TIP = 0.045;

    private RiftHandRenderer() {
    }

    /** Maps hand-plane coordinates to world positions and back. */
    public record Frame(Vec3 slit, Vec3 across, Vec3 up, Vec3 out) {
        /**
         * slit is the origin, and u, v and n scale the across, up and out axes.
         */
        public Vec3 world(RiftHandPose.Point point) {
            return slit.add(across.scale(point.u())).add(up.scale(point.v())).add(out.scale(point.n()));
        }

        /**
         * Projects onto each axis by dot product; this inverts world only when the three axes are
         * unit length and mutually perpendicular.
         */
        public RiftHandPose.Point local(Vec3 world) {
            Vec3 rel = world.subtract(slit);
            return new RiftHandPose.Point(rel.dot(across), rel.dot(up), rel.dot(out));
        }
    }

    /** Draws opaque hand volume in hand-plane coordinates. */
    public static void drawSolid(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Frame frame,
        RiftHandPose.Pose hand
    ) {
        bone(consumer, pose, camera, frame, hand.elbow(), hand.wrist(),
            FOREARM_ROOT, FOREARM_WRIST, SKIN, true, 0, 0f);
        RiftHandPose.Point palm = palmEnd(hand);
        // The palm widens from 0.312 at the wrist to 0.442 at the averaged finger bases.
        bone(consumer, pose, camera, frame, hand.wrist(), palm,
            0.312, 0.442, SKIN, true, 0, 0f);
        for (List<RiftHandPose.Point> finger : hand.fingers()) {
            for (int segment = 0; segment + 1 < finger.size(); segment++) {
                // Fractions along the finger taper the width. For a four-point finger, the widths
                // at the joints are 0.10, about 0.082, about 0.063 and 0.045.
                double t0 = segment / (double) (finger.size() - 1);
                double t1 = (segment + 1) / (double) (finger.size() - 1);
                // Even segments use skin and odd segments use knuckle colour, giving banded
                // fingers.
                bone(consumer, pose, camera, frame, finger.get(segment), finger.get(segment + 1),
                    Mth.lerp(t0, FINGER_ROOT, FINGER_TIP), Mth.lerp(t1, FINGER_ROOT, FINGER_TIP),
                    segment % 2 == 0 ? SKIN : KNUCKLE, true, 0, 0f);
            }
        }
    }

    /** Draws the emissive rim around the forearm and fingers, with glints at the joints. */
    public static void drawLight(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Frame frame,
        RiftHandPose.Pose hand,
        float alpha
    ) {
        // Near-zero alpha writes no light vertices at all.
        if (alpha <= 0.001f) {
            return;
        }
        // The rim is 1.5 times the solid forearm width, so it shells the opaque volume.
        bone(consumer, pose, camera, frame, hand.elbow(), hand.wrist(),
            FOREARM_ROOT * 1.5, FOREARM_WRIST * 1.5, null, false, RIM, 0.12f * alpha);
        for (List<RiftHandPose.Point> finger : hand.fingers()) {
            for (int segment = 0; segment + 1 < finger.size(); segment++) {
                bone(consumer, pose, camera, frame, finger.get(segment), finger.get(segment + 1),
                    FINGER_ROOT * 2.2, FINGER_TIP * 2.2, null, false, RIM, 0.16f * alpha);
                RiftHandPose.Point joint = finger.get(segment + 1);
                // Glints appear only at joints in front of the plane.
                if (joint.n() > 0.0) {
                    glint(consumer, pose, camera, frame.world(joint), 0.06, 0.35f * alpha);
                }
            }
        }
    }

    private static RiftHandPose.Point palmEnd(RiftHandPose.Pose hand) {
        double u = 0.0;
        double v = 0.0;
        double n = 0.0;
        // Averages the base point of every finger from index 1 onward; index 0 is left out.
        for (int finger = 1; finger < hand.fingers().size(); finger++) {
            RiftHandPose.Point base = hand.fingers().get(finger).get(0);
            u += base.u();
            v += base.v();
            n += base.n();
        }
        // Guards the division when there are fewer than two fingers; the palm end is then the
        // origin (0, 0, 0).
        int fingers = Math.max(1, hand.fingers().size() - 1);
        return new RiftHandPose.Point(u / fingers, v / fingers, n / fingers);
    }

    private static void bone(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Frame frame,
        RiftHandPose.Point a,
        RiftHandPose.Point b,
        double width0,
        double width1,
        float[] colour,
        boolean opaque,
        int emissiveRgb,
        float alpha
    ) {
        // A bone wholly at or behind the plane draws nothing.
        if (a.n() <= 0.0 && b.n() <= 0.0) {
            return;
        }
        RiftHandPose.Point start = a;
        RiftHandPose.Point end = b;
        if (start.n() < 0.0) {
            // Moves the behind end to the plane crossing. With start n -0.2 and end n 0.6, t is
            // 0.25, so start moves a quarter of the way toward end, to n 0.
            double t = start.n() / (start.n() - end.n());
            start = new RiftHandPose.Point(Mth.lerp(t, start.u(), end.u()), Mth.lerp(t, start.v(), end.v()), 0.0);
        } else if (end.n() < 0.0) {
            double t = end.n() / (end.n() - start.n());
            end = new RiftHandPose.Point(Mth.lerp(t, end.u(), start.u()), Mth.lerp(t, end.v(), start.v()), 0.0);
        }
        Vec3 p0 = frame.world(start);
        Vec3 p1 = frame.world(end);
        Vec3 length = p1.subtract(p0);
        // Skipping a zero-length bone avoids normalizing a zero vector.
        if (length.lengthSqr() < 1.0e-8) {
            return;
        }
        Vec3 forward = length.normalize();
        // A perpendicular for the box's cross-section. Near-vertical bones cross with x instead,
        // because crossing with up would vanish.
        Vec3 reference = Math.abs(forward.y) > 0.95 ? forward.cross(new Vec3(1.0, 0.0, 0.0)).normalize()
            : forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 vertical = forward.cross(reference).normalize();
        Vec3[] near = square(p0, reference, vertical, width0 * 0.5);
        Vec3[] far = square(p1, reference, vertical, width1 * 0.5);
        // Each of the four sides is one quad: near corner, next near corner, next far corner, far
        // corner.
        for (int side = 0; side < 4; side++) {
            int next = (side + 1) % 4;
            corner(consumer, pose, camera, near[side], colour, opaque, emissiveRgb, alpha);
            corner(consumer, pose, camera, near[next], colour, opaque, emissiveRgb, alpha);
            corner(consumer, pose, camera, far[next], colour, opaque, emissiveRgb, alpha);
            corner(consumer, pose, camera, far[side], colour, opaque, emissiveRgb, alpha);
        }
        // Caps the far end with one quad.
        corner(consumer, pose, camera, far[0], colour, opaque, emissiveRgb, alpha);
        corner(consumer, pose, camera, far[1], colour, opaque, emissiveRgb, alpha);
        corner(consumer, pose, camera, far[2], colour, opaque, emissiveRgb, alpha);
        corner(consumer, pose, camera, far[3], colour, opaque, emissiveRgb, alpha);
    }

    /**
     * Corners run around the square, so consecutive indices share an edge.
     */
    private static Vec3[] square(Vec3 origin, Vec3 a, Vec3 b, double half) {
        return new Vec3[]{
            origin.add(a.scale(half)).add(b.scale(half)),
            origin.add(a.scale(-half)).add(b.scale(half)),
            origin.add(a.scale(-half)).add(b.scale(-half)),
            origin.add(a.scale(half)).add(b.scale(-half))
        };
    }

    private static void corner(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Vec3 world,
        float[] colour,
        boolean opaque,
        int emissiveRgb,
        float alpha
    ) {
        // Camera-relative positions keep float precision near the viewer.
        float x = (float) (world.x - camera.x);
        float y = (float) (world.y - camera.y);
        float z = (float) (world.z - camera.z);
        if (opaque) {
            consumer.addVertex(pose, x, y, z).setColor(colour[0], colour[1], colour[2], 1f);
        } else {
            // Alpha becomes a byte packed above the RGB; 0.12 alpha becomes round(30.6) = 31.
            int packedAlpha = Mth.clamp(Math.round(alpha * 255f), 0, 255);
            consumer.addVertex(pose, x, y, z).setColor((packedAlpha << 24) | (emissiveRgb & 0xFFFFFF))
                .setUv(0.5f, 0.5f).setUv2(GLOW_LIGHT, GLOW_LIGHT).setNormal(0f, 1f, 0f);
        }
    }

    private static void glint(
        VertexConsumer consumer,
        Matrix4f pose,
        Vec3 camera,
        Vec3 world,
        double width,
        float alpha
    ) {
        Vec3 toEye = world.subtract(camera);
        if (toEye.lengthSqr() < 1.0e-6) {
            return;
        }
        Vec3 forward = toEye.normalize();
        // Horizontal right vector perpendicular to the view; when looking almost straight up or
        // down, the x axis stands in.
        Vec3 right = Math.abs(forward.y) > 0.99 ? new Vec3(1.0, 0.0, 0.0)
            : new Vec3(-forward.z, 0.0, forward.x).normalize();
        Vec3 up = right.cross(forward);
        // Corners at plus or minus right plus or minus up, ordered around the square; scaled by
        // width, each side is 2 times width.
        Vec3[] quad = {
            right.add(up), right.scale(-1.0).add(up), right.add(up).scale(-1.0), right.subtract(up)
        };
        for (Vec3 offset : quad) {
            corner(consumer, pose, camera, world.add(offset.scale(width)), null, false, GLINT, alpha);
        }
    }
}
