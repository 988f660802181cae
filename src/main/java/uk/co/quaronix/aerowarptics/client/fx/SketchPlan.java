package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole sketched drawing, laid out as data. Origin-at-centre sketch units: the outline
 * reaches ±1, and all strokes derive from the same seed. Opening timings are fractions of
 * the open time; closing timings are used as given.
 */
public final class SketchPlan {
    /**
     * Opening windows are fractions of openTicks and run in order with small gaps: outline, fill,
     * inner ring, then shine. SHINE_TO is 1, so the shine ends exactly at the open time.
     */
    public static final float OUTLINE_FROM = 0.08f, OUTLINE_TO = 0.33f;
    public static final float FILL_FROM = 0.40f, FILL_TO = 0.76f;
    public static final float INNER_FROM = 0.80f, INNER_TO = 0.92f;
    public static final float SHINE_FROM = 0.94f, SHINE_TO = 1.00f;
    public static final float HOP = 0.06999999f;
    /**
     * Closing times are used unscaled. The two scribble strokes split 0.15 to 0.45, with a pause
     * from 0.28 to 0.31 between them.
     */
    public static final float SCRIBBLE_FROM = 0.15f, SCRIBBLE_TO = 0.45f;
    public static final float SCRIBBLE_FIRST_TO = 0.28f, SCRIBBLE_SECOND_FROM = 0.31f;

    public enum Ink { GRAPHITE, CORE, ACCENT, SHINE }

    /** Each stroke kind's pen width and ink strength. */
    public enum Kind {
        OUTLINE(0.03f, 0.95f),
        FILL(0.06f, 0.55f),
        INNER(0.018f, 0.85f),
        SHINE(0.03f, 0.75f),
        SCRIBBLE_OUT(0.028f, 0.90f);

        private final float width;
        private final float strength;

        Kind(float width, float strength) {
            this.width = width;
            this.strength = strength;
        }

        public float width() { return width; }
        public float strength() { return strength; }
    }

    /**
     * Points are flattened u,v pairs. along holds each point's share of the total arc length, from
     * 0 at the first point to 1 at the last. start must be below end, or drawn() divides by zero.
     */
    public record Stroke(Kind kind, Ink ink, float start, float end,
                         float[] points, float[] along, boolean sounded) {
        /** How drawn this stroke is at {@code anim}, 0 untouched .. 1 finished. */
        public float drawn(float anim) {
            return clamp((anim - start) / (end - start));
        }

        // Walked along a stroke by arc-length, so the pen keeps an even speed.
        public int count() { return points.length / 2; }

        public float u(int point) { return points[point * 2]; }

        public float v(int point) { return points[point * 2 + 1]; }

        public float headU(float fraction) {
            int at = segment(fraction);
            return lerp(within(at, fraction), u(at), u(at + 1));
        }

        public float headV(float fraction) {
            int at = segment(fraction);
            return lerp(within(at, fraction), v(at), v(at + 1));
        }

        /**
         * Returns the first segment whose far end reaches the fraction. A fraction past every
         * entry falls to the final segment, so a stroke needs at least two points.
         */
        public int segment(float fraction) {
            int last = count() - 2;
            for (int p = 0; p < last; p++) {
                if (along[p + 1] >= fraction) return p;
            }
            return last;
        }

        public float within(int segment, float fraction) {
            float span = along[segment + 1] - along[segment];
            // A zero-length segment puts the head at its far end instead of dividing by zero.
            return span <= 0f ? 1f : clamp((fraction - along[segment]) / span);
        }
    }

    /** Outline rotation overshoot past a full turn, so the loop visibly meets its start. */
    private static final float OVERSHOOT = 0.55f;
    private static final int OUTLINE_POINTS = 72;

    /** Base heading of the fill hatch. */
    private static final float FILL_HEADING = 0.55f;

    private static final int FILL_PASSES = 21;
    private static final float FILL_OVERSHOOT = 1.06f;

    private static final float INNER_RING = 0.87f;
    private static final float SHINE_RING = 0.63f;
    private static final float SHINE_SWEEP = 0.85f;
    private static final float SHINE_AT = 2.45f;

    private static final int SCRIBBLE_ZIGS = 11;
    private static final float SCRIBBLE_CROSS = 1.35f;

    private final List<Stroke> opening;
    private final List<Stroke> closing;
    /** The axis the fill actually laid down: it decides which side has hardened. */
    private final float fillHeading;

