/*
 * Carries a meltdown cue from server to client: a centre block, crater size, frame, length,
 * elapsed time, range and a boolean flag. The stream codec writes the fields in component order,
 * and decode reads them back in that order, clamping every integer into a fixed range before it
 * builds the record. The handler runs the client hook on the main thread through enqueueWork
 * rather than on the network thread that decoded the packet.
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
 * Meltdown cue for the client: where it is centred, its crater size and timing, and how far it reaches.
 *
 * <p>Values are clamped when read.</p>
 */
public record ClientboundMeltdownCuePacket(
        BlockPos centre,
        int crater,
        int frame,
        int length,
        int elapsed,
        int range,
        boolean dry
) implements CustomPacketPayload {

    public static final Type<ClientboundMeltdownCuePacket> TYPE =
            new Type<>(AeroWarptics.id("meltdown_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMeltdownCuePacket> STREAM_CODEC =
            StreamCodec.of(ClientboundMeltdownCuePacket::encode, ClientboundMeltdownCuePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The write order here must match the read order in decode exactly. Values go out unclamped,
     * so the ranges are enforced only on the receiving side.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundMeltdownCuePacket p) {
        buf.writeBlockPos(p.centre);
        buf.writeVarInt(p.crater);
        buf.writeVarInt(p.frame);
        buf.writeVarInt(p.length);
        buf.writeVarInt(p.elapsed);
        buf.writeVarInt(p.range);
        buf.writeBoolean(p.dry);
    }

    private static ClientboundMeltdownCuePacket decode(RegistryFriendlyByteBuf buf) {
        final BlockPos centre = buf.readBlockPos();
        // Each integer is forced into a range; for example, a crater of 100 becomes 63 and a
        // crater of 0 becomes 1.
        final int crater = Math.max(1, Math.min(63, buf.readVarInt()));
        final int frame = Math.max(1, Math.min(3, buf.readVarInt()));
        final int length = Math.max(20, Math.min(24000, buf.readVarInt()));
        // Elapsed is clamped against the already clamped length. So a raw length of 5 becomes 20,
        // and a raw elapsed of 30 is then capped at 20.
        final int elapsed = Math.max(0, Math.min(length, buf.readVarInt()));
        final int range = Math.max(16, Math.min(1024, buf.readVarInt()));
        return new ClientboundMeltdownCuePacket(centre, crater, frame, length, elapsed, range, buf.readBoolean());
    }

    public static void handle(ClientboundMeltdownCuePacket packet, IPayloadContext context) {
        // enqueueWork defers the hook call to the main thread, so the hook never runs on the
        // network thread.
        context.enqueueWork(() -> AWClientHooks.meltdownCue(packet));
    }
}
