package uk.co.quaronix.aerowarptics.stabiliser;

/**
 * What a stabiliser is doing, and why - shown on its goggle tooltip.
 */
public enum StabiliserStatus {

    /** Powered, linked and correcting a ship. */
    CUSHIONING("cushioning"),

    /** Not powered. */
    OFF("off"),

    /** Powered with no Rift Drive next to it. */
    NOT_LINKED("not_linked"),

    /** Powered and linked, but not on an active airship. */
    GROUNDED("grounded"),

    /** The drive is running a sequence, so the stabiliser stands down. */
    STANDING_DOWN("standing_down"),

    /** Another stabiliser is already correcting this hull this tick. */
    DEFERRING("deferring"),

    /** At a collapse cradle that is not running. */
    ATTENDING("attending"),

    /** At a collapse cradle that is running. */
    STEADYING("steadying"),

    /** At a rift collar that is not steadying. */
    WELL_ATTENDING("well_attending"),

    /** At a rift collar that is steadying. */
    WELL_STEADYING("well_steadying");

    private final String name;

    StabiliserStatus(String name) {
        this.name = name;
    }

    public String translationKey() {
        return "gui.spatial_stabiliser.status." + name;
    }

    /** Whether this names something the player should fix. */
    public boolean isFault() {
        // Only these two faults make the block entity look for a cradle or collar.
        return this == NOT_LINKED || this == GROUNDED;
    }

    /** Whether the stabiliser is cushioning or serving at a cradle or collar. */
    public boolean isWorking() {
        return this == CUSHIONING || this == ATTENDING || this == STEADYING || this == WELL_ATTENDING
                || this == WELL_STEADYING;
    }

    public static StabiliserStatus byIndex(int index) {
        StabiliserStatus[] values = values();
        // An unknown index from a packet falls back to OFF. Reordering the constants changes what
        // each index means.
        return index >= 0 && index < values.length ? values[index] : OFF;
    }
}
