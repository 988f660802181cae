package uk.co.quaronix.aerowarptics.flotilla;

import net.minecraft.util.StringRepresentable;

/**
 * The answers to an offer to join a flotilla. Each has a snake-case
 * name ({@link #getSerializedName}) and a translation key
 * ({@link #translationKey}).
 */
public enum JoinResult implements StringRepresentable {
    /**
     * Each name forms its translation key, flotilla.join.<name>, so renaming one needs a matching
     * key.
     */
    JOINED("joined"),
    REQUESTED("requested"),
    FULL("full"),
    ALREADY_MEMBER("already_member"),
    IN_ANOTHER("in_another"),
    NOT_A_FLAGSHIP("not_a_flagship"),
    NOT_AN_ESCORT("not_an_escort"),
    SAME_SHIP("same_ship"),
    OUT_OF_REACH("out_of_reach"),
    TOO_MANY_REQUESTS("too_many_requests"),
    UNKNOWN("unknown");

    private final String name;

    JoinResult(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** The chat line's key: {@code flotilla.join.<name>}. */
    public String translationKey() {
        return "flotilla.join." + name;
    }

    public boolean succeeded() {
        // REQUESTED counts as success although the ship is not yet a member.
        return this == JOINED || this == REQUESTED;
    }
}
