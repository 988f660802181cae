/*
 * Carries the outcome of a warp action from server to client as a failure code plus an optional
 * fastening. The codec writes the enum and then the optional fastening, and reads them back in
 * that order. On arrival the client hands both to the client hooks on the main thread, turning an
 * empty fastening back into null.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Fastening;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;

/**
 * Warp feedback for the client: a {@link WarpFailure} result and, optionally,
 * the {@link Fastening} it concerns.
 */
public record ClientboundWarpFeedbackPacket(WarpFailure failure, Optional<Fastening> fastening)
        implements CustomPacketPayload {

    /**
     * Registry id under which this payload is matched on both sides of the connection.
     */
    public static final Type<ClientboundWarpFeedbackPacket> TYPE =
            new Type<>(AeroWarptics.id("warp_feedback"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWarpFeedbackPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // The write order here must mirror the read order in the decoder lambda
                        // below, or the fastening bytes would be read as the enum.
                        buf.writeEnum(p.failure);
                        Fastening.OPTIONAL_STREAM_CODEC.encode(buf, p.fastening);
                    },
                    buf -> new ClientboundWarpFeedbackPacket(
                            buf.readEnum(WarpFailure.class),
                            Fastening.OPTIONAL_STREAM_CODEC.decode(buf)));

    /** Feedback without a fastening. */
    public ClientboundWarpFeedbackPacket(WarpFailure failure) {
        // Lets server code report a plain failure without building an Optional.
        this(failure, Optional.empty());
    }

    /** Feedback with a fastening, which may be null. */
    public static ClientboundWarpFeedbackPacket of(WarpFailure failure, @Nullable Fastening fastening) {
        return new ClientboundWarpFeedbackPacket(failure, Optional.ofNullable(fastening));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundWarpFeedbackPacket packet, IPayloadContext context) {
        // On any distribution other than the physical client, the packet is dropped before any
        // work is queued, so the client hooks are never called there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // The hook runs on the main thread through enqueueWork, and an absent fastening reaches it
        // as null.
        context.enqueueWork(() -> AWClientHooks.showWarpFeedback(packet.failure(), packet.fastening().orElse(null)));
    }
}
