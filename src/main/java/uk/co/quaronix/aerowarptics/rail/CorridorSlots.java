package uk.co.quaronix.aerowarptics.rail;

import java.util.Collection;

/**
 * The geometry of the shared corridor world: one slot per lane, spaced along
 * Z, with the track running east-west.
 * <p>
 * Pure maths on the slot number, so every caller lands on the same track
 * block without sharing state.
 */
public final class CorridorSlots {

    /** Blocks between slots. */
    public static final int SPACING = 256;

    /** The track height. */
    public static final int TRACK_Y = 64;

    /** Hard ceiling on slot count. */
    public static final int MAX_SLOTS = 100_000;

    /**
     * How far off a slot's centreline (north-south, in blocks) a position may
     * be and still belong to it.
     */
    public static final int REACH = 4;

    private CorridorSlots() {
    }

    /** The slot's centreline Z. */
    public static int z(int slot) {
        // Slot 0's centreline is Z 8 and slot 1's is Z 264.
        return slot * SPACING + 8;
    }

    /** The slot whose centreline a Z is closest to and within reach of, or -1 for none. */
    public static int slotAt(double z) {
        // The 0.5 measures from block centres: z 264.5 is slot 1's centre, and z 268.5 is still in
        // reach while 269 is not.
        long slot = Math.round((z - 8.0 - 0.5) / SPACING);
        // Checked on the long before the cast to int, so far-off Z values give -1 rather than a
        // wrapped slot.
        if (slot < 0 || slot >= MAX_SLOTS) {
            return -1;
        }
        double line = z((int) slot) + 0.5;
        return Math.abs(z - line) <= REACH ? (int) slot : -1;
    }

    /** First slot number not in use, or -1 if all are taken. */
    public static int allocate(Collection<Integer> used) {
        // Returns the lowest free number, so slots freed earlier are reused first.
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            if (!used.contains(slot)) {
                return slot;
            }
        }
        return -1;
    }

    // ---- along x (unit offsets from the west mouth) ----

    public static int westMouth() {
        return 0;
    }

    /** The first track cell. */
    public static int westTrack() {
        return 1;
    }

    /** The last track cell; {@code length - 1}. */
    public static int eastTrack(int length) {
        return length - 1;
    }

    public static int eastMouth(int length) {
        return length;
    }
}
