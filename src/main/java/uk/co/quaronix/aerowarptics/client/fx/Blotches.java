package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Irregular round shapes scattered over a portal's face, each growing in at its own time and
 * with a slowly wobbling rim.
 *
 * <p>Everything is defined in the portal's unit frame ({@code u}, {@code v}). Blotch 0 is always
 * the one at the centre and starts growing first; the rest scatter around it.
 */
public final class Blotches {

    /** How far a blotch's rim may wobble, as a fraction of its radius. */
    public static final float WOBBLE = 0.22F;
    /** Wrinkle lobes on each blotch's rim. */
    private static final int LOBES = 5;
    /** The latest a blotch may begin to grow, as a fraction of the fold's build. */
    private static final float LATEST_START = 0.55F;
    private static final double TWO_PI = Math.PI * 2;

    /**
     * One blotch: its centre in the unit frame, its radius, when it begins to grow, and the phase
     * of its rim's lobes.
     */
    public record Blotch(float u, float v, float radius, float start, float phase) {
        public float distance() {
            // Distance of the centre from the frame's origin; always 0 for blotch 0.
            return (float) Math.sqrt(u * u + v * v);
        }
    }

    private Blotches() {}

    /**
     * The surface's blotches, derived deterministically from {@code seed} so the same portal is
     * the same shape every frame. Each takes five salts of noise: a size, a phase, a distance
     * from the centre, an angle and a start.
     *
     * @param seed   the portal face's seed.
     * @param count  how many blotches; the first is the central one.
     * @param reach  how far out the blotches may reach, rims and wobble included.
     * @param salt   a start into the noise stream, so different callers get different scatters.
     */
    public static Blotch[] scatter(int seed, int count, float reach, int salt) {
        Blotch[] blotches = new Blotch[count];
        for (int i = 0; i < count; i++) {
            // Each blotch uses five consecutive noise salts. Changing that stride reshuffles every
            // scatter.
            int base = salt + i * 5;
            // For noise in [0, 1], the radius runs from 0.24 to 0.42 of reach.
            float radius = reach * (0.24F + 0.18F * RiftShatter.noise(seed, base));
            float phase = RiftShatter.noise(seed, base + 1) * (float) TWO_PI;
            // Blotch 0 starts at 0, so it is always the first to grow.
            if (i == 0) {
                // the central one: dead centre, and the first to begin growing.
                blotches[i] = new Blotch(0.0F, 0.0F, radius, 0.0F, phase);
            } else {
                // sqrt spreads them evenly by area rather than bunching them at the centre.
                float spread = Math.max(0.0F, reach - radius * 1.22F);
                float out = spread * (float) Math.sqrt(RiftShatter.noise(seed, base + 2));
                double angle = RiftShatter.noise(seed, base + 3) * TWO_PI;
                // Starts are kept at or below LATEST_START, leaving at least 0.45 of the progress
                // for growing.
                float start = LATEST_START * RiftShatter.noise(seed, base + 4);
                blotches[i] = new Blotch((float) Math.cos(angle) * out, (float) Math.sin(angle) * out,
                        radius, start, phase);
            }
        }
        return blotches;
    }

    /**
     * The radius of {@code blotch}'s rim at {@code angle}, as a multiple of its radius: two sine
     * lobes ({@link #LOBES} and two more round the circle) drifting slowly with time, within
     * {@link #WOBBLE} of {@code 1}.
     */
    public static float edge(Blotch blotch, double angle, float seconds) {
        double broad = Math.sin(angle * LOBES + blotch.phase() + seconds * 0.3);
        double fine = Math.sin(angle * (LOBES + 2) - blotch.phase() * 1.7 + seconds * 0.17);
        // The weights 0.6 and 0.4 sum to 1, so the result stays between 0.78 and 1.22.
        return (float) (1.0 + WOBBLE * (0.6 * broad + 0.4 * fine));
    }

    /** {@code blotch}'s size right now, in [0..1], given the fold's progress {@code p}. */
    public static float grown(Blotch blotch, float p) {
        // scatter keeps start at or below 0.55, so the divisor is at least 0.45. With start 0.5
        // and p 0.75, t is 0.5 and grown is 0.75.
        float t = Math.max(0.0F, Math.min(1.0F, (p - blotch.start()) / (1.0F - blotch.start())));
        float u = 1.0F - t;
        return 1.0F - u * u;   // ease-out: fast to whole, then settles
    }
}
