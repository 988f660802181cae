package uk.co.quaronix.aerowarptics.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * A rift cue for the clients near one end of a rift: it opens there, is held a while longer, has
 * something pass through it, or closes.
 *
 * @param source   the block that made the rift
 * @param tier     how strong the rift looks, 0..3
 * @param id       the rift's owner; with the sign of {@code throat} it names the end
 * @param centre   the middle of the rift's disc
 * @param normal   the way the disc faces
 * @param radius   the disc's radius in blocks
 * @param duration how long the cue lasts, in ticks
 * @param throat   how deep the rift's throat reaches behind the disc: negative at an exit, positive
 *                 at an entry
 * @param colour   the rift's 0xRRGGBB colour
 * @param accent   its 0xRRGGBB accent
 * @param theme    the ordinal of its RiftModulatorTheme
 * @param strength how bright the cue is, 1 for full
 * @param scale    how large the cue is drawn against the radius, 1 for true size
 */
public record ClientboundWarpEffectPacket(BlockPos source, Stage stage, int tier, UUID id, Vec3 centre, Vec3 normal,
                                          double radius, int duration, float throat, int colour, int accent,
                                          int theme, float strength, float scale) implements CustomPacketPayload {
    public static final Type<ClientboundWarpEffectPacket> TYPE = new Type<>(AeroWarptics.id("warp_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundWarpEffectPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundWarpEffectPacket::encode, ClientboundWarpEffectPacket::decode);

    /** What happens at the rift. */
    public enum Stage {
        /** The rift opens. */
        RIFT_OPEN,
        /** The open rift is renewed for another {@code duration} ticks. */
        RIFT_HOLD,
        /** Something passes through. */
        RIFT_TRANSIT,
        /** The rift closes. */
        RIFT_CLOSE
    }

    /** True for the exit's cues, false for the entry's. */
    public boolean exit() {
        return throat < 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundWarpEffectPacket p) {
        buf.writeBlockPos(p.source);
        buf.writeEnum(p.stage);
        buf.writeVarInt(p.tier);
        buf.writeUUID(p.id);
        writeVec(buf, p.centre);
        writeVec(buf, p.normal);
        buf.writeDouble(p.radius);
        buf.writeVarInt(p.duration);
        buf.writeFloat(p.throat);
        buf.writeInt(p.colour);
        buf.writeInt(p.accent);
        buf.writeVarInt(p.theme);
        buf.writeFloat(p.strength);
        buf.writeFloat(p.scale);
    }

    private static ClientboundWarpEffectPacket decode(RegistryFriendlyByteBuf buf) {
        return new ClientboundWarpEffectPacket(buf.readBlockPos(), buf.readEnum(Stage.class), buf.readVarInt(),
                buf.readUUID(), readVec(buf), readVec(buf), buf.readDouble(), buf.readVarInt(), buf.readFloat(),
                buf.readInt(), buf.readInt(), buf.readVarInt(), buf.readFloat(), buf.readFloat());
    }

    private static void writeVec(RegistryFriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 readVec(RegistryFriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(ClientboundWarpEffectPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> AWClientHooks.warpEffect(packet));
    }
}
