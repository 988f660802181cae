package uk.co.quaronix.aerowarptics.hold;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * The upkeep that keeps a ledger of held ships from rotting into a list of ships long gone:
 * once a second it takes lapsed holds off their ships and moves each level's wake, and (once
 * after the server starts, then periodically) takes AeroWarptics' own orphaned tickets off
 * ships nothing of ours holds any more.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class HoldUpkeep {
    // Upkeep runs once a second.
    private static final int INTERVAL = 20;
    // How often the orphan sweep revisits every level's ticket container, in ticks.
    private static final int ORPHAN_SWEEP_INTERVAL = INTERVAL * 60;
    // Whether the orphan sweep has run since the server started.
    private static boolean swept;

    private HoldUpkeep() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Sweep on the first upkeep tick of this server.
        swept = false;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Every level runs on the overworld's clock, so upkeep fires on the same tick in all of
        // them.
        if (now % INTERVAL != 0L) {
            return;
        }
        HoldLedger ledger = HoldLedger.get(server);
        // Lapsing runs before the sweep. A hold dropped here whose ship was unloaded leaves its
        // ticket behind, and a later sweep finds it as an orphan once the ship is loaded.
        lapse(server, ledger, now);
        // The sweep runs on the first upkeep tick after a start, then every 1200 ticks. The flag
        // is static, so only the start event re-arms it.
        if (!swept || now % ORPHAN_SWEEP_INTERVAL == 0L) {
            swept = true;
            // A Sable whose ticket API has changed must not stop the upkeep: it is reported
            // once, and the sweep stands down from then on.
            try {
                sweepOrphans(server, ledger);
            } catch (LinkageError incompatible) {
                Holds.incompatible("reading its tickets", incompatible);
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            keepAwake(level, ledger, now);
        }
    }

    /** Take every hold whose owner stopped renewing it off the ship it is on. */
    private static void lapse(MinecraftServer server, HoldLedger ledger, long now) {
        for (HoldLedger.ShipHold hold : ledger.holds()) {
            if (!HoldRules.lapsed(hold.leaseUntil(), now)) {
                continue;
            }
            boolean dropped = Holds.dropTicket(server, hold);
            // The ledger entry goes whether or not the ticket came off.
            ledger.removeHold(hold.key(), hold.ship());
            Trace.log(
                    "hold",
                    "{}'s {} hold on ship {} lapsed {}t ago - its owner stopped renewing it{}",
                    hold.key().owner(),
                    hold.key().purpose().id(),
                    hold.ship(),
                    now - hold.leaseUntil(),
                    dropped ? "; ticket taken off" : "; the ship is not loaded, so Sable has already let it go");
        }
    }

    // One pending removal: which ship the orphan is on, and which (owner, purpose) ticket it
    // is. Gathered per container, then removed once iteration is finished.
    private record Orphan(UUID ship, HoldKey key) {}

    /** Take AeroWarptics' own tickets off any loaded ship the ledger holds no hold for. */
    private static void sweepOrphans(MinecraftServer server, HoldLedger ledger) {
        // Without Sable's ticket access there is nothing that can be swept.
        if (!SableTickets.available() || Holds.shipHoldsUnavailable()) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            List<Orphan> orphans = new ArrayList<>();
            for (var entry : container.getAllTickets().entrySet()) {
                for (SubLevelLoadingTicket<?> ticket : entry.getValue().tickets()) {
                    // Only tickets of this mod's own type carrying a HoldKey are looked at. Every
                    // other ticket in the container is left alone.
                    if (SableTickets.type(ticket) != Holds.SHIP_TICKET
                            || !(SableTickets.key(ticket) instanceof HoldKey hold)) {
                        continue;
                    }
                    // An orphan is a ticket with no ledger hold under the same key and ship.
                    if (ledger.hold(hold, entry.getKey()) == null) {
                        orphans.add(new Orphan(entry.getKey(), hold));
                    }
                }
            }
            for (Orphan orphan : orphans) {
                // The removal needs the live sub-level. A ship no longer loaded is skipped here
                // and seen again on a later sweep.
                ServerSubLevel ship = Holds.present(level, orphan.ship());
                if (ship != null && container.removeForceLoadTicket(ship, Holds.SHIP_TICKET, orphan.key())) {
                    Trace.always(
                            "hold",
                            "took an orphaned {} ticket off ship {} in {} - {} held it, but no record of the hold survived",
                            orphan.key().purpose().id(),
                            orphan.ship(),
                            level.dimension().location(),
                            orphan.key().owner());
                }
            }
        }
    }

    /**
     * Make the level's airship wake follow the loaded ships held in it, as
     * {@link HoldRules#wakeChunk} chooses, and record the choice in the ledger. Nothing happens
     * when the choice is unchanged.
     */
    private static void keepAwake(ServerLevel level, HoldLedger ledger, long now) {
        List<Long> candidates = new ArrayList<>();
        boolean plottedInFlight = false;
        for (HoldLedger.ShipHold hold : ledger.holds()) {
            if (!hold.dimension().equals(level.dimension()) || HoldRules.lapsed(hold.leaseUntil(), now)) {
                continue;
            }
            ServerSubLevel ship = Holds.present(level, hold.ship());
            if (ship == null) {
                continue; // unloaded ships have no position to wake up for
            }
            var centre = ship.logicalPose().position();
            // Floor before shifting, so a ship centred at x = -0.5 counts as chunk -1.
            candidates.add(
                    ChunkPos.asLong((int) Math.floor(centre.x()) >> 4, (int) Math.floor(centre.z()) >> 4));
            // A single flight or plotted hold in the level pins the current wake, even after no
            // ship sits in that chunk.
            plottedInFlight |=
                    hold.key().purpose() == HoldPurpose.FLIGHT || hold.key().purpose() == HoldPurpose.PLOTTED;
        }
        Long current = ledger.wakeChunk(level.dimension());
        Long chosen = HoldRules.wakeChunk(current, candidates, plottedInFlight);
        if (Objects.equals(current, chosen)) {
            return;
        }
        // Chunk (0, 0) packs to 0, so an absent chunk is passed as a separate false flag rather
        // than as 0.
        AirshipResidency.wake(
                level,
                current == null ? 0L : current,
                current != null,
                chosen == null ? 0L : chosen,
                chosen != null);
        // Recorded only after the wake has moved, so the ledger names the chunk the wake points
        // at.
        ledger.setWakeChunk(level.dimension(), chosen);
    }
}
