package uk.co.quaronix.aerowarptics.collapse;

/**
 * The rule that fixes which input a floor draws its rotation from, when more than
 * one reaches it: the one driving fastest at this tick.
 */
public final class RelicFeed {
    /** No input reaches the floor. */
    public static final int NONE = -1;

    private RelicFeed() {
    }

    /**
     * The index of the speed with the greatest magnitude, or {@link #NONE} when all are zero.
     * <p>
     * A reverse drive counts as much as a forward one, so the sign is dropped.
     * <p>
     * The strict comparison keeps the first index when speeds are equal.
     */
    public static int feeder(float... speeds) {
        int feeder = NONE;
        // Starting at 0 means all-zero input never picks an index, and neither does an empty
        // array. For example, feeder(8, -16, 16) returns 1.
        float fastest = 0;
        for (int i = 0; i < speeds.length; i++) {
            float speed = Math.abs(speeds[i]);
            if (speed > fastest) {
                fastest = speed;
                feeder = i;
            }
        }
        return feeder;
    }
}
