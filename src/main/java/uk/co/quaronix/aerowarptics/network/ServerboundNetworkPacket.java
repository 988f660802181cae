package uk.co.quaronix.aerowarptics.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warpnet.NetworkNotice;
import uk.co.quaronix.aerowarptics.warpnet.NetworkOrders;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworks;

/**
 * Order from the warp-network panel - rename, add or remove members, leave or disband.
 * {@code network} names the network the panel is about; a nil UUID there means none.
 * {@code target} names who a membership order lands on, {@code text} is a fresh network
 * name or a player name, depending on the order. Every order is answered with a panel
 * refresh carrying the {@linkplain NetworkNotice outcome}.
 *
 * @param action  what to do
 * @param network the network the panel talks about, nil for none
 * @param target  the player the order lands on, nil when it does not name one
 * @param text    the new name, or the name of a player to take in
 */
@SuppressWarnings("null")
public record ServerboundNetworkPacket(Action action, UUID network, UUID target, String text)
		implements CustomPacketPayload {
	/** The network orders. */
	public enum Action {
		/** Changes nothing; answered with the panel. */
		LIST,
		/** New name, {@link #text}. */
		RENAME,
		/** Take in the online player named {@link #text}. */
		ADD,
		/** Strike {@link #target} off the roster. */
		REMOVE,
		/** Walk away yourself. */
		LEAVE,
		/** Strike the whole network down. */
		DISBAND
	}

	/**
	 * Stands for "no network" or "no target" on the wire, because writeUUID cannot carry null.
	 * handle turns it back into null for the network.
	 */
	private static final UUID NIL = new UUID(0L, 0L);
	/**
	 * Used both to cut the text when encoding and to cap it when decoding, so the two sides must
	 * stay equal.
	 */
	private static final int TEXT_LENGTH = 32;

	public static final CustomPacketPayload.Type<ServerboundNetworkPacket> TYPE =
			new CustomPacketPayload.Type<>(AeroWarptics.id("network"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundNetworkPacket> STREAM_CODEC =
			StreamCodec.of(ServerboundNetworkPacket::encode, ServerboundNetworkPacket::decode);

	/** Asks for the panel without changing anything. */
	public static ServerboundNetworkPacket list(@Nullable UUID network) {
		// The panel may have no network open. A null here becomes NIL, and handle then answers
		// with a plain panel.
		return new ServerboundNetworkPacket(Action.LIST, network == null ? NIL : network, NIL, "");
	}

	public static ServerboundNetworkPacket rename(UUID network, String name) {
		return new ServerboundNetworkPacket(Action.RENAME, network, NIL, name);
	}

	public static ServerboundNetworkPacket add(UUID network, String playerName) {
		return new ServerboundNetworkPacket(Action.ADD, network, NIL, playerName);
	}

	public static ServerboundNetworkPacket remove(UUID network, UUID member) {
		return new ServerboundNetworkPacket(Action.REMOVE, network, member, "");
	}

	public static ServerboundNetworkPacket leave(UUID network) {
		return new ServerboundNetworkPacket(Action.LEAVE, network, NIL, "");
	}

	public static ServerboundNetworkPacket disband(UUID network) {
		return new ServerboundNetworkPacket(Action.DISBAND, network, NIL, "");
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	private static void encode(RegistryFriendlyByteBuf buf, ServerboundNetworkPacket packet) {
		buf.writeEnum(packet.action);
		buf.writeUUID(packet.network == null ? NIL : packet.network);
		buf.writeUUID(packet.target == null ? NIL : packet.target);
		String text = packet.text == null ? "" : packet.text;
		// Cuts the text to 32 characters first, because writeUtf refuses a longer string. An
		// over-long name is shortened rather than failing the send.
		buf.writeUtf(text.length() > TEXT_LENGTH ? text.substring(0, TEXT_LENGTH) : text, TEXT_LENGTH);
	}

	private static ServerboundNetworkPacket decode(RegistryFriendlyByteBuf buf) {
		// Reads in exactly the order encode writes: action, network, target, text.
		return new ServerboundNetworkPacket(
				buf.readEnum(Action.class), buf.readUUID(), buf.readUUID(), buf.readUtf(TEXT_LENGTH));
	}

	public static void handle(ServerboundNetworkPacket packet, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Only a server-side player with a live server can be served. Anything else gets no
			// answer at all.
			if (!(context.player() instanceof ServerPlayer player) || player.getServer() == null) {
				return;
			}
			MinecraftServer server = player.getServer();
			WarpNetworkRegistry registry = WarpNetworkRegistry.get(server);
			UUID network = NIL.equals(packet.network) ? null : packet.network;
			NetworkNotice notice = NetworkNotice.NONE;
			// With no network, or on LIST, nothing is carried out. The panel is still sent, with
			// the NONE notice.
			if (network != null && packet.action != Action.LIST) {
				notice = carryOut(packet, server, registry, player, network);
			}
			ClientboundNetworkPanelPacket.sendTo(player, registry, network, notice);
		});
	}

	/** Runs one order through the {@link NetworkOrders} core and returns the outcome. */
	private static NetworkNotice carryOut(ServerboundNetworkPacket packet, MinecraftServer server,
			WarpNetworkRegistry registry, ServerPlayer player, UUID network) {
		UUID actor = player.getUUID();
		// Permission level 2 lets the core treat the actor as an operator.
		boolean operator = player.hasPermissions(2);
		switch (packet.action) {
			case RENAME -> {
				NetworkNotice notice = NetworkOrders.rename(registry, network, actor, operator, packet.text);
				// The live side effect runs only when the core accepted the order. A refusal
				// leaves the world untouched.
				if (!notice.refused()) {
					WarpNetworks.renamed(server, network);
				}
				return notice;
			}
			case ADD -> {
				// Surrounding spaces are dropped. An empty name never reaches the player lookup.
				String name = packet.text == null ? "" : packet.text.trim();
				ServerPlayer added = name.isEmpty() ? null : server.getPlayerList().getPlayerByName(name);
				if (added == null) {
					// Only a player who is online can be added.
					Trace.log("network", "{} may not add \"{}\" to {}: nobody of that name is online",
							Trace.who(player), name, network);
					return NetworkNotice.refusal("network.notice.no_player", name);
				}
				// The profile name is passed, not the typed text, so the roster holds the name as
				// the profile spells it.
				return NetworkOrders.add(registry, network, actor, operator, added.getUUID(),
						added.getGameProfile().getName(), WarpNetworks.caps());
			}
			case REMOVE -> {
				NetworkNotice notice = NetworkOrders.remove(registry, network, actor, operator, packet.target);
				if (!notice.refused()) {
					WarpNetworks.detach(server, network, packet.target);
				}
				return notice;
			}
			case LEAVE -> {
				NetworkNotice notice = NetworkOrders.leave(registry, network, actor);
				if (!notice.refused()) {
					WarpNetworks.detach(server, network, actor);
				}
				return notice;
			}
			case DISBAND -> {
				NetworkNotice notice = NetworkOrders.disband(registry, network, actor, operator);
				if (!notice.refused()) {
					// Called with no single member, unlike REMOVE and LEAVE.
					WarpNetworks.detach(server, network, null);
				}
				return notice;
			}
			// Covers LIST, which handle already filters out before calling here.
			default -> {
				return NetworkNotice.NONE;
			}
		}
	}
}
