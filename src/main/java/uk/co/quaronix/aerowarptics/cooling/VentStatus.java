package uk.co.quaronix.aerowarptics.cooling;

/**
 * What a Cooling Vent is doing, as its goggles show it.
 *
 * <p>The ordinal is what is synced to clients.
 */
public enum VentStatus {
    /** Turning and counted by its drive. */
    READY("ready"),
    /** Turning and counted while its drive is cooling down. */
    VENTING("venting"),
    /** No drive beside it. */
    NOT_LINKED("not_linked"),
    /** Beside a drive, but not turning fast enough. */
    STOPPED("stopped"),
    /** Turning, but not among the vents the drive counts. */
    SURPLUS("surplus");

    private final String name;

    VentStatus(final String name) {
        this.name = name;
    }

    public String translationKey() {
        return "gui.cooling_vent.status." + name;
    }

    public boolean isWorking() {
        return this == READY || this == VENTING;
    }

    /** Whether the vent has a problem the player can fix. */
    public boolean isFault() {
        // SURPLUS is neither working nor a fault, so the goggles show it in gray.
        return this == NOT_LINKED || this == STOPPED;
    }

    public static VentStatus byIndex(final int index) {
        final VentStatus[] values = values();
        // Out-of-range ordinals read as NOT_LINKED. Reordering the constants changes the synced
        // ordinals, so server and client must share one order.
        return index >= 0 && index < values.length ? values[index] : NOT_LINKED;
    }
}
