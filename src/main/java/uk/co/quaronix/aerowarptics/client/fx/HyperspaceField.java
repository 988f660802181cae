package uk.co.quaronix.aerowarptics.client.fx;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Where the transit streaks sit, kept off the viewpoint.
 *
 * <p>Streaks are placed in a ring around the travel direction and scroll along it. Each
 * one fades out when any part of it comes within {@link #CLEAR_DEGREES} of the line of
 * sight, fading back in over {@link #FADE_DEGREES} beyond that, so the view straight
 * ahead stays clear.
 */
public final class HyperspaceField {
    private HyperspaceField() {
    }

    /** Streaks per transit. */
    public static final int STREAKS = 220;

    /** Inner radius of the ring the streaks sit in, around the flight line. */
    public static final double INNER = 5;
    /** Outer radius of that ring. */
    public static final double OUTER = 44;
    /** How far ahead along the track streaks start. */
    public static final double AHEAD = 90;
    /** How far behind they run before wrapping round, so the field does not end dead ahead. */
    public static final double BEHIND = 30;

    /**
     * The clear zone each streak respects: nothing within this many degrees of the line
     * of sight.
     */
    public static final double CLEAR_DEGREES = 16;
    /** Degrees past the clear zone over which a streak fades in. */
    public static final double FADE_DEGREES = 12;

    /** The longest a streak can be drawn. */
    public static final double LONGEST = 34;

    /** One streak, already placed: where it reads from and to, and how hard to draw it. */
    public record Streak(Vector3d head, Vector3d tail, float alpha) {
    }

    /**
     * Where streak {@code index} is now.
     *
     * @param forward travel direction; a zero vector is taken as {@code +z}
     * @param scroll  how far the field has travelled
     * @param speed   clamped to {@code 0..1}; scales length and brightness
     * @param stretch stretch factor, clamped to {@code 0..1}
     */
    public static Streak streak(int index, Vector3dc forward, double scroll, double speed, double stretch) {
        Vector3d f = new Vector3d(forward);
        if (f.lengthSquared() < 1e-9) {
            f.set(0, 0, 1);
        }
        f.normalize();
        // right = forward × +y. This is zero when travel is straight up or down, so x is used
        // then.
        Vector3d right = new Vector3d(f).cross(0, 1, 0);
        if (right.lengthSquared() < 1e-9) {
            right.set(1, 0, 0);
        }
        right.normalize();
        // up completes an orthonormal frame with right and forward.
        Vector3d up = new Vector3d(right).cross(f).normalize();

        double angle = noise(index, 1) * Math.PI * 2;
        // Square-root weighting spreads the streaks by area rather than piling them at
        // the inner edge.
        double radius = INNER + (OUTER - INNER) * Math.sqrt(noise(index, 2));
        // Each streak moves at its own pace, so some fall behind and others overtake.
        double pace = 0.7 + 0.6 * noise(index, 3);
        double span = AHEAD + BEHIND;
        // For non-negative scroll, travelled stays in 0..120, so along runs from 90 down to -30
        // and then wraps back to 90.
        double travelled = (noise(index, 4) * span + scroll * pace) % span;
        double along = AHEAD - travelled;

        // Length grows with both stretch and speed.
        double length = LONGEST * clamp01(stretch) * clamp01(speed) * (0.45 + 0.55 * noise(index, 5));

        double ox = right.x * Math.cos(angle) * radius + up.x * Math.sin(angle) * radius;
        double oy = right.y * Math.cos(angle) * radius + up.y * Math.sin(angle) * radius;
        double oz = right.z * Math.cos(angle) * radius + up.z * Math.sin(angle) * radius;
        Vector3d head = new Vector3d(f).mul(along).add(ox, oy, oz);
        // The tail sits further ahead than the head, by the streak's length.
        Vector3d tail = new Vector3d(f).mul(along + length).add(ox, oy, oz);

        // Faded in at the far end and out at the near end, so a streak never pops on or off.
        double ends = Math.min(smooth(0, 18, AHEAD - along), smooth(0, 10, along + BEHIND));
        double brightness = 0.55 + 0.45 * noise(index, 6);
        // The tail is tested because, at a fixed radius, the farther end sits at the smaller angle
        // to the line of sight. This keeps the whole streak out of the clear zone.
        double alpha = brightness * ends * window(radius, along + length) * clamp01(stretch) * clamp01(speed * 1.6);
        return new Streak(head, tail, (float) Math.max(0, Math.min(1, alpha)));
    }

    /**
     * How visible a point is, as a factor: {@code 0} inside the clear zone, rising smoothly
     * to {@code 1} over {@link #FADE_DEGREES} beyond it.
     */
    public static double window(double radius, double along) {
        // For example, radius 5 at 20 along is about 14°, inside the 16° clear zone, so the factor
        // is 0.
        return smooth(CLEAR_DEGREES, CLEAR_DEGREES + FADE_DEGREES,
                Math.toDegrees(Math.atan2(radius, along)));
    }

    /**
     * Angle in degrees between {@code forward} and {@code point}, 0..180; 180 when either
     * has zero length.
     */
    public static double degreesFrom(Vector3dc forward, Vector3dc point) {
        double length = point.length() * forward.length();
        if (length < 1e-9) {
            return 180;
        }
        double cos = Math.max(-1, Math.min(1, point.dot(forward) / length));
        return Math.toDegrees(Math.acos(cos));
    }

    private static double smooth(double a, double b, double t) {
        // Requires b > a. Every caller here passes a fixed, positive span.
        double clamped = clamp01((t - a) / (b - a));
        return clamped * clamped * (3 - 2 * clamped);
    }

    private static double clamp01(double v) {
        // NaN or infinite input gives 0, so a bad speed or stretch hides the streak rather than
        // spoiling its alpha.
        return Double.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }

    /** Branch-free hash in {@code [0, 1)}. */
    static double noise(int index, int salt) {
        // The same index and salt always give the same value, so each streak keeps its placement
        // from frame to frame. Each salt gives an independent value for another property.
        long h = index * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits over 2^53 give a double in [0, 1) that never reaches 1.
        return (h >>> 11) / (double) (1L << 53);
    }
}
