/*
 * Carries a client's flight-lever action to the server and applies it to the flight lever block
 * entity at the given position. Clients build packets with the open, select and pull factories,
 * and the codec writes the position, the action and the anchor id. On the server, handle defers to
 * the main thread and checks the sender, that the position is loaded and that it holds a flight
 * lever. It then dispatches: OPEN replies with navigation data or a failure, SELECT passes the
 * anchor to the lever, and PULL makes the player grip it.
 */
package uk.co.quaronix.aerowarptics.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;

public record ServerboundFlightLeverPacket(
		BlockPos leverPos, Action action, UUID anchorId) implements CustomPacketPayload {

	/**
	 * Sent with writeEnum, so reordering these constants changes what each encoded value means to
	 * the receiving side.
	 */
	public enum Action { OPEN, SELECT, PULL }

	/** Sentinel for "no anchor", used by non-SELECT actions and written in place of a null id. */
	private static final UUID NIL = new UUID(0L, 0L);

	public static final CustomPacketPayload.Type<ServerboundFlightLeverPacket> TYPE =
			new CustomPacketPayload.Type<>(AeroWarptics.id("flight_lever"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundFlightLeverPacket> STREAM_CODEC =
			StreamCodec.of(ServerboundFlightLeverPacket::encode, ServerboundFlightLeverPacket::decode);

	public static ServerboundFlightLeverPacket open(BlockPos leverPos) {
		return new ServerboundFlightLeverPacket(leverPos, Action.OPEN, NIL);
	}

	/**
	 * anchorId may be null here; encode writes NIL in its place, so the server decodes NIL rather
	 * than null.
	 */
	public static ServerboundFlightLeverPacket select(BlockPos leverPos, UUID anchorId) {
		return new ServerboundFlightLeverPacket(leverPos, Action.SELECT, anchorId);
	}

	public static ServerboundFlightLeverPacket pull(BlockPos leverPos) {
		return new ServerboundFlightLeverPacket(leverPos, Action.PULL, NIL);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void encode(RegistryFriendlyByteBuf buf, ServerboundFlightLeverPacket pkt) {
		buf.writeBlockPos(pkt.leverPos);
		buf.writeEnum(pkt.action);
		// writeUUID needs a non-null value, so a null id is replaced before it is written.
		buf.writeUUID(pkt.anchorId == null ? NIL : pkt.anchorId);
	}

	private static ServerboundFlightLeverPacket decode(RegistryFriendlyByteBuf buf) {
		return new ServerboundFlightLeverPacket(buf.readBlockPos(), buf.readEnum(Action.class), buf.readUUID());
	}

	public static void handle(ServerboundFlightLeverPacket pkt, IPayloadContext ctx) {
		ctx.enqueueWork(() -> {
			// Runs on the server main thread through enqueueWork; the packet is dropped silently
			// unless the sender is a server player in a server level.
			if (!(ctx.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
			// Checking isLoaded first keeps a client-chosen position from reaching getBlockEntity
			// outside loaded chunks; a missing or different block entity also ends handling with
			// no reply.
			if (!level.isLoaded(pkt.leverPos)) return;
			if (!(level.getBlockEntity(pkt.leverPos) instanceof FlightLeverBlockEntity lever)) return;

			switch (pkt.action) {
				case OPEN -> {
					// No drive bound to the lever: report the failure instead of sending
					// navigation data.
					RiftDriveBlockEntity drive = lever.drive();
					if (drive == null) {
						AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(WarpFailure.NO_AIRSHIP));
						return;
					}
					AWNetwork.sendTo(player, ClientboundNavigationDataPacket.forLever(
							drive, player, pkt.leverPos, lever.destination()));
				}
				case SELECT -> {
					// Only failures produce a reply; a successful selection sends nothing back
					// from here.
					WarpFailure failure = lever.select(player, pkt.anchorId);
					if (failure.isFailure()) {
						AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(failure));
					}
				}
				// PULL ignores anchorId and hands the player to the lever's grip.
				case PULL -> lever.grip(player);
			}
		});
	}
}
