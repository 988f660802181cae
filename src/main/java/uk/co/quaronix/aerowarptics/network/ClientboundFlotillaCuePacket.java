/*
 * Carries a single flotilla cue from the server to the client: the cue kind, a rift slot, a
 * good-or-bad flag and a hold time in ticks. encode writes the four fields as they are. decode
 * reads them back and clamps slot and ticks into fixed ranges. handle passes the result to
 * AWClientHooks on the client's main thread.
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
 * A flotilla cue for the client: which cue, the rift slot it concerns, whether it is good news,
 * and how many ticks to hold it.
 */
public record ClientboundFlotillaCuePacket(Cue cue, int slot, boolean good, int ticks)
        implements CustomPacketPayload {

    /**
     * writeEnum sends the ordinal, so the order of these constants is part of the wire format;
     * inserting or reordering one changes which cue a given number decodes as.
     */
    public enum Cue {
        SOUND_STATIONS,
        TETHERS_OUT,
        RESOLVED,
        STOOD_DOWN,
        COUNTDOWN,
        SLOT_STATE,
        CALLED_OFF,
        ASSEMBLED,
        ECHO_INBOUND,
        SHAKEN_LOOSE,
        LEFT_BEHIND
    }

    /** A cue with no hold time. */
    public ClientboundFlotillaCuePacket(Cue cue, int slot, boolean good) {
        this(cue, slot, good, 0);
    }

    public static final Type<ClientboundFlotillaCuePacket> TYPE = new Type<>(AeroWarptics.id("flotilla_cue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundFlotillaCuePacket> STREAM_CODEC =
            StreamCodec.of(ClientboundFlotillaCuePacket::encode, ClientboundFlotillaCuePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Nothing is clamped on the way out; the ranges are enforced only when decoding.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundFlotillaCuePacket packet) {
        buf.writeEnum(packet.cue());
        buf.writeVarInt(packet.slot());
        buf.writeBoolean(packet.good());
        buf.writeVarInt(packet.ticks());
    }

    private static ClientboundFlotillaCuePacket decode(RegistryFriendlyByteBuf buf) {
        Cue cue = buf.readEnum(Cue.class);
        // slot is clamped to 0 through 999, so -5 reads as 0 and 1500 reads as 999.
        int slot = Math.max(0, Math.min(999, buf.readVarInt()));
        boolean good = buf.readBoolean();
        /* at most a minute, so a bad packet cannot hold a cue on screen indefinitely */
        int ticks = Math.max(0, Math.min(20 * 60, buf.readVarInt()));
        return new ClientboundFlotillaCuePacket(cue, slot, good, ticks);
    }

    /**
     * Does nothing outside the client; on the client, the cue is queued onto the main thread for
     * AWClientHooks.
     */
    public static void handle(ClientboundFlotillaCuePacket packet, IPayloadContext ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        ctx.enqueueWork(() -> AWClientHooks.acceptFlotillaCue(packet));
    }
}
