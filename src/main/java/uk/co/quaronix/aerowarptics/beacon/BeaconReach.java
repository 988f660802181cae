package uk.co.quaronix.aerowarptics.beacon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.hold.HoldLedger;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundWarpFeedbackPacket;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;

/**
 * Lets a beacon summon wait for a bound ship that is not loaded.
 *
 * <p>The holds are asked to {@link Holds#reachShip reach for} the ship
 * where it was last noted. While waiting, the reach is renewed; once the
 * ship is present again and the beacon is ready, the beacon's own
 * {@link RiftBeaconItem#complete} runs. If the ship does not come back
 * within the configured timeout, the player is told it is out of reach.
 *
 * <p>Ticks against the overworld's clock.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class BeaconReach {
    /** How often the wait is checked. */
    private static final int POLL_INTERVAL = 5;

    /**
     * Waits keyed by player; a second begin for the same player replaces the first wait.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * started, deadline and renewAt are overworld game times, the same clock onServerTick reads,
     * whatever dimension level is.
     */
    private record Pending(ServerLevel level, RiftBeaconBinding binding, HoldLedger.ShipRecord ship, BlockPos target,
                           long started, long deadline, long renewAt) {
        Pending renewed(long now) {
            // Only renewAt moves, to 100 ticks after now; started and deadline are kept, so
            // renewing never stretches the timeout.
            return new Pending(this.level, this.binding, this.ship, this.target, this.started, this.deadline, now + Holds.REACH_RENEW_INTERVAL);
        }
    }

    private BeaconReach() {
    }

    /**
     * Begins a reach for the bound ship.
     *
     * @return whether a reach is under way
     */
    public static boolean begin(ServerLevel level, ServerPlayer player, RiftBeaconBinding binding, BlockPos target) {
        // With the option off nothing is recorded and the caller gets false.
        if (!AWConfig.BEACON_REACHES_SHIPS.get())
            return false;
        HoldLedger.ShipRecord ship = Holds.shipAt(level, binding.drivePos());
        if (ship == null) {
            Trace.log("beacon", "{} summon: the bound ship at {} is not loaded and was never noted anywhere",
                    Trace.who(player), Trace.pos(binding.drivePos()));
            return false;
        }
        // Only REACHING starts a wait; any other answer returns false with nothing recorded.
        Holds.Reach reach = Holds.reachShip(level, ship, "beacon of " + player.getGameProfile().getName(), false);
        if (reach != Holds.Reach.REACHING)
            return false;
        // Example: now 1000 and a timeout of 600 give a deadline of 1600 and the first renewal at
        // 1100.
        long now = level.getServer().overworld().getGameTime();
        PENDING.put(player.getUUID(), new Pending(level, binding, ship, target.immutable(), now,
                now + AWConfig.SUMMON_REACH_TIMEOUT_TICKS.get(), now + Holds.REACH_RENEW_INTERVAL));
        // A blank name on the noted ship falls back to the label the binding carries.
        String name = ship.name().isBlank() ? binding.shipLabel() : ship.name();
        player.displayClientMessage(AWLang.translate("beacon.reaching", RiftBeaconItem.shipName(name)).component(), true);
        Trace.log("beacon", "{} summon to {}: ship {} is not loaded; reaching for it where it was last seen",
                Trace.who(player), Trace.pos(target), ship.ship());
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty())
            return;
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Checked on every fifth tick only, so a return or a deadline may be noticed up to four
        // ticks late.
        if (now % POLL_INTERVAL != 0L)
            return;
        var entries = PENDING.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            Pending pending = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who left or changed dimension drops the wait silently, with no failure
            // packet.
            if (player == null || player.level() != pending.level()) {
                entries.remove();
                continue;
            }
            // The ship is back: fire the beacon's own summon.
            if (Holds.present(pending.level(), pending.ship().ship()) != null
                    && RiftBeaconItem.readyToSummon(pending.level(), pending.binding())) {
                // Removed before the summon runs, so each wait fires at most once.
                entries.remove();
                Trace.log("beacon", "{}: ship {} is back after {}t - summoning", Trace.who(player),
                        pending.ship().ship(), now - pending.started());
                RiftBeaconItem.complete(pending.level(), player, pending.binding(), pending.target());
                continue;
            }
            // Waited too long.
            if (now >= pending.deadline()) {
                entries.remove();
                Trace.log("beacon", "{}: ship {} did not come back within {}t of reaching for it",
                        Trace.who(player), pending.ship().ship(), AWConfig.SUMMON_REACH_TIMEOUT_TICKS.get());
                AWNetwork.sendTo(player, new ClientboundWarpFeedbackPacket(WarpFailure.SHIP_OUT_OF_REACH));
                continue;
            }
            // Renew the reach while it is still needed.
            if (now >= pending.renewAt()) {
                // The answer of the renewed reach is not checked; the wait goes on until the ship
                // is back or the deadline passes.
                Holds.reachShip(pending.level(), pending.ship(), "beacon of " + player.getGameProfile().getName(), false);
                entry.setValue(pending.renewed(now));
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static and outlives a server; clearing it drops levels and players of the
        // stopped one.
        PENDING.clear();
    }
}
