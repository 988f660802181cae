/*
 * Describes one sunderer cue at a gate to the client. It carries the gate's origin, shape and
 * facing; a centre and a grip block; up to MOST_LIFTED lifted positions; the elapsed ticks; a
 * seed; a hand flag; an outcome code; a range; and a dry flag. encode writes these in declaration
 * order, delegating the shape to RiftGateShape's codec and sending the facing as its horizontal
 * data value. decode reads them back in the same order and clamps each bounded number. handle
 * passes the result to AWClientHooks.sundererCue on the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.gate.RiftGateShape;

/**
 * The sunderer's cue at one gate: its shape and facing, the lifted blocks, and how it turned out.
 */
public record ClientboundSundererCuePacket(
        BlockPos origin,
        RiftGateShape shape,
        Direction facing,
        BlockPos centre,
        BlockPos grip,
        List<BlockPos> lifted,
        int elapsed,
        long seed,
        boolean hand,
        int outcome,
        int range,
        boolean dry)
        implements CustomPacketPayload {
    /** Still running. */
    public static final int RUNNING = 0;

    /** It misfired. */
    public static final int MISFIRED = 1;

    /** It ruptured. */
    public static final int RUPTURED = 2;

    /** The most lifted positions sent in one packet. */
    public static final int MOST_LIFTED = 64;

    public static final Type<ClientboundSundererCuePacket> TYPE =
            new Type<>(AeroWarptics.id("sunderer_cue"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSundererCuePacket> STREAM_CODEC =
            StreamCodec.of(ClientboundSundererCuePacket::encode, ClientboundSundererCuePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundSundererCuePacket packet) {
        buf.writeBlockPos(packet.origin);
        RiftGateShape.STREAM_CODEC.encode(buf, packet.shape);
        // get2DDataValue gives 0 to 3 for the four horizontal facings. decode wraps any received
        // var-int into that range with floorMod, so 5 becomes 1 and -1 becomes 3.
        buf.writeVarInt(packet.facing.get2DDataValue());
        buf.writeBlockPos(packet.centre);
        buf.writeBlockPos(packet.grip);
        // Both the count and the loop cap at MOST_LIFTED, so a list of 100 positions sends a count
        // of 64 followed by its first 64 entries. The count must equal the number of positions
        // written, or decode would misread every later field.
        buf.writeVarInt(Math.min(MOST_LIFTED, packet.lifted.size()));
        for (int i = 0; i < Math.min(MOST_LIFTED, packet.lifted.size()); i++) {
            buf.writeBlockPos(packet.lifted.get(i));
        }
        buf.writeVarInt(packet.elapsed);
        buf.writeLong(packet.seed);
        buf.writeBoolean(packet.hand);
        buf.writeVarInt(packet.outcome);
        buf.writeVarInt(packet.range);
        buf.writeBoolean(packet.dry);
    }

    private static ClientboundSundererCuePacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos origin = buf.readBlockPos();
        RiftGateShape shape = RiftGateShape.STREAM_CODEC.decode(buf);
        Direction facing = Direction.from2DDataValue(Math.floorMod(buf.readVarInt(), 4));
        BlockPos centre = buf.readBlockPos();
        BlockPos grip = buf.readBlockPos();
        // A negative count reads as 0 and anything above MOST_LIFTED as 64, which bounds the list
        // the decoder allocates.
        int count = Math.max(0, Math.min(MOST_LIFTED, buf.readVarInt()));
        List<BlockPos> lifted = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            lifted.add(buf.readBlockPos());
        }
        // Clamp the remaining values so hostile input stays within sensible bounds.
        int elapsed = Math.max(0, Math.min(24_000, buf.readVarInt()));
        long seed = buf.readLong();
        boolean hand = buf.readBoolean();
        // The outcome is held between RUNNING and RUPTURED, so a received code of 9 decodes as
        // RUPTURED and -3 as RUNNING.
        int outcome = Math.max(0, Math.min(RUPTURED, buf.readVarInt()));
        // The range is forced into 16 to 1024, so a range of 4 arrives as 16 and 5000 arrives as
        // 1024.
        int range = Math.max(16, Math.min(1024, buf.readVarInt()));
        boolean dry = buf.readBoolean();
        // List.copyOf hands the hook an unmodifiable list of the decoded positions.
        return new ClientboundSundererCuePacket(
                origin, shape, facing, centre, grip, List.copyOf(lifted), elapsed, seed, hand, outcome, range, dry);
    }

    public static void handle(ClientboundSundererCuePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> AWClientHooks.sundererCue(packet));
    }
}
