package uk.co.quaronix.aerowarptics.gate;

/**
 * Visual styles for a gate passage. Each shaded style names a passage shader;
 * {@link #QUIET} has none.
 */
public enum GatePassageStyle {
    KAWOOSH("kawoosh", true),

    TIMEY_WIMEY("timey_wimey", true),

    PUNCH_IT("punch_it", true),

    ENERGISE("energise", true),

    FULL_OF_STARS("full_of_stars", true),

    DOWN_THE_PIPE("down_the_pipe", true),

    /** No shader at all. */
    QUIET("quiet", false);

    private final String name;
    private final boolean shaded;

    GatePassageStyle(String name, boolean shaded) {
        this.name = name;
        this.shaded = shaded;
    }

    public String translationKey() {
        return "gate.passage." + name;
    }

    /** Lang key for the style's description. */
    public String aboutKey() {
        return "gate.passage." + name + ".about";
    }

    /** The shader name, or null for {@link #QUIET}. */
    public String shader() {
        // Shader names take a "passage_" prefix; unshaded styles return null.
        return shaded ? "passage_" + name : null;
    }

    public GatePassageStyle next() {
        GatePassageStyle[] all = values();
        // Declaration order is the cycle order, and it wraps from QUIET back to KAWOOSH.
        return all[(ordinal() + 1) % all.length];
    }

    public GatePassageStyle previous() {
        GatePassageStyle[] all = values();
        // Adding the length before subtracting keeps the index non-negative, so the previous style
        // of KAWOOSH is QUIET.
        return all[(ordinal() + all.length - 1) % all.length];
    }
}
