package uk.co.quaronix.aerowarptics.client.render;

import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;

/**
 * The maths of how the storm moves the rim and void thresholds on the client, kept apart from the
 * renderer. Growth follows the storm's charge with a slow breath so the boundary never stands still;
 * creative tiers are not affected.
 */
public final class StormCorruption {
    /** The lowest the rim threshold reaches at full growth. */
    static final float RIM_FLOOR = 0.04f;
    /** How far the void threshold sits above the rim's. */
    static final float RIM_BAND = 0.26f;
    /** The breath's share of the growth. */
    static final float BREATH = 0.15f;
    /** The breath's rate against the game clock. */
    static final float BREATH_RATE = 0.01f;

    private StormCorruption() {
    }

    /** Whether the storm corrupts a drive of this tier; creative tiers are spared. */
    public static boolean affects(final RiftDriveTier tier) {
        return !tier.creative();
    }

    /** A slow beat in {@code [0, 1]} from the game clock and a per-item phase. */
    public static float breath(final float gameTime, final float breathPhase) {
        // The sine's range of -1 to 1 is mapped onto 0 to 1.
        return 0.5F + 0.5F * (float) Math.sin(gameTime * BREATH_RATE + breathPhase);
    }

    /** The growth the renderer keys off: the charge, scaled by the breath to 85–100%. */
    public static float growth(final float storm, final float breath) {
        // At full storm, breath 0 gives 0.85 and breath 1 gives 1.0; both inputs are clamped
        // first.
        return clamp01(storm) * (0.85F + 0.15F * clamp01(breath));
    }

    /** The rim's threshold: one with no growth, falling to {@link #RIM_FLOOR} at full growth. */
    public static float rimThreshold(final float growth) {
        // Growth 0 gives 1, growth 0.5 gives 0.52 and growth 1 gives 0.04.
        return 1F - clamp01(growth) * (1F - RIM_FLOOR);
    }

    /** The void's threshold: {@link #RIM_BAND} above the rim's, capped at one. */
    public static float voidThreshold(final float growth) {
        // The cap holds the void at one until growth passes about 0.27, where the rim falls below
        // 0.74.
        return Math.min(1F, rimThreshold(growth) + RIM_BAND);
    }

    /** A threshold packed as the alpha byte (at least 1) over white. */
    public static int colour(final float threshold) {
        // The floor of 1 keeps a zero threshold from packing an alpha of 0; 0.52 packs as 133.
        final int alpha = Math.max(1, Math.min(255, Math.round(threshold * 255F)));
        return (alpha << 24) | 0x00FFFFFF;
    }

    private static float clamp01(final float value) {
        return value < 0F ? 0F : Math.min(1F, value);
    }
}
