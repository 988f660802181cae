/*
 * Checks four things: that blocks assembled into a ship leave the world and map back to where they
 * stood, that the attitude hold levels a tilted ship, that a hold lapses after its grace period,
 * and that a player is dropped from a ship's tracking on leaving the dimension. hull() places
 * three stones and assembles their box into a named sub-level. plotOf() runs a world block's
 * centre through the ship's transform into plot space. Each test builds at its own coordinates.
 * Tests that set ships spinning, or that hold them, zero the velocities and release the hold
 * afterwards, so later ticks find nothing moving and nothing held.
 */
package uk.co.quaronix.aerowarptics.airship;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.minecraft.world.phys.Vec3;

/** Blocks assembled into airships, and the attitude hold that keeps a held one level. */
class AirshipTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** Builds a small hull at {@code at} and assembles it as the example's assemble verb does. */
    private Airship hull(BlockPos at, String name) {
        // The three stones fill part of the 3x2 box from at to at.offset(2, 1, 0): at itself, two
        // east, and one above. at.east() is left as air.
        level.setBlockAndUpdate(at, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(at.east(2), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(at.above(), Blocks.STONE.defaultBlockState());
        // assemble takes the two box corners and a name. assertNotNull fails the test if nothing
        // was assembled.
        ServerSubLevel sub = SubLevelContainer.getContainer(level).assemble(at, at.offset(2, 1, 0), name);
        assertNotNull(sub);
        return Airship.of(sub);
    }

    /** The plot position holding the block that stood at {@code world}, found through the ship. */
    private static BlockPos plotOf(Airship ship, BlockPos world) {
        // Maps the world block's centre into ship space, then takes the containing cell. A centre
        // at x + 0.5 lands inside the plot cell that holds that block.
        return BlockPos.containing(ship.toShip(Vec3.atCenterOf(world)));
    }

    @Test
    void twoAssembledShipsAreAirshipsWhoseBlocksMapBackToWhereTheyStood() {
        BlockPos first = new BlockPos(3000, 90, 3000);
        BlockPos second = new BlockPos(3040, 95, 3010);
        Airship a = hull(first, "Wren");
        Airship b = hull(second, "Kestrel");

        assertNotEquals(a.uuid(), b.uuid());
        assertTrue(level.getBlockState(first).isAir(), "the blocks left the world");
        for (BlockPos stood : List.of(first, first.east(2), first.above())) {
            BlockPos plot = plotOf(a, stood);
            assertTrue(level.getBlockState(plot).is(Blocks.STONE));
            Airship found = Airship.containing(level, plot);
            assertNotNull(found);
            assertEquals(a, found);
            assertEquals("Wren", found.name());
            // toWorld of the plot cell's centre must give back the original centre exactly, so
            // toShip and toWorld undo each other for a ship that has not moved.
            assertEquals(Vec3.atCenterOf(stood), found.toWorld(Vec3.atCenterOf(plot)));
        }
        BlockPos plotB = plotOf(b, second.above());
        assertTrue(level.getBlockState(plotB).is(Blocks.STONE));
        assertEquals(b, Airship.containing(level, plotB));
        assertEquals("Kestrel", Airship.containing(level, plotB).name());
        // first is a world position, now air, and containing finds no ship there.
        assertNull(Airship.containing(level, first), "a world block is on no ship");
        // The air gap at first.east() stays air in the plot: only blocks travel.
        assertTrue(level.getBlockState(plotOf(a, first.east())).isAir());
        // The blocks span x to x + 2, so the bounds run from the west face of the first block to
        // the east face of the third. For x = 3000 that is 3000 to 3003.
        assertEquals(first.getX(), a.worldBounds().minX(), 1e-9);
        assertEquals(first.getX() + 3, a.worldBounds().maxX(), 1e-9);
    }

    @Test
    void aHeldShipThatIsTiltedIsPutBackByTheAttitudeHold() {
        Airship held = hull(new BlockPos(3100, 90, 3000), "Steady");
        Airship free = hull(new BlockPos(3140, 90, 3000), "Loose");
        // The target orientation is a copy, so later changes to the ship's orientation do not move
        // the target.
        Quaterniond level0 = new Quaterniond(held.orientation());
        AttitudeHold.hold(held, level0);
        Vector3d push = new Vector3d(0.2, 0, 0);
        // Both ships get the same 0.2 spin about x; only the held ship also gets a linear drift of
        // 0.5 along x.
        held.nudgeVelocity(new Vector3d(0.5, 0, 0), push);
        free.nudgeVelocity(new Vector3d(), push);
        try {
            game.tick();
            // After one tick the held ship is back within 1e-9 of its target. Its spin is zero but
            // its drift of 0.5 remains. The free ship, measured from identity, has turned 0.2.
            assertTrue(AttitudeHold.error(held.orientation(), level0) < 1e-9, "put back level");
            assertEquals(0.0, held.angularVelocity().length(), 1e-12);
            assertEquals(0.5, held.velocity().x(), 1e-12, "its drift is kept");
            assertEquals(0.2, AttitudeHold.error(free.orientation(), new Quaterniond()), 1e-9, "an unheld ship tilts");
        } finally {
            // Runs even when an assertion fails. held() counts every hold, so a leftover hold here
            // would change the count the lapse test expects.
            AttitudeHold.release(held.uuid());
            free.steerVelocity(new Vector3d(), new Vector3d());
            held.driveVelocity(new Vector3d());
        }
    }

    @Test
    void anUnrenewedHoldLapsesAfterItsGraceAndTheShipIsFreeToTurn() {
        Airship ship = hull(new BlockPos(3200, 90, 3000), "Lapsing");
        AttitudeHold.hold(ship, new Quaterniond());
        // After GRACE_TICKS - 1 ticks the unrenewed hold still counts. The next single tick drops
        // it, taking held() from 1 to 0.
        game.tick(AttitudeHold.GRACE_TICKS - 1);
        assertEquals(1, AttitudeHold.held());
        game.tick();
        assertEquals(0, AttitudeHold.held());
        ship.nudgeVelocity(new Vector3d(), new Vector3d(0, 0.1, 0));
        game.tick();
        // With no hold left, a 0.1 spin about y turns the ship 0.1 from identity in one tick.
        assertEquals(0.1, AttitudeHold.error(ship.orientation(), new Quaterniond()), 1e-9);
        ship.steerVelocity(new Vector3d(), new Vector3d());
    }

    @Test
    void aPlayerLeavingForAnotherDimensionIsTakenOffTheShipsThereAtOnce() {
        Vec3 was = game.player.position();
        // Puts the player near the ship's site, so that the tick after assembly adds the player to
        // the ship's trackers.
        game.player.teleportTo(level, 6000.5, 100, 6000.5, Set.of(), 0, 0);
        Airship ship = hull(new BlockPos(6010, 95, 6000), "Watcher");
        game.tick();
        assertTrue(ship.subLevel().getTrackingPlayers().contains(game.player.getUUID()), "tracked while near");
        try {
            travel(game.server.getLevel(Level.NETHER), new Vec3(0.5, 70, 0.5));
            // No tick runs between travel and this check, so the removal happens while the posted
            // dimension-change event is handled.
            assertFalse(ship.subLevel().getTrackingPlayers().contains(game.player.getUUID()));
        } finally {
            // Returns the player to the overworld at the starting position, even if the check
            // failed.
            travel(level, was);
        }
    }

    /** Moves the player to another level as the example's tp verb does, saying so on the game bus. */
    private void travel(ServerLevel to, Vec3 at) {
        ServerLevel from = game.player.serverLevel();
        game.player.teleportTo(to, at.x, at.y, at.z, Set.of(), 0, 0);
        // Posts the change on the game bus with both dimension keys, so handlers see which level
        // was left and which was entered.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(game.player, from.dimension(), to.dimension()));
    }

    @Test
    void attitudeErrorTreatsBothSignsOfAQuaternionAsOneOrientation() {
        Quaterniond turned = new Quaterniond().rotateY(Math.PI / 2);
        // A quarter turn about y is an error of pi/2 from identity.
        assertEquals(Math.PI / 2, AttitudeHold.error(new Quaterniond(), turned), 1e-9);
        Quaterniond negated = new Quaterniond(-turned.x, -turned.y, -turned.z, -turned.w);
        // q and -q describe the same rotation, so the error between them is zero within 1e-6.
        assertEquals(0.0, AttitudeHold.error(turned, negated), 1e-6);
        // Exactly 16 blocks from its seat is still seated.
        assertFalse(SeatedRiders.misplaced(16.0));
        // 16.01 counts as misplaced, so the bound is inclusive and falls between 16.0 and 16.01.
        assertTrue(SeatedRiders.misplaced(16.01));
    }
}
