package uk.co.quaronix.aerowarptics.sunderer;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a sunderer refused to open its rift.
 */
public enum SundererFailure implements StringRepresentable {

    /** Nothing is wrong. What a result carries when it did not refuse. */
    NONE,

    /** The sunderer is already busy. */
    BUSY,

    /** It is on a ship. */
    ABOARD_SHIP,

    // ---- The ring. ----

    /** Not enclosed by frame blocks at all. */
    NO_RING,

    /** An opening smaller than the configured least. */
    RING_TOO_SMALL,

    /** An opening larger than the configured most. */
    RING_TOO_LARGE,

    // ---- The fuel. ----

    /** Not enough of it. */
    NOT_CHARGED,

    /** Not turning fast enough. */
    TOO_SLOW,

    // ---- The world refusing. ----

    /** In a scar zone or over a meltdown. */
    IN_SCAR_ZONE,

    /** Too near a tear that is already here. */
    NEAR_TEAR,

    /** Too near a warp anchor. */
    NEAR_ANCHOR,

    /** An enabled ward has taken the footprint. */
    IN_WARD_FIELD,

    /** Forbidden in this dimension. */
    DIMENSION;

    /**
     * Every constant except NONE counts as a failure.
     */
    public boolean isFailure() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        // Uses Locale.ROOT so the lower-casing does not depend on the server's locale. Renaming a
        // constant changes this name and its translation key.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key for this failure. */
    public String translationKey() {
        // For example "sunderer.failure.near_tear".
        return "sunderer.failure." + getSerializedName();
    }
}
