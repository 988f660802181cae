/*
 * Exercises rift gates in a started game: forming a frame into a registered gate, dialling,
 * carrying a player or an airship through, refusals, a saved network label, and a far gate aboard
 * a ship. The `ring` and `gate` helpers build a 5x5 frame and set its controller. `openPair`
 * charges and spins a near gate, dials a second one and ticks until both are `OPEN`. Each test
 * builds at its own far-off coordinates so their gates never overlap. Tests that move the player
 * put its position and motion back before they end.
 */
package uk.co.quaronix.aerowarptics.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetwork;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/** Rift gates: forming round a ring, dialling, carrying players and airships across, shutting. */
class RiftGateTest {
    /**
     * JUnit builds a fresh instance for every test method by default, so this runs before each
     * test.
     */
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * A 5x5 ring of frame standing across {@code span}, with the controller mid bottom edge facing
     * {@code facing}: a 3x3 opening above it.
     */
    private RiftGateBlockEntity gate(BlockPos controller, Direction.Axis span, Direction facing) {
        // The frame goes down before the controller, so the controller's first tick already sees a
        // whole ring.
        ring(controller, span);
        level.setBlockAndUpdate(controller, AWBlocks.RIFT_GATE.get().defaultBlockState()
                .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, facing));
        // One tick lets the controller look at its frame; the cast relies on the rift gate block
        // carrying a `RiftGateBlockEntity`.
        game.tick();
        return (RiftGateBlockEntity) level.getBlockEntity(controller);
    }

    /** The ring alone, with air where the controller goes. */
    private void ring(BlockPos controller, Direction.Axis span) {
        // The positive direction along X is east and along Z is south; `across` runs from -2 to 2
        // that way.
        Direction along = Direction.get(Direction.AxisDirection.POSITIVE, span);
        for (int across = -2; across <= 2; across++) {
            for (int up = 0; up <= 4; up++) {
                BlockPos pos = controller.relative(along, across).above(up);
                // Frame goes on the two outer columns and the bottom and top rows, minus the
                // controller's own spot. For example, (1,0) is frame, (0,0) is left empty and
                // (1,2) is air. That gives 15 frame blocks round a 3x3 opening from up 1 to up 3.
                boolean edge = (Math.abs(across) == 2 || up == 0 || up == 4) && !(across == 0 && up == 0);
                level.setBlockAndUpdate(pos, edge ? AWBlocks.RIFT_GATE_FRAME.get().defaultBlockState()
                        : Blocks.AIR.defaultBlockState());
            }
        }
    }

    /** Two gates, the first charged, turning and dialled to the second, ticked until both are open. */
    private RiftGateBlockEntity[] openPair(BlockPos a, BlockPos b) {
        // The gates span different axes and face south and east, so a crossing turns travellers a
        // quarter.
        RiftGateBlockEntity near = gate(a, Direction.Axis.X, Direction.SOUTH);
        RiftGateBlockEntity far = gate(b, Direction.Axis.Z, Direction.EAST);
        // 1000 essence and speed 64 are enough to dial; `refusals` shows that speed 8 or 100
        // essence are not.
        near.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        near.setSpeed(64);
        assertEquals(GateFailure.NONE, near.dialForTrain(far.gateId()));
        // One tick past the dial and opening times together, so both phases have finished before
        // the states are checked.
        game.tick(RiftGateBlockEntity.DIAL_TICKS + RiftGateBlockEntity.OPENING_TICKS + 1);
        assertEquals(RiftGateState.OPEN, near.state());
        assertEquals(RiftGateState.OPEN, far.state());
        return new RiftGateBlockEntity[] { near, far };
    }

    @Test
    void aFrameRoundAnOpeningWithAControllerFormsAGateInTheRegistry() {
        BlockPos controller = new BlockPos(5000, 64, 5000);
        ring(controller, Direction.Axis.X);
        // The player sets the controller down, so the gate is theirs.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.RIFT_GATE.get()));
        // The hit sits on the top face of the block under the controller, so placing against `UP`
        // puts the gate at `controller`.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(controller.below()).add(0, 0.5, 0), Direction.UP,
                controller.below(), false);
        // The stone gives the item something solid to be used on, so it must exist before `useOn`.
        level.setBlockAndUpdate(controller.below(), Blocks.STONE.defaultBlockState());
        AWItems.RIFT_GATE.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(2);
        RiftGateBlockEntity gate = (RiftGateBlockEntity) level.getBlockEntity(controller);
        assertTrue(gate.isFormed());
        RiftGate record = RiftGateRegistry.get(level).byId(gate.gateId());
        assertNotNull(record);
        assertEquals(controller, record.controller());
        assertTrue(record.isOwnedBy(Game.PLAYER_ID));
        assertEquals(3, record.shape().width());
        assertEquals(3, record.shape().height());
        assertEquals(Direction.Axis.X, record.shape().span());
        // The controller is mid bottom edge and the opening runs from up 1 to up 3, so `above(2)`
        // is its centre cell.
        assertTrue(record.shape().cells().contains(controller.above(2)));

        // A broken ring unforms it; the record stays for its lanes.
        level.removeBlock(controller.above(4), false);
        // The test waits 21 ticks, so unforming is not expected on the very tick the ring breaks.
        game.tick(21);
        assertFalse(gate.isFormed());
        assertNotNull(RiftGateRegistry.get(level).byId(gate.gateId()));
        // Breaking the controller takes the record away.
        level.removeBlock(controller, false);
        // No tick comes between the removal and the lookup, so the record must go as the block is
        // removed.
        assertNull(RiftGateRegistry.get(level).byId(gate.gateId()));
    }

    @Test
    void aPlayerSteppingIntoAnOpenGateCrossesToTheFarGateAndArrivesFacingOut() {
        RiftGateBlockEntity[] pair = openPair(new BlockPos(5100, 64, 5000), new BlockPos(5100, 64, 5040));
        // Y 66 is the centre of the opening; a portal block there shows the gate has filled its
        // opening.
        assertTrue(level.getBlockState(new BlockPos(5100, 66, 5000)).is(AWBlocks.RIFT_PORTAL.get()));
        Vec3 home = game.player.position();
        // In through the near gate's face (south), walking north.
        game.player.teleportTo(level, 5100.5, 65, 5000.6, 180f, 0f);
        game.player.setDeltaMovement(new Vec3(0, 0, -0.2));
        game.tick();
        // Out of the far gate's face (east), facing east.
        Vec3 at = game.player.position();
        // The far gate faces east, so the player comes out 0.9 east of its column centre at the
        // same height. The northward 0.2 becomes 0.2 eastward.
        assertEquals(5100.5 + 0.9, at.x, 1e-6);
        assertEquals(65, at.y, 1e-6);
        assertEquals(5040.5, at.z, 0.5);
        assertEquals(GateTraversal.yawOfDirection(new Vec3(1, 0, 0)), game.player.getYRot(), 1e-3);
        assertEquals(0.2, game.player.getDeltaMovement().x, 1e-6);
        // The passage lasts a while after arrival but is over within 60 ticks, and the player is
        // visible again by then.
        assertTrue(GatePassages.inPassage(game.player));
        game.tick(60);
        assertFalse(GatePassages.inPassage(game.player));
        assertFalse(game.player.isInvisible());
        // Stepping about the far side does not carry the player back at once.
        assertEquals(5101.4, game.player.getX(), 1e-6);
        // Shutting from the near end and waiting one tick past the closing time lets the gates
        // finish closing before the test ends.
        pair[0].shut(level, "test over");
        game.tick(RiftGateBlockEntity.CLOSING_TICKS + 1);
        // The stand-in keeps motion until it is changed, so the player is left as found.
        game.player.setDeltaMovement(Vec3.ZERO);
        game.player.teleportTo(level, home.x, home.y, home.z, 0f, 0f);
    }

    @Test
    void anAssembledShipFlyingInCrossesWholeAndTheGateShutsAfter() {
        RiftGateBlockEntity[] pair = openPair(new BlockPos(5200, 64, 5000), new BlockPos(5200, 64, 5040));
        // A small hull south of the near gate, flying north into it.
        level.setBlockAndUpdate(new BlockPos(5200, 65, 5003), Blocks.OAK_PLANKS.defaultBlockState());
        level.setBlockAndUpdate(new BlockPos(5200, 65, 5004), Blocks.OAK_PLANKS.defaultBlockState());
        ServerSubLevel hull = SubLevelContainer.getContainer(level).assemble(new BlockPos(5200, 65, 5003),
                new BlockPos(5200, 65, 5004), "skiff");
        Airship ship = Airship.of(hull);
        ship.driveVelocity(new Vector3d(0, 0, -0.5));
        game.tick(12);
        Vector3d centre = ship.centre(new Vector3d());
        // Out of the far gate, heading east, turned a quarter.
        assertTrue(centre.x > 5200.5, "centre " + centre);
        assertEquals(5040.5, centre.z, 1.0);
        assertTrue(ship.velocity().x() > 0.4, "velocity " + ship.velocity());
        // Nothing more goes through: the gate a train opened shuts once it has idled.
        game.tick(RiftGateBlockEntity.LINGER_TICKS + RiftGateBlockEntity.CLOSING_TICKS + 5);
        assertEquals(RiftGateState.IDLE, pair[0].state());
        assertEquals(RiftGateState.IDLE, pair[1].state());
        assertTrue(level.getBlockState(new BlockPos(5200, 66, 5000)).isAir());
    }

    @Test
    void refusals() {
        // Empties the console first, so the later check sees only messages from this test.
        Console.drain();
        // Not formed: a controller on its own.
        BlockPos lone = new BlockPos(5300, 64, 5000);
        level.setBlockAndUpdate(lone, AWBlocks.RIFT_GATE.get().defaultBlockState());
        RiftGateBlockEntity alone = (RiftGateBlockEntity) level.getBlockEntity(lone);
        game.tick(2);
        // Even with an unknown destination the answer is `NOT_FORMED`, so the frame is checked
        // before the destination.
        assertEquals(GateFailure.NOT_FORMED, alone.dialForTrain(UUID.randomUUID()));
        alone.use(game.player);
        assertTrue(Console.drain().contains("[actionbar] The gate is not formed: close its frame round the opening"));

        // Destination missing, and refused before anything is paid.
        RiftGateBlockEntity gate = gate(new BlockPos(5310, 64, 5000), Direction.Axis.X, Direction.SOUTH);
        gate.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        gate.setSpeed(64);
        assertEquals(GateFailure.DESTINATION_MISSING, gate.dialForTrain(UUID.randomUUID()));
        // Dialling its own id also gives `DESTINATION_MISSING`, so a gate cannot reach itself.
        assertEquals(GateFailure.DESTINATION_MISSING, gate.dialForTrain(gate.gateId()));
        assertEquals(1000, gate.tank().getFluidInTank(0).getAmount());
        assertEquals(RiftGateState.IDLE, gate.state());

        // Dialling needs rotation, then essence; each is checked before the far gate is engaged.
        RiftGateBlockEntity far = gate(new BlockPos(5320, 64, 5000), Direction.Axis.X, Direction.SOUTH);
        gate.setSpeed(8);
        assertEquals(GateFailure.TOO_SLOW, gate.dialForTrain(far.gateId()));
        gate.setSpeed(64);
        // This leaves 100 of 1000, which is too little. The far gate staying `IDLE` shows that
        // both refusals come before it is engaged.
        gate.tank().drain(900, IFluidHandler.FluidAction.EXECUTE);
        assertEquals(GateFailure.NOT_ENOUGH_ESSENCE, gate.dialForTrain(far.gateId()));
        assertEquals(RiftGateState.IDLE, far.state());
    }

    @Test
    void aGateSavedWithANetworkLabelJoinsTheOwnersNetworkOfThatName() {
        // The network is named "Ferry" but the tag says "ferry", so the label must match whatever
        // the two spellings share.
        WarpNetwork ferry = WarpNetworkRegistry.get(game.server).create("Ferry", Game.PLAYER_ID, "Dev");
        BlockPos controller = new BlockPos(5400, 64, 5000);
        RiftGateBlockEntity gate = gate(controller, Direction.Axis.X, Direction.SOUTH);
        CompoundTag saved = gate.saveWithoutMetadata(level.registryAccess());
        saved.putUUID("Owner", Game.PLAYER_ID);
        saved.putString("Network", "ferry");
        BlockState block = level.getBlockState(controller);
        // Removing and re-placing the controller gives a fresh block entity, which then takes the
        // saved tag with the added owner and network.
        level.removeBlock(controller, false);
        level.setBlockAndUpdate(controller, block);
        level.getBlockEntity(controller).loadWithComponents(saved, level.registryAccess());
        game.tick();
        // The old entity's `gateId()` still finds a record, so the reloaded gate kept the id from
        // its tag.
        assertEquals(ferry.id(), RiftGateRegistry.get(level).byId(gate.gateId()).network());
    }

    @Test
    void aPlayerCrossingToAGateAboardAShipComesOutWhereTheShipHasItAndTheShipIsHeldForThePassage() {
        RiftGateBlockEntity near = gate(new BlockPos(5500, 64, 5000), Direction.Axis.X, Direction.SOUTH);
        BlockPos b = new BlockPos(5500, 64, 5040);
        UUID farId = gate(b, Direction.Axis.Z, Direction.EAST).gateId();
        // This box spans the far gate's whole frame (z -2 to 2, up 0 to 4), so that gate becomes
        // part of the barge.
        ServerSubLevel barge = SubLevelContainer.getContainer(level).assemble(b.offset(0, 0, -2), b.offset(0, 4, 2), "barge");
        game.tick(2);
        near.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        near.setSpeed(64);
        assertEquals(GateFailure.NONE, near.dialForTrain(farId));
        game.tick(RiftGateBlockEntity.DIAL_TICKS + RiftGateBlockEntity.OPENING_TICKS + 1);

        Vec3 home = game.player.position();
        game.player.teleportTo(level, 5500.5, 65, 5000.6, 180f, 0f);
        game.player.setDeltaMovement(new Vec3(0, 0, -0.2));
        game.tick();
        // Out of the far gate where the barge has it in the world, not in its plot.
        assertEquals(5500.5 + 0.9, game.player.getX(), 1e-6);
        assertEquals(5040.5, game.player.getZ(), 0.5);
        assertTrue(GatePassages.inPassage(game.player));
        // While the player is in passage, the barge is held under the far gate's id for the
        // `GATE_FAR_END` purpose. The hold is gone once the passage ends.
        assertNotNull(Holds.heldBy(game.server, farId, HoldPurpose.GATE_FAR_END, barge.getUniqueId()));
        game.tick(60);
        assertFalse(GatePassages.inPassage(game.player));
        assertNull(Holds.heldBy(game.server, farId, HoldPurpose.GATE_FAR_END, barge.getUniqueId()));
        near.shut(level, "test over");
        game.tick(RiftGateBlockEntity.CLOSING_TICKS + 1);
        game.player.setDeltaMovement(Vec3.ZERO);
        game.player.teleportTo(level, home.x, home.y, home.z, 0f, 0f);
    }
}
