/*
 * Places Rift Plotters the way a player does and works them through their states: building the
 * structure, filling the tank, opening the panel, surveying, striking, carrying entities and ships
 * across, docking, redstone lanes and refusals. place() builds a plotter and records its position,
 * and clearAway() removes every recorded plotter after each test. Server commands go through
 * send() as ServerboundPlotterPacket actions, and rotation is supplied directly with spin(). Most
 * strike tests follow the order place, fill, spin, then SET or ENGAGE and tick, and those that
 * leave a rift open finish with closeDown() or by ticking out the close.
 */
package uk.co.quaronix.aerowarptics.plotter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import host.Console;
import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.PlotterSurveyCache;
import uk.co.quaronix.aerowarptics.client.screen.RiftPlotterScreen;
import uk.co.quaronix.aerowarptics.network.ServerboundPlotterPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** The Rift Plotter: placed, filled, set from its panel, surveyed, and struck across with what crosses its entry. */
class RiftPlotterTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();
    /**
     * Filled by place() and emptied of blocks in clearAway().
     */
    private final List<BlockPos> placed = new ArrayList<>();

    /** Takes the plotters down and brings the player home, so their guides and rifts are gone for the tests after. */
    @AfterEach
    void clearAway() {
        // Removes every plotter placed, closes any open screen, returns the player to 0.5, 64, 0.5
        // and ticks 30 times, so guides and rifts are gone before the next test.
        for (BlockPos pos : placed) level.removeBlock(pos, false);
        Minecraft.getInstance().setScreen(null);
        game.player.moveTo(0.5, 64, 0.5, 0, 0);
        game.tick(30);
    }

    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    /** The player sets a plotter down on the ground at {@code pos} and the structure is built. */
    private RiftPlotterBlockEntity place(BlockPos pos) {
        // Stands the player 3.5 blocks north of the cell, facing +z toward it, before placing.
        game.player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 3.5, 0, 0);
        ItemStack item = new ItemStack(AWItems.RIFT_PLOTTER.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Using the item on the top face of the block below puts the plotter's main block at pos.
        item.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(pos.below())));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Two ticks pass before the block entity at pos is read back.
        game.tick(2);
        placed.add(pos);
        return (RiftPlotterBlockEntity) level.getBlockEntity(pos);
    }

    /** A right click with what is held: the client side first, then the server, as the player's click goes. */
    private void use(BlockPos pos, ItemStack held) {
        // The click runs on the client level first and then on the server level, with the matching
        // player on each side.
        for (var side : List.of(host.Client.level(), (net.minecraft.world.level.Level) level)) {
            var player = side == level ? game.player : host.Client.player();
            // Each side gets its own copy of the stack, so the client's use cannot change what the
            // server sees.
            player.setItemInHand(InteractionHand.MAIN_HAND, held.copy());
            // As with a normal click, the block's own empty-hand handling runs only when the item
            // use passes it on.
            if (side.getBlockState(pos).useItemOn(held.copy(), side, player, InteractionHand.MAIN_HAND, on(pos))
                    == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION)
                side.getBlockState(pos).useWithoutItem(side, player, on(pos));
        }
    }

    /** Pours a bucket of essence in at that cell. */
    private void fill(BlockPos pos) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        // Uses the block state at the given cell, which may be any part of the structure and not
        // only the main block.
        level.getBlockState(pos).useItemOn(game.player.getMainHandItem(), level, game.player, InteractionHand.MAIN_HAND, on(pos));
    }

    /**
     * Sets rotation speed directly, standing in for a kinetic network driving the plotter.
     */
    private void spin(RiftPlotterBlockEntity plotter, float rpm) {
        ((KineticBlockEntity) plotter).setSpeed(rpm);
    }

    private static void send(BlockPos pos, ServerboundPlotterPacket.Action action, Plot plot, Firing firing) {
        PacketDistributor.sendToServer(new ServerboundPlotterPacket(pos, action, plot, firing));
    }

    /** A plot 16 blocks east of the plotter, its exit 10 above the target, a small entry straight ahead. */
    private static Plot eastward(BlockPos pos) {
        // Target 16 blocks east at the plotter's own y and z; the exit and entry values are the
        // ones the strike tests rely on.
        return Plot.NONE.withTarget(pos.getX() + 16, pos.getY(), pos.getZ()).withExit(0, 0, 10)
                .withInput(0, 0, 8, 2.0);
    }

    private static final Firing TIMED = new Firing(false, false, true, false, 10, Firing.KEEP_SPEED, 2, Firing.AUTO, Firing.AUTO);

    @Test
    void placingBuildsTheStructureAndBreakingAPartTakesItAllDown() {
        BlockPos pos = new BlockPos(9100, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        assertNotNull(plotter);
        assertEquals(game.player.getUUID(), plotter.owner());
        // Every structure cell except the main one must be filled: base blocks on the main block's
        // level and part blocks above it.
        for (BlockPos cell : PlotterStructure.cells(pos)) {
            if (cell.equals(pos)) continue;
            var block = level.getBlockState(cell).getBlock();
            assertTrue(cell.getY() == pos.getY() ? block == AWBlocks.RIFT_PLOTTER_BASE.get() : block == AWBlocks.RIFT_PLOTTER_PART.get(),
                    cell + " holds " + block);
        }
        // Breaks a single part cell, two up and one east, and expects every cell, the main one
        // too, to be cleared.
        level.destroyBlock(pos.above(2).east(), false);
        for (BlockPos cell : PlotterStructure.cells(pos)) assertTrue(level.getBlockState(cell).isAir(), cell + " is cleared");
    }

    @Test
    void aBucketOnAnyCellFillsItsTankAndAnEmptyHandOpensThePanel() {
        BlockPos pos = new BlockPos(9200, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        // Fills through the cell above the main block to show that a part cell reaches the same
        // tank.
        fill(pos.above());
        assertEquals(1000, plotter.contents().getAmount());
        assertTrue(game.player.getMainHandItem().is(Items.BUCKET), "the bucket comes back empty");

        // An empty hand opens the panel screen on the client after a tick, bound to this plotter's
        // position.
        use(pos, ItemStack.EMPTY);
        game.tick();
        RiftPlotterScreen screen = assertInstanceOf(RiftPlotterScreen.class, Minecraft.getInstance().screen);
        assertTrue(screen.matches(pos));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void aSurveyMapsTheGroundAndSnapsTheTargetToIt() {
        BlockPos pos = new BlockPos(9300, 64, 9100);
        place(pos);
        // The arrivals counter is read first, so the check below looks for exactly one new survey.
        int before = PlotterSurveyCache.arrivals();
        // Asks for a target at y 100; the survey snaps it to the ground surface at 63.
        send(pos, ServerboundPlotterPacket.Action.SURVEY, eastward(pos).withTargetY(100), TIMED);
        game.tick();
        RiftPlotterBlockEntity plotter = (RiftPlotterBlockEntity) level.getBlockEntity(pos);
        assertEquals(before + 1, PlotterSurveyCache.arrivals());
        assertNotNull(PlotterSurveyCache.table(pos));
        assertEquals(63, plotter.plot().targetY(), "the grass of the flat world");
    }

    @Test
    void aStrikeChargesReachesOpensCarriesAnEntityAcrossAndCloses() {
        BlockPos pos = new BlockPos(9400, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        send(pos, ServerboundPlotterPacket.Action.ENGAGE, eastward(pos), TIMED);
        // Records each state change, starting from IDLE.
        List<PlotterState> seen = new ArrayList<>(List.of(PlotterState.IDLE));
        ArmorStand stand = null;
        // Stops after 600 ticks, or once more than four states have been seen and the plotter is
        // back at IDLE.
        for (int i = 0; i < 600 && !(seen.size() > 4 && plotter.state() == PlotterState.IDLE); i++) {
            game.tick();
            if (seen.get(seen.size() - 1) != plotter.state()) seen.add(plotter.state());
            if (plotter.state() == PlotterState.OPEN && stand == null) {
                Vec3 entry = plotter.entryFrame().centre();
                // Spawns a stand one block below and 1.5 blocks on -z from the open entry's
                // centre, then pushes it 0.5 blocks along +z each tick until something has been
                // carried.
                stand = new ArmorStand(level, entry.x, entry.y - 1, entry.z - 1.5);
                level.addFreshEntity(stand);
            } else if (stand != null && plotter.carried() == 0) {
                stand.setPos(stand.getX(), stand.getY(), stand.getZ() + 0.5);
            }
        }
        assertEquals(List.of(PlotterState.IDLE, PlotterState.CHARGING, PlotterState.REACHING, PlotterState.OPEN,
                PlotterState.CLOSING, PlotterState.IDLE), seen);
        assertEquals(1, plotter.carried());
        // The stand counts as carried if it ends within 6 blocks of the exit's centre.
        assertTrue(stand.position().distanceTo(plotter.exitFrame().centre()) < 6, "carried to the exit: " + stand.position());
    }

    /** Engages from the panel and ticks until the plotter stands open. */
    private void openFor(RiftPlotterBlockEntity plotter, Plot plot, Firing firing) {
        send(plotter.getBlockPos(), ServerboundPlotterPacket.Action.ENGAGE, plot, firing);
        // Ticks at most 200 times, then asserts the plotter is open.
        for (int i = 0; i < 200 && plotter.state() != PlotterState.OPEN; i++) game.tick();
        assertEquals(PlotterState.OPEN, plotter.state());
    }

    /** Stands an open rift down and lets it heal, so no rift is left for the tests after. */
    private void closeDown(RiftPlotterBlockEntity plotter) {
        send(plotter.getBlockPos(), ServerboundPlotterPacket.Action.STAND_DOWN, plotter.plot(), plotter.firing());
        for (int i = 0; i < 100 && plotter.state() != PlotterState.IDLE; i++) game.tick();
        assertEquals(PlotterState.IDLE, plotter.state());
        // Thirty more ticks after IDLE let the rift heal before the next test.
        game.tick(30);
    }

    private Airship hull(BlockPos from, BlockPos to) {
        // immutable() is needed because betweenClosed hands out one mutable position that changes
        // as it iterates.
        for (BlockPos cell : BlockPos.betweenClosed(from, to)) level.setBlockAndUpdate(cell.immutable(), Blocks.STONE.defaultBlockState());
        return Airship.of(SubLevelContainer.getContainer(level).assemble(from, to, "Skiff"));
    }

    @Test
    void aShipDrivenThroughTheEntryComesOutAtTheExit() {
        BlockPos pos = new BlockPos(9500, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        // A larger entry than eastward's default, so the two-block hull passes through it.
        Plot plot = eastward(pos).withInput(0, 0, 12, 4.0);
        // A 2 by 1 stone hull two blocks above the plotter, 6 to 7 blocks along +z.
        Airship ship = hull(pos.offset(0, 2, 6), pos.offset(1, 2, 7));
        openFor(plotter, plot, TIMED);
        for (int i = 0; i < 60 && plotter.carried() == 0; i++) {
            // Pushes the hull 0.5 blocks per tick along +z for up to 60 ticks, or until it is
            // carried.
            ship.driveVelocity(new Vector3d(0, 0, 0.5));
            game.tick();
        }
        assertEquals(1, plotter.carried());
        // Each ship.centre call fills a fresh vector, so the three reads give one consistent
        // point.
        Vec3 at = new Vec3(ship.centre(new Vector3d()).x, ship.centre(new Vector3d()).y, ship.centre(new Vector3d()).z);
        assertTrue(at.distanceTo(plotter.exitFrame().centre()) < 8, "the ship stands at the exit: " + at);
        closeDown(plotter);
    }

    @Test
    void theDockCatchesASlowShipLinesItUpAndFiresItThrough() {
        BlockPos pos = new BlockPos(9600, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        Firing docking = new Firing(true, true, false, false, 10, Firing.KEEP_SPEED, 0, Firing.AUTO, Firing.AUTO);
        // SET stores the plot and firing without an ENGAGE; the launch below comes from the dock
        // catching the ship.
        send(pos, ServerboundPlotterPacket.Action.SET, eastward(pos).withInput(0, 0, 12, 4.0), docking);
        Airship ship = hull(pos.offset(-1, 2, 7), pos.offset(0, 2, 8));
        // Three ticks are enough for the dock to catch the hull.
        game.tick(3);
        assertTrue(plotter.dockHolding(), "the drifting ship is caught");
        for (int i = 0; i < 600 && plotter.carried() == 0; i++) game.tick();
        assertEquals(1, plotter.carried(), "the docked ship is launched through once the rift opens");
        closeDown(plotter);
    }

    @Test
    void itRefusesWithoutATargetOrWithoutTurning() {
        BlockPos pos = new BlockPos(9700, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        Console.drain();
        // Plot.NONE has no target, so the plotter refuses at once, stays IDLE and plays the
        // failure sound.
        send(pos, ServerboundPlotterPacket.Action.ENGAGE, Plot.NONE, TIMED);
        assertEquals(PlotFailure.NO_TARGET, plotter.lastFailure());
        assertEquals(PlotterState.IDLE, plotter.state());
        assertTrue(Console.drain().stream().anyMatch(line -> line.startsWith("[sound] aerowarptics:warp_failed")));

        // At 16 rpm it refuses as not turning, and the tank still holds its full 1000 mB.
        spin(plotter, 16);
        send(pos, ServerboundPlotterPacket.Action.ENGAGE, eastward(pos), TIMED);
        assertEquals(PlotFailure.NOT_TURNING, plotter.lastFailure());
        assertEquals(PlotterState.IDLE, plotter.state());
        assertEquals(1000, plotter.contents().getAmount(), "a refusal draws nothing");
    }

    @Test
    void redstoneOpensALaneOnItsRiseAndClosesItOnItsFall() {
        BlockPos pos = new BlockPos(9800, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        Firing lane = new Firing(false, false, true, true, 10, Firing.KEEP_SPEED, 2, Firing.AUTO, Firing.AUTO);
        send(pos, ServerboundPlotterPacket.Action.SET, eastward(pos), lane);
        // Offset 2 east and 1 south, a base cell, per the assertion below; the state changes as
        // soon as the block is set, with no tick.
        BlockPos power = pos.offset(2, 0, 1);
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(PlotterState.CHARGING, plotter.state(), "a signal at a base cell fires it");
        for (int i = 0; i < 200 && plotter.state() != PlotterState.OPEN; i++) game.tick();
        assertTrue(plotter.laneOpen());
        // With the signal still on, 220 more ticks leave the lane open.
        game.tick(220);
        assertEquals(PlotterState.OPEN, plotter.state(), "a lane stands past any window while it is paid");
        // Removing the power moves the plotter straight to CLOSING, and 60 ticks let it finish.
        level.removeBlock(power, false);
        assertEquals(PlotterState.CLOSING, plotter.state());
        game.tick(60);
    }

    @Test
    void anOpenRiftCollapsesWhenItsRotationIsLost() {
        BlockPos pos = new BlockPos(9900, 64, 9100);
        RiftPlotterBlockEntity plotter = place(pos);
        fill(pos);
        spin(plotter, 128);
        openFor(plotter, eastward(pos), TIMED);
        // With speed at 0, one tick collapses the open rift and records LOST_ROTATION.
        spin(plotter, 0);
        game.tick();
        assertEquals(PlotterState.CLOSING, plotter.state());
        assertEquals(PlotFailure.LOST_ROTATION, plotter.lastFailure());
        game.tick(60);
    }
}
