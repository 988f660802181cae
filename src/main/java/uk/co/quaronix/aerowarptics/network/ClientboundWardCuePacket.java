/*
 * Reports a ward crossing to the client. It carries the ward's block, the aimed and actual
 * destinations, a duration, the kind of result, a colour, a toll range and whether the receiver is
 * aboard. encode writes the fields raw in declaration order. decode reads them in the same order,
 * zeroes any aimed or went vector that is non-finite or reaches FAR_LIMIT, and clamps the duration
 * to 1 through MOST_TICKS and the toll range to 0 through 1024. forCrew copies a cue with aboard
 * set, and handle queues AWClientHooks.wardCue on the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * A ward crossing's record: where it was aimed, where it actually went, and how it turned out.
 */
public record ClientboundWardCuePacket(
        BlockPos ward, Vec3 aimed, Vec3 went, int total, Kind kind, int colour, int tollRange, boolean aboard)
        implements CustomPacketPayload {

    /** What a crossing came to. */
    public enum Kind {
        /**
         * Kinds travel by ordinal through writeEnum, so the order of these constants is part of
         * the wire format.
         */
        DEFLECTED,

        GAVE_WAY,

        PLOTTED
    }

    public static final CustomPacketPayload.Type<ClientboundWardCuePacket> TYPE =
            new CustomPacketPayload.Type<>(AeroWarptics.id("ward_cue"));

    /** Coordinates at or beyond this are treated as nonsense. */
    private static final double FAR_LIMIT = 1.0e9D;

    /** A day, in ticks. */
    private static final int MOST_TICKS = 24000;

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWardCuePacket> STREAM_CODEC =
            StreamCodec.of(ClientboundWardCuePacket::encode, ClientboundWardCuePacket::decode);

    /** The same cue, marked as aboard. */
    public ClientboundWardCuePacket forCrew() {
        // Every other field is reused as it is, and aboard is set to true whatever it held before.
        return new ClientboundWardCuePacket(ward, aimed, went, total, kind, colour, tollRange, true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundWardCuePacket packet) {
        buf.writeBlockPos(packet.ward);
        buf.writeDouble(packet.aimed.x);
        buf.writeDouble(packet.aimed.y);
        buf.writeDouble(packet.aimed.z);
        buf.writeDouble(packet.went.x);
        buf.writeDouble(packet.went.y);
        buf.writeDouble(packet.went.z);
        buf.writeVarInt(packet.total);
        buf.writeEnum(packet.kind);
        buf.writeInt(packet.colour);
        buf.writeVarInt(packet.tollRange);
        buf.writeBoolean(packet.aboard);
    }

    private static ClientboundWardCuePacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos ward = buf.readBlockPos();
        // Each vector's three doubles are read in x, y, z order and judged together, so one bad
        // component zeroes the whole vector.
        Vec3 aimed = sane(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 went = sane(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // The duration is kept between one tick and a day.
        int total = Math.max(1, Math.min(MOST_TICKS, buf.readVarInt()));
        Kind kind = buf.readEnum(Kind.class);
        int colour = buf.readInt();
        // The toll range is held between 0 and 1024, so -5 becomes 0 and 2000 becomes 1024.
        int tollRange = Math.max(0, Math.min(1024, buf.readVarInt()));
        boolean aboard = buf.readBoolean();
        return new ClientboundWardCuePacket(ward, aimed, went, total, kind, colour, tollRange, aboard);
    }

    /** Falls back to zero for non-finite or far-out positions, so every downstream vector stays finite. */
    private static Vec3 sane(double x, double y, double z) {
        boolean nonsense = !Double.isFinite(x)
                || !Double.isFinite(y)
                || !Double.isFinite(z)
                || Math.abs(x) >= FAR_LIMIT
                || Math.abs(y) >= FAR_LIMIT
                || Math.abs(z) >= FAR_LIMIT;
        // For example, (3, NaN, 0) and (2e9, 0, 0) both become Vec3.ZERO, while (1e8, 64, -1e8)
        // passes unchanged.
        return nonsense ? Vec3.ZERO : new Vec3(x, y, z);
    }

    public static void handle(ClientboundWardCuePacket packet, IPayloadContext context) {
        // The cue reaches AWClientHooks.wardCue on the main thread through enqueueWork.
        context.enqueueWork(() -> AWClientHooks.wardCue(packet));
    }
}
