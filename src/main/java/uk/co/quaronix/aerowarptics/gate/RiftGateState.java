package uk.co.quaronix.aerowarptics.gate;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a rift gate is in its cycle: idle, dialling the far gate, its panes opening, open, or
 * shutting.
 */
public enum RiftGateState implements StringRepresentable {
    IDLE,
    DIALLING,
    OPENING,
    OPEN,
    CLOSING;

    /** Whether the gate is tied to a far gate: anything but idle. */
    public boolean engaged() {
        return this != IDLE;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static RiftGateState byName(String name) {
        for (RiftGateState state : values()) {
            if (state.getSerializedName().equals(name)) return state;
        }
        return IDLE;
    }
}
