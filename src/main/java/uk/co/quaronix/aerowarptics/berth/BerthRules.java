package uk.co.quaronix.aerowarptics.berth;

/**
 * The limits and defaults of a berth's settings, and the clamps that apply them.
 *
 * <p>Sizes are in blocks.
 */
public final class BerthRules {

    private BerthRules() {
    }

    /** The smallest slip size one way. */
    public static final int MIN_SIZE = 3;

    /** The largest slip size, whatever the server allows. */
    public static final int HARD_MAX_SIZE = 512;

    /** The slip size a new berth starts from. */
    public static final int DEFAULT_LENGTH = 24;
    public static final int DEFAULT_WIDTH = 13;
    public static final int DEFAULT_HEIGHT = 13;

    /** How far an offset may reach, one way. */
    public static final int MAX_OFFSET = 96;

    /** The step the bearing snaps to, in degrees. */
    public static final int YAW_STEP = 5;

    public static final int MIN_PRIORITY = 1;
    public static final int MAX_PRIORITY = 99;
    public static final int DEFAULT_PRIORITY = 50;

    /** Cap on the display name. */
    public static final int NAME_LENGTH = 32;

    /** Clamps a slip size to at least the minimum and at most the server's and the hard maximum. */
    public static int size(final int asked, final int serverMax) {
        // The inner max stops a server limit below 3 from pushing the cap under MIN_SIZE. For
        // example, asked 600 with server limit 1000 gives 512, and asked 10 with server limit 1
        // gives 3.
        return Math.max(MIN_SIZE, Math.min(asked, Math.max(MIN_SIZE, Math.min(serverMax, HARD_MAX_SIZE))));
    }

    /**
     * Clamps an offset to its limits.
     */
    public static int offset(final int asked) {
        // Result is always in -96..96.
        return Math.max(-MAX_OFFSET, Math.min(MAX_OFFSET, asked));
    }

    /** Snaps the bearing to its step, and onto the circle. */
    public static int yaw(final int asked) {
        // Rounds to the nearest step, halves upward: 7 becomes 5 and 8 becomes 10. -3 becomes -5,
        // then floorMod gives 355, and 358 becomes 360, then 0. Result is always in 0..355.
        final int stepped = Math.round(asked / (float) YAW_STEP) * YAW_STEP;
        return Math.floorMod(stepped, 360);
    }

    public static int priority(final int asked) {
        return Math.max(MIN_PRIORITY, Math.min(MAX_PRIORITY, asked));
    }

    /** The name as it is stored: stripped and cut to {@link #NAME_LENGTH}. */
    public static String name(final String asked) {
        // Null becomes empty. The cut counts UTF-16 chars, so it can split a surrogate pair.
        final String trimmed = asked == null ? "" : asked.strip();
        return trimmed.length() > NAME_LENGTH ? trimmed.substring(0, NAME_LENGTH) : trimmed;
    }
}
