package uk.co.quaronix.aerowarptics.client.screen;

/** Small timing and colour helpers for animated panels; times are in ticks. */
public final class AWAnim {
    private AWAnim() {}

    /** Clamped to 0..1. */
    public static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** 0..1..0 once a period, as a sine breath. */
    public static float pulse(float t, float period) {
        return 0.5f - 0.5f * (float) Math.cos(t / period * Math.PI * 2.0);
    }

    /** 0 up to 1 once a period, then back to 0. */
    public static float sweep(float t, float period) {
        float s = (t % period) / period;
        return s < 0 ? s + 1f : s;
    }

    public static float easeOut(float t) {
        float u = 1f - clamp(t);
        return 1f - u * u * u;
    }

    public static float easeInOut(float t) {
        float c = clamp(t);
        return c * c * (3f - 2f * c);
    }

    /** Each ARGB channel mixed from a to b by t. */
    public static int blend(int a, int b, float t) {
        float k = clamp(t);
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * k) & 0xFF) << shift;
        }
        return out;
    }

    /** The colour with its alpha scaled by the amount. */
    public static int fade(int argb, float amount) {
        int alpha = Math.round(((argb >>> 24) & 0xFF) * clamp(amount));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /** A value that eases toward its target a share of the gap each tick. */
    public static final class Eased {
        private final float rate;
        private float last;
        private float now;
        private float target;

        public Eased(float rate) {
            this.rate = rate;
        }

        /** Jumps straight to the value. */
        public void snap(float value) {
            last = now = target = value;
        }

        public void set(float value) {
            target = value;
        }

        public void tick() {
            last = now;
            now += (target - now) * rate;
            if (Math.abs(target - now) < 1.0e-4f) now = target;
        }

        /** Between the last two ticks. */
        public float get(float partialTick) {
            return lerp(last, now, partialTick);
        }
    }
}
