package uk.co.quaronix.aerowarptics.client.fx;

/**
 * The shared scatter of the rift effects: a fixed hash from a seed and a key to a number in
 * [0, 1), so every shard, mote and bolt keeps its place from frame to frame.
 */
public final class RiftShatter {
    private RiftShatter() {
    }

    /** The same seed and key always give the same value in [0, 1); each key is an independent draw. */
    public static float noise(int seed, int key) {
        return (float) HyperspaceField.noise(seed, key) * 0.99999994F;
    }

    /** A seed for a place, so effects at the same block look the same each time. */
    public static int seedFor(double x, double y, double z) {
        long h = (long) Math.floor(x) * 73856093L ^ (long) Math.floor(y) * 19349663L ^ (long) Math.floor(z) * 83492791L;
        return (int) (h ^ h >>> 32);
    }
}
