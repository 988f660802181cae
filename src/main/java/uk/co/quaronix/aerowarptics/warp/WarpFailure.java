package uk.co.quaronix.aerowarptics.warp;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a warp was refused or broke off; {@link #NONE} when it was not. Sent by ordinal, so new
 * constants go at the end.
 */
public enum WarpFailure implements StringRepresentable {
    NONE,
    NO_AIRSHIP,
    AIRSHIP_LOST,
    ANCHOR_MISSING,
    DRIVE_BUSY,
    UNAUTHORISED,
    SHIP_FASTENED,
    SHIP_OUT_OF_REACH,
    FLOTILLA_NOT_READY,
    INSUFFICIENT_CHARGE,
    INSUFFICIENT_ESSENCE,
    DESTINATION_TOO_CLOSE,
    DESTINATION_TOO_FAR,
    DIMENSION_UNSUPPORTED,
    DIMENSION_ROPED,
    DIMENSION_NO_ROOM,
    DIMENSION_TOO_TALL,
    RELOCATION_FAILED,
    NO_FREE_BERTH,
    BERTH_TOO_SMALL,
    BERTH_FORBIDDEN,
    BERTH_OBSTRUCTED;

    public boolean isFailure() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "warp.failure." + getSerializedName();
    }
}
