/*
 * Drives rail gates end to end in the overworld. Helpers build a frame, place the controller by
 * its item, give it speed and essence, and dial the near gate to the far one until it opens. A
 * player standing north of the cell then lays Create track in front of it. The tests check the
 * open panes, the railhead the lane registry records and the corridor track it is bound to, the
 * wrench and mouth that move a player in and out, the warden that pulls stranded players out, and
 * relaying and the lane limit. gate(), railhead() and one test reuse a gate or railhead already in
 * the world.
 */
package uk.co.quaronix.aerowarptics.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity;
import uk.co.quaronix.aerowarptics.gate.RiftGateState;
import uk.co.quaronix.aerowarptics.gate.RiftPortalBlock;
import uk.co.quaronix.aerowarptics.gate.RiftPortalStage;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** Rail gates: a gate a train dials, track laid into it, the corridor behind it and its warden. */
class RailGateTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** Two 3x3 gates spanning X, 20 blocks apart along Z; the near one's opening is x -4999..-4997, y 65..67. */
    private static final BlockPos NEAR = new BlockPos(-4998, 64, -5000);
    /**
     * FAR differs from NEAR only in z, 20 blocks to the south.
     */
    private static final BlockPos FAR = new BlockPos(-4998, 64, -4980);

    /** The player goes back where the game started them, so other tests find them there. */
    @AfterEach
    void backToTheStart() {
        game.player.teleportTo(level, 0.5, 64, 0.5, 0f, 0f);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Uses item against face of pos as the player, swapping it into the main hand only for the
     * call, so the hand is left as it was found.
     */
    private void use(Item item, BlockPos pos, Direction face) {
        ItemStack held = game.player.getMainHandItem();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The hit sits at the middle of the chosen face: the block centre moved half a block
        // toward face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
    }

    /** A frame round a 3x3 opening with the controller, set down by the player, mid bottom edge; it turns and holds essence. */
    private RiftGateBlockEntity gate(BlockPos controller) {
        // A controller already at the spot is returned as it stands, so a second call neither
        // rebuilds the frame nor adds more essence.
        if (level.getBlockEntity(controller) instanceof RiftGateBlockEntity built) return built;
        // Walks the 5x5 square, dx -2..2 and dy 0..4, in the plane of z. It sets frame on the 16
        // edge cells except dx 0, dy 0, where the controller goes: 15 frame blocks round a 3x3
        // opening of dx -1..1, dy 1..3.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = 0; dy <= 4; dy++)
                if ((Math.abs(dx) == 2 || dy == 0 || dy == 4) && !(dx == 0 && dy == 0))
                    level.setBlockAndUpdate(controller.offset(dx, dy, 0), AWBlocks.RIFT_GATE_FRAME.get().defaultBlockState());
        // The gate item is used on the top of the block below, which places the controller at
        // controller itself.
        use(AWItems.RIFT_GATE.get(), controller.below(), Direction.UP);
        RiftGateBlockEntity gate = (RiftGateBlockEntity) level.getBlockEntity(controller);
        // Speed and 4000 mB of essence are set straight on the block entity, and two ticks run
        // before it is returned.
        gate.setSpeed(64);
        gate.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 4000), IFluidHandler.FluidAction.EXECUTE);
        game.tick(2);
        return gate;
    }

    /** The near gate open to the far one, dialled as a waiting train dials it. */
    private RiftGateBlockEntity open() {
        // FAR is built first so it already exists to be dialled when NEAR is set up.
        RiftGateBlockEntity far = gate(FAR);
        RiftGateBlockEntity near = gate(NEAR);
        // Polls at most 20 times, 5 ticks apart, so for at most 100 ticks. It dials only while the
        // gate is not engaged, so a dial in progress is not restarted, and each dial must not
        // fail.
        for (int wait = 0; wait < 20 && near.state() != RiftGateState.OPEN; wait++) {
            if (!near.state().engaged()) assertFalse(near.dialForTrain(far.gateId()).isFailure());
            game.tick(5);
        }
        return near;
    }

    private BlockState track(BlockPos pos) {
        // Stands the player on the cell's x middle, 2.5 blocks north of its z, with yaw 0, which
        // faces south toward the gate. The track item is then used on the cell, and the state left
        // at the cell is returned.
        game.player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5, 0f, 0f);
        use(AllBlocks.TRACK.get().asItem(), pos, Direction.UP);
        return level.getBlockState(pos);
    }

    @Test
    void aGateDialledForATrainFillsItsOpeningWithOpenPanes() {
        RiftGateBlockEntity near = open();
        assertEquals(RiftGateState.OPEN, near.state());
        // The 3x3 opening gives nine cells, and every one must be an open portal pane.
        assertEquals(9, near.shape().cells().size());
        for (BlockPos cell : near.shape().cells()) {
            BlockState pane = level.getBlockState(cell);
            assertTrue(pane.is(AWBlocks.RIFT_PORTAL.get()), cell + " " + pane);
            assertEquals(RiftPortalStage.OPEN, pane.getValue(RiftPortalBlock.STAGE));
        }
        // FAR.above() is the bottom-middle cell of the far opening, so the far gate has opened
        // too.
        assertTrue(level.getBlockState(FAR.above()).is(AWBlocks.RIFT_PORTAL.get()));
    }

    @Test
    void trackLaidIntoTheBottomRowBecomesARailheadAndTrackLaidHigherIsRefused() {
        RiftGateBlockEntity near = open();
        // The cell one block north of the middle of the opening's bottom row, where the lane is
        // expected to head south.
        BlockPos bottom = NEAR.offset(0, 1, -1);
        RailLane lane = RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, bottom);
        // If an earlier test already laid the railhead, its state is read instead of laying track
        // a second time.
        BlockState laid = lane != null ? level.getBlockState(bottom) : track(bottom);
        lane = RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, bottom);
        assertNotNull(lane);
        assertEquals(near.gateId(), lane.gate());
        assertEquals(Direction.SOUTH, lane.heading());
        assertEquals(TrackShape.PS, laid.getValue(TrackBlock.SHAPE));
        ServerLevel corridor = RailCorridor.level(game.server);
        BlockPos west = RailWorks.westTrack(lane.slot());
        TrackBlockEntity railhead = (TrackBlockEntity) level.getBlockEntity(bottom);
        // The railhead is bound to the corridor level's key and to its slot's west track there.
        assertEquals(RailCorridor.KEY, railhead.boundLocation.getFirst());
        assertEquals(west, railhead.boundLocation.getSecond());
        assertEquals(TrackShape.PW, corridor.getBlockState(west).getValue(TrackBlock.SHAPE));
        assertTrue(corridor.getBlockState(west.east()).getBlock() instanceof TrackBlock);
        // Corridor track runs on east of the west track, with the mouth block just west of it.
        assertTrue(corridor.getBlockState(west.west()).is(AWBlocks.CORRIDOR_MOUTH.get()));

        // Drains the console so the next drain returns only lines written by the lay below.
        Console.drain();
        // Offset 1, 2, -1 is one row above the bottom row, so this lay is refused. The track keeps
        // shape ZO, the player gets an actionbar message and no railhead is recorded.
        BlockState higher = track(NEAR.offset(1, 2, -1));
        assertEquals(TrackShape.ZO, higher.getValue(TrackBlock.SHAPE));
        assertTrue(Console.drain().contains("[actionbar] Track must run into the bottom row of the opening"));
        assertNull(RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, NEAR.offset(1, 2, -1)));
    }

    /** The near gate's railhead, laid from the middle of its bottom row when it is not there yet. */
    private RailLane railhead() {
        // Same cell as the railhead test; it is laid only if no lane is registered there, and the
        // gate is opened first.
        BlockPos bottom = NEAR.offset(0, 1, -1);
        RailLane lane = RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, bottom);
        if (lane == null) {
            open();
            track(bottom);
            lane = RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, bottom);
        }
        return lane;
    }

    /** A right click on a block with {@code inHand}, as the example's {@code use} does it on the server. */
    private void click(BlockPos pos, ItemStack inHand) {
        ItemStack held = game.player.getMainHandItem();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, inHand);
        // The hit is at the block centre, on the north face.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);
        BlockState state = game.player.level().getBlockState(pos);
        // As on the server, the item use comes first, and the block's own empty-hand use runs only
        // when the item use passes to it.
        if (state.useItemOn(inHand, game.player.level(), game.player, InteractionHand.MAIN_HAND, hit)
                == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION)
            state.useWithoutItem(game.player.level(), game.player, hit);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
    }

    @Test
    void aWrenchOnALaneCellTakesThePlayerIntoTheCorridorAndTheMouthTakesThemBack() {
        RailLane lane = railhead();
        // railhead() opens the gate only when it lays new track, so open() makes sure the gate is
        // open before the wrench is used. It returns at once when the gate is already open.
        open();
        ServerLevel corridor = RailCorridor.level(game.server);
        click(lane.cell(), new ItemStack(AllItems.WRENCH.get()));
        assertSame(corridor, game.player.level());
        BlockPos west = RailWorks.westTrack(lane.slot());
        // The player lands one block south of the west track, on its x middle, and yaw -90 faces
        // east along the corridor track.
        assertEquals(new Vec3(west.getX() + 0.5, west.getY(), west.getZ() + 1.5), game.player.position());
        assertEquals(-90f, game.player.getYRot(), 0.01f);
        assertTrue(CorridorDoor.visiting(game.player.getUUID()));

        Console.drain();
        // Clicking the mouth block west of the west track with an empty hand sends the player
        // back.
        click(west.west(), ItemStack.EMPTY);
        assertSame(level, game.player.level());
        BlockPos out = lane.track().north();
        // The exit is one block north of the railhead, 0.1 above its floor.
        assertEquals(new Vec3(out.getX() + 0.5, out.getY() + 0.1, out.getZ() + 0.5), game.player.position());
        assertTrue(Console.drain().contains("[actionbar] You step back out of the corridor"));
        assertFalse(CorridorDoor.visiting(game.player.getUUID()));
    }

    @Test
    void theWardenSendsAPlayerStrandedInTheCorridorBackOutAtTheRailheadOfTheirSlot() {
        RailLane lane = railhead();
        ServerLevel corridor = RailCorridor.level(game.server);
        // The grace is read first and restored in finally, since set changes the value for every
        // later reader of the config.
        int grace = AWConfig.RAIL_RESCUE_GRACE_TICKS.get();
        AWConfig.RAIL_RESCUE_GRACE_TICKS.set(20);
        try {
            game.player.teleportTo(corridor, 40.5, 64, CorridorSlots.z(lane.slot()) + 0.5, 0f, 0f);
            Console.drain();
            // After 20 ticks the player is still in the corridor, and by 22 they are out, so the
            // 20-tick grace runs out between these checks.
            game.tick(20);
            assertSame(corridor, game.player.level());
            game.tick(2);
            assertSame(level, game.player.level());
            assertEquals(Vec3.atBottomCenterOf(lane.track().north()).add(0, 0.1, 0), game.player.position());
            assertTrue(Console.drain().contains("[actionbar] You are brought back out of the corridor"));
        } finally {
            AWConfig.RAIL_RESCUE_GRACE_TICKS.set(grace);
        }
    }

    @Test
    void aRailheadLaidAgainIsRelaidIntoItsOwnSlotAndALaneOverTheLimitIsRefused() {
        RailLane lane = railhead();
        open();
        // Lanes are counted first, so relaying can be shown not to add one.
        int lanes = RailLaneRegistry.get(game.server).all().size();
        // Removing the track block leaves the lane registered. Laying track again on the same cell
        // reuses the lane's id and slot.
        level.removeBlock(lane.track(), false);
        BlockState again = track(lane.track());
        assertEquals(TrackShape.PS, again.getValue(TrackBlock.SHAPE));
        assertEquals(lanes, RailLaneRegistry.get(game.server).all().size());
        assertEquals(lane.id(), RailLaneRegistry.get(game.server).railheadAt(Level.OVERWORLD, lane.track()).id());
        assertEquals(RailWorks.westTrack(lane.slot()), ((TrackBlockEntity) level.getBlockEntity(lane.track())).boundLocation.getSecond());

        int most = AWConfig.RAIL_MAX_LANES.get();
        // A limit of one means the gate, already holding this lane, takes no more.
        AWConfig.RAIL_MAX_LANES.set(1);
        try {
            Console.drain();
            BlockPos beside = lane.track().west();
            // Track one block west of the railhead is refused: it keeps shape ZO, an actionbar
            // message is shown and the lane count is unchanged.
            assertEquals(TrackShape.ZO, track(beside).getValue(TrackBlock.SHAPE));
            assertTrue(Console.drain().contains("[actionbar] This gate has as many lanes as it can take"));
            assertEquals(lanes, RailLaneRegistry.get(game.server).all().size());
        } finally {
            AWConfig.RAIL_MAX_LANES.set(most);
        }
    }

    @Test
    void aPlayerOffTheTrackIsRescuedAtOnceAndOneOutsideEverySlotGoesToTheWorldSpawn() {
        RailLane lane = railhead();
        ServerLevel corridor = RailCorridor.level(game.server);
        // At y 50 inside the slot's z the player is off the track, and a single tick returns them
        // to the railhead's exit.
        game.player.teleportTo(corridor, 40.5, 50, CorridorSlots.z(lane.slot()) + 0.5, 0f, 0f);
        game.tick();
        assertSame(level, game.player.level());
        assertEquals(Vec3.atBottomCenterOf(lane.track().north()).add(0, 0.1, 0), game.player.position());

        // 128 blocks past the slot's z is outside every slot, and one tick sends the player to
        // world spawn at 0.5, 64, 0.5.
        game.player.teleportTo(corridor, 40.5, 50, CorridorSlots.z(lane.slot()) + 128.5, 0f, 0f);
        game.tick();
        assertSame(level, game.player.level());
        assertEquals(new Vec3(0.5, 64, 0.5), game.player.position());
    }
}
