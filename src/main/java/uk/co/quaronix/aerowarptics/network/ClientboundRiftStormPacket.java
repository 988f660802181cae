/*
 * Pushes the rift storm state to the client: a raging flag and the index of the current storm
 * reading. The reading travels as one byte and is decoded unsigned. It is then checked against the
 * number of StormForecast.Reading constants, so an index past the end becomes 0 before the hooks
 * see it. handle then sets the storm flag and the reading on the main thread, in that order.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.weather.StormForecast;

/**
 * Whether the rift storm is raging, and the current storm reading.
 */
public record ClientboundRiftStormPacket(boolean raging, int reading) implements CustomPacketPayload {
    public static final Type<ClientboundRiftStormPacket> TYPE =
            new Type<>(AeroWarptics.id("rift_storm"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRiftStormPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), ClientboundRiftStormPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundRiftStormPacket packet) {
        buf.writeBoolean(packet.raging);
        // writeByte keeps only the low eight bits, so a reading must stay within 0 to 255 to
        // arrive as sent.
        buf.writeByte(packet.reading);
    }

    private static ClientboundRiftStormPacket decode(RegistryFriendlyByteBuf buf) {
        boolean raging = buf.readBoolean();
        // An unknown reading falls back to the first one rather than throwing.
        int reading = buf.readUnsignedByte();
        // If Reading had four constants, a received byte of 7 would decode as 0 and a byte of 3
        // would pass through unchanged.
        return new ClientboundRiftStormPacket(
                raging, reading < StormForecast.Reading.values().length ? reading : 0);
    }

    public static void handle(ClientboundRiftStormPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            AWClientHooks.setRiftStorm(packet.raging());
            AWClientHooks.setStormReading(packet.reading());
        });
    }
}
