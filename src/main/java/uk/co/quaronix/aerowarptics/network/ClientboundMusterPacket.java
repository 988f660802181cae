/*
 * Sends a muster's formation to the client. A header carries the flagship's ship id, coupler
 * block, centre point, bow direction, phase, countdown, tolerance, tier and tether. It is followed
 * by one entry per escort with its right, up and ahead offsets, size, status and tether details.
 * Encode writes the header and then a counted list capped at 256 entries. Decode reads the same
 * layout, rejects counts outside 0 to 256, reduces the bow components to their signs and returns
 * an unmodifiable list. The handler ignores the packet off the client and otherwise passes it to
 * the client hook on the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * A muster's shape: the flagship's frame, and every escort's offset to it.
 *
 * <p>At most 256 escorts are written; more are dropped.</p>
 */
public record ClientboundMusterPacket(
        UUID flagshipShip,
        BlockPos flagshipCoupler,
        Vec3 centre,
        int bowX,
        int bowZ,
        int phase,
        float countdown,
        float tolerance,
        int flagshipTier,
        int flagshipTether,
        List<Entry> escorts
) implements CustomPacketPayload {

    /** One escort's place in the formation, and how it is answering it. */
    public record Entry(
            UUID ship,
            BlockPos coupler,
            int number,
            double right,
            double up,
            double ahead,
            float radius,
            float halfHeight,
            int status,
            float harmony,
            int tether,
            int tier,
            boolean inStation,
            float dRight,
            float dUp,
            float dAhead
    ) {}

    public static final Type<ClientboundMusterPacket> TYPE =
            new Type<>(AeroWarptics.id("muster"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundMusterPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundMusterPacket::encode, ClientboundMusterPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The header is written first and the escort list last, the same order decode reads them.
     * Within each escort, the writes must stay in step with the Entry constructor order used in
     * decode.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundMusterPacket packet) {
        buf.writeUUID(packet.flagshipShip);
        buf.writeBlockPos(packet.flagshipCoupler);
        buf.writeDouble(packet.centre.x);
        buf.writeDouble(packet.centre.y);
        buf.writeDouble(packet.centre.z);
        // bowX and bowZ go out as single bytes, so only their low 8 bits survive. Values such as
        // -1, 0 or 1 arrive intact.
        buf.writeByte(packet.bowX);
        buf.writeByte(packet.bowZ);
        buf.writeVarInt(packet.phase);
        buf.writeFloat(packet.countdown);
        buf.writeFloat(packet.tolerance);
        buf.writeVarInt(packet.flagshipTier);
        // The tether is written as a fixed four-byte int, not a VarInt, so decode must read it
        // with readInt.
        buf.writeInt(packet.flagshipTether);

        // Past 256 escorts, only the first 256 are sent, taken as a subList view of the original
        // list. A list of 300 sends 256 entries.
        final List<Entry> written = packet.escorts.size() > 256
                ? packet.escorts.subList(0, 256)
                : packet.escorts;

        // The count goes ahead of the entries so decode knows how many to read. It is the capped
        // size, so it always agrees with the number of entries the loop writes.
        buf.writeVarInt(written.size());
        for (final Entry entry : written) {
            buf.writeUUID(entry.ship);
            buf.writeBlockPos(entry.coupler);
            buf.writeVarInt(entry.number);
            buf.writeDouble(entry.right);
            buf.writeDouble(entry.up);
            buf.writeDouble(entry.ahead);
            buf.writeFloat(entry.radius);
            buf.writeFloat(entry.halfHeight);
            buf.writeVarInt(entry.status);
            buf.writeFloat(entry.harmony);
            buf.writeInt(entry.tether);
            buf.writeVarInt(entry.tier);
            buf.writeBoolean(entry.inStation);
            buf.writeFloat(entry.dRight);
            buf.writeFloat(entry.dUp);
            buf.writeFloat(entry.dAhead);
        }
    }

    private static ClientboundMusterPacket decode(RegistryFriendlyByteBuf buf) {
        final UUID flagship = buf.readUUID();
        final BlockPos coupler = buf.readBlockPos();
        final Vec3 centre = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        // readByte returns a signed value, so a bow of -1 sent as the byte 0xFF comes back as -1
        // rather than 255.
        final int bowX = buf.readByte();
        final int bowZ = buf.readByte();
        final int phase = buf.readVarInt();
        final float countdown = buf.readFloat();
        final float tolerance = buf.readFloat();
        final int flagshipTier = buf.readVarInt();
        final int tether = buf.readInt();

        // A count outside 0 to 256 throws instead of decoding, which also bounds the ArrayList
        // allocation below. Encode never writes more than 256, so a packet from encode never
        // reaches the throw.
        final int count = buf.readVarInt();
        if (count < 0 || count > 256)
            throw new IllegalArgumentException("muster lists " + count + " escorts");

        final List<Entry> escorts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow the Entry
            // component order, which matches the write order in encode.
            escorts.add(new Entry(
                    buf.readUUID(),
                    buf.readBlockPos(),
                    buf.readVarInt(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readFloat(),
                    buf.readInt(),
                    buf.readVarInt(),
                    buf.readBoolean(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readFloat()
            ));
        }

        // Integer.signum reduces each bow component to -1, 0 or 1, so a received 5 becomes 1.
        // List.copyOf hands out an unmodifiable escort list.
        return new ClientboundMusterPacket(flagship, coupler, centre, Integer.signum(bowX),
                Integer.signum(bowZ), phase, countdown, tolerance, flagshipTier, tether, List.copyOf(escorts));
    }

    public static void handle(ClientboundMusterPacket packet, IPayloadContext context) {
        // AWClientHooks exists only on the client, so the handler returns early under any other
        // distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> AWClientHooks.acceptMuster(packet));
    }
}
