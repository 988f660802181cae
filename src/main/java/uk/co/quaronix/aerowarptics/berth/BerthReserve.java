package uk.co.quaronix.aerowarptics.berth;

import java.util.Locale;

/**
 * Who a berth serves.
 */
public enum BerthReserve {
    /** Anybody may dock. */
    ANYONE,
    /** Only crew the berth's network admits may dock. */
    NETWORK,
    /** Only the owner may dock. */
    OWNER;

    /**
     * Lower-case name, e.g. "network".
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The next reserve in the cycle. */
    public BerthReserve next() {
        final BerthReserve[] all = values();
        // Wraps from OWNER back to ANYONE.
        return all[(ordinal() + 1) % all.length];
    }

    /** By name, ignoring case; unknown names are {@link #ANYONE}. */
    public static BerthReserve byName(final String name) {
        for (final BerthReserve reserve : values()) {
            if (reserve.name().equalsIgnoreCase(name)) {
                return reserve;
            }
        }
        return ANYONE;
    }
}
