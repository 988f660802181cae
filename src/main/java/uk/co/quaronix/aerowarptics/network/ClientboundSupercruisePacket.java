/*
 * Pushes one player's supercruise status to the client. It carries a phase, a speed, a horizontal
 * heading split into x and z, a colour packed in an int, and an intensity. The codec writes the
 * phase by enum ordinal and the rest as raw floats and an int, and reads them back in the same
 * order with no clamping. leave builds the packet for leaving supercruise. handle drops the packet
 * outside the client distribution and otherwise queues AWClientHooks.acceptSupercruise.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * The supercruise status, pushed to one player: phase, speed, horizontal heading, colour and intensity.
 */
public record ClientboundSupercruisePacket(
        Phase phase, float speed, float headingX, float headingZ, int colour, float intensity)
        implements CustomPacketPayload {

    /**
     * The phase is sent by ordinal through writeEnum, so reordering or inserting constants changes
     * what the other side decodes.
     */
    public enum Phase {
        /** Entering supercruise. */
        ENGAGE,

        /** Under way. */
        CRUISE,

        /** Dropped out of supercruise. */
        DROP,

        /** Left supercruise. */
        LEAVE
    }

    public static final CustomPacketPayload.Type<ClientboundSupercruisePacket> TYPE =
            new CustomPacketPayload.Type<>(AeroWarptics.id("supercruise"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSupercruisePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        buf.writeEnum(packet.phase);
                        buf.writeFloat(packet.speed);
                        buf.writeFloat(packet.headingX);
                        buf.writeFloat(packet.headingZ);
                        buf.writeInt(packet.colour);
                        buf.writeFloat(packet.intensity);
                    },
                    buf -> new ClientboundSupercruisePacket(
                            buf.readEnum(Phase.class),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readInt(),
                            buf.readFloat()));

    /**
     * Builds the LEAVE packet with speed, both heading components and colour at zero and intensity
     * at 1.
     */
    public static ClientboundSupercruisePacket leave() {
        return new ClientboundSupercruisePacket(Phase.LEAVE, 0f, 0f, 0f, 0, 1f);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundSupercruisePacket packet, IPayloadContext context) {
        // Only handled on the client.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Reached only on the physical client. The hook runs on the main thread through
        // enqueueWork.
        context.enqueueWork(() -> AWClientHooks.acceptSupercruise(packet));
    }
}
