package uk.co.quaronix.aerowarptics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotterSurveys;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Orders from the plotter panel. Every order carries the plot and firing settings; SET,
 * SURVEY and ENGAGE apply them before acting. Every order is answered with a panel refresh.
 *
 * @param pos    the plotter the orders are for (server-validated by {@code distanceToSqr})
 * @param action what was ordered
 * @param plot   the slider state, carried with every action
 * @param firing the firing settings, carried with every action
 */
@SuppressWarnings("null")
public record ServerboundPlotterPacket(BlockPos pos, Action action, Plot plot, Firing firing)
		implements CustomPacketPayload {
	/** What the operator said. */
	public enum Action {
		/** Opens the panel. */
		OPEN,
		/** Re-sends the state without changes. */
		REFRESH,
		/** Sets the plot and firing without acting on them. */
		SET,
		/** Sets the plot and requests a survey of its target. */
		SURVEY,
		/** Sets the plot and engages. */
		ENGAGE,
		/** Stands the plotter down. */
		STAND_DOWN
	}

	public static final CustomPacketPayload.Type<ServerboundPlotterPacket> TYPE =
			new CustomPacketPayload.Type<>(AeroWarptics.id("plotter"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundPlotterPacket> STREAM_CODEC =
			StreamCodec.of(ServerboundPlotterPacket::encode, ServerboundPlotterPacket::decode);

	/** The request that opens the panel. */
	public static ServerboundPlotterPacket open(BlockPos pos) {
		// OPEN and REFRESH carry placeholder plot and firing values. The handler never applies
		// them for these actions.
		return new ServerboundPlotterPacket(pos, Action.OPEN, Plot.NONE, Firing.DEFAULT);
	}

	/** Asks for the current state without changes. */
	public static ServerboundPlotterPacket refresh(BlockPos pos) {
		return new ServerboundPlotterPacket(pos, Action.REFRESH, Plot.NONE, Firing.DEFAULT);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void encode(RegistryFriendlyByteBuf buf, ServerboundPlotterPacket packet) {
		buf.writeBlockPos(packet.pos);
		buf.writeEnum(packet.action);
		// Field order must match decode: position, action, plot, firing.
		Plot.STREAM_CODEC.encode(buf, packet.plot);
		Firing.STREAM_CODEC.encode(buf, packet.firing);
	}

	private static ServerboundPlotterPacket decode(RegistryFriendlyByteBuf buf) {
		return new ServerboundPlotterPacket(buf.readBlockPos(), buf.readEnum(Action.class),
				Plot.STREAM_CODEC.decode(buf), Firing.STREAM_CODEC.decode(buf));
	}

	public static void handle(ServerboundPlotterPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)
					|| !(player.level() instanceof ServerLevel level)) {
				return;
			}

			// Returns null when the chunk is unloaded, the block is not a plotter, or the player
			// is out of reach. Each of these ends the order silently.
			RiftPlotterBlockEntity plotter = resolve(player, level, packet.pos);
			if (plotter == null) {
				return;
			}

			switch (packet.action) {
				case SET -> {
					plotter.setPlot(packet.plot);
					plotter.setFiring(packet.firing);
				}
				case SURVEY -> {
					plotter.setPlot(packet.plot);
					plotter.setFiring(packet.firing);
					// The survey uses the plot as the plotter holds it after setPlot, not the
					// packet's copy.
					Plot surveyed = plotter.plot();
					PlotterSurveys.request(player, level, plotter.getBlockPos(),
							surveyed.targetX(), surveyed.targetZ());
				}
				case ENGAGE -> {
					plotter.setPlot(packet.plot);
					plotter.setFiring(packet.firing);
					// Settings are applied before engaging, so engage acts on what the panel
					// showed.
					plotter.engage(player);
				}
				// Standing down ignores the carried plot and firing.
				case STAND_DOWN -> plotter.standDown(player);
				default -> {
					// OPEN and REFRESH change nothing
				}
			}

			// Every accepted order is answered. The flag is true only for OPEN.
			AWNetwork.sendTo(player, ClientboundPlotterPanelPacket.of(plotter, packet.action == Action.OPEN));
		});
	}

	/**
	 * The plotter at {@code pos}, if its chunk is loaded and it is within reach of the
	 * player; {@code null} otherwise.
	 */
	@Nullable
	private static RiftPlotterBlockEntity resolve(ServerPlayer player, ServerLevel level, BlockPos pos) {
		// isLoaded is checked first, so a client-named position cannot make the server fetch a
		// block entity from an unloaded chunk.
		if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof RiftPlotterBlockEntity plotter)) {
			return null;
		}

		// Four blocks of slack over the configured distance. For example, a setting of 8 gives a
		// reach of 12, compared as 144 squared.
		double reach = AWConfig.MAX_INTERACTION_DISTANCE.get() + 4.0;
		// Distance is taken to the point 1.5 above the block's base, centred. Comparing squares
		// avoids a square root.
		if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5) > reach * reach) {
			Trace.changed("plotter-reach:" + player.getUUID(), "plotter",
					"{} sent an order to the plotter at {} from out of reach - ignored",
					Trace.who(player), Trace.pos(pos));
			return null;
		}

		return plotter;
	}
}
