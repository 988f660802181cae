/*
 * Lists the reasons a plot can be refused or aborted, with NONE meaning it was not. Each constant
 * serialises as its lowercase name, which also forms its translation key. Both lookups return NONE
 * for a value they do not know, so a bad stored value reads as no failure.
 */
package uk.co.quaronix.aerowarptics.plotter;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Why a plot was refused or aborted; {@link #NONE} when it was not.
 */
public enum PlotFailure implements StringRepresentable {
    NONE,
    DISABLED,
    BUSY,
    NO_TARGET,
    NOT_TURNING,
    OUTSIDE_WORLD,
    FAR_END_UNREACHED,
    EXIT_BURIED,
    ENTRY_BURIED,
    LOST_ROTATION,
    TOO_LARGE,
    FASTENED,
    LANE_STARVED;

    public boolean isFailure() {
        return this != NONE;
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lowercase name the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "plotter.failure." + getSerializedName();
    }

    /**
     * The index is the ordinal, so reordering the constants changes what stored indices mean. A
     * negative or too-large index gives NONE.
     */
    public static PlotFailure byIndex(int index) {
        PlotFailure[] values = values();
        return index >= 0 && index < values.length ? values[index] : NONE;
    }

    /**
     * The match is exact and case-sensitive against the lowercase name, so "BUSY" is not found and
     * gives NONE.
     */
    public static PlotFailure byName(String name) {
        for (PlotFailure failure : values()) {
            if (failure.getSerializedName().equals(name)) {
                return failure;
            }
        }
        return NONE;
    }
}
