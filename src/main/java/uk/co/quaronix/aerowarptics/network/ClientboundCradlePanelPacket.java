/*
 * Sends a CradlePanel snapshot from the server to the client and rebuilds it there. encode writes
 * the panel's scalar figures, then a length-prefixed list of offerings, then the result stack, the
 * last failure and the last outcome. decode reads them back in the same order into a new
 * CradlePanel. handle passes only the unwrapped panel on to AWClientHooks, on the client's main
 * thread.
 */
package uk.co.quaronix.aerowarptics.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.AWClientHooks;
import uk.co.quaronix.aerowarptics.collapse.CradlePanel;

/**
 * Carries the cradle panel's state to the client.
 */
public record ClientboundCradlePanelPacket(CradlePanel panel) implements CustomPacketPayload {

    public static final Type<ClientboundCradlePanelPacket> TYPE = new Type<>(AeroWarptics.id("cradle_panel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCradlePanelPacket> STREAM_CODEC =
            StreamCodec.of((buf, packet) -> encode(buf, packet), ClientboundCradlePanelPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order and types here are the wire format and must match decode exactly. Offerings are
     * written without a cap, so the panel must hold at most eight of them, or the client's decode
     * throws.
     */
    private static void encode(RegistryFriendlyByteBuf buf, ClientboundCradlePanelPacket packet) {
        CradlePanel panel = packet.panel;
        buf.writeBlockPos(panel.pos());
        buf.writeVarInt(panel.mode());
        buf.writeVarInt(panel.next());
        buf.writeVarInt(panel.failure());
        buf.writeFloat(panel.progress());
        buf.writeFloat(panel.instability());
        buf.writeFloat(panel.heading());
        buf.writeBoolean(panel.held());
        buf.writeVarInt(panel.essence());
        buf.writeVarInt(panel.capacity());
        buf.writeVarInt(panel.essenceNeeded());
        buf.writeFloat(panel.speed());
        buf.writeFloat(panel.minimumSpeed());
        buf.writeFloat(panel.optimalSpeed());
        buf.writeVarInt(panel.stabilisers());
        buf.writeFloat(panel.leanX());
        buf.writeFloat(panel.leanZ());
        buf.writeFloat(panel.settleBelow());
        buf.writeFloat(panel.spitAbove());
        buf.writeVarInt(panel.offerings().size());
        for (CradlePanel.Offering offering : panel.offerings()) {
            // OPTIONAL_STREAM_CODEC also carries empty stacks, so an empty offering or an empty
            // result round-trips.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, offering.stack());
            // x and z each go as a single byte and are read back signed, so only values from -128
            // to 127 survive unchanged; an x of 200 would read back as -56.
            buf.writeByte(offering.x());
            buf.writeByte(offering.z());
        }
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, panel.result());
        buf.writeVarInt(panel.lastFailure());
        // lastOutcome must fit the 16-character limit given to writeUtf here, and decode reads it
        // back with the same limit.
        buf.writeUtf(panel.lastOutcome(), 16);
    }

    private static ClientboundCradlePanelPacket decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int mode = buf.readVarInt();
        int next = buf.readVarInt();
        int failure = buf.readVarInt();
        float progress = buf.readFloat();
        float instability = buf.readFloat();
        float heading = buf.readFloat();
        boolean held = buf.readBoolean();
        int essence = buf.readVarInt();
        int capacity = buf.readVarInt();
        int needed = buf.readVarInt();
        float speed = buf.readFloat();
        float minimum = buf.readFloat();
        float optimal = buf.readFloat();
        int stabilisers = buf.readVarInt();
        float leanX = buf.readFloat();
        float leanZ = buf.readFloat();
        float settle = buf.readFloat();
        float spit = buf.readFloat();
        int count = buf.readVarInt();
        // A negative count or more than eight offerings is rejected as a DecoderException before
        // the list is sized.
        if (count < 0 || count > 8) {
            throw new DecoderException("a cradle panel with " + count + " offerings");
        }
        List<CradlePanel.Offering> offerings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the stack is read first, then x, then z,
            // matching encode.
            offerings.add(new CradlePanel.Offering(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readByte(), buf.readByte()));
        }
        ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
        int lastFailure = buf.readVarInt();
        String lastOutcome = buf.readUtf(16);
        return new ClientboundCradlePanelPacket(new CradlePanel(pos, mode, next, failure, progress, instability,
                heading, held, essence, capacity, needed, speed, minimum, optimal, stabilisers, leanX, leanZ,
                settle, spit, offerings, result, lastFailure, lastOutcome));
    }

    public static void handle(ClientboundCradlePanelPacket packet, IPayloadContext ctx) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        // Only the panel record is passed on; the packet wrapper goes no further than this
        // handler.
        ctx.enqueueWork(() -> AWClientHooks.acceptCradlePanel(packet.panel()));
    }
}
