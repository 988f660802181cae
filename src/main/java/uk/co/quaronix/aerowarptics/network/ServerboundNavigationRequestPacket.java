/*
 * Answers a client's request for a rift drive's navigation data. The codec carries only the drive
 * position. handle runs on the main thread, resolves the drive for the player and checks access.
 * When an airship exists and access passes, it quotes every warp for the drive's tier and charge,
 * and it then sends one navigation data packet. A request whose drive cannot be resolved gets no
 * reply.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpQuote;
import uk.co.quaronix.aerowarptics.warp.WarpValidator;

/**
 * Client asks for the navigation data of a given rift drive. The server validates access,
 * computes the warp quotes and answers with a navigation data packet.
 */
public record ServerboundNavigationRequestPacket(BlockPos drivePos) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<ServerboundNavigationRequestPacket> TYPE =
			new CustomPacketPayload.Type<>(AeroWarptics.id("navigation_request"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundNavigationRequestPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, pkt) -> buf.writeBlockPos(pkt.drivePos),
					buf -> new ServerboundNavigationRequestPacket(buf.readBlockPos())
			);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerboundNavigationRequestPacket pkt, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			if (!(ctx.player() instanceof ServerPlayer player)) return;
			if (!(player.level() instanceof ServerLevel level)) return;

			// Resolution is delegated to AWNetwork together with the player; a null result drops
			// the request without any feedback.
			RiftDriveBlockEntity drive = AWNetwork.resolveDrive(player, pkt.drivePos);
			if (drive == null) return;

			var airship = drive.airship();
			// Skip the quote computation when there is no airship or access itself fails.
			WarpFailure access = WarpValidator.validatePlayer(player, drive);
			// Example: with an airship but a failing access check, quotes is empty and the failure
			// still goes out in the reply.
			var quotes = (airship != null && !access.isFailure())
					? WarpValidator.quoteAll(level, player, airship, drive.tier(), drive.charge())
					: List.<WarpQuote>of();
			// access is sent even when it fails, alongside an empty quote list, and airship may be
			// null at this point.
			AWNetwork.sendTo(player, ClientboundNavigationDataPacket.of(drive, airship, quotes, access));
		});
	}
}
