package uk.co.quaronix.aerowarptics.flotilla;

import java.util.List;

import uk.co.quaronix.aerowarptics.warp.WarpCost;

/**
 * What one escort needs before the fleet may jump: the readings behind
 * its station lamp and the status they add up to.
 *
 * <p>Pure: numbers in, states out, no Minecraft types.
 */
public final class Readiness {
    private Readiness() {}

    /** What a survey has reported; {@link #UNKNOWN} until one returns. */
    public enum Survey {
        UNKNOWN, CLEAR, OBSTRUCTED;

        /** The survey at {@code index}, or {@link #UNKNOWN} when out of
         *  range. */
        public static Survey byIndex(int index) {
            Survey[] values = values();
            // Out-of-range indices, negative ones included, read as UNKNOWN and never throw.
            return index < 0 || index >= values.length ? UNKNOWN : values[index];
        }
    }

    /** Where the destination sits against the escort's range. */
    public enum Reach {
        WITHIN, TOO_CLOSE, TOO_FAR, NO_CROSSING
    }

    /** Places a destination against one escort's formula. A crossing the
     *  escort does not support is {@link Reach#NO_CROSSING}. */
    public static Reach reach(WarpCost.Formula formula, double distance,
                              boolean crossing, boolean crossingSupported) {
        // This check comes before the range check, so an unsupported crossing is reported whatever
        // the distance.
        if (crossing && !crossingSupported) return Reach.NO_CROSSING;
        return switch (formula.checkRange(distance)) {
            case DESTINATION_TOO_CLOSE -> Reach.TOO_CLOSE;
            case DESTINATION_TOO_FAR -> Reach.TOO_FAR;
            // Every other result of checkRange counts as within.
            default -> Reach.WITHIN;
        };
    }

    /** The raw readings behind one escort's lamp. */
    public record Reading(boolean contact, boolean busy, boolean powered,
                          boolean charged, Reach reach, boolean affordable,
                          double drift, double tolerance,
                          int harmonyTicks, int settleTicks, Survey survey,
                          boolean fastened) {
        /** A reading that is not fastened. */
        public Reading(boolean contact, boolean busy, boolean powered,
                       boolean charged, Reach reach, boolean affordable,
                       double drift, double tolerance,
                       int harmonyTicks, int settleTicks, Survey survey) {
            this(contact, busy, powered, charged, reach, affordable,
                    drift, tolerance, harmonyTicks, settleTicks, survey, false);
        }

        public boolean inStation() {
            return Formation.inStation(drift, tolerance);
        }

        public boolean inRange() {
            return reach == Reach.WITHIN;
        }

        /** Contact, idle, not fastened, powered, charged, in range and
         *  affordable. */
        public boolean driveReady() {
            return contact && !busy && !fastened && powered && charged
                    && inRange() && affordable;
        }

        /** Whether the ship has held station for a whole settle window
         *  (at least one tick). */
        public boolean harmonised() {
            // A settle window of zero or less still takes one tick.
            return harmonyTicks >= Math.max(1, settleTicks);
        }
    }

    /** The escort's lamp: the first check in order that fails, or the
     *  survey's answer once all pass. */
    public static StationStatus status(Reading reading) {
        // The order decides which single problem the lamp shows. For example, an unpowered escort
        // shows UNPOWERED even when it is also out of range or adrift.
        if (!reading.contact()) return StationStatus.OUT_OF_CONTACT;
        if (reading.busy()) return StationStatus.BUSY;
        if (reading.fastened()) return StationStatus.FASTENED;
        if (!reading.powered()) return StationStatus.UNPOWERED;
        if (!reading.charged()) return StationStatus.UNCHARGED;
        StationStatus course = switch (reading.reach()) {
            case WITHIN -> null;
            case TOO_CLOSE -> StationStatus.TOO_CLOSE;
            case TOO_FAR -> StationStatus.TOO_FAR;
            case NO_CROSSING -> StationStatus.NO_CROSSING;
        };
        if (course != null) return course;
        if (!reading.affordable()) return StationStatus.UNAFFORDABLE;
        // Station and harmony are only judged once the drive checks pass.
        if (!reading.inStation()) return StationStatus.ADRIFT;
        if (!reading.harmonised()) return StationStatus.HARMONISING;
        return switch (reading.survey()) {
            case UNKNOWN -> StationStatus.SURVEYING;
            case CLEAR -> StationStatus.READY;
            case OBSTRUCTED -> StationStatus.OBSTRUCTED;
        };
    }

    /** One tick of harmony: counts up while sounded, in station and
     *  drive-ready, saturating at the settle window; otherwise resets to
     *  zero. */
    public static int nextHarmony(int ticks, boolean sounded,
                                  boolean inStation, boolean driveReady,
                                  int settleTicks) {
        if (sounded && inStation && driveReady) {
            // The count saturates at the same window harmonised() uses. For example, with a window
            // of 40, 39 becomes 40 and 40 stays 40. A negative count restarts from 0.
            return Math.min(Math.max(1, settleTicks), Math.max(0, ticks) + 1);
        }
        return 0;
    }

    /** Harmony's fill in [0, 1]. */
    public static float harmony(int ticks, int settleTicks) {
        // For example, 20 of 40 gives 0.5. A window of zero or less divides by 1, and the result
        // is clamped.
        return Math.max(0, Math.min(1, (float) ticks / Math.max(1, settleTicks)));
    }

    /** Whether every row is ready; an empty list is never ready. */
    public static boolean allReady(List<StationStatus> rows) {
        // No rows at all must not read as a ready fleet.
        if (rows.isEmpty()) return false;
        for (StationStatus row : rows) {
            if (!row.ready()) return false;
        }
        return true;
    }

    /** How many rows are ready. */
    public static int countReady(List<StationStatus> rows) {
        int ready = 0;
        for (StationStatus row : rows) {
            if (row.ready()) ready++;
        }
        return ready;
    }
}
