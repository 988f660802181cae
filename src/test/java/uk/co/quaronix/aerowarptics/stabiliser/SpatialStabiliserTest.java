/*
 * Checks that a powered stabiliser next to a rift drive slows its ship. A drive, a stabiliser and
 * a redstone block are placed in a row, and the stabiliser is checked off and then on. The row is
 * assembled into a ship and nudged. After 40 ticks the stabiliser must be cushioning and the drift
 * cut below half.
 */
package uk.co.quaronix.aerowarptics.stabiliser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/** A powered stabiliser beside a rift drive cushions its ship; unpowered it stays off. */
class SpatialStabiliserTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    @Test
    void aPoweredStabiliserBesideADriveSettlesItsDriftingShip() {
        BlockPos at = new BlockPos(8000, 90, 8000);
        // values()[0] takes the first drive tier.
        level.setBlockAndUpdate(at, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.values()[0]).get().defaultBlockState());
        level.setBlockAndUpdate(at.east(), AWBlocks.SPATIAL_STABILISER.get().defaultBlockState());
        assertFalse(SpatialStabiliserBlock.switchedOn(level.getBlockState(at.east())));
        // The redstone block two east sits beside the stabiliser and switches it on.
        level.setBlockAndUpdate(at.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(SpatialStabiliserBlock.switchedOn(level.getBlockState(at.east())), "redstone switches it on");
        ServerSubLevel sub = SubLevelContainer.getContainer(level).assemble(at, at.east(2), "Calm");
        assertNotNull(sub);
        Airship ship = Airship.of(sub);
        // After assembly the stabiliser is in ship space; its block entity is read where toShip
        // maps its old world centre.
        BlockPos plot = BlockPos.containing(ship.toShip(Vec3.atCenterOf(at.east())));
        SpatialStabiliserBlockEntity stabiliser = (SpatialStabiliserBlockEntity) level.getBlockEntity(plot);
        try {
            game.tick(2);
            // A push of 0.05 along x; the check below wants under 0.025, less than half of it,
            // after 40 ticks.
            ship.nudgeVelocity(new Vector3d(0.05, 0, 0), new Vector3d());
            game.tick(40);
            assertEquals(StabiliserStatus.CUSHIONING, stabiliser.status());
            assertTrue(ship.velocity().x() < 0.025, "the drift is settled: " + ship.velocity().x());
        } finally {
            // Sets the ship's velocity back to zero whether or not the checks pass.
            ship.driveVelocity(new Vector3d());
        }
    }
}
