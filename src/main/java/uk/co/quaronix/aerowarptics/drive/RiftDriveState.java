package uk.co.quaronix.aerowarptics.drive;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a rift drive is in its cycle: charging from rotation, a destination picked, the
 * stabilise-warp-arrive sequence, then cooling down.
 */
public enum RiftDriveState implements StringRepresentable {
    IDLE,
    CHARGING,
    CHARGED,
    DESTINATION_SELECTED,
    STABILIZING,
    WARPING,
    ARRIVING,
    COOLDOWN,
    ERROR;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    // Translation key for the state's name
    public String translationKey() {
        return "drive.state." + getSerializedName();
    }

    /** From a destination being picked until the ship has arrived. */
    public boolean isSequenceRunning() {
        return this == DESTINATION_SELECTED || this == STABILIZING || this == WARPING || this == ARRIVING;
    }

    /** The index is the ordinal; out-of-range indices give IDLE. */
    public static RiftDriveState byIndex(int index) {
        RiftDriveState[] values = values();
        return index >= 0 && index < values.length ? values[index] : IDLE;
    }
}
