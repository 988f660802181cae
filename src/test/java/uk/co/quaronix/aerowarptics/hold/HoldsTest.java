/*
 * Runs the /aerowarptics holds commands and the Holds calls under them in a started game, then
 * checks the chat lines, Sable's force-load tickets on the ship, the server's chunk tickets and
 * the HoldLedger. Each test builds its own small ship with ship() at its own x coordinate, runs
 * commands through said() to capture only their output, and reads chunk tickets through
 * ticketsAt() by type name and centre chunk. Tests that leave a hold on a ship release it in a
 * finally block, so a failed assertion still takes the hold and its tickets off.
 */
package uk.co.quaronix.aerowarptics.hold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import uk.co.quaronix.aerowarptics.airship.Airship;

/** The /aerowarptics holds commands and the ship and ground holds under them. */
class HoldsTest {
    /**
     * A field initialiser, so under JUnit's default per-method lifecycle each test gets this from
     * a fresh instance.
     */
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Lays two oak planks side by side and assembles exactly those two blocks into a sub-level;
     * assertNotNull fails the test at once if assembly returns null.
     */
    private Airship ship(BlockPos at, String name) {
        level.setBlockAndUpdate(at, Blocks.OAK_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(at.east(), Blocks.OAK_PLANKS.defaultBlockState());
        ServerSubLevel sub = SubLevelContainer.getContainer(level).assemble(at, at.east(), name);
        assertNotNull(sub);
        return Airship.of(sub);
    }

    private List<String> said(String command) {
        // Drains first to throw away anything printed earlier, so the returned list holds only
        // what this command printed.
        Console.drain();
        game.command(command);
        return Console.drain();
    }

    /**
     * Matches on the ticket type's string form, e.g. "aerowarptics:reach", and on the exact centre
     * chunk, so tickets elsewhere or of other types are ignored.
     */
    private List<ServerChunkCache.Ticket> ticketsAt(String type, ChunkPos centre) {
        return level.getChunkSource().tickets().stream()
                .filter(t -> t.type().toString().equals(type) && t.pos().equals(centre)).toList();
    }

    @Test
    void reachHoldsTheGroundRoundAPointAndReportsTheChunkCount() {
        // Block coordinates turn into chunks by shifting right four bits: 8000 >> 4 = 500 and
        // -8000 >> 4 = -500. The reply counts 49 chunks, the 7 by 7 square.
        List<String> said = said("/aerowarptics holds reach 8000 -8000 2");
        assertTrue(said.contains("[chat] Holding 49 chunk(s) round [500, -500] for fifteen seconds. A ship Sable"
                + " unloaded there comes back once every column under it is loaded; /aerowarptics holds list shows it"
                + " once its drive holds it."), said.toString());
        // One square, radius 3: blocks tick in the 5 by 5 asked for, 7 by 7 are loaded.
        assertEquals(List.of(3), ticketsAt("aerowarptics:reach", new ChunkPos(500, -500)).stream().map(ServerChunkCache.Ticket::radius).toList());
        // Ticking exactly REACH_LIFESPAN ticks is enough for the reach ticket to be gone.
        game.tick(Holds.REACH_LIFESPAN);
        assertTrue(ticketsAt("aerowarptics:reach", new ChunkPos(500, -500)).isEmpty(), "the reach lapses");
    }

    @Test
    void listShowsHoldsAndNotedShips() {
        Airship ship = ship(new BlockPos(4000, 80, 4000), "Heron");
        UUID drive = UUID.randomUUID();
        try {
            // A lease of 400 ticks is listed as "lease 20s" below, at 20 ticks a second.
            assertTrue(Holds.holdShip(ship, HoldPurpose.RESIDENCY, drive, 400, false));
            List<String> said = said("/aerowarptics holds list");
            HoldLedger ledger = HoldLedger.get(game.server);
            // The counts are read back from the ledger rather than fixed, so the header check
            // holds however many holds and noted ships other tests have left.
            assertEquals(String.format("[chat] AeroWarptics is holding %d ship hold(s); %d ship(s) noted for finding again.",
                    ledger.holds().size(), ledger.ships().size()), said.get(0));
            assertTrue(said.contains("[chat]   residency   ship " + ship.uuid() + " 'Heron' in minecraft:overworld  lease 20s  by "
                    + drive), said.toString());
            assertEquals("Heron", ledger.ship(ship.uuid()).name());
        } finally {
            Holds.releaseShip(game.server, drive, HoldPurpose.RESIDENCY, ship.uuid());
        }
    }

    @Test
    void releaseDropsEveryHoldOnAShipAndSaysSoWhenNothingHoldsIt() {
        Airship ship = ship(new BlockPos(4100, 80, 4000), "Tern");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Two holds with different purposes and different drives give two separate Sable tickets
        // on the one ship.
        Holds.holdShip(ship, HoldPurpose.RESIDENCY, UUID.randomUUID(), 400, false);
        Holds.holdShip(ship, HoldPurpose.BERTHED, UUID.randomUUID(), 400, false);
        assertEquals(2, container.getAllTickets().get(ship.uuid()).tickets().size());

        List<String> said = said("/aerowarptics holds release " + ship.uuid());
        assertTrue(said.contains("[chat] Released 2 hold(s). A drive still aboard takes residency again at its next renewal"
                + " if keepAirshipsLoaded is on."), said.toString());
        assertTrue(HoldLedger.get(game.server).holdsOn(ship.uuid()).isEmpty());
        // With both holds gone, the ship has no entry at all in Sable's ticket map.
        assertNull(container.getAllTickets().get(ship.uuid()), "Sable's tickets came off too");

        // A second release on the same ship finds nothing and says so instead of reporting zero
        // holds.
        said = said("/aerowarptics holds release " + ship.uuid());
        assertTrue(said.contains("[chat] Nothing of AeroWarptics' is holding that ship."), said.toString());
    }

    @Test
    void upkeepLapsesUnrenewedHoldsAndMovesTheWakeWithTheHeldShip() {
        Airship ship = ship(new BlockPos(4200, 80, 4000), "Gannet");
        UUID drive = UUID.randomUUID();
        HoldLedger ledger = HoldLedger.get(game.server);
        // Twenty ticks of upkeep with nothing held leave no wake chunk.
        game.tick(20);
        assertNull(ledger.wakeChunk(level.dimension()), "no held ship, no wake");
        // The lease is 60 ticks and is never renewed, so it runs out during the 60-tick wait
        // below, 80 ticks after the hold.
        Holds.holdShip(ship, HoldPurpose.FLIGHT, drive, 60, false);
        assertTrue(ship.warpData().isWarping(), "a flight hold means a warp");
        game.tick(20);
        // Both planks, at x 4200 and 4201, lie in chunk x 262 (4201 >> 4), and z 4000 >> 4 gives
        // 250, so the wake sits on the ship's chunk.
        long wake = ChunkPos.asLong(4201 >> 4, 4000 >> 4);
        assertEquals(wake, ledger.wakeChunk(level.dimension()));
        assertEquals(1, ticketsAt("aerowarptics:wake", new ChunkPos(wake)).size());
        // When the flight lease lapses, the hold, its Sable ticket, the warp and the wake with its
        // chunk ticket all go together.
        game.tick(60);
        assertNull(ledger.hold(new HoldKey(drive, HoldPurpose.FLIGHT), ship.uuid()), "the lease lapsed");
        assertNull(SubLevelContainer.getContainer(level).getAllTickets().get(ship.uuid()));
        assertFalse(ship.warpData().isWarping());
        assertNull(ledger.wakeChunk(level.dimension()));
        assertTrue(ticketsAt("aerowarptics:wake", new ChunkPos(wake)).isEmpty());
    }

    @Test
    void theSweepTakesOffOurTicketsThatNoHoldAccountsForAndLeavesOthersAlone() {
        Airship ship = ship(new BlockPos(4400, 80, 4000), "Stray");
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        UUID drive = UUID.randomUUID();
        // A ticket type under another namespace, which the sweep must leave alone.
        SubLevelLoadingTicketType<String> theirs = SubLevelLoadingTicketType.create(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("other", "keep"), com.mojang.serialization.Codec.STRING);
        Holds.holdShip(ship, HoldPurpose.BERTHED, drive, 100_000, false);
        // A SHIP_TICKET keyed to a random drive that has no RESIDENCY hold in the ledger, so no
        // hold accounts for it.
        container.addForceLoadTicket(ship.subLevel(), Holds.SHIP_TICKET, new HoldKey(UUID.randomUUID(), HoldPurpose.RESIDENCY));
        container.addForceLoadTicket(ship.subLevel(), theirs, "mine");
        // 1200 ticks give the sweep time to run. Afterwards only the BERTHED hold's ticket and the
        // other namespace's ticket remain, in that order.
        game.tick(1200);
        try {
            assertEquals(List.of(Holds.SHIP_TICKET, theirs), container.getAllTickets().get(ship.uuid()).tickets().stream()
                    .map(t -> (Object) t.type()).toList());
        } finally {
            Holds.releaseShip(game.server, drive, HoldPurpose.BERTHED, ship.uuid());
        }
    }

    @Test
    void aShipRemovedForGoodIsForgottenWhileAnUnloadedOneIsKept() {
        Airship kept = ship(new BlockPos(4300, 80, 4000), "Kept");
        Airship gone = ship(new BlockPos(4330, 80, 4000), "Gone");
        Holds.noteShip(kept);
        Holds.noteShip(gone);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        HoldLedger ledger = HoldLedger.get(game.server);
        // The kept plank's world centre mapped into ship space, taken while the ship is still
        // loaded, because it is looked up by ship position after unloading.
        BlockPos plot = BlockPos.containing(kept.toShip(net.minecraft.world.phys.Vec3.atCenterOf(new BlockPos(4300, 80, 4000))));
        // UNLOADED keeps the ledger's record of the ship and REMOVED deletes it, as the two
        // assertions that follow check.
        container.removeSubLevel(kept.subLevel(), SubLevelRemovalReason.UNLOADED);
        container.removeSubLevel(gone.subLevel(), SubLevelRemovalReason.REMOVED);
        assertNotNull(ledger.ship(kept.uuid()));
        assertNull(ledger.ship(gone.uuid()));
        // The unloaded ship is reached for through its record: the ground where it was is held.
        assertEquals(Holds.Reach.REACHING, Holds.reachShipAt(level, plot, "test", false));
        // Nothing noted is at the origin, so the reach has no record to go by.
        assertEquals(Holds.Reach.UNKNOWN, Holds.reachShipAt(level, new BlockPos(0, 64, 0), "test", false));
    }
}
