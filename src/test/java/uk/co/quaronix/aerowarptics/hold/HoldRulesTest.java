/*
 * Checks the pure rules behind holds: ticket levels, tiling rectangles of chunks into squares and
 * cutting them to a budget, lease timing, residency choices and where the wake sits. One test
 * starts a game to see that ground inside the plot grid gets no chunk ticket and that an outside
 * radius is clamped. The last test round-trips a saved ship hold and shows that a bad purpose or a
 * missing ship makes it unreadable.
 */
package uk.co.quaronix.aerowarptics.hold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.JsonOps;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import uk.co.quaronix.aerowarptics.warp.ArrivalTicket;
import uk.co.quaronix.aerowarptics.warp.ArrivalTicket.Square;

/** The rules holds rest on: ticket levels, tiles and budgets, leases, residency, the wake. */
class HoldRulesTest {

    /** The squares' best ticket level at a chunk, as HoldRules reckons a region ticket's. */
    private static boolean ticks(List<Square> squares, int x, int z) {
        // The distance is Chebyshev, the larger of the x and z gaps; square (0,0,1) and chunk
        // (1,1) give distance 1.
        return squares.stream().anyMatch(s -> HoldRules.blockTicking(s.radius(),
                Math.max(Math.abs(x - s.chunkX()), Math.abs(z - s.chunkZ()))));
    }

    @Test
    void tilesCoverTheirRectangleTickingOrLoadedAndTheBudgetKeepsALeadingRun() {
        // Each row is minX, minZ, maxX, maxZ: a single chunk, a small block across zero, a 33x33
        // area and a 2x27 strip.
        int[][] rectangles = {{0, 0, 0, 0}, {-3, -1, 1, 0}, {500, -520, 532, -488}, {-17, 4, -16, 30}};
        for (int[] r : rectangles) {
            List<Square> ticking = ArrivalTicket.tickingTile(r[0], r[1], r[2], r[3]);
            List<Square> loading = ArrivalTicket.tile(r[0], r[1], r[2], r[3]);
            for (int x = r[0]; x <= r[2]; x++) {
                for (int z = r[1]; z <= r[3]; z++) {
                    assertTrue(ticks(ticking, x, z), "ticking at " + x + "," + z);
                    assertTrue(ArrivalTicket.chunksOf(loading).contains(ChunkPos.asLong(x, z)), "loaded at " + x + "," + z);
                }
            }
        }
        // A lone chunk needs radius 1 to tick; radius 0 only loads it.
        assertEquals(List.of(new Square(7, 7, 1)), ArrivalTicket.tickingTile(7, 7, 7, 7));
        // Radius 0 at distance 0 does not tick, which is why the lone chunk above needs radius 1.
        assertFalse(HoldRules.blockTicking(0, 0));
        // Overlapping squares count their shared chunks once.
        assertEquals(12, ArrivalTicket.chunksOf(List.of(new Square(0, 0, 1), new Square(1, 0, 1))).size());
        // The budget keeps squares in order and stops at the first that would go past it.
        List<Square> three = List.of(new Square(0, 0, 1), new Square(10, 0, 2), new Square(20, 0, 0));
        // The squares cover 9, 25 and 1 chunks with no overlap, summing to 9, 34 and 35. A budget
        // of 33 stops before the second, 35 takes all three, and 8 cannot fit even the first.
        assertEquals(three.subList(0, 1), ArrivalTicket.withinBudget(three, 33));
        assertEquals(three, ArrivalTicket.withinBudget(three, 35));
        assertTrue(ArrivalTicket.withinBudget(three, 8).isEmpty());
        // A wide reach is cut to the budget.
        List<Square> wide = ArrivalTicket.tickingTile(-16, -16, 16, 16);
        assertTrue(ArrivalTicket.chunksOf(ArrivalTicket.withinBudget(wide, ArrivalTicket.maxChunks())).size()
                <= ArrivalTicket.maxChunks());
    }

