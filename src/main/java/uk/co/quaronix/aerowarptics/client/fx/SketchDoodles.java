package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;

/**
 * Stroke data for simple sky doodles, chosen by index. Each shape's strokes are plain polylines of
 * points on a unit scale, centred on the origin.
 */
public final class SketchDoodles {

    /** How many distinct doodles there are, for a caller to choose among. */
    public static final int COUNT = 6;

    /**
     * The outermost reach of the cloud, star points, sun rays and spiral end.
     */
    private static final float EDGE = 0.92F;

    private SketchDoodles() {
    }

    /**
     * The strokes for a doodle: one flat point buffer (x0,y0,x1,y1,...) per separate mark, on a
     * unit scale centred on the origin.
     *
     * @param which which doodle, taken whole from any int, including negatives
     */
    public static List<float[]> strokes(int which) {
        // floorMod keeps the choice in 0 to 5: -1 gives the spiral, 7 the cloud.
        return switch (Math.floorMod(which, COUNT)) {
            case 0 -> airship();
            case 1 -> cloud();
            case 2 -> star();
            case 3 -> birds();
            case 4 -> sun();
            // Only 5 reaches here.
            default -> spiral();
        };
    }

    /** A balloon over a hull, with a fin, rigging and a nose. */
    private static List<float[]> airship() {
        List<float[]> lines = new ArrayList<>(6);

        float hx = 0.52F;
        float hy = 0.27F;
        float ballY = 0.22F;
        lines.add(ellipse(0F, ballY, hx, hy, 16));

        // The lobed fin at the stern, behind the balloon.
        float sy = ballY - hy;
        float sx = -hx * 0.9F;
        // A closed triangle from x -0.468 back to x -0.702, ending on its first point.
        lines.add(new float[]{sx, ballY, -hx * 1.35F, ballY + 0.95F * hy,
                -hx * 1.35F, ballY - 0.55F * hy, sx, ballY});

        // The hull: a little trapezoid, narrower at its bottom.
        float hullHalf = 0.2F;
        // Hull top at -0.14, bottom at -0.32.
        float hullY = sy - 0.18F;
        lines.add(new float[]{-hullHalf, hullY + 0.09F, hullHalf, hullY + 0.09F,
                hullHalf * 0.78F, hullY - 0.09F, -hullHalf * 0.78F, hullY - 0.09F, -hullHalf, hullY + 0.09F});

        // The rigging from each hull corner up into the balloon's underside.
        lines.add(new float[]{-hullHalf * 0.8F, hullY + 0.09F, -hx * 0.42F, ballY - hy * 0.88F});
        lines.add(new float[]{hullHalf * 0.8F, hullY + 0.09F, hx * 0.42F, ballY - hy * 0.88F});

        // The nose jutting ahead, and the little prow mark it carries.
        float nx = hx * 0.9F;
        lines.add(new float[]{nx, ballY, hx * 1.2F, ballY});
        lines.add(new float[]{hx * 1.2F, ballY - 0.16F, hx * 1.2F, ballY + 0.16F});
        // Each call builds fresh arrays and an unmodifiable list.
        return List.copyOf(lines);
    }

    /** A round-bumped cloud, wide and low. */
    private static List<float[]> cloud() {
        int bumps = 4;
        float width = EDGE * 2F;
        float base = -0.22F;
        float step = width / bumps;
        float r = step * 0.5F;
        // Five points per bump for four bumps, plus a closing point: 42 floats.
        float[] pts = new float[(bumps * 5 + 1) * 2];
        int i = 0;
        for (int b = 0; b < bumps; b++) {
            float x0 = -EDGE + b * step;
            // The middle bumps are the taller ones, as a cloud piles up in its middle.
            float lift = (b == 1 || b == 2) ? 0.46F : 0.32F;
            for (int k = 0; k < 5; k++) {
                // Angles run from pi down to pi/5, never reaching 0. The next bump's first point
                // lands where this bump would end.
                double t = Math.PI * (1D - k / 5D);
                // k 0 lands on the bump's left edge x0.
                pts[i++] = x0 + r + (float) Math.cos(t) * r;
                pts[i++] = base + (float) Math.sin(t) * lift;
            }
        }
        // Finish level with the base at the right edge.
        pts[i++] = EDGE;
        pts[i] = base;
        return List.of(pts);
    }

    /** A five-pointed star, one stroke round and back to its first point. */
    private static List<float[]> star() {
        // Eleven points, with k 10 landing back on k 0 to close the star.
        float[] pts = new float[11 * 2];
        for (int k = 0; k <= 10; k++) {
            // Alternate the long spokes with the short inner ones, starting point up.
            double a = Math.PI / 2D + k * Math.PI / 5D;
            // The inner points sit at 0.92 * 0.42, about 0.386.
            float r = (k % 2 == 0) ? EDGE : EDGE * 0.42F;
            pts[k * 2] = (float) Math.cos(a) * r;
            pts[k * 2 + 1] = (float) Math.sin(a) * r;
        }
        return List.of(pts);
    }

    /** A little flock: two distant gull-wings. */
    private static List<float[]> birds() {
        return List.of(gull(-0.3F, 0.18F, 0.55F), gull(0.38F, -0.28F, 0.38F));
    }

    /** One gull-wing: a gentle wave, dipping twice along its length. */
    private static float[] gull(float cx, float cy, float size) {
        int n = 16;
        float[] out = new float[(n + 1) * 2];
        for (int k = 0; k <= n; k++) {
            // Runs from -1 to 1, so the cosine peaks at both ends and the middle and dips at ±0.5.
            float u = k / (float) n * 2F - 1F;
            // The first gull spans x -0.85 to 0.25, the second 0 to 0.76.
            out[k * 2] = cx + u * size;
            out[k * 2 + 1] = cy + (float) Math.cos(u * Math.PI * 2D) * size * 0.24F;
        }
        return out;
    }

    /** A small circle with eight stroke-rays round it. */
    private static List<float[]> sun() {
        List<float[]> lines = new ArrayList<>(9);
        lines.add(ellipse(0F, 0F, 0.4F, 0.4F, 16));
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI * 0.25D;
            // Rays run from 0.54 to EDGE, leaving a 0.14 gap outside the circle of radius 0.4.
            lines.add(new float[]{(float) Math.cos(a) * 0.54F, (float) Math.sin(a) * 0.54F,
                    (float) Math.cos(a) * EDGE, (float) Math.sin(a) * EDGE});
        }
        return List.copyOf(lines);
    }

    /** A spiral, winding outward from near the centre. */
    private static List<float[]> spiral() {
        int n = 44;
        float turns = 2.75F;
        float[] pts = new float[(n + 1) * 2];
        for (int k = 0; k <= n; k++) {
            double a = k / (double) n * turns * Math.PI * 2D;
            // Forty-five points, climbing from radius 0.06 to exactly 0.92 over 2.75 turns.
            float r = 0.06F + 0.86F * k / n;
            pts[k * 2] = (float) Math.cos(a) * r;
            pts[k * 2 + 1] = (float) Math.sin(a) * r;
        }
        return List.of(pts);
    }

    private static float[] ellipse(float cx, float cy, float rx, float ry, int segs) {
        // segs + 1 points, the last repeating the first so the outline closes.
        float[] pts = new float[(segs + 1) * 2];
        for (int k = 0; k <= segs; k++) {
            double a = Math.PI * 2D * k / segs;
            pts[k * 2] = cx + (float) Math.cos(a) * rx;
            pts[k * 2 + 1] = cy + (float) Math.sin(a) * ry;
        }
        return pts;
    }
}
