package uk.co.quaronix.aerowarptics.berth;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Where a berth is in its life, each state with the comparator signal it gives.
 */
public enum BerthState implements StringRepresentable {
    /** Nothing reserved, nothing docked. */
    EMPTY(0),
    /** Reserved for a ship on its way in. */
    RESERVED(4),
    /** A ship is being drawn in, not yet moored. */
    DRAWING(8),
    /** A ship is moored. */
    MOORED(15);

    /**
     * Comparator output, 0 to 15.
     */
    private final int signal;

    BerthState(final int signal) {
        this.signal = signal;
    }

    public int signal() {
        return signal;
    }

    /** Whether a ship is (or is on its way to) being held fast by the berth. */
    public boolean holds() {
        // True exactly for the states the moorings tick steers each tick.
        return this == DRAWING || this == MOORED;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** By name, ignoring case. */
    public static BerthState byName(final String name) {
        for (final BerthState state : values()) {
            if (state.name().equalsIgnoreCase(name)) {
                return state;
            }
        }
        // Unknown becomes EMPTY rather than an exception
        return EMPTY;
    }

    /** By ordinal; {@link #EMPTY} if out of range. */
    public static BerthState byIndex(final int index) {
        // Indexes follow declaration order, so reordering the constants changes what a stored
        // index means.
        final BerthState[] all = values();
        return index >= 0 && index < all.length ? all[index] : EMPTY;
    }
}
