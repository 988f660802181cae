package uk.co.quaronix.aerowarptics.flotilla;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Chat lines about joining, leaving and disbanding flotillas, sent to the ship owners concerned.
 */
public final class FleetNotices {
	private FleetNotices() {
	}

	/**
	 * A ship's name as shown in chat: its trimmed name, or the unnamed-ship text if it has none.
	 */
	public static Component shipName(@Nullable CouplerRecord record) {
		// A null record or a blank or whitespace-only name both fall back to the unnamed-ship
		// text.
		String held = record == null ? "" : record.shipName().trim();
		if (!held.isEmpty()) {
			return Component.literal(held);
		}
		return AWLang.translate("gui.rift_navigation.unnamed_ship").component();
	}

	/**
	 * An escort joined, or asked to join.
	 */
	static void joined(ServerLevel level, JoinResult result,
					   @Nullable CouplerRecord escort, @Nullable CouplerRecord flagship) {
		// If either record is missing, nobody is told.
		if (escort == null || flagship == null) {
			return;
		}
		if (result == JoinResult.JOINED) {
			// Both owners hear it, once if they are the same player.
			Component line = AWLang.translate("flotilla.notice.taken_station",
					shipName(escort), shipName(flagship)).style(ChatFormatting.AQUA).component();
			tell(level, flagship.owner(), line);
			// A null flagship owner is ignored by tell. The escort owner is checked so the same
			// player is not told twice.
			if (escort.owner() != null && !escort.owner().equals(flagship.owner())) {
				tell(level, escort.owner(), line);
			}
		} else if (result == JoinResult.REQUESTED) {
			// A request is only told to the flagship's owner.
			tell(level, flagship.owner(), AWLang.translate("flotilla.notice.requested",
					shipName(escort)).style(ChatFormatting.GOLD).component());
		}
	}

	/**
	 * The flagship refused the escort's request.
	 */
	static void refused(ServerLevel level, @Nullable CouplerRecord escort, @Nullable CouplerRecord flagship) {
		if (escort == null || flagship == null) {
			return;
		}
		tell(level, escort.owner(), AWLang.translate("flotilla.notice.refused",
				shipName(flagship)).style(ChatFormatting.GRAY).component());
	}

	/**
	 * An escort broke off: the flagship's owner is told.
	 */
	static void brokeOff(ServerLevel level, @Nullable CouplerRecord escort, @Nullable CouplerRecord flagship) {
		if (escort == null || flagship == null) {
			return;
		}
		tell(level, flagship.owner(), AWLang.translate("flotilla.notice.broke_off",
				shipName(escort)).style(ChatFormatting.GRAY).component());
	}

	/**
	 * A single escort was cast off: its owner is told.
	 */
	static void castOff(ServerLevel level, @Nullable CouplerRecord escort, @Nullable CouplerRecord flagship) {
		if (escort == null || flagship == null) {
			return;
		}
		tell(level, escort.owner(), AWLang.translate("flotilla.notice.cast_off",
				shipName(flagship), shipName(escort)).style(ChatFormatting.GRAY).component());
	}

	/**
	 * The flagship disbanded the fleet: the owner of every escort that was in it is told.
	 */
	static void released(ServerLevel level, java.util.List<UUID> escorts,
						 @Nullable CouplerRecord flagship) {
		// An empty list or a missing flagship record sends nothing.
		if (escorts.isEmpty() || flagship == null) {
			return;
		}
		FlotillaRegistry registry = FlotillaRegistry.get(level);
		for (UUID coupler : escorts) {
			CouplerRecord record = registry.coupler(coupler);
			// Escorts with no record left in the registry are skipped without a notice.
			if (record != null) {
				tell(level, record.owner(), AWLang.translate("flotilla.notice.disbanded",
						shipName(flagship), shipName(record)).style(ChatFormatting.GRAY).component());
			}
		}
	}

	/**
	 * An escort was left behind: only its owner is told.
	 */
	static void leftBehind(ServerLevel level, @Nullable CouplerRecord escort,
						   @Nullable CouplerRecord flagship) {
		if (escort == null || flagship == null) {
			return;
		}
		tell(level, escort.owner(), AWLang.translate("flotilla.notice.left_behind",
				shipName(flagship), shipName(escort)).style(ChatFormatting.RED).component());
	}

	private static void tell(ServerLevel level, @Nullable UUID player, Component line) {
		if (player == null) {
			return;
		}
		// Only online owners are told. Nothing is queued for offline players.
		ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
		if (online != null) {
			online.sendSystemMessage(line);
		}
	}
}
