package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the mod's payloads and sends them.
 */
public final class AWNetwork {
    private AWNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(ClientboundCradlePanelPacket.TYPE, ClientboundCradlePanelPacket.STREAM_CODEC, ClientboundCradlePanelPacket::handle);
        registrar.playToClient(ClientboundCorridorVisitPacket.TYPE, ClientboundCorridorVisitPacket.STREAM_CODEC, ClientboundCorridorVisitPacket::handle);
        registrar.playToClient(ClientboundGatePassagePacket.TYPE, ClientboundGatePassagePacket.STREAM_CODEC, ClientboundGatePassagePacket::handle);
        registrar.playToClient(ClientboundSettlePacket.TYPE, ClientboundSettlePacket.STREAM_CODEC, ClientboundSettlePacket::handle);
    }

    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** To every player tracking the chunk at {@code at}. */
    public static void sendToTracking(ServerLevel level, Vec3 at, CustomPacketPayload payload) {
        sendToTracking(level, at, List.of(), payload);
    }

    /** To every player tracking the chunk at {@code at}, and to {@code also} wherever they are. */
    public static void sendToTracking(ServerLevel level, Vec3 at, List<ServerPlayer> also, CustomPacketPayload payload) {
        List<ServerPlayer> to = new ArrayList<>(also);
        ChunkPos chunk = new ChunkPos((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        level.getChunkSource().chunkMap.getPlayers(chunk, false).forEach(player -> {
            if (!to.contains(player)) to.add(player);
        });
        for (ServerPlayer player : to) sendTo(player, payload);
    }
}
