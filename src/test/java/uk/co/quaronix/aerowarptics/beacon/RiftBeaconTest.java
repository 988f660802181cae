/*
 * Tests that a rift beacon is bound by sneak-using it on a ship's rift drive, and then summons
 * that ship over a marked block once the drive is charged. Each test builds a one-drive ship with
 * ship(), binds a beacon or sets a binding on it by hand, and plays the beacon through use(),
 * which returns the action-bar lines that one use produced. The same helper shows the refusals: no
 * binding, no charge, no drive at the bound position, another dimension, and an unloaded ship that
 * never comes back.
 */
package uk.co.quaronix.aerowarptics.beacon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** A rift beacon bound to a ship's drive calls the ship to the block it marks. */
class RiftBeaconTest {
    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so Game.start()
     * and the level lookup below run once per test.
     */
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** A drive in a 2x2x2 extender frame, assembled into a ship. */
    private Airship ship(BlockPos d, String name) {
        // The drive sits at d and extenders fill the other seven cells of the 2x2x2 cube from d to
        // d+(1,1,1).
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            // betweenClosed hands back one mutable position that changes on each step, so
            // immutable() copies it before it is used as a block position.
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        // Assembly spans the same cube, so the new ship holds the drive and all seven extenders.
        Airship airship = Airship.of(SubLevelContainer.getContainer(level).assemble(d, d.offset(1, 1, 1), name));
        game.tick(20);
        return airship;
    }

    /** The player uses the beacon on the top of the block at {@code pos}, sneaking or not. */
    private List<String> use(ItemStack beacon, BlockPos pos, boolean sneaking) {
        // Draining first throws away earlier output, so the returned list holds only lines from
        // this use and the tick after it.
        Console.drain();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, beacon);
        game.player.setShiftKeyDown(sneaking);
        try {
            // The hit lands at the centre of the block's top face: for pos (7000, 63, 7500) it is
            // (7000.5, 64.0, 7500.5), on the UP face of pos.
            beacon.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false)));
        } finally {
            // The finally block clears sneaking and the hand even if useOn throws, so a later use
            // never inherits them.
            game.player.setShiftKeyDown(false);
            game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // One tick lets anything the use set in motion report before the console is read.
        game.tick();
        return Console.drain();
    }

    private static RiftDriveBlockEntity drive(Airship ship) {
        // ship() builds exactly one drive, so the first rift drive among the ship's machines is
        // that drive.
        return ship.machines(RiftDriveBlockEntity.class).get(0);
    }

    @Test
    void aBeaconBoundToAShipSummonsItOverTheMarkedBlock() {
        Airship ship = ship(new BlockPos(7000, 100, 7000), "Homeward");
        RiftDriveBlockEntity drive = drive(ship);
        ItemStack beacon = new ItemStack(AWItems.RIFT_BEACON.get());
        assertTrue(use(beacon, drive.getBlockPos(), true).contains("[actionbar] The beacon now calls Homeward"));
        // The drive is turned at its tier's optimal RPM; the loop ticks for at most chargeTicks +
        // 5 and stops early once the drive reports CHARGED.
        drive.setSpeed(drive.tier().optimalRpm());
        for (int i = 0; i < drive.tier().chargeTicks() + 5 && drive.state() != RiftDriveState.CHARGED; i++) game.tick();

        // The marked block is at y 63, so its top face is at y 64.
        BlockPos ground = new BlockPos(7000, 63, 7500);
        assertTrue(use(beacon, ground, false).contains("[actionbar] Homeward is on its way"));
        assertEquals(RiftDriveState.DESTINATION_SELECTED, drive.state());
        // Waits up to 1500 ticks; reaching COOLDOWN is taken as the end of the warp.
        for (int i = 0; i < 1500 && drive.state() != RiftDriveState.COOLDOWN; i++) game.tick();

        assertEquals(RiftDriveState.COOLDOWN, drive.state());
        Vector3d centre = ship.centre(new Vector3d());
        // The ship's centre must land over the centre of the marked block column, 7000.5 and
        // 7500.5.
        assertEquals(7000.5, centre.x, 1e-6);
        assertEquals(7500.5, centre.z, 1e-6);
        // The hull's lowest point sits ARRIVAL_HEIGHT above the marked block's top face at y 64.
        assertEquals(64 + RiftBeaconItem.ARRIVAL_HEIGHT, ship.worldBounds().minY(), 1e-6, "keel over the marked block");
    }

    @Test
    void aSummonIsRefusedUnboundUnchargedUnreachableAndFromAnotherDimension() {
        Airship ship = ship(new BlockPos(7000, 100, 7100), "Idle");
        RiftDriveBlockEntity drive = drive(ship);
        BlockPos ground = new BlockPos(7000, 63, 7400);
        // A beacon with no binding gives the binding hint instead of summoning.
        assertTrue(use(new ItemStack(AWItems.RIFT_BEACON.get()), ground, false)
                .contains("[actionbar] Sneak-use the beacon on a rift drive to bind it"));

        ItemStack beacon = new ItemStack(AWItems.RIFT_BEACON.get());
        use(beacon, drive.getBlockPos(), true);
        // The beacon is bound but the drive was never spun, so the summon is refused and the drive
        // stays IDLE.
        assertTrue(use(beacon, ground, false).contains("[actionbar] Not enough charge"));
        assertEquals(RiftDriveState.IDLE, drive.state());

        ItemStack lost = new ItemStack(AWItems.RIFT_BEACON.get());
        // The binding points 300 blocks east of the real drive, where no drive exists.
        lost.set(AWDataComponents.RIFT_BEACON.get(), new RiftBeaconBinding(Level.OVERWORLD, new BlockPos(7300, 100, 7100), "Ghost"));
        assertTrue(use(lost, ground, false).contains("[actionbar] The ship is out of reach"));

        ItemStack elsewhere = new ItemStack(AWItems.RIFT_BEACON.get());
        // The binding names the real drive's position, but in the Nether, while the use happens in
        // the overworld.
        elsewhere.set(AWDataComponents.RIFT_BEACON.get(), new RiftBeaconBinding(Level.NETHER, drive.getBlockPos(), "Idle"));
        assertTrue(use(elsewhere, ground, false).contains("[actionbar] Warps cannot cross into another dimension here"));
    }

    @Test
    void aBeaconReachesForAnUnloadedShipAndSaysItIsOutOfReachWhenItDoesNotComeBack() {
        Airship ship = ship(new BlockPos(7000, 100, 7200), "Far");
        ItemStack beacon = new ItemStack(AWItems.RIFT_BEACON.get());
        use(beacon, drive(ship).getBlockPos(), true);
        // The ship is recorded with Holds before its sub-level is removed as UNLOADED, and the
        // beacon then says it is reaching for the ship where it was last seen.
        Holds.noteShip(ship);
        SubLevelContainer.getContainer(level).removeSubLevel(ship.subLevel(), SubLevelRemovalReason.UNLOADED);
        assertTrue(use(beacon, new BlockPos(7000, 63, 7500), false)
                .contains("[actionbar] Reaching for Far where it was last seen"));
        // Waits five ticks past the reach timeout; nothing reloads the ship, so the drained lines
        // since the use must include the out-of-reach reply.
        game.tick(AWConfig.SUMMON_REACH_TIMEOUT_TICKS.get() + 5);
        assertTrue(Console.drain().contains("[actionbar] The ship is out of reach"));
    }
}
