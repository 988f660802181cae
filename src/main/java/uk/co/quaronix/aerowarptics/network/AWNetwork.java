/*
 * Registers every custom payload under protocol version "1", each with its type, stream codec and
 * handler, and provides the sending helpers the packet code uses. Payloads the server sends are
 * registered with playToClient and those clients send with playToServer. A payload has to be
 * registered here before either side can send it. resolveDrive turns a position a client names
 * into a drive without loading chunks. sendToTracking reaches every player watching a chunk, plus
 * an explicit list of players, sending to each player at most once.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.drive.DriveAssembly;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;

/**
 * Registers the mod's payloads and sends them.
 */
public final class AWNetwork {
    private AWNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server compare this version string when connecting, and a mismatch makes
        // NeoForge refuse the connection, so it should change whenever a payload's wire form does.
        PayloadRegistrar registrar = event.registrar("1");
        // Each type must appear once, in the direction it travels: NeoForge rejects a duplicate
        // registration, and a payload arriving in a direction it was not registered for is not
        // accepted.
        registrar.playToClient(ClientboundCradlePanelPacket.TYPE, ClientboundCradlePanelPacket.STREAM_CODEC, ClientboundCradlePanelPacket::handle);
        registrar.playToClient(ClientboundCorridorVisitPacket.TYPE, ClientboundCorridorVisitPacket.STREAM_CODEC, ClientboundCorridorVisitPacket::handle);
        registrar.playToClient(ClientboundGatePassagePacket.TYPE, ClientboundGatePassagePacket.STREAM_CODEC, ClientboundGatePassagePacket::handle);
        registrar.playToClient(ClientboundSettlePacket.TYPE, ClientboundSettlePacket.STREAM_CODEC, ClientboundSettlePacket::handle);
        registrar.playToClient(ClientboundNavigationDataPacket.TYPE, ClientboundNavigationDataPacket.STREAM_CODEC, ClientboundNavigationDataPacket::handle);
        registrar.playToClient(ClientboundWarpFeedbackPacket.TYPE, ClientboundWarpFeedbackPacket.STREAM_CODEC, ClientboundWarpFeedbackPacket::handle);
        registrar.playToClient(ClientboundRiftStormPacket.TYPE, ClientboundRiftStormPacket.STREAM_CODEC, ClientboundRiftStormPacket::handle);
        registrar.playToClient(ClientboundRiftBeaconPacket.TYPE, ClientboundRiftBeaconPacket.STREAM_CODEC, ClientboundRiftBeaconPacket::handle);
        registrar.playToServer(ServerboundCradleStartPacket.TYPE, ServerboundCradleStartPacket.STREAM_CODEC, ServerboundCradleStartPacket::handle);
        registrar.playToServer(ServerboundNavigationRequestPacket.TYPE, ServerboundNavigationRequestPacket.STREAM_CODEC, ServerboundNavigationRequestPacket::handle);
        registrar.playToServer(ServerboundFlightLeverPacket.TYPE, ServerboundFlightLeverPacket.STREAM_CODEC, ServerboundFlightLeverPacket::handle);
        registrar.playToClient(ClientboundCouplerPanelPacket.TYPE, ClientboundCouplerPanelPacket.STREAM_CODEC, ClientboundCouplerPanelPacket::handle);
        registrar.playToClient(ClientboundMusterPacket.TYPE, ClientboundMusterPacket.STREAM_CODEC, ClientboundMusterPacket::handle);
        registrar.playToClient(ClientboundFlotillaCuePacket.TYPE, ClientboundFlotillaCuePacket.STREAM_CODEC, ClientboundFlotillaCuePacket::handle);
        registrar.playToClient(ClientboundSupercruisePacket.TYPE, ClientboundSupercruisePacket.STREAM_CODEC, ClientboundSupercruisePacket::handle);
        registrar.playToServer(ServerboundCouplerPacket.TYPE, ServerboundCouplerPacket.STREAM_CODEC, ServerboundCouplerPacket::handle);
        registrar.playToServer(ServerboundBerthPacket.TYPE, ServerboundBerthPacket.STREAM_CODEC, ServerboundBerthPacket::handle);
        registrar.playToClient(ClientboundWellheadPanelPacket.TYPE, ClientboundWellheadPanelPacket.STREAM_CODEC, ClientboundWellheadPanelPacket::handle);
        registrar.playToServer(ServerboundWellheadOrderPacket.TYPE, ServerboundWellheadOrderPacket.STREAM_CODEC, ServerboundWellheadOrderPacket::handle);
        registrar.playToClient(ClientboundMeltdownCuePacket.TYPE, ClientboundMeltdownCuePacket.STREAM_CODEC, ClientboundMeltdownCuePacket::handle);
        registrar.playToClient(ClientboundScarZonePacket.TYPE, ClientboundScarZonePacket.STREAM_CODEC, ClientboundScarZonePacket::handle);
        registrar.playToClient(ClientboundSundererCuePacket.TYPE, ClientboundSundererCuePacket.STREAM_CODEC, ClientboundSundererCuePacket::handle);
        registrar.playToClient(ClientboundWardCuePacket.TYPE, ClientboundWardCuePacket.STREAM_CODEC, ClientboundWardCuePacket::handle);
        registrar.playToServer(ServerboundConfigureWardPacket.TYPE, ServerboundConfigureWardPacket.STREAM_CODEC, ServerboundConfigureWardPacket::handle);
        registrar.playToClient(ClientboundNetworkPanelPacket.TYPE, ClientboundNetworkPanelPacket.STREAM_CODEC, ClientboundNetworkPanelPacket::handle);
        registrar.playToServer(ServerboundNetworkPacket.TYPE, ServerboundNetworkPacket.STREAM_CODEC, ServerboundNetworkPacket::handle);
        registrar.playToClient(ClientboundPlotterPanelPacket.TYPE, ClientboundPlotterPanelPacket.STREAM_CODEC, ClientboundPlotterPanelPacket::handle);
        registrar.playToClient(ClientboundPlotterSurveyPacket.TYPE, ClientboundPlotterSurveyPacket.STREAM_CODEC, ClientboundPlotterSurveyPacket::handle);
        registrar.playToClient(ClientboundWarpEffectPacket.TYPE, ClientboundWarpEffectPacket.STREAM_CODEC, ClientboundWarpEffectPacket::handle);
        registrar.playToServer(ServerboundPlotterPacket.TYPE, ServerboundPlotterPacket.STREAM_CODEC, ServerboundPlotterPacket::handle);
        registrar.playToClient(ClientboundAstrolabeChartPacket.TYPE, ClientboundAstrolabeChartPacket.STREAM_CODEC, ClientboundAstrolabeChartPacket::handle);
        // The preview is a nested record with its own type id, so it needs its own registration
        // alongside the chart.
        registrar.playToClient(ClientboundAstrolabeChartPacket.Preview.TYPE, ClientboundAstrolabeChartPacket.Preview.STREAM_CODEC, ClientboundAstrolabeChartPacket.Preview::handle);
        registrar.playToServer(ServerboundAstrolabePacket.TYPE, ServerboundAstrolabePacket.STREAM_CODEC, ServerboundAstrolabePacket::handle);
        registrar.playToClient(ClientboundTracePacket.TYPE, ClientboundTracePacket.STREAM_CODEC, ClientboundTracePacket::handle);
    }

    /** The drive at or behind {@code pos} (a drive or one of its extenders) in the player's level, if loaded. */
    @Nullable
    public static RiftDriveBlockEntity resolveDrive(ServerPlayer player, BlockPos pos) {
        // The isLoaded check comes first so that a position named by a client never causes a chunk
        // load. An unloaded position gives null; otherwise the result is whatever
        // DriveAssembly.driveAt finds there.
        ServerLevel level = player.serverLevel();
        return level.isLoaded(pos) ? DriveAssembly.driveAt(level, pos) : null;
    }

    public static void sendTo(ServerPlayer player, CustomPacketPayload payload) {
        // Every send in this class goes through here, one player at a time.
        PacketDistributor.sendToPlayer(player, payload);
    }

    /** To every player tracking the chunk at {@code at}. */
    public static void sendToTracking(ServerLevel level, Vec3 at, CustomPacketPayload payload) {
        // An empty extra list means only the players tracking the chunk receive the payload.
        sendToTracking(level, at, List.of(), payload);
    }

    /** To every player tracking the chunk at {@code at}, and to {@code also} wherever they are. */
    public static void sendToTracking(ServerLevel level, Vec3 at, List<ServerPlayer> also, CustomPacketPayload payload) {
        // Copying also into a new list leaves the caller's list untouched, which matters when it
        // is immutable, as List.of() is in the overload above.
        List<ServerPlayer> to = new ArrayList<>(also);
        // Flooring before the shift puts negative coordinates in the right chunk. For x = -0.5,
        // the floor is -1 and -1 >> 4 is -1, whereas a plain int cast would give 0 and so chunk 0.
        ChunkPos chunk = new ChunkPos((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
        // The false flag asks for all players tracking the chunk, not only those at the edge of
        // their view distance.
        level.getChunkSource().chunkMap.getPlayers(chunk, false).forEach(player -> {
            // The contains check keeps a player who is both in also and tracking the chunk from
            // receiving the payload twice; players from also keep their place at the front.
            if (!to.contains(player)) to.add(player);
        });
        for (ServerPlayer player : to) sendTo(player, payload);
    }
}
