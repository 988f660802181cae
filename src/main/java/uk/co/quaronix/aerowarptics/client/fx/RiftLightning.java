package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Lightning for the rift effects: fields of emitters that strike now and then, and the jitter that
 * makes a bolt jag.
 */
public final class RiftLightning {
    private RiftLightning() {
    }

    /** One emitter: it strikes once every {@code period} ticks, offset by {@code phase} ticks. */
    public record Emitter(float period, float phase) {
    }

    /**
     * {@code count} emitters whose periods lie between {@code min} and {@code max} ticks; the
     * salt keeps one field's draws apart from another's.
     */
    public static Emitter[] field(int seed, int count, int salt, float min, float max) {
        Emitter[] field = new Emitter[count];
        for (int i = 0; i < count; i++) {
            float period = min + (max - min) * RiftShatter.noise(seed, salt + i * 2);
            field[i] = new Emitter(period, period * RiftShatter.noise(seed, salt + i * 2 + 1));
        }
        return field;
    }

    /** The offset of bolt point {@code i} on an axis (0..2), roughly in [-1, 1], fresh each cycle. */
    public static double jitter(int seed, int axis, int cycle, int i) {
        return (RiftShatter.noise(seed ^ cycle * 0x2545F491, i * 3 + axis) - 0.5) * 2.0;
    }
}
