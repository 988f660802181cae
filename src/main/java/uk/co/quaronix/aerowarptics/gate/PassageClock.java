package uk.co.quaronix.aerowarptics.gate;

/**
 * A passage's time, kept apart from the world that clocks it: a held stretch, then a short
 * grace before it is over. It has no failure path of its own; {@link #cutShort} ends the hold
 * early.
 */
public final class PassageClock {

    public enum Stage {
        /** Anyone inside is invisible, unreachable, and held by what carried them. */
        HELD,
        /** The hold has ended; a few ticks remain before the passage is forgotten. */
        GRACE,
        /** Over. */
        OVER
    }

    private int held;
    private int grace;
    private boolean begun;

    public PassageClock(final int ticks, final int grace) {
        // There is always at least one held tick, so a passage always has an arrival tick, even
        // when the ticks given are zero or negative.
        this.held = Math.max(1, ticks);
        this.grace = Math.max(0, grace);
    }

    public Stage stage() {
        return this.held > 0 ? Stage.HELD : this.grace > 0 ? Stage.GRACE : Stage.OVER;
    }

    /**
     * Whether this tick ends the hold. The first tick only starts the clock.
     */
    public boolean tick() {
        // The first call only starts the clock, so N held ticks take N+1 calls.
        if (!this.begun) {
            this.begun = true;
            return false;
        }
        if (this.held > 0) {
            this.held--;
            // This is true on exactly one call, the one that brings held to zero.
            return this.held == 0;
        }
        if (this.grace > 0) {
            this.grace--;
        }
        return false;
    }

    /** Let go now rather than wait - the hold has nothing left to hold. */
    public void cutShort() {
        // Marking the clock begun keeps a later tick() from spending a call on starting.
        this.begun = true;
        this.held = 0;
    }
}
