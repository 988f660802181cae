/*
 * Defines two drive modes, each with a serialized name that also builds its translation key,
 * cyclic stepping and index lookup.
 */
package uk.co.quaronix.aerowarptics.drive;

import net.minecraft.util.StringRepresentable;

public enum DriveMode implements StringRepresentable {
    WAYPOINT("waypoint"),

    FREE_CRUISE("free_cruise");

    private final String name;

    DriveMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    // Translation key for the mode's name
    public String translationKey() {
        return "drive.mode." + name;
    }

    public DriveMode next() {
        DriveMode[] values = values();
        // Wraps around, so FREE_CRUISE.next() returns WAYPOINT.
        return values[(ordinal() + 1) % values.length];
    }

    public static DriveMode byIndex(int index) {
        DriveMode[] values = values();
        // Negative or too-large indices fall back to WAYPOINT instead of throwing.
        return index >= 0 && index < values.length ? values[index] : WAYPOINT;
    }
}
