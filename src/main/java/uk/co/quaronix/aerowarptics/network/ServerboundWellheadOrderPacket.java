package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;

/**
 * An order from the wellhead panel. The collar is named by position and re-resolved when
 * the order is handled; reach is checked there too. Every order is answered by showing the
 * panel again.
 */
@SuppressWarnings("null")
public record ServerboundWellheadOrderPacket(BlockPos collar, Order order)
		implements CustomPacketPayload {
	/** Orders the panel can give. */
	public enum Order {
		/** Asks for a fresh readout. */
		REFRESH,
		/** Scrams the collar. */
		SCRAM,
		/** Toggles the hatch. */
		HATCH
	}

	public static final CustomPacketPayload.Type<ServerboundWellheadOrderPacket> TYPE =
			new CustomPacketPayload.Type<>(AeroWarptics.id("wellhead_order"));

	/**
	 * The decoder reads position then order, matching the writer.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundWellheadOrderPacket> STREAM_CODEC =
			StreamCodec.of(
					(buf, packet) -> {
						buf.writeBlockPos(packet.collar);
						buf.writeEnum(packet.order);
					},
					buf -> new ServerboundWellheadOrderPacket(buf.readBlockPos(), buf.readEnum(Order.class)));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ServerboundWellheadOrderPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// The checks short-circuit in order. The chunk is checked as loaded before the block
			// entity is fetched, and reach is checked last because it needs the collar.
			if (!(context.player() instanceof ServerPlayer player)
					|| !player.level().isLoaded(packet.collar)
					|| !(player.level().getBlockEntity(packet.collar) instanceof RiftCollarBlockEntity collar)
					|| !collar.inReach(player)) {
				return;
			}

			switch (packet.order) {
				case SCRAM -> {
					// False when the scram came too late or there was no frame. The outcome is
					// logged either way.
					boolean obeyed = collar.scram();
					Trace.log("wellhead", "{} ordered a scram at {} from the panel: {}",
							Trace.who(player), Trace.pos(packet.collar), obeyed ? "obeyed" : "too late, or no frame");
				}
				// This is a toggle, so a repeated packet flips the hatch back.
				case HATCH -> collar.toggleHatch();
				case REFRESH -> {
					// no mutation - the showPanel below renews the readout
				}
			}

			// Runs after every order, including a scram that was not obeyed.
			collar.showPanel(player);
		});
	}
}
