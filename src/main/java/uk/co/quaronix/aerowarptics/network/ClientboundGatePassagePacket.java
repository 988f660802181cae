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
 * Warp Gate ride feedback for the client.
 *
 * <ul>
 *   <li>{@code ENTER} — the entity has entered the gate; {@code ticks} is the transit duration.</li>
 *   <li>{@code ARRIVE} — the entity has arrived at the destination.</li>
 * </ul>
 */
public record ClientboundGatePassagePacket(Phase phase, int entityId, int ticks) implements CustomPacketPayload {

    /** Longest duration accepted, both when building and when reading the packet. */
    public static final int MAX_TICKS = 1200;

    /**
     * Both sides must keep these constants in the same order, because the codec sends a Phase by
     * its ordinal.
     */
    public enum Phase {
        /** Entering the gate. */
        ENTER,
        /** Arriving at the destination. */
        ARRIVE
    }

    public static final Type<ClientboundGatePassagePacket> TYPE =
            new Type<>(AeroWarptics.id("gate_passage"));

    /**
     * The wire order is phase, entity id, then ticks, and the reader consumes the fields in that
     * same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundGatePassagePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeEnum(p.phase);
                        buf.writeVarInt(p.entityId);
                        buf.writeVarInt(p.ticks);
                    },
                    buf -> new ClientboundGatePassagePacket(
                            buf.readEnum(Phase.class),
                            buf.readVarInt(),
                            // Clamped to the accepted range.
                            Math.max(0, Math.min(MAX_TICKS, buf.readVarInt()))));

    /** Clamps {@code ticks} to the range 0 to {@link #MAX_TICKS}. */
    public static ClientboundGatePassagePacket enter(int entityId, int ticks) {
        // Out-of-range durations are pinned rather than rejected. For example, 5000 becomes 1200
        // and -3 becomes 0.
        return new ClientboundGatePassagePacket(Phase.ENTER, entityId, Math.max(0, Math.min(MAX_TICKS, ticks)));
    }

    /** Arrival carries no duration. */
    public static ClientboundGatePassagePacket arrive(int entityId) {
        // ARRIVE always carries 0 ticks, and the decoder's clamp leaves a 0 unchanged.
        return new ClientboundGatePassagePacket(Phase.ARRIVE, entityId, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ClientboundGatePassagePacket packet, IPayloadContext context) {
        // Client hooks only exist on the client.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The hook runs as queued work on the client's main thread, not on the network thread that
        // decoded the packet.
        context.enqueueWork(() -> AWClientHooks.gatePassage(packet));
    }
}