    private SketchPlan(List<Stroke> opening, List<Stroke> closing, float fillHeading) {
        this.opening = opening;
        this.closing = closing;
        this.fillHeading = fillHeading;
    }

    /** Lays the drawing for this seed, with the opening spread over {@code openTicks}. */
    public static SketchPlan of(int seed, float openTicks) {
        // Per-instance hatch axis, within ±0.25 of the base heading.
        float fillHeading = FILL_HEADING + (RiftShatter.noise(seed, 17400) - 0.5f) * 0.5f;

        List<Stroke> opening = new ArrayList<>(4);
        opening.add(timed(Kind.OUTLINE, Ink.GRAPHITE,
                outline(seed, 1f, OVERSHOOT, OUTLINE_POINTS), OUTLINE_FROM * openTicks, OUTLINE_TO * openTicks, true));
        opening.add(timed(Kind.FILL, Ink.CORE, fill(fillHeading), FILL_FROM * openTicks, FILL_TO * openTicks, true));
        // The offset seed gives the inner ring its own start angle and wobble. It uses a shorter
        // overshoot and fewer points than the outline.
        opening.add(timed(Kind.INNER, Ink.ACCENT, outline(seed + 977, INNER_RING, 0.30f, 40),
                INNER_FROM * openTicks, INNER_TO * openTicks, true));
        // The shine is drawn silently.
        opening.add(timed(Kind.SHINE, Ink.SHINE, shine(), SHINE_FROM * openTicks, SHINE_TO * openTicks, false));

        List<Stroke> closing = new ArrayList<>(2);
        closing.add(timed(Kind.SCRIBBLE_OUT, Ink.GRAPHITE, scribbleOut(seed, 0f),
                SCRIBBLE_FROM, SCRIBBLE_FIRST_TO, true));
        // The offset seed and the 1.35 radian roll make the second zigzag cross the first instead
        // of retracing it.
        closing.add(timed(Kind.SCRIBBLE_OUT, Ink.GRAPHITE, scribbleOut(seed + 31, SCRIBBLE_CROSS),
                SCRIBBLE_SECOND_FROM, SCRIBBLE_TO, true));

        // The order here is load-bearing: front() reads opening index 1 as the fill.
        return new SketchPlan(List.copyOf(opening), List.copyOf(closing), fillHeading);
    }

    public List<Stroke> opening() { return opening; }

    public List<Stroke> closing() { return closing; }

    /**
     * The fill front's position along the axis across the hatch: 2 once the fill is
     * finished, -2 before it has started.
     */
    public float front(float anim) {
        Stroke fill = opening.get(1);
        float fillAnim = fill.drawn(anim);
        // Outside the sweep the fill is settled, wholly done or wholly undone.
        if (fillAnim >= 1f) return 2f;
        if (fillAnim <= 0f) return -2f;
        return across(fill.headU(fillAnim), fill.headV(fillAnim));
    }

    /** A sketch point's offset across the fill axis: what {@link #front} is compared against. */
    public float across(float u, float v) {
        // The point's component perpendicular to the hatch. Pass centres sit at (-hy*d, hx*d), so
        // a point on any pass gives that pass's d, which lies within ±1. That is why ±2 in front()
        // is beyond every pass.
        return (float) (-Math.sin(fillHeading) * u + Math.cos(fillHeading) * v);
    }

    /** The hatch axis, so placements can agree with the fill about which side is which. */
    public float fillHeading() {
        return fillHeading;
    }

    /**
     * Whether any sounded stroke begins inside ({@code from}, {@code to}], so a stroke start
     * passed over in one step still counts.
     */
    public static boolean touchesDown(List<Stroke> strokes, float from, float to) {
        for (Stroke stroke : strokes) {
            // Lower bound exclusive, upper inclusive. A start exactly at a step boundary counts in
            // one step only, never in both neighbours.
            if (stroke.sounded() && stroke.start() > from && stroke.start() <= to) return true;
        }
        return false;
    }

