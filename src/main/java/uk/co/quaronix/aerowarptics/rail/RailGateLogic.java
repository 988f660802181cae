package uk.co.quaronix.aerowarptics.rail;

/**
 * The decisions behind rail gates, with nothing of Create or the server in them, so they can be read and tested
 * without a level.
 */
public final class RailGateLogic {

    private RailGateLogic() {
    }

    public enum Admission {
        /** The train may go through. */
        PASS,
        /** This train is already crossing, and must never be held for its own crossing. */
        ALREADY_CROSSING,
        /** The lane is not ready yet and the train waits on it. */
        HOLD_LANE_BUILDING,
        /** The train does not fit the lane. */
        HOLD_TOO_LONG,
        /** The gate is shut. */
        HOLD_GATE_SHUT,
        /** The exit is occupied by another train. */
        HOLD_EXIT_OCCUPIED
    }

    /**
     * Whether a train may commit to a crossing this tick, with the exit taken as clear.
     */
    public static Admission admit(boolean crossing, boolean admitted, boolean laneReady, boolean fits,
                                  boolean gateOpen) {
        // The exit is treated as clear, so HOLD_EXIT_OCCUPIED never comes from this overload.
        return admit(crossing, admitted, laneReady, fits, gateOpen, true);
    }

    /**
     * Whether a train may commit to a crossing this tick, with the exit's occupancy answered.
     */
    public static Admission admit(boolean crossing, boolean admitted, boolean laneReady, boolean fits,
                                  boolean gateOpen, boolean exitClear) {
        // The order matters. An admitted train passes even with the lane unready or the gate shut.
        // An occupied exit is reported ahead of a shut gate.
        if (crossing) return Admission.ALREADY_CROSSING;
        if (admitted) return Admission.PASS;
        if (!laneReady) return Admission.HOLD_LANE_BUILDING;
        if (!fits) return Admission.HOLD_TOO_LONG;
        if (!exitClear) return Admission.HOLD_EXIT_OCCUPIED;
        return gateOpen ? Admission.PASS : Admission.HOLD_GATE_SHUT;
    }

    /**
     * Whether a train on the exit side blocks the exit: always when the exit block is unknown, otherwise only when
     * it is in that block.
     */
    public static boolean blocksExit(boolean onExitSide, boolean exitBlockKnown, boolean inExitBlock) {
        // An exit-side train of unknown exit block blocks. A known one blocks only while inside
        // the block. A train not on the exit side never blocks.
        return onExitSide && (!exitBlockKnown || inExitBlock);
    }

    public enum Call {
        /** The gates are already engaged with the other end; nothing to do. */
        NOTHING,
        /** Dial the gates. */
        DIAL,
        /** Not yet time to dial. */
        WAIT,
        /** Held by redstone. */
        HELD
    }

    /**
     * Whether to dial the gates: not when already engaged with the other end, held while redstone holds them, and
     * otherwise dialled once they are not engaged elsewhere and the retry interval has passed.
     */
    public static Call call(boolean engagedWithOther, boolean engagedElsewhere, boolean redstoneHold,
                            long ticksSinceAttempt, int retryTicks) {
        // Engagement with the other end outranks a redstone hold.
        if (engagedWithOther) return Call.NOTHING;
        if (redstoneHold) return Call.HELD;
        // With retryTicks of 0, the gates are dialled on every call while not engaged elsewhere.
        if (!engagedElsewhere && ticksSinceAttempt >= retryTicks) return Call.DIAL;
        return Call.WAIT;
    }

    /**
     * Whether a gate opened for trains should shut now: nothing is using it and it has been idle for the linger time.
     */
    public static boolean shutsNow(boolean openedForTrains, boolean busy, int idleTicks, int lingerTicks) {
        return openedForTrains && !busy && idleTicks >= lingerTicks;
    }

    /**
     * The toll of dialling: free when the gates are already open.
     */
    public static int toll(boolean alreadyOpen, int dialCost) {
        return alreadyOpen ? 0 : dialCost;
    }

    /**
     * Whether the gate may be changed: only while no train is in transit.
     */
    public static boolean mayChange(boolean trainInTransit) {
        return !trainInTransit;
    }

    public enum Stranded {
        /** Nothing to do. */
        NOTHING,
        /** Stopped while waiting for its chunks to load. */
        WAITING,
        /** Derailed long enough to be put back on the rail and sent on. */
        LIFT_AND_SEND,
        /** Stood still long enough to be sent on. */
        SEND_ON
    }

    /**
     * What to do about a train in a corridor. A derailed train is lifted and sent on once the grace has passed; a
     * moving one is left alone; a stopped one waiting for chunks is only reported; a stopped one that is navigating
     * is left alone; any other stopped train is sent on once the grace has passed.
     */
    public static Stranded stranded(double speed, boolean navigating, boolean waitingForChunks, boolean derailed,
                                    int stalledTicks, int graceTicks) {
        // A derail is checked ahead of speed, so a moving derailed train still follows the grace
        // rule here.
        if (derailed) return stalledTicks >= graceTicks ? Stranded.LIFT_AND_SEND : Stranded.NOTHING;
        if (speed != 0) return Stranded.NOTHING;
        // Waiting for chunks is checked before navigation, so a navigating train short of chunks
        // reports WAITING.
        if (waitingForChunks) return Stranded.WAITING;
        if (navigating) return Stranded.NOTHING;
        return stalledTicks >= graceTicks ? Stranded.SEND_ON : Stranded.NOTHING;
    }

    /**
     * The direction to push a stopped train: the way it last moved, else the sign of its target speed, else forward.
     */
    public static double onward(double lastSpeed, double targetSpeed) {
        // For finite inputs the result is always -1 or 1, never 0.
        if (lastSpeed != 0) return Math.signum(lastSpeed);
        return targetSpeed != 0 ? Math.signum(targetSpeed) : 1;
    }
}
