/*
 * Builds the Warp Network panel's state for one player and ships it to the client. The packet
 * holds a capped list of the networks the registry returns for that player, the id they asked
 * about, that network's full record when they may see it, and a notice. sendTo gathers these on
 * the server and sends through AWNetwork. Encode and decode share one layout: the option list,
 * then two presence flags each followed by its optional value, then the notice. On the client, the
 * handler passes the packet to the client hook on the main thread.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.warpnet.NetworkFilter;
import uk.co.quaronix.aerowarptics.warpnet.NetworkNotice;
import uk.co.quaronix.aerowarptics.warpnet.NetworkOption;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * Carries the Warp Network panel's server-side view to the client: the player's networks, the one currently being viewed, and the notice for the attempted action.
 */
public record ClientboundNetworkPanelPacket(
        List<NetworkOption> mine,
        @Nullable UUID asked,
        @Nullable WarpNetwork viewing,
        NetworkNotice notice
) implements CustomPacketPayload {

    public static final Type<ClientboundNetworkPanelPacket> TYPE =
            new Type<>(AeroWarptics.id("network_panel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundNetworkPanelPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundNetworkPanelPacket::encode, ClientboundNetworkPanelPacket::decode);

    /**
     * Sends the panel's server-side view; the player's network list is capped before it is written.
     */
    public static void sendTo(
            ServerPlayer player,
            WarpNetworkRegistry registry,
            @Nullable UUID asked,
            NetworkNotice notice
    ) {
        // Each network is reduced to an id and name option. The list then passes through
        // PacketLists.cap with NetworkFilter.BY_NAME before it is written, since the list codec
        // below rejects more than PacketLists.MAX entries.
        final List<NetworkOption> mine = PacketLists.cap(
                registry.networksOf(player.getUUID()).stream()
                        .map(wn -> new NetworkOption(wn.id(), wn.name()))
                        .toList(),
                NetworkFilter.BY_NAME);

        // Only members, or players with permission level 2, get the requested network's details.
        final WarpNetwork network = registry.byId(asked);
        // When byId finds no network, or the player is neither a member nor permission level 2,
        // viewing is null. The asked id is still sent back as given.
        final WarpNetwork viewing = network != null && (network.has(player.getUUID()) || player.hasPermissions(2))
                ? network
                : null;

        AWNetwork.sendTo(player, new ClientboundNetworkPanelPacket(mine, asked, viewing, notice));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(RegistryFriendlyByteBuf buf, ClientboundNetworkPanelPacket packet) {
        // The list codec is bounded to PacketLists.MAX entries, and decode builds the same bounded
        // codec, so both sides enforce one limit.
        NetworkOption.STREAM_CODEC.apply(ByteBufCodecs.list(PacketLists.MAX)).encode(buf, packet.mine);
        // Each optional value is preceded by a boolean presence flag, written even when the value
        // is absent. Decode reads the flag first and reads the value only when the flag is true.
        buf.writeBoolean(packet.asked != null);
        if (packet.asked != null) buf.writeUUID(packet.asked);
        buf.writeBoolean(packet.viewing != null);
        if (packet.viewing != null) WarpNetwork.STREAM_CODEC.encode(buf, packet.viewing);
        NetworkNotice.encode(buf, packet.notice);
    }

    private static ClientboundNetworkPanelPacket decode(RegistryFriendlyByteBuf buf) {
        // Arguments evaluate left to right, so each ternary reads its presence flag before its
        // value, in the same order encode wrote them.
        return new ClientboundNetworkPanelPacket(
                NetworkOption.STREAM_CODEC.apply(ByteBufCodecs.list(PacketLists.MAX)).decode(buf),
                buf.readBoolean() ? buf.readUUID() : null,
                buf.readBoolean() ? WarpNetwork.STREAM_CODEC.decode(buf) : null,
                NetworkNotice.decode(buf));
    }

    public static void handle(ClientboundNetworkPanelPacket packet, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> AWClientHooks.acceptNetworkPanel(packet));
    }

    @Override
    @Nullable
    public UUID asked() {
        return asked;
    }

    @Override
    @Nullable
    public WarpNetwork viewing() {
        return viewing;
    }
}
