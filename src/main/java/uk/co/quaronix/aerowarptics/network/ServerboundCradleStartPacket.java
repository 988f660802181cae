/*
 * Starts the collapse cradle at a position sent by the client, but only when the sending player
 * has that same cradle's menu open and still valid. The codec carries just the block position, and
 * handling waits for the server thread before touching the player or level.
 */
package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleMenu;

/**
 * Asks the server to start the collapse cradle at {@code cradlePos}.
 */
public record ServerboundCradleStartPacket(BlockPos cradlePos) implements CustomPacketPayload {
    public static final Type<ServerboundCradleStartPacket> TYPE =
            new Type<>(AeroWarptics.id("cradle_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundCradleStartPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, pkt) -> buf.writeBlockPos(pkt.cradlePos),
                    buf -> new ServerboundCradleStartPacket(buf.readBlockPos())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ServerboundCradleStartPacket packet, IPayloadContext context) {
        // Queued so the menu and level checks run on the main server thread rather than the
        // network thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.containerMenu instanceof CollapseCradleMenu menu)) return;
            // Only act for the cradle whose menu the player has open.
            if (!menu.pos().equals(packet.cradlePos) || !menu.stillValid(player)) return;
            // Looked up again because a matching open menu alone does not prove a cradle block
            // entity still stands there; if none does, the request is dropped.
            if (!(player.level().getBlockEntity(packet.cradlePos) instanceof CollapseCradleBlockEntity cradle)) {
                return;
            }
            cradle.start(player);
        });
    }
}
