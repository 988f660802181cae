package uk.co.quaronix.aerowarptics.warp;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a warp to one anchor would cost the drive now, and whether it could go.
 *
 * @param distance blocks to the anchor; below 0 for an anchor in another dimension
 * @param cost     share of a full charge, 0..1
 */
public record WarpQuote(UUID anchorId, String name, double distance, double cost, WarpFailure failure) {

    /** Usable destinations first, then nearest first; other dimensions after this one. */
    public static final Comparator<WarpQuote> NEAREST_USABLE_FIRST =
            Comparator.comparing((WarpQuote quote) -> quote.failure().isFailure())
                    .thenComparing(quote -> quote.distance() < 0)
                    .thenComparingDouble(WarpQuote::distance);

    public static final StreamCodec<RegistryFriendlyByteBuf, WarpQuote> STREAM_CODEC = StreamCodec.of(
            (buf, quote) -> {
                buf.writeUUID(quote.anchorId);
                buf.writeUtf(quote.name);
                buf.writeDouble(quote.distance);
                buf.writeDouble(quote.cost);
                buf.writeEnum(quote.failure);
            },
            buf -> new WarpQuote(buf.readUUID(), buf.readUtf(),
                    buf.readDouble(), buf.readDouble(), buf.readEnum(WarpFailure.class)));

    public boolean usable() {
        return !failure.isFailure();
    }
}
