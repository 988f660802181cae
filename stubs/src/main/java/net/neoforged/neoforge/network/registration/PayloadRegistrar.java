// Stand-in for NeoForge: registers a mod's payload types, their codecs, directions and handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private boolean optional;

    public PayloadRegistrar(String version) { this.version = version; }

    /**
     * Version and optional flag never reach host.Network, so neither affects registration here;
     * NeoForge uses both when negotiating payloads with the other side.
     */
    public PayloadRegistrar optional() {
        PayloadRegistrar r = new PayloadRegistrar(version);
        r.optional = true;
        return r;
    }

    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        host.Network.register(type, codec, handler, null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        host.Network.register(type, codec, null, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        host.Network.register(type, codec, handler, handler);
        return this;
    }
}
