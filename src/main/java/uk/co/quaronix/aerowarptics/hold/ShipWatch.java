package uk.co.quaronix.aerowarptics.hold;

import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Keeps the hold ledger's ship records up to date as ships load, unload and are removed in a level.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class ShipWatch implements SubLevelObserver {
    private final ServerLevel level;

    /**
     * Instances are made only in onContainerReady, one per server level's container.
     */
    private ShipWatch(ServerLevel level) {
        this.level = level;
    }

    /** Watch the sub-level container of every server level. */
    @SubscribeEvent
    public static void onContainerReady(ForgeSableSubLevelContainerReadyEvent event) {
        // Containers of non-server levels are not watched.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            event.getContainer().addObserver(new ShipWatch(serverLevel));
        }
    }

    /** A ship the ledger already knows has loaded; refresh its record. */
    @Override
    public void onSubLevelAdded(SubLevel subLevel) {
        HoldLedger ledger = ledger();
        HoldLedger.ShipRecord known;
        // Only ships the ledger already has a record of are refreshed. An unknown ship is never
        // added here.
        if (ledger != null && subLevel instanceof ServerSubLevel ship && (known = ledger.ship(ship.getUniqueId())) != null) {
            ledger.noteShip(Holds.record(ship, known, now()));
        }
    }

    /**
     * Only REMOVED forgets the ship in this level; any other reason just refreshes the known ship's record
     * with where it last was.
     */
    @Override
    public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
        HoldLedger ledger = ledger();
        if (ledger == null || !(subLevel instanceof ServerSubLevel ship)) {
            return;
        }
        HoldLedger.ShipRecord known = ledger.ship(ship.getUniqueId());
        // Unloading keeps the ship's record but updates it with its last bounds and time.
        if (reason != SubLevelRemovalReason.REMOVED) {
            if (known != null) {
                HoldLedger.ShipRecord last = Holds.record(ship, known, now());
                ledger.noteShip(last);
                Trace.log("hold", "ship {} ('{}') unloaded in {}, last over ({}, {}) to ({}, {})",
                        ship.getUniqueId(), last.name(), level.dimension().location(),
                        Math.round(last.minX()), Math.round(last.minZ()),
                        Math.round(last.maxX()), Math.round(last.maxZ()));
            }
            return;
        }
        // If the ledger neither knows the ship nor has holds on it, there is nothing to forget.
        if (known == null && ledger.holdsOn(ship.getUniqueId()).isEmpty()) {
            return;
        }
        // This forgets the ship only for this level's dimension.
        ledger.forgetShipIn(ship.getUniqueId(), level.dimension());

        // A known record that points at another dimension means the ship has moved on rather than
        // gone, so the log reports it as kept.
        boolean movedOn = known != null && !known.dimension().equals(level.dimension());
        Trace.log("hold", "ship {} ('{}') removed from {} - {}", ship.getUniqueId(),
                known == null ? "" : known.name(), level.dimension().location(),
                movedOn ? "kept, now in " + known.dimension().location() : "forgotten");
    }

    /** Null unless the server is running and has an overworld. */
    private HoldLedger ledger() {
        MinecraftServer server = level.getServer();
        // While the server is stopping, or before the overworld exists, every ship event is
        // ignored.
        return server == null || !server.isRunning() || server.overworld() == null
                ? null : HoldLedger.get(server);
    }

    private long now() {
        // Called only after ledger() returned a ledger, so the server is present. Overworld time
        // gives every level the same clock.
        ServerLevel overworld = level.getServer().overworld();
        return overworld == null ? 0 : overworld.getGameTime();
    }
}
