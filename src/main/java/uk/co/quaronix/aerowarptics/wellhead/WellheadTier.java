package uk.co.quaronix.aerowarptics.wellhead;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * A wellhead tier - how far from the centre its shell reaches: one, two or three
 * blocks for Tiers I, II and III.
 *
 * @see WellheadStructure
 */
public enum WellheadTier implements StringRepresentable {

    /** Radius 1 - a 3x3x3 cube, 26 shell blocks. */
    I(1),
    /** Radius 2 - a 5x5x5 cube, 98 shell blocks. */
    II(2),
    /** Radius 3 - a 7x7x7 cube, 218 shell blocks. */
    III(3);

    private final int radius;

    WellheadTier(int radius) {
        this.radius = radius;
    }

    /** The shell's reach from the centre, in blocks. */
    public int radius() {
        return radius;
    }

    /** The cube's width in blocks - 3, 5 or 7. */
    public int size() {
        return radius * 2 + 1;
    }

    /** The tier of the given {@code radius}, or {@code null} when no tier has it. */
    public static WellheadTier ofRadius(int radius) {
        // Any radius other than 1-3 gives null, including the 0 that WellheadStructure.radius
        // returns when nothing matches.
        for (WellheadTier tier : values()) {
            if (tier.radius == radius) return tier;
        }
        return null;
    }

    /**
     * Whether {@code frame} is at most this tier. {@code null} permits nothing.
     */
    public boolean permits(WellheadTier frame) {
        // This compares declaration order, so tiers must stay declared in ascending radius.
        return frame != null && frame.ordinal() <= ordinal();
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps "I" lowering to a plain "i" under every default locale. Under a
        // Turkish locale it would become a dotless i and break the keys.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The lang key of the tier's name - {@code wellhead.tier.i}, {@code ...ii}, {@code ...iii}. */
    public String translationKey() {
        return "wellhead.tier." + getSerializedName();
    }
}
