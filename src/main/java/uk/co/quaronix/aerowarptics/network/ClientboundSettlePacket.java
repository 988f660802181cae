/*
 * Carries a hull velocity to the client so it can settle at that motion. The of factory and the
 * decoder both pass the vector through BorrowedMotion.sane, so the value is checked on the sending
 * side and again on the receiving side. The canonical record constructor does not call it. The
 * codec writes the three components as doubles in x, y, z order.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.BorrowedMotion;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * Tells the client to settle at the given hull velocity, sanitised on both ends.
 */
public record ClientboundSettlePacket(Vector3d hullVelocity) implements CustomPacketPayload {
    public static final Type<ClientboundSettlePacket> TYPE =
            new Type<>(AeroWarptics.id("settle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSettlePacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeDouble(packet.hullVelocity.x);
                buf.writeDouble(packet.hullVelocity.y);
                buf.writeDouble(packet.hullVelocity.z);
            },
            buf -> new ClientboundSettlePacket(BorrowedMotion.sane(
                    new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble()))));

    /**
     * Accepts a read-only Vector3dc view and builds the record from whatever BorrowedMotion.sane
     * returns for it.
     */
    public static ClientboundSettlePacket of(Vector3dc hullVelocity) {
        return new ClientboundSettlePacket(BorrowedMotion.sane(hullVelocity));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundSettlePacket packet, IPayloadContext context) {
        // The hull velocity reaches AWClientHooks.settle from inside enqueueWork, on the main
        // thread.
        context.enqueueWork(() -> AWClientHooks.settle(packet.hullVelocity()));
    }
}