    static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }

    static float clamp(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /** A seeded, slightly wobbly closed loop. */
    private static float[] outline(int seed, float ring, float overshoot, int steps) {
        // Separate noise offsets keep start angle and both wobble phases independent for one seed.
        double a0 = RiftShatter.noise(seed, 17000) * Math.PI * 2;
        double w0 = RiftShatter.noise(seed, 17100) * Math.PI * 2;
        double w1 = RiftShatter.noise(seed, 17200) * Math.PI * 2;
        // steps + 1 points include both ends. The sweep of 2π plus overshoot carries the end past
        // the start. For the outline, 72 steps give 73 points and 146 floats.
        float[] points = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double angle = a0 + (Math.PI * 2 + overshoot) * i / steps;
            // The wobble stays within ±4.4% of the ring radius.
            double wobble = ring * (1 + 0.028 * Math.sin(angle * 2 + w0) + 0.016 * Math.sin(angle * 5 + w1));
            points[i * 2] = (float) (Math.cos(angle) * wobble);
            points[i * 2 + 1] = (float) (Math.sin(angle) * wobble);
        }
        return points;
    }

    /**
     * Parallel hatch passes across the unit disc along one axis, alternating direction.
     * Each pass runs slightly long past the disc's edge.
     */
    private static float[] fill(float heading) {
        float hx = (float) Math.cos(heading), hy = (float) Math.sin(heading);
        // All passes form one polyline, so the pen also draws each jump to the next pass.
        // Alternating direction keeps that jump on the same side, so it stays short.
        float[] points = new float[FILL_PASSES * 4];
        int p = 0;
        float step = 2f / FILL_PASSES;
        for (int i = 0; i < FILL_PASSES; i++) {
            // With 21 passes the step is about 0.095, and pass centres run from about -0.952 to
            // 0.952.
            float d = -1f + (i + 0.5f) * step;
            // Length is taken at the pass's inner edge so the outermost passes still reach the
            // rim. For d = -0.952, d2 is about 0.905, giving a half-length near 0.425, or 0.45
            // after overshoot.
            float d2 = Math.max(0f, Math.abs(d) - step * 0.5f);
            float over = (float) Math.sqrt(Math.max(0f, 1f - d2 * d2)) * FILL_OVERSHOOT;
            float direction = i % 2 == 0 ? 1f : -1f;
            float px = -hy * d, py = hx * d;
            points[p++] = px - hx * over * direction;
            points[p++] = py - hy * over * direction;
            points[p++] = px + hx * over * direction;
            points[p++] = py + hy * over * direction;
        }
        return points;
    }

    /** A short arc centred on {@code SHINE_AT}. */
    private static float[] shine() {
        int steps = 10;
        float[] points = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            // The arc spans SHINE_AT ± 0.425 radians in 11 points.
            double angle = (double) (SHINE_AT - SHINE_SWEEP * 0.5f) + SHINE_SWEEP * i / steps;
            points[i * 2] = (float) (Math.cos(angle) * SHINE_RING);
            points[i * 2 + 1] = (float) (Math.sin(angle) * SHINE_RING);
        }
        return points;
    }

    /** A zigzag crossing the drawing out. */
    private static float[] scribbleOut(int seed, float roll) {
        // Scribbles use the fixed base heading, not the seed's fill heading.
        float heading = FILL_HEADING + roll, hx = (float) Math.cos(heading), hy = (float) Math.sin(heading);
        float[] points = new float[(SCRIBBLE_ZIGS + 1) * 2];
        for (int i = 0; i <= SCRIBBLE_ZIGS; i++) {
            float d = -1f + 2f * i / SCRIBBLE_ZIGS;
            // Zigs alternate sides. Since noise spans 0 to 1, each reaches 0.75 to 1.10 from the
            // centre line.
            float reach = (i % 2 == 0 ? 1f : -1f) * (0.75f + 0.35f * RiftShatter.noise(seed, 17600 + i));
            points[i * 2] = -hy * d + hx * reach;
            points[i * 2 + 1] = hx * d + hy * reach;
        }
        return points;
    }

    private static Stroke timed(Kind kind, Ink ink, float[] points, float start, float end, boolean sounded) {
        // One entry per point; along[0] stays 0.
        float[] along = new float[points.length / 2];
        float total = length(points);
        float run = 0f;
        for (int i = 1; i < along.length; i++) {
            run += (float) Math.hypot(points[i * 2] - points[i * 2 - 2], points[i * 2 + 1] - points[i * 2 - 1]);
            // A stroke with no length puts every later point at 1.
            along[i] = total <= 0f ? 1f : run / total;
        }
        // Forces an exact 1 at the end, so rounding in run / total cannot leave the last point
        // short of finished.
        along[along.length - 1] = 1f;
        return new Stroke(kind, ink, start, end, points, along, sounded);
    }

    private static float length(float[] points) {
        float total = 0;
        for (int i = 2; i + 1 < points.length; i += 2) {
            total += (float) Math.hypot(points[i] - points[i - 2], points[i + 1] - points[i - 1]);
        }
        return total;
    }
}
