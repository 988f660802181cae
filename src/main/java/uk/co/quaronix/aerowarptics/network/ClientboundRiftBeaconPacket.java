/*
 * Tells clients near a target block that a rift beacon appeared there. It carries the number of
 * ticks the beam lasts and the tier index of the drive that raised it. broadcast runs on the
 * server: it builds the packet from the configured beam duration and the drive's tier, then sends
 * it to everyone tracking the target block's centre. The codec writes position, ticks and tier in
 * that order and reads them back in that order. handle ignores the packet outside a client
 * distribution; otherwise it queues AWClientHooks.markSummon.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;

/**
 * Marks a rift beacon at a target for everyone tracking it, with the beam's duration and the drive's tier.
 */
public record ClientboundRiftBeaconPacket(BlockPos target, int ticks, int tier) implements CustomPacketPayload {
    public static final Type<ClientboundRiftBeaconPacket> TYPE =
            new Type<>(AeroWarptics.id("rift_beacon"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundRiftBeaconPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.target);
                // Ticks and tier travel as var-ints, so values under 128 take a single byte each.
                // The decoder reads them back unchanged.
                buf.writeVarInt(packet.ticks);
                buf.writeVarInt(packet.tier);
            },
            buf -> new ClientboundRiftBeaconPacket(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void broadcast(ServerLevel level, BlockPos target, RiftDriveBlockEntity drive) {
        // Tracking is judged from the block centre, so a target at (10, 64, -3) is sent to players
        // tracking (10.5, 64.5, -2.5).
        AWNetwork.sendToTracking(level, Vec3.atCenterOf(target),
                new ClientboundRiftBeaconPacket(target, AWConfig.BEACON_BEAM_TICKS.get(), drive.tier().index()));
    }

    public static void handle(ClientboundRiftBeaconPacket packet, IPayloadContext context) {
        // Returns early unless running on the physical client, so the client hook is reached only
        // there.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        context.enqueueWork(() -> AWClientHooks.markSummon(packet));
    }
}