    @Test
    void groundIsRefusedInsideThePlotGrid() {
        Game game = Game.start();
        ServerLevel level = game.server.overworld();
        // A block at (origin+3)*16 lies in plot grid chunk origin+3.
        BlockPos plot = new BlockPos((dev.ryanhcode.sable.api.sublevel.SubLevelContainer.PLOT_GRID_ORIGIN + 3) * 16, 70,
                (dev.ryanhcode.sable.api.sublevel.SubLevelContainer.PLOT_GRID_ORIGIN + 3) * 16);
        assertTrue(Holds.inPlot(level, plot));
        assertFalse(Holds.holdGround(level, plot));
        assertTrue(level.getChunkSource().tickets().stream().noneMatch(t -> t.pos().equals(new ChunkPos(plot))));
        assertFalse(Holds.inPlot(level, new BlockPos(-1, 70, -1)));
        // A radius of 12 is asked for, but the ticket that lands has radius 8.
        assertTrue(Holds.holdGround(level, new BlockPos(-9000, 70, -9000), 12));
        assertTrue(level.getChunkSource().tickets().stream()
                .anyMatch(t -> t.pos().equals(new ChunkPos(new BlockPos(-9000, 70, -9000))) && t.radius() == 8), "clamped to 8");
    }

    @Test
    void leasesLapseOnTheirLastTickAndRenewOnlyInTheirSecondHalf() {
        // A zero-length lease from 100 still runs to 101.
        assertEquals(101, HoldRules.leaseUntil(100, 0));
        assertFalse(HoldRules.lapsed(200, 199));
        // Equal arguments count as lapsed.
        assertTrue(HoldRules.lapsed(200, 200));
        assertFalse(HoldRules.dueForRenewal(300, 200, 200));
        // Only the first argument differs between these two calls, and the answer flips between
        // 299 and 300.
        assertTrue(HoldRules.dueForRenewal(299, 200, 200));
        assertFalse(HoldRules.dueForRenewal(101, 100, 1));
        // Attended beats roaming; an unheld ship anchors only at rest; the limit is inclusive.
        assertEquals(HoldRules.Residency.REANCHOR, HoldRules.residency(true, true, 1e9, 10, true, false));
        assertEquals(HoldRules.Residency.RELEASE, HoldRules.residency(true, false, 0, 10, false, false));
        assertEquals(HoldRules.Residency.HOLD, HoldRules.residency(true, true, 10, 10, false, false));
        assertEquals(HoldRules.Residency.RELEASE, HoldRules.residency(true, true, 0.5, -3, false, true));
        // With the first argument false the result is `RELEASE`, though every other flag asks
        // otherwise.
        assertEquals(HoldRules.Residency.RELEASE, HoldRules.residency(false, true, 0, 10, true, true));
        // The wake stays put while a flight runs or a ship sits there, else takes the lowest chunk.
        assertNull(HoldRules.wakeChunk(5L, List.of(), true));
        assertEquals(5L, HoldRules.wakeChunk(5L, List.of(9L, 7L), true));
        assertEquals(7L, HoldRules.wakeChunk(5L, List.of(9L, 7L), false));
        // 9 is kept though 7 is lower, because 9 is in the list.
        assertEquals(9L, HoldRules.wakeChunk(9L, List.of(9L, 7L), false));
        // The array is boxed into a `List<Integer>` so that `assertEquals` compares contents, not
        // array identity.
        assertEquals(List.of(-1, 0, 2, 0), List.of(java.util.Arrays.stream(HoldRules.chunksUnder(-0.5, 0.5, 40, 10, -2))
                .boxed().toArray(Integer[]::new)));
    }

    @Test
    void aSavedHoldWithAnUnknownPurposeOrNoShipIsDroppedAndItsKeyRefusesToDecode() {
        HoldLedger.ShipHold hold = new HoldLedger.ShipHold(new HoldKey(UUID.randomUUID(), HoldPurpose.BERTHED),
                UUID.randomUUID(), Level.OVERWORLD, 1234L, 1.5, -2.5);
        // A whole hold saves and loads back equal.
        assertEquals(hold, HoldLedger.ShipHold.load(hold.save()));
        CompoundTag bogus = hold.save();
        bogus.putString("Purpose", "sightseeing");
        assertNull(HoldLedger.ShipHold.load(bogus));
        CompoundTag shipless = hold.save();
        shipless.remove("Ship");
        assertNull(HoldLedger.ShipHold.load(shipless));
        // The JSON codec for the key also refuses an unknown purpose, giving an error result
        // rather than a value.
        assertTrue(HoldKey.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "{\"owner\":\"" + UUID.randomUUID() + "\",\"purpose\":\"sightseeing\"}")).error().isPresent());
    }
}
