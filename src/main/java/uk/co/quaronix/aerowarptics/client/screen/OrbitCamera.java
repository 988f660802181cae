/*
 * Orbit camera around a focus point, with eased motion. Yaw, pitch, distance and focus x/y/z sit
 * in three parallel six-float arrays. turn, zoom, flyTo and focus only move goal. tick moves now a
 * fixed fraction toward goal and first saves the old state in last, so the getters interpolate
 * between last and now by partial tick. eye turns the interpolated spherical values into a
 * position; view, projection and ray give the matrices and picking ray built on it.
 */
package uk.co.quaronix.aerowarptics.client.screen;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class OrbitCamera {

    public static final float MIN_PITCH = (float) Math.toRadians(8.0);
    public static final float MAX_PITCH = (float) Math.toRadians(88.0);
    public static final float MIN_DISTANCE = 12f;
    public static final float MAX_DISTANCE = 600f;
    public static final float FOV = (float) Math.toRadians(50.0);

    /**
     * Fraction of the remaining gap closed each tick. For example, distance 100 with goal 200
     * becomes 122 after one tick, then 139.16.
     */
    private static final float EASE = 0.22f;
    /**
     * Indices: 0 yaw, 1 pitch, 2 distance, 3 to 5 focus x, y, z.
     */
    private final float[] now = new float[6];
    private final float[] last = new float[6];
    private final float[] goal = new float[6];
    private static final int YAW = 0;
    private static final int PITCH = 1;
    private static final int DISTANCE = 2;

    public OrbitCamera(float yaw, float pitch, float distance) {
        set(now, yaw, pitch, distance, 0f, 0f, 0f);
        // last and goal start equal to now, so the camera is still until input arrives.
        System.arraycopy(now, 0, last, 0, 6);
        System.arraycopy(now, 0, goal, 0, 6);
    }

    private static void set(float[] into, float yaw, float pitch, float distance,
                            float x, float y, float z) {
        into[YAW] = yaw;
        into[PITCH] = clampPitch(pitch);
        into[DISTANCE] = clampDistance(distance);
        into[3] = x;
        into[4] = y;
        into[5] = z;
    }

    public void turn(float yaw, float pitch) {
        goal[YAW] += yaw;
        // Yaw is never wrapped and builds up freely. Pitch stays between 8 and 88 degrees, so the
        // view direction never lines up with the fixed up vector used by view.
        goal[PITCH] = clampPitch(goal[PITCH] + pitch);
    }

    public void zoom(float factor) {
        // Multiplicative zoom: factor 0.9 takes 100 to 90. The result is clamped to 12..600.
        goal[DISTANCE] = clampDistance(goal[DISTANCE] * factor);
    }

    public void flyTo(float yaw, float pitch, float distance,
                      float x, float y, float z) {
        float wound = goal[YAW];
        // Turn the shortest way round from the current goal yaw.
        yaw = wound + (float) Math.IEEEremainder(yaw - wound, Math.PI * 2.0);
        set(goal, yaw, pitch, distance, x, y, z);
    }

    public void focus(float x, float y, float z) {
        goal[3] = x;
        goal[4] = y;
        goal[5] = z;
    }

    public void tick() {
        // last must hold the pre-step state, so lerp spans exactly the step taken now.
        System.arraycopy(now, 0, last, 0, 6);
        for (int i = 0; i < 6; i++) now[i] += (goal[i] - now[i]) * EASE;
    }

    public float yaw(float partialTick) { return lerp(YAW, partialTick); }
    public float pitch(float partialTick) { return lerp(PITCH, partialTick); }
    public float distance(float partialTick) { return lerp(DISTANCE, partialTick); }

    public Vector3f focus(float partialTick) {
        return new Vector3f(lerp(3, partialTick), lerp(4, partialTick), lerp(5, partialTick));
    }

    public Vector3f eye(float partialTick) {
        float yaw = yaw(partialTick);
        float pitch = pitch(partialTick);
        float distance = distance(partialTick);
        Vector3f focus = focus(partialTick);
        // Pitch lifts the eye above the focus; at yaw 0 the eye sits on the +z side.
        return new Vector3f(
                focus.x + (float) (Math.sin(yaw) * Math.cos(pitch)) * distance,
                focus.y + (float) Math.sin(pitch) * distance,
                focus.z + (float) (Math.cos(yaw) * Math.cos(pitch)) * distance);
    }

    public Matrix4f view(float partialTick) {
        return new Matrix4f().lookAt(eye(partialTick), focus(partialTick), new Vector3f(0f, 1f, 0f));
    }

    public static Matrix4f projection(float aspect, float far) {
        // Aspect is floored at 0.1 and the far plane is at least 64. The near plane is fixed at
        // 0.5.
        return new Matrix4f().setPerspective(FOV, Math.max(0.1f, aspect), 0.5f, Math.max(64f, far));
    }

    public static double[] ray(Matrix4f view, Matrix4f projection, float ndcX, float ndcY) {
        // Inverting projection × view maps normalised device coordinates back into world space.
        Matrix4f inverse = new Matrix4f(projection).mul(view).invert();
        Vector4f near = new Vector4f(ndcX, ndcY, -1f, 1f).mul(inverse);
        Vector4f far = new Vector4f(ndcX, ndcY, 1f, 1f).mul(inverse);
        // Perspective divide, which gives real world points.
        near.div(near.w);
        far.div(far.w);
        // Origin on the near plane plus an unnormalised direction to the matching far-plane point.
        return new double[]{near.x, near.y, near.z,
                far.x - near.x, far.y - near.y, far.z - near.z};
    }

    private float lerp(int index, float partialTick) {
        return last[index] + (now[index] - last[index]) * partialTick;
    }

    private static float clampPitch(float pitch) {
        return Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch));
    }

    private static float clampDistance(float distance) {
        return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE, distance));
    }
}
