package uk.co.quaronix.aerowarptics.wellhead;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a wellhead won't take, or {@link #NONE} when it does.
 */
public enum WellheadFailure implements StringRepresentable {
    NONE,
    ABOARD_SHIP,
    IN_SCAR_ZONE,
    NO_FISSURE,
    FISSURE_SEALING,
    FISSURE_TAKEN,
    CRYSTAL_TOO_WEAK,
    SECOND_FISSURE,
    INTERIOR_BLOCKED,
    FRAME_INCOMPLETE;

    /**
     * Renaming a constant changes its serialized name and its translation key.
     */
    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isFailure() {
        return this != NONE;
    }

    /** The translation key for this failure. */
    public String translationKey() {
        // For example FRAME_INCOMPLETE gives "wellhead.failure.frame_incomplete".
        return "wellhead.failure." + getSerializedName();
    }
}
