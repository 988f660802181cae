package uk.co.quaronix.aerowarptics.sunderer;

/**
 * The wind-up, as pure timing and state. No level, no particles: the block
 * entity drives it.
 *
 * <p>Reaching, then straining (with the hand partway through it when there
 * is one), then the breach. Before committing, a broken ring or a long stall
 * misfires; after committing, it ruptures.
 */
public final class SundererSequence {

    /** While the field reaches for the ring. */
    public static final int REACHING = 8 * 20;

    /** The straining beat. */
    public static final int STRAINING = 25 * 20;

    /** Ticks into straining at which the hand begins. */
    public static final int HAND_AFTER = 13 * 20;

    /** The hand. Runs only when the sequence has one. */
    public static final int HAND = 8 * 20;

    /** The breach, at the end. */
    public static final int BREACH = 3 * 20;

    /** How many ticks a committed beat can stall before the ring ruptures. */
    public static final int STALL_LIMIT = 40;

    /** How many ticks reaching can stall before it misfires. */
    public static final int REACH_STALL_LIMIT = 10;

    /**
     * What one tick of the wind-up saw.
     */
    public record Conditions(boolean turning, boolean ringWhole) {
    }

    public enum Step {
        /** Nothing advanced this tick. */
        HELD,

        /** The ring answered and time advanced. */
        ADVANCED,

        /** The wind-up unwound before committing. */
        MISFIRED,

        /** The wind-up failed after committing. */
        RUPTURED,

        /** The tear is made. */
        TORN
    }

    public enum Beat {
        /** Reading the opening. */
        REACHING,
        /** The long middle beat. */
        STRAINING,
        /** The hand. */
        HAND,
        /** The breach. */
        BREACH,
        /** Nothing left to do. */
        DONE;

        /** Whether the sequence is past reaching. */
        public boolean committed() {
            return this != REACHING;
        }
    }

    private final boolean hand;
    private int elapsed;
    /**
     * Consecutive ticks without turning. Any turning tick resets it to 0.
     */
    private int stalled;

    /**
     * Ticks since the last resume, counted against the grace window.
     */
    private int sinceResume;

    public SundererSequence(boolean hand) {
        this(hand, 0, 0);
    }

    /**
     * Resume a wind-up from saved state.
     */
    public SundererSequence(boolean hand, int elapsed, int stalled) {
        this.hand = hand;
        // Clamped so saved state cannot run past the end, for example a hand run restored without
        // a hand.
        this.elapsed = Math.max(0, Math.min(elapsed, length(hand)));
        this.stalled = Math.max(0, stalled);
        // A resumed wind-up starts in its grace window; a fresh one has none.
        this.sinceResume = elapsed > 0 ? 0 : Integer.MAX_VALUE;
    }

    /** Restart the grace window. */
    public void resume() {
        sinceResume = 0;
    }

    /**
     * @param grace ticks after a resume during which the sequence holds
     *     without looking at the conditions
     */
    public Step tick(Conditions conditions, int grace) {
        // Once finished, every later tick returns TORN without advancing.
        if (elapsed >= length(hand)) {
            return Step.TORN;
        }
        // During grace neither the ring nor turning is checked, and stalls are not counted.
        if (sinceResume < grace) {
            sinceResume++;
            return Step.HELD;
        }

        Beat beat = beat();
        // Reaching misfires, committed beats rupture, and the breach runs
        // regardless of the conditions.
        if (beat == Beat.REACHING) {
            // A broken ring misfires at once, even while turning.
            if (!conditions.ringWhole()) {
                return Step.MISFIRED;
            }

            if (!conditions.turning()) {
                stalled++;
                // The 11th consecutive still tick misfires.
                return stalled > REACH_STALL_LIMIT ? Step.MISFIRED : Step.HELD;
            }
            stalled = 0;
        } else if (beat != Beat.BREACH) {
            if (!conditions.ringWhole()) {
                return Step.RUPTURED;
            }

            if (!conditions.turning()) {
                stalled++;
                // The 41st consecutive still tick ruptures.
                return stalled > STALL_LIMIT ? Step.RUPTURED : Step.HELD;
            }
            stalled = 0;
        }

        // The breach reaches here without any checks, so it always runs to the end.
        elapsed++;
        return elapsed >= length(hand) ? Step.TORN : Step.ADVANCED;
    }

    /**
     * The fuel a failed sequence hands back: half the charge, never
     * negative.
     */
    public static int refund(int charge) {
        // Integer division rounds down, so a charge of 7 refunds 3 and -5 refunds 0.
        return Math.max(0, charge) / 2;
    }

    public Beat beat() {
        return at(elapsed, hand);
    }

    public boolean hand() {
        return hand;
    }

    public int elapsed() {
        return elapsed;
    }

    /** How long the run has sat idle. */
    public int stalled() {
        return stalled;
    }

    public int length() {
        return length(hand);
    }

    /**
     * At 20 ticks per second this is 160 + 500 + 60 = 720 ticks, or 880 with the hand's 160.
     */
    public static int length(boolean hand) {
        return REACHING + (hand ? STRAINING + HAND : STRAINING) + BREACH;
    }

    /** The tick the hand begins, when there is one. */
    public static int handStart() {
        return REACHING + HAND_AFTER;
    }

    /** The tick the breach begins. */
    public static int breachStart(boolean hand) {
        return REACHING + (hand ? STRAINING + HAND : STRAINING);
    }

    /**
     * Takes a double so fractional tick positions work. The breach and done checks come before
     * reaching, and the hand is carved out of straining.
     */
    public static Beat at(double ticks, boolean hand) {
        if (ticks >= length(hand)) {
            return Beat.DONE;
        }
        if (ticks >= breachStart(hand)) {
            return Beat.BREACH;
        }
        // The hand plays inside the straining stretch, which otherwise runs
        // until the breach.
        if (ticks < REACHING) {
            return Beat.REACHING;
        }
        // The hand plays for ticks 420 to 579. Straining covers 160 to 419 and 580 to 819 either
        // side of it.
        if (hand && ticks >= handStart() && ticks < handStart() + HAND) {
            return Beat.HAND;
        }
        return Beat.STRAINING;
    }
}
