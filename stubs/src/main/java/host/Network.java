// Stand-in host: carries payloads between the server and the client of this one process, through their stream codecs.
package host;

import java.util.LinkedHashMap;
import java.util.Map;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Network {
    public static final int VIEW_DISTANCE = 10;
    private static final Map<ResourceLocation, Entry<?>> TYPES = new LinkedHashMap<>();
    private static MinecraftServer server;

    private Network() {
    }

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
    }

    public static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> client, IPayloadHandler<T> serverSide) {
        if (TYPES.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        TYPES.put(type.id(), new Entry<>(type, codec, client, serverSide));
    }

    public static Map<ResourceLocation, Entry<?>> types() { return TYPES; }
    public static void server(MinecraftServer s) { server = s; }
    public static MinecraftServer server() { return server; }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Entry<T> entry, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        entry.codec().encode(buf, (T) payload);
        T decoded = entry.codec().decode(buf);
        if (buf.readableBytes() != 0) throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Entry<T> entry(CustomPacketPayload payload) {
        Entry<T> e = (Entry<T>) TYPES.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        return e;
    }

    public static void toServer(CustomPacketPayload payload) {
        Entry<CustomPacketPayload> e = entry(payload);
        if (e.serverHandler() == null) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to the server");
        ServerPlayer player = Client.serverPlayer();
        e.serverHandler().handle(roundTrip(e, payload), context(player, PacketFlow.SERVERBOUND));
    }

    public static void toClient(ServerPlayer to, CustomPacketPayload payload) {
        Entry<CustomPacketPayload> e = entry(payload);
        if (e.clientHandler() == null) throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent to a client");
        if (Client.serverPlayer() != to) return;
        e.clientHandler().handle(roundTrip(e, payload), context(Client.player(), PacketFlow.CLIENTBOUND));
    }

    private static IPayloadContext context(Player player, PacketFlow flow) {
        return new IPayloadContext() {
            @Override public Player player() { return player; }
            @Override public PacketFlow flow() { return flow; }
        };
    }
}
