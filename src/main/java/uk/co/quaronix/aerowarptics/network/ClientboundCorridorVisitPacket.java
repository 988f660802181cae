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
 * S2C packet carrying the client's corridor-visit state.
 *
 * <p>Two payload shapes share one packet:
 * <ul>
 *   <li>{@code ticks > 0} — the remaining linger time in the corridor.</li>
 *   <li>{@code ticks == 0} — the player has left the corridor.</li>
 * </ul>
 */
public record ClientboundCorridorVisitPacket(int ticks) implements CustomPacketPayload {

    /** Upper bound on the wire value (7200 s at 20 ticks per second). */
    public static final int MAX_TICKS = 144_000;

    public static final CustomPacketPayload.Type<ClientboundCorridorVisitPacket> TYPE =
            new CustomPacketPayload.Type<>(AeroWarptics.id("corridor_visit"));

    /**
     * Reads are clamped to 0..MAX_TICKS, so a negative varint arrives as 0 (the left-corridor
     * shape) and anything above 144000 arrives as 144000.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCorridorVisitPacket> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> buf.writeVarInt(p.ticks),
            buf -> new ClientboundCorridorVisitPacket(
                    Math.max(0, Math.min(MAX_TICKS, buf.readVarInt()))));

    /**
     * Uses the same clamp as the decoder, so a built packet matches what the client will read
     * back: -5 becomes 0, 200000 becomes 144000.
     */
    public static ClientboundCorridorVisitPacket left(int remainingTicks) {
        return new ClientboundCorridorVisitPacket(Math.max(0, Math.min(MAX_TICKS, remainingTicks)));
    }

    public static ClientboundCorridorVisitPacket gone() {
        return new ClientboundCorridorVisitPacket(0);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundCorridorVisitPacket packet, IPayloadContext context) {
        // Only the client acts on this packet; bail before touching the
        // client-only hook on any other dist.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Deferred to the main thread, since payload handlers may run on the network thread.
        context.enqueueWork(() -> AWClientHooks.setCorridorVisit(packet.ticks));
    }
}
