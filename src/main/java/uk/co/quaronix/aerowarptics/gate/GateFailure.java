package uk.co.quaronix.aerowarptics.gate;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a rift gate refused to dial, or a track was refused as a lane.
 */
public enum GateFailure implements StringRepresentable {

    /** Nothing is wrong. */
    NONE,

    /** The frame round the opening is not whole, or the controller is not in it. */
    NOT_FORMED,

    /** The gate is switched off. */
    DISABLED,

    /** No far gate is set, or it is gone. */
    DESTINATION_MISSING,

    /** The far gate is already engaged with another. */
    DESTINATION_BUSY,

    /** The far gate's controller is not loaded yet. */
    DESTINATION_LOADING,

    /** The far gate is off, in another dimension, or its access shuts this gate out. */
    DESTINATION_FORBIDDEN,

    /** This gate is already engaged. */
    BUSY,

    /** Not turning fast enough. */
    TOO_SLOW,

    /** Not enough essence in the tank. */
    NOT_ENOUGH_ESSENCE,

    // ---- Rail lanes. ----

    RAIL_DISABLED,
    RAIL_ABOARD_SHIP,
    RAIL_WRONG_WAY,
    RAIL_NOT_BOTTOM_ROW,
    RAIL_TOO_MANY_LANES,
    RAIL_LANE_BUILDING,
    RAIL_CARRIAGE_TOO_LONG,
    RAIL_EXIT_OCCUPIED,
    RAIL_HELD;

    public boolean isFailure() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** For example "gate.failure.not_formed". */
    public String translationKey() {
        return "gate.failure." + getSerializedName();
    }
}
