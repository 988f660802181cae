package uk.co.quaronix.aerowarptics.client;

import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket;

/**
 * The fold crossing the local player's flotilla is in, as its cues tell it: from the countdown
 * until the flotilla has assembled on the far side (or the fold is called off), and whether
 * stragglers are still coming through behind it. Bound to the level, so a level change clears it.
 */
public final class FoldCrossings {
    private static boolean crossing;
    private static boolean echoInbound;

    private FoldCrossings() {
    }

    static void cue(ClientboundFlotillaCuePacket packet) {
        switch (packet.cue()) {
            case COUNTDOWN -> {
                crossing = true;
                echoInbound = false;
            }
            case ECHO_INBOUND -> echoInbound = true;
            case ASSEMBLED -> {
                crossing = false;
                // Assembled with every station in: nothing is left on the way.
                if (packet.good()) echoInbound = false;
            }
            case CALLED_OFF, STOOD_DOWN, LEFT_BEHIND -> clear();
            default -> {
            }
        }
    }

    /** Whether the flotilla is folding now. */
    public static boolean crossing() {
        return crossing;
    }

    /** Whether stragglers of the last crossing are still to come through. */
    public static boolean echoInbound() {
        return echoInbound;
    }

    public static void clear() {
        crossing = false;
        echoInbound = false;
    }
}
