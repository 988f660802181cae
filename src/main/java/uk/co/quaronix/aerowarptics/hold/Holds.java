package uk.co.quaronix.aerowarptics.hold;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warp.ArrivalTicket;

/**
 * The shared mechanism for the things that keep a ship alive: the ledger bookkeeping,
 * Sable's live tickets, the ground tickets under ships, and the ship lookups every one of
 * them starts with.
 */
public final class Holds {
    /**
     * The Sable ticket every ship hold draws on. Tickets of this type are told apart by their
     * {@link HoldKey}s.
     */
    public static final SubLevelLoadingTicketType<HoldKey> SHIP_TICKET =
            SubLevelLoadingTicketType.create(AeroWarptics.id("hold"), HoldKey.CODEC);

    /** How long a {@link #REACH} ground ticket lasts, in ticks. */
    public static final int REACH_LIFESPAN = 300;

    /** How often a reach that is still needed should be renewed, in ticks. */
    public static final int REACH_RENEW_INTERVAL = 100;

    /** The region ticket that holds ground reached for, lapsing after {@link #REACH_LIFESPAN}. */
    private static final TicketType<ChunkPos> REACH =
            TicketType.create("aerowarptics:reach", Comparator.comparingLong(ChunkPos::toLong), REACH_LIFESPAN);

    /** How far out of a ship's last known bounds the ground under it is held, in blocks. */
    private static final double REACH_MARGIN_BLOCKS = 2.0;

    // Set once Sable's ticket API turns out not to be the one this was built against.
    private static volatile boolean incompatible;

    private Holds() {}

    /**
     * Sable's ticket API is not the one expected. Reported once; from then on ship holds stand
     * down and everything else carries on.
     */
    static void incompatible(String doing, LinkageError error) {
        // Only the first mismatch is logged. Later ones find the flag set and change nothing.
        if (!incompatible) {
            incompatible = true;
            AeroWarptics.LOGGER.error(
                    "Sable's sub-level ticket API is not the one this version of AeroWarptics was built for (failed {}). Ships will not be held loaded until AeroWarptics is updated for this Sable; everything else carries on.",
                    doing,
                    error);
        }
    }

    /** Whether ship holds have stood down because Sable's ticket API did not match. */
    static boolean shipHoldsUnavailable() {
        return incompatible;
    }

    /** Loads this class, so the ship ticket type is created, and says so in the debug log. */
    public static void bootstrap() {
        // Reading SHIP_TICKET runs this class's static initialiser, which is what creates the
        // ticket type.
        AeroWarptics.LOGGER.debug("Registered the {} sub-level ticket", SHIP_TICKET.name());
    }

    /**
     * Put a region ticket of the given type and radius on a chunk of ground.
     *
     * @return false when the chunk is inside a ship's plot, where no ticket is put
     */
    public static boolean ground(ServerLevel level, TicketType<ChunkPos> type, ChunkPos centre, int radius) {
        // Not in a ship's plot: the ship has to be reached instead.
        if (AirshipResidency.plotSpace(level).test(centre.toLong())) {
            if (Trace.enabled()) {
                Trace.log(
                        "hold",
                        "refused a {} ticket at {} in {}: that is inside a ship's plot, where a ticket is what once stopped worlds saving - the ship has to be reached instead",
                        type,
                        centre,
                        level.dimension().location());
            }
            return false;
        }
        // A region ticket of radius r takes level 33 - r, the level HoldRules.ticketLevel mirrors.
        // With radius 1, only the centre chunk ticks blocks.
        level.getChunkSource().addRegionTicket(type, centre, radius, centre);
        return true;
    }

    /** Hold the chunk under a spot, with a radius of one. */
    public static boolean holdGround(ServerLevel level, BlockPos pos) {
        // A REACH ticket lasts 300 ticks. Callers still needing the ground renew every 100, which
        // leaves two missed renewals before it lapses.
        return ground(level, REACH, new ChunkPos(pos), 1);
    }

    /** Hold the ground under a spot with the given radius, kept between 1 and 8. */
    public static boolean holdGround(ServerLevel level, BlockPos pos, int chunkRadius) {
        // Clamped: 0 becomes 1 and 12 becomes 8.
        return ground(level, REACH, new ChunkPos(pos), Math.max(1, Math.min(8, chunkRadius)));
    }

