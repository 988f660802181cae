/*
 * Carries five lane counts and a held flag for a gate across the network. The compact constructor
 * clamps every count into 0..999 and keeps ready no larger than lanes. encode and decode must
 * write and read the six fields in the same order.
 */
package uk.co.quaronix.aerowarptics.rail;

import net.minecraft.network.FriendlyByteBuf;

public record RailSummary(int lanes, int ready, int incoming, int waiting, int running, boolean held) {
    private static final int CAP = 999;

    public static final RailSummary NONE = new RailSummary(0, 0, 0, 0, 0, false);

    public RailSummary {
        lanes = clamp(lanes);
        // lanes is clamped first, so ready is capped by the clamped value: lanes 3 with ready 5
        // gives ready 3, and lanes 1500 with ready 1200 gives 999 for both.
        ready = Math.min(clamp(ready), lanes);
        incoming = clamp(incoming);
        waiting = clamp(waiting);
        running = clamp(running);
    }

    /**
     * held is not checked, so a summary whose only non-zero part is held=true still reports
     * nothing.
     */
    public boolean any() {
        return lanes > 0 || incoming > 0 || waiting > 0 || running > 0;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(CAP, value));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(lanes);
        buf.writeVarInt(ready);
        buf.writeVarInt(incoming);
        buf.writeVarInt(waiting);
        buf.writeVarInt(running);
        buf.writeBoolean(held);
    }

    /**
     * Decoded values pass through the compact constructor, so out-of-range numbers read from the
     * buffer are clamped as well.
     */
    public static RailSummary decode(FriendlyByteBuf buf) {
        return new RailSummary(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readBoolean());
    }
}
