/*
 * Sends the client a scar zone: a centre block, a radius and a strength. encode writes the three
 * fields raw. decode clamps the radius to 1 through 256 and the strength to 0 through 1, and
 * replaces a NaN or infinite strength with 0. The record then reaches AWClientHooks.scarZone on
 * the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * A scar zone around a centre, with its radius and a strength between 0 and 1.
 */
public record ClientboundScarZonePacket(BlockPos centre, int radius, float strength) implements CustomPacketPayload {
    public static final Type<ClientboundScarZonePacket> TYPE =
            new Type<>(AeroWarptics.id("scar_zone"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundScarZonePacket> STREAM_CODEC =
            StreamCodec.of(ClientboundScarZonePacket::encode, ClientboundScarZonePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundScarZonePacket packet) {
        buf.writeBlockPos(packet.centre);
        buf.writeVarInt(packet.radius);
        buf.writeFloat(packet.strength);
    }

    private static ClientboundScarZonePacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos centre = buf.readBlockPos();
        // A received radius of 0 or any negative value becomes 1, and a radius of 1000 becomes
        // 256.
        int radius = Math.max(1, Math.min(256, buf.readVarInt()));
        float strength = buf.readFloat();
        return new ClientboundScarZonePacket(
                centre, radius, Float.isFinite(strength) ? Math.max(0f, Math.min(1f, strength)) : 0f);
    }

    public static void handle(ClientboundScarZonePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> AWClientHooks.scarZone(packet));
    }
}