    /**
     * {@link #ground} over a whole set of squares, under the same chunk budget the arrival
     * tickets obey.
     *
     * @return how many chunks the squares kept within the budget cover
     */
    public static int groundSquares(ServerLevel level, TicketType<ChunkPos> type, java.util.List<ArrivalTicket.Square> squares) {
        // Squares past the chunk budget are dropped before any ticket goes on.
        var held = ArrivalTicket.withinBudget(squares, ArrivalTicket.maxChunks());
        for (ArrivalTicket.Square square : held) {
            // A refusal inside a ship's plot is not counted off, so the result counts the chunks
            // of every kept square, including refused ones.
            ground(level, type, new ChunkPos(square.chunkX(), square.chunkZ()), square.radius());
        }
        return ArrivalTicket.chunksOf(held).size();
    }

    /** Whether a block position is in a chunk of ship plot space. */
    public static boolean inPlot(ServerLevel level, BlockPos pos) {
        // The shift floors, so block x = -1 lands in chunk -1.
        return AirshipResidency.plotSpace(level).test(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /**
     * Hold a ship for a purpose, or renew the hold already under that owner and purpose.
     *
     * The ledger entry is the durable intent; the ticket is Sable's live claim. A ledger entry
     * whose ticket has gone missing gets it put back. The entry is rewritten when it is new,
     * when its ticket was just added, when its origin moves, or when its lease is due for
     * renewal.
     *
     * @param reanchor whether a ship more than a block from its recorded origin takes its
     *     current position as the new origin
     * @return false when ship holds are unavailable, the ship is inactive, or its level has no
     *     sub-level container
     */
    public static boolean holdShip(
            Airship airship, HoldPurpose purpose, UUID owner, int leaseTicks, boolean reanchor) {
        // Checked before any Sable call, so a mismatched Sable is not touched again.
        if (incompatible || !airship.isActive()) {
            return false;
        }
        ServerLevel level = airship.level();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        MinecraftServer server = level.getServer();
        long now = server.overworld().getGameTime();
        HoldLedger ledger = HoldLedger.get(server);
        HoldKey key = new HoldKey(owner, purpose);
        // Read before the ticket is added. A standing entry together with a fresh ticket means
        // Sable had lost the ticket.
        HoldLedger.ShipHold existing = ledger.hold(key, airship.uuid());
        boolean added;
        try {
            // A LinkageError here stands ship holds down for good and this call reports failure.
            added = container.addForceLoadTicket(airship.subLevel(), SHIP_TICKET, key);
        } catch (LinkageError mismatch) {
            Holds.incompatible("adding a ticket", mismatch);
            return false;
        }
        Vector3dc at = airship.position();
        // A new hold always takes the current position. A standing one moves only when reanchoring
        // and more than one block away horizontally, so small drift does not rewrite the entry.
        boolean moveOrigin = existing == null || (reanchor
                && HoldRules.roamed(existing.originX(), existing.originZ(), at.x(), at.z()) > 1.0);
        // When existing is null, moveOrigin is true and short-circuits, so existing.leaseUntil is
        // never read on null.
        if (moveOrigin
                || added
                || HoldRules.dueForRenewal(existing.leaseUntil(), now, leaseTicks)) {
            // The old origin is read only when moveOrigin is false, which means existing is
            // non-null.
            ledger.putHold(new HoldLedger.ShipHold(
                    key,
                    airship.uuid(),
                    level.dimension(),
                    HoldRules.leaseUntil(now, leaseTicks),
                    moveOrigin ? at.x() : existing.originX(),
                    moveOrigin ? at.z() : existing.originZ()));
        }
        // The ship is noted on every call, even when the entry is not rewritten, so its recorded
        // bounds follow it.
        Holds.noteShip(airship);
        // Logged only for a new hold or a restored ticket, not for routine renewals.
        if (existing == null || added) {
            Trace.log(
                    "hold",
                    "{} holds ship {} ({}) for {} at {} in {}, lease {}t{}",
                    owner,
                    airship.uuid(),
                    shipName(airship),
                    purpose.id(),
                    Trace.vec(at),
                    level.dimension().location(),
                    leaseTicks,
                    existing != null ? " - its Sable ticket had gone and was put back" : "");
        }
        return true;
    }

    /**
     * Let go. The ledger entry goes either way; the ticket comes off now only when the ship is
     * loaded.
     *
     * A {@code null} ship releases every hold under the owner and purpose.
     */
    public static void releaseShip(MinecraftServer server, UUID owner, HoldPurpose purpose, @Nullable UUID ship) {
        HoldLedger ledger = HoldLedger.get(server);
        HoldKey key = new HoldKey(owner, purpose);
        for (HoldLedger.ShipHold hold : ledger.holdsBy(key)) {
            if (ship != null && !ship.equals(hold.ship())) {
                continue;
            }
            // An unloaded ship keeps its ticket for now. With the entry gone, the orphan sweep
            // takes it off once the ship loads.
            boolean dropped = dropTicket(server, hold);
            ledger.removeHold(key, hold.ship());
            Trace.log(
                    "hold",
                    "{} lets go of ship {} ({}){}",
                    owner,
                    hold.ship(),
                    purpose.id(),
                    dropped ? "" : " - the ship is not loaded; its ticket goes when it next is");
        }
    }

    /** The ledger's hold, if one is standing under that owner and purpose. */
    @Nullable
    public static HoldLedger.ShipHold heldBy(MinecraftServer server, UUID owner, HoldPurpose purpose, UUID ship) {
        return HoldLedger.get(server).hold(new HoldKey(owner, purpose), ship);
    }

    /**
     * Take a hold's ticket off its ship, in the dimension the ledger says it is in.
     *
     * @return whether Sable removed a ticket; false when the ship is not loaded, there is no
     *         container, or ship holds are unavailable
     */
    static boolean dropTicket(MinecraftServer server, HoldLedger.ShipHold hold) {
        ServerLevel level = server.getLevel(hold.dimension());
        ServerSubLevel ship = level == null ? null : present(level, hold.ship());
        if (ship == null) {
            return false;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Checked after the lookup, so an unloaded ship returns false before the flag is read.
        if (container == null || incompatible) {
            return false;
        }
        try {
            // The mismatch is caught here too, so lapsing and releasing never throw over Sable's
            // API.
            return container.removeForceLoadTicket(ship, SHIP_TICKET, hold.key());
        } catch (LinkageError mismatch) {
            Holds.incompatible("removing a ticket", mismatch);
            return false;
        }
    }

    /** The ship's sub-level when it is loaded in this level and not removed, otherwise null. */
    @Nullable
    public static ServerSubLevel present(ServerLevel level, UUID ship) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        SubLevel found = container == null ? null : container.getSubLevel(ship);
        // A sub-level marked removed counts as absent.
        return found instanceof ServerSubLevel server && !server.isRemoved() ? server : null;
    }

    /**
     * Note an active ship in the ledger: its plot, its bounds, its name and which dimension it
     * is in, so it can be found again when it is not loaded.
     */
    public static void noteShip(Airship airship) {
        if (!airship.isActive()) {
            return;
        }
        MinecraftServer server = airship.level().getServer();
        HoldLedger ledger = HoldLedger.get(server);
        // The previous record is passed so plot corners survive while the ship has no plot.
        ledger.noteShip(record(airship.subLevel(), ledger.ship(airship.uuid()), server.overworld().getGameTime()));
    }

    /**
     * One ledger record for a ship. Without a plot, the plot corners come from the previous
     * record, or zero when there is none.
     */
    static HoldLedger.ShipRecord record(ServerSubLevel ship, @Nullable HoldLedger.ShipRecord previous, long now) {
        UUID uuid = ship.getUniqueId();
        Airship airship = Airship.of(ship);
        var plotMin = ship.getPlot() == null ? null : airship.plotChunkMin();
        var plotMax = ship.getPlot() == null ? null : airship.plotChunkMax();
        long min = plotMin != null ? plotMin.toLong() : previous != null ? previous.plotMin() : 0L;
        long max = plotMax != null ? plotMax.toLong() : previous != null ? previous.plotMax() : 0L;
        BoundingBox3dc box = ship.boundingBox();
        // A null name is stored as an empty string.
        String name = ship.getName() == null ? "" : ship.getName();
        ResourceKey<Level> dimension = ship.getLevel().dimension();
        return new HoldLedger.ShipRecord(
                uuid, dimension, min, max, box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), name, now);
    }

    /** The ledgered ship whose plot contains the given position in this level, if any. */
    @Nullable
    public static HoldLedger.ShipRecord shipAt(ServerLevel level, BlockPos plotPos) {
        return HoldLedger.get(level.getServer()).shipAt(level.dimension(), plotPos);
    }

    /**
     * How a reach came out: the ship was loaded (PRESENT), its last known ground is now being
     * held (REACHING), or no ship is known there (UNKNOWN).
     */
    public enum Reach {
        PRESENT,
        REACHING,
        UNKNOWN
    }

    /**
     * Reach for the ship whose plot contains {@code plotPos}, whether or not it is currently
     * loaded. A loaded ship is found first; only a miss falls through to the ledger.
     *
     * @param keepHeld whether a loaded ship is noted and the ground under it held as well
     */
    public static Reach reachShipAt(ServerLevel level, BlockPos plotPos, String why, boolean keepHeld) {
        ServerSubLevel loaded = containing(level, plotPos);
        if (loaded != null) {
            if (keepHeld) {
                Airship airship = Airship.of(loaded);
                noteShip(airship);
                // A throwaway record with no previous record and time 0, used only for its bounds.
                // It is never stored.
                holdUnder(level, record(loaded, null, 0L));
            }
            return Reach.PRESENT;
        }
        // Unloaded or unknown, so the plot is looked up in the ledger's records.
        HoldLedger.ShipRecord record = shipAt(level, plotPos);
        if (record == null) {
            Trace.changed(
                    "reach:" + level.dimension().location() + "@" + plotPos.asLong(),
                    "hold",
                    "{} reached for the ship at {} in {}, but no ship there was ever noted",
                    why,
                    Trace.pos(plotPos),
                    level.dimension().location());
            return Reach.UNKNOWN;
        }
        return reachShip(level, record, why, keepHeld);
    }

    /** The sub-level of the active airship containing the position, if any. */
    @Nullable
    private static ServerSubLevel containing(ServerLevel level, BlockPos plotPos) {
        Airship airship = Airship.containing(level, plotPos);
        return airship != null && airship.isActive() ? airship.subLevel() : null;
    }

    /**
     * Reach for a ledgered ship. When it is loaded nothing more is needed; otherwise the
     * ground round where it was last seen is held, so it can load.
     *
     * @param keepHeld whether a loaded ship is noted and the ground under it held as well
     */
    public static Reach reachShip(ServerLevel level, HoldLedger.ShipRecord record, String why, boolean keepHeld) {
        ServerSubLevel loaded = present(level, record.ship());
        if (loaded != null) {
            if (keepHeld) {
                Holds.noteShip(Airship.of(loaded));
                // The stored record is passed so its plot corners carry over.
                holdUnder(level, record(loaded, record, 0L));
            }
            return Reach.PRESENT;
        }
        // The ship stays unloaded for now. Holding its last known ground lets it load, and the
        // caller has to keep reaching to keep that ground held.
        int held = holdUnder(level, record);
        Trace.changed(
                "reach:" + record.ship(),
                "hold",
                "{} reaching for ship {} ('{}') in {}: holding {} chunk(s) round where it was last seen, ({}, {}) to ({}, {})",
                why,
                record.ship(),
                record.name(),
                level.dimension().location(),
                held,
                Math.round(record.minX()),
                Math.round(record.minZ()),
                Math.round(record.maxX()),
                Math.round(record.maxZ()));
        return Reach.REACHING;
    }

    /** {@link #groundSquares} with the {@link #REACH} ticket. */
    public static int reachGround(ServerLevel level, java.util.List<ArrivalTicket.Square> squares) {
        return groundSquares(level, REACH, squares);
    }

    /** Hold the ground under a ship's recorded bounds, grown by the reach margin. */
    private static int holdUnder(ServerLevel level, HoldLedger.ShipRecord record) {
        // Example: bounds x 10 to 40 with the 2-block margin floor to 8 and 42, which are chunks 0
        // to 2.
        int[] rect = HoldRules.chunksUnder(
                record.minX(), record.minZ(), record.maxX(), record.maxZ(), REACH_MARGIN_BLOCKS);
        return groundSquares(
                level, REACH, ArrivalTicket.tickingTile(rect[0], rect[1], rect[2], rect[3]));
    }

    private static String shipName(Airship airship) {
        String name = airship.name();
        // Only the log shows "unnamed". The ledger keeps the name as given.
        return name == null || name.isBlank() ? "unnamed" : name;
    }
}
