package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Storm rain's recolour: vanilla's rain.png, re-graded from grey-blue to violet, scaled by the
 * source's brightness so rain.png's own shading survives. Kept apart from the texture upload.
 */
public final class RiftRainTint {
    // rain.png's own body colour — the neutral every pixel's value is measured against.
    static final int VANILLA_R = 70;
    static final int VANILLA_G = 103;
    static final int VANILLA_B = 195;

    // The violet the darks grade toward, and the near-white the brightest streak climbs to.
    static final float DEEP_R = 140f;
    static final float DEEP_G = 88f;
    static final float DEEP_B = 215f;
    static final float PALE_R = 222f;
    static final float PALE_G = 200f;
    static final float PALE_B = 255f;

    private RiftRainTint() {}

    /** Perceptual luma of an 0-255 RGB triple. */
    static float luma(float r, float g, float b) {
        return 0.3f * r + 0.59f * g + 0.11f * b;
    }

    /**
     * Re-grades one texel: its luma relative to rain.png's body colour scales the violet up to
     * that brightness, and above it blends toward near-white. Fully transparent texels become 0.
     */
    public static int recolour(int r, int g, int b, int a) {
        if (a == 0) {
            return 0;
        }
        // 0.3·70 + 0.59·103 + 0.11·195 ≈ 103.2, so a texel of exactly the body colour gets value 1
        // and maps onto the deep violet.
        float body = luma(VANILLA_R, VANILLA_G, VANILLA_B);
        float value = luma(r, g, b) / body;
        float outR;
        float outG;
        float outB;
        if (value <= 1f) {
            outR = DEEP_R * value;
            outG = DEEP_G * value;
            outB = DEEP_B * value;
        } else {
            // The blend reaches the pale colour at value 2.5. Pure white has luma 255, value ≈
            // 2.47 and t ≈ 0.98, so it stops just short of pale.
            float t = Math.min(1f, (value - 1f) / 1.5f);
            outR = DEEP_R + t * (PALE_R - DEEP_R);
            outG = DEEP_G + t * (PALE_G - DEEP_G);
            outB = DEEP_B + t * (PALE_B - DEEP_B);
        }
        // The alpha is masked to one byte so an out-of-range a cannot spill into the sign bit. The
        // colour channels are clamped by channel.
        return (a & 0xFF) << 24 | channel(outR) << 16 | channel(outG) << 8 | channel(outB);
    }

    private static int channel(float v) {
        // Rounds to nearest and pins the result to 0-255, so the blend can never wrap into a
        // neighbouring byte.
        return Math.max(0, Math.min(255, Math.round(v)));
    }
}
