/*
 * Sends the numbers shown on a wellhead collar's panel from server to client. Encoding writes
 * every field in declaration order, and decoding reads them back in the same order. While
 * decoding, each field is bounded: fractions are clamped to [0, 1], counts and amounts to fixed
 * ceilings, and non-finite floats are replaced by 0. The client screen therefore only ever
 * receives bounded values. The handler passes the whole record to the client hooks on the main
 * thread.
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
 * The readouts of a wellhead collar's panel. Decoded values are clamped to
 * sane ranges before they reach the client screen.
 */
public record ClientboundWellheadPanelPacket(BlockPos collar, int tier, float strain, float heading, float integrity,
        int matter, int gullet, int tank, int tankCapacity, int stabilisers, int needed, float imbalance,
        float speedShare, float cageShare, float yield, int lockout, boolean hatchShut, boolean storm, boolean open)
        implements CustomPacketPayload {

    public static final Type<ClientboundWellheadPanelPacket> TYPE =
            new Type<>(AeroWarptics.id("wellhead_panel"));

    /**
     * The codec only delegates, so the field order in encode and decode is the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWellheadPanelPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    buf -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Ints go out as var ints and floats as raw four-byte floats; adding or moving a field means
     * changing decode at the same position.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundWellheadPanelPacket p) {
        buf.writeBlockPos(p.collar);
        buf.writeVarInt(p.tier);
        buf.writeFloat(p.strain);
        buf.writeFloat(p.heading);
        buf.writeFloat(p.integrity);
        buf.writeVarInt(p.matter);
        buf.writeVarInt(p.gullet);
        buf.writeVarInt(p.tank);
        buf.writeVarInt(p.tankCapacity);
        buf.writeVarInt(p.stabilisers);
        buf.writeVarInt(p.needed);
        buf.writeFloat(p.imbalance);
        buf.writeFloat(p.speedShare);
        buf.writeFloat(p.cageShare);
        buf.writeFloat(p.yield);
        buf.writeVarInt(p.lockout);
        buf.writeBoolean(p.hatchShut);
        buf.writeBoolean(p.storm);
        buf.writeBoolean(p.open);
    }

    private static ClientboundWellheadPanelPacket decode(RegistryFriendlyByteBuf buf) {
        // Bounds by position: tier 0 to 2; strain, heading, integrity, imbalance, speedShare and
        // cageShare to [0, 1]; matter, gullet, tank and tankCapacity 0 to 100,000,000; stabilisers
        // 0 to 4096; needed 0 to 64; yield 0 to 1e6; lockout 0 to 86400. The three booleans are
        // taken as read. For example, a tier read as 5 becomes 2 and -3 becomes 0.
        return new ClientboundWellheadPanelPacket(
                buf.readBlockPos(),
                Math.max(0, Math.min(2, buf.readVarInt())),
                unit(buf.readFloat()), unit(buf.readFloat()), unit(buf.readFloat()),
                count(buf.readVarInt()), count(buf.readVarInt()),
                count(buf.readVarInt()), count(buf.readVarInt()),
                Math.max(0, Math.min(4096, buf.readVarInt())), Math.max(0, Math.min(64, buf.readVarInt())),
                unit(buf.readFloat()), unit(buf.readFloat()), unit(buf.readFloat()), amount(buf.readFloat()),
                Math.max(0, Math.min(86400, buf.readVarInt())),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    /** A fraction clamped to [0, 1]; non-finite values become 0. */
    private static float unit(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    /**
     * Same handling as unit but with a ceiling of 1e6, so NaN gives 0 and 2e6 gives 1e6.
     */
    private static float amount(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1e6f, value)) : 0f;
    }

    /**
     * Negative counts become 0, and anything above 100,000,000 is cut to that value.
     */
    private static int count(int value) {
        return Math.max(0, Math.min(100_000_000, value));
    }

    public static void handle(ClientboundWellheadPanelPacket packet, IPayloadContext context) {
        // Unlike the warp feedback handler, this one has no distribution check before queuing the
        // hook call.
        context.enqueueWork(() -> AWClientHooks.wellheadPanel(packet));
    }
}
