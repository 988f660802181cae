/*
 * Sends one boolean telling the client whether the server is tracing; it is written and read as a
 * single byte and given to AWClientHooks.serverTracing on the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/** Tells the client whether the server is tracing. */
public record ClientboundTracePacket(boolean tracing) implements CustomPacketPayload {
    /**
     * The id trace identifies this payload on the wire.
     */
    public static final Type<ClientboundTracePacket> TYPE = new Type<>(AeroWarptics.id("trace"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTracePacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), ClientboundTracePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundTracePacket packet) {
        buf.writeBoolean(packet.tracing);
    }

    private static ClientboundTracePacket decode(RegistryFriendlyByteBuf buf) {
        return new ClientboundTracePacket(buf.readBoolean());
    }

    public static void handle(ClientboundTracePacket packet, IPayloadContext context) {
        // The flag reaches the hook through enqueueWork, so it runs on the main thread rather than
        // where the packet was decoded.
        context.enqueueWork(() -> AWClientHooks.serverTracing(packet.tracing()));
    }
}
