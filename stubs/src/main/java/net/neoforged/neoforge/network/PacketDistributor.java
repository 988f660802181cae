// Stand-in for NeoForge: sends payloads; each goes through its stream codec before its handler runs.
package net.neoforged.neoforge.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        host.Network.toServer(payload);
        for (CustomPacketPayload p : more) host.Network.toServer(p);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        host.Network.toClient(player, payload);
        for (CustomPacketPayload p : more) host.Network.toClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : host.Network.server().getPlayerList().getPlayers()) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer except, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players())
            if (p != except && p.distanceToSqr(x, y, z) <= radius * radius) sendToPlayer(p, payload, more);
    }

    /** Every player in the level is close enough to track every chunk (one view distance covers the example's world). */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players())
            if (p.chunkPosition().getChessboardDistance(chunk) <= host.Network.VIEW_DISTANCE) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        // Tracking is judged only by chunk distance against host.Network.VIEW_DISTANCE, not by the
        // server's entity tracker that NeoForge uses.
        if (entity.level() instanceof ServerLevel level)
            for (ServerPlayer p : level.players())
                if (p != entity && p.chunkPosition().getChessboardDistance(entity.chunkPosition()) <= host.Network.VIEW_DISTANCE) sendToPlayer(p, payload, more);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... more) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, more);
        sendToPlayersTrackingEntity(entity, payload, more);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, BlockPos pos, CustomPacketPayload payload) {
        sendToPlayersTrackingChunk(level, new ChunkPos(pos), payload);
    }
}
