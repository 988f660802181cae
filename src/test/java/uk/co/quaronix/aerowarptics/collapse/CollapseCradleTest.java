/*
 * Drives the collapse cradle through a running game the way a player would. The helpers place it
 * by using its item on stone, right-click its cells with items, and arm it with a core, a heart,
 * essence and shaft speed. Each test then starts a run or has it refused. The block entity only
 * exists after the ticks that place() waits, so every helper that reads or fills it runs after
 * place(). runOut steps a run one tick at a time until running() is false. The tests then read
 * lastOutcome, the output and spent slots, the tank, and item entities thrown nearby.
 */
package uk.co.quaronix.aerowarptics.collapse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import host.Console;
import host.Game;
import host.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.screen.CollapseCradleScreen;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlock;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;

/** The collapse cradle as a player meets it: set down, loaded, started, and how a run ends. */
class CollapseCradleTest {
    /**
     * JUnit builds a new instance of the class for each test method by default, so Game.start() is
     * called once per test.
     */
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Aims at the top face of pos. The centre (x+0.5, y+0.5, z+0.5) is moved up half a block, so
     * pos (7000, 79, 7000) gives the point (7000.5, 80.0, 7000.5) with face UP and inside false.
     */
    private static BlockHitResult on(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
    }

    /** The player sets a cradle down on the stone under {@code master}; the structure is built on the next tick. */
    private InteractionResult place(BlockPos master) {
        // The stone is what the item is used on, so the clicked block is master.below() and its
        // top face is where the cradle is set down, with its master block at master.
        level.setBlockAndUpdate(master.below(), Blocks.STONE.defaultBlockState());
        ItemStack stack = new ItemStack(AWItems.COLLAPSE_CRADLE.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Empties the console first, so a caller that drains it afterwards sees only the lines
        // this placement printed, such as the no-room action-bar message.
        Console.drain();
        // The item's own useOn decides CONSUME or FAIL, and that result is returned unchanged to
        // the test.
        InteractionResult result = stack.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(master.below())));
        game.tick(2);
        return result;
    }

    /** The player right-clicks a cell of the cradle with {@code held}. */
    private void use(BlockPos pos, ItemStack held) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        var state = level.getBlockState(pos);
        // Tries the held-item interaction first and falls back to the empty-hand interaction only
        // when the block passes it on. Using ItemStack.EMPTY therefore reaches useWithoutItem,
        // which is how the menu test opens the screen.
        if (state.useItemOn(held, level, game.player, InteractionHand.MAIN_HAND, on(pos))
                == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION)
            state.useWithoutItem(level, game.player, on(pos));
    }

    private CollapseCradleBlockEntity cradle(BlockPos master) {
        // The cast fails with ClassCastException if another kind of block entity stands at master;
        // with no block entity it returns null.
        return (CollapseCradleBlockEntity) level.getBlockEntity(master);
    }

    /** A cradle ready to collapse: core and heart put in by hand, essence piped in, the shaft turning. */
    private CollapseCradleBlockEntity armed(BlockPos master, int essence, float rpm) {
        // Placement comes first because the slots and tank read below belong to the block entity
        // that only exists once the structure is built.
        place(master);
        game.player.teleportTo(level, master.getX() + 0.5, master.getY(), master.getZ() - 2.5, Set.of(), 0, 0);
        // Both the core and the heart are handed to the same cell, one above master, one after the
        // other.
        use(master.above(), new ItemStack(AWItems.RIFT_CORE.get()));
        use(master.above(), new ItemStack(AWItems.SCAR_HEART.get()));
        CollapseCradleBlockEntity cradle = cradle(master);
        // Filling the tank directly stands in for a pipe, so no bucket handling is involved.
        cradle.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), essence), IFluidHandler.FluidAction.EXECUTE);
        ((KineticBlockEntity) cradle).setSpeed(rpm);
        // One tick lets the cradle see the new speed and fluid before a test calls start().
        game.tick();
        return cradle;
    }

    /** A switched-on stabiliser, powered by a redstone block behind it. */
    private void stabiliser(BlockPos at, Direction away) {
        level.setBlockAndUpdate(at, AWBlocks.SPATIAL_STABILISER.get().defaultBlockState());
        // The redstone block sits one step further along away, on the far side of the stabiliser
        // from the cradle.
        level.setBlockAndUpdate(at.relative(away), Blocks.REDSTONE_BLOCK.defaultBlockState());
    }

    /** Runs a started collapse to its end. */
    private void runOut(CollapseCradleBlockEntity cradle) {
        // The 400-tick cap keeps a run that never ends from hanging the test; the assertion after
        // it then reports the overrun.
        for (int i = 0; i < 400 && cradle.running(); i++) game.tick();
        assertFalse(cradle.running(), "the collapse ended");
    }

    private List<ItemEntity> thrown(BlockPos master, net.minecraft.world.item.Item item) {
        // AABB(master) is the one-block box of master, and inflate(40) grows it 40 blocks each
        // way, so items are counted anywhere in the 81-block cube around it.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(master).inflate(40),
                entity -> entity.getItem().is(item));
    }

    @Test
    void placingTheCradleBuildsItsPartsAndBreakingOnePartTakesItAllDown() {
        BlockPos master = new BlockPos(7000, 80, 7000);
        // A successful placement is expected to report CONSUME.
        assertEquals(InteractionResult.CONSUME, place(master));
        // Each cell that CradleStructure lists must map back to master through
        // RelicBaseBlock.masterOf.
        for (BlockPos cell : CradleStructure.cells(master)) {
            assertEquals(master, RelicBaseBlock.masterOf(level, cell), "cell " + cell + " belongs to the cradle");
        }
        assertInstanceOf(CollapseCradleBaseBlock.class, level.getBlockState(master.east()).getBlock());
        assertInstanceOf(CollapseCradlePartBlock.class, level.getBlockState(master.above(2)).getBlock());

        // Destroying one upper cell with drops must clear every listed cell, not just the one
        // broken.
        level.destroyBlock(master.above(2).north(), true);
        for (BlockPos cell : CradleStructure.cells(master)) {
            assertTrue(level.getBlockState(cell).isAir(), "cell " + cell + " went with the cradle");
        }
    }

    @Test
    void aCradleWithoutRoomIsNotSetDown() {
        BlockPos master = new BlockPos(7000, 80, 7020);
        // A single stone block two up and one east of master is inside the needed space and enough
        // to block placement.
        level.setBlockAndUpdate(master.above(2).east(), Blocks.STONE.defaultBlockState());
        assertEquals(InteractionResult.FAIL, place(master));
        // Because place() drained the console before using the item, the refusal is the only line
        // expected.
        assertEquals(List.of("[actionbar] No room: a Collapse Cradle needs a clear 3x3x3 space."), Console.drain());
        // Nothing is placed at master, so a refused placement leaves the ground as it was.
        assertTrue(level.getBlockState(master).isAir());
    }

    @Test
    void bucketsOfRiftEssenceFillTheTankAndOtherFluidsStayOut() {
        BlockPos master = new BlockPos(7000, 80, 7040);
        place(master);
        // Each bucket use adds its contents; after two uses the tank holds 2000 mB, so one bucket
        // gives 1000.
        for (int i = 0; i < 2; i++) use(master.above(), new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        CollapseCradleBlockEntity cradle = cradle(master);
        assertEquals(2000, cradle.contents().getAmount());
        assertTrue(game.player.getMainHandItem().is(Items.BUCKET), "the bucket comes back empty");
        // Water is refused outright, so fill reports 0 accepted.
        assertEquals(0, cradle.tank().fill(new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        // 9000 mB are offered and 6000 accepted on top of the 2000 already in, which puts the
        // tank's capacity at 8000 mB.
        assertEquals(6000, cradle.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 9000), IFluidHandler.FluidAction.EXECUTE));
    }

    @Test
    void aCradleIsNotSetDownAboardAnAirship() {
        BlockPos deck = new BlockPos(7000, 80, 7400);
        // Lays a 5x5 stone deck centred on deck, then assembles exactly that area into an airship
        // named Barge.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) level.setBlockAndUpdate(deck.offset(dx, 0, dz), Blocks.STONE.defaultBlockState());
        Airship ship = Airship.of(SubLevelContainer.getContainer(level).assemble(deck.offset(-2, 0, -2), deck.offset(2, 0, 2), "Barge"));
        // toShip maps the deck's world position into the ship's own space, so the click lands on
        // the deck block where the assembled ship now holds it.
        BlockPos onDeck = BlockPos.containing(ship.toShip(Vec3.atCenterOf(deck)));
        ItemStack stack = new ItemStack(AWItems.COLLAPSE_CRADLE.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        Console.drain();
        // The item is used directly rather than through place(), because place() would first put
        // stone below a world position.
        assertEquals(InteractionResult.FAIL, stack.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, on(onDeck))));
        assertEquals(List.of("[actionbar] A Collapse Cradle cannot be set down aboard an airship."), Console.drain());
        // The space above the clicked deck block stays empty.
        assertTrue(level.getBlockState(onDeck.above()).isAir());
    }

    @Test
    void theMenuShowsTheNextJobAndItsButtonBeginsTheCollapse() {
        BlockPos master = new BlockPos(7000, 80, 7060);
        // 4000 mB at 192 rpm is the setup the successful runs in this class use.
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        use(master.above(), ItemStack.EMPTY);
        assertInstanceOf(CollapseCradleScreen.class, Minecraft.getInstance().screen);
        // Ten ticks pass between opening the menu and drawing it.
        game.tick(10);
        GuiGraphics frame = Screens.render();
        // Finds the drawn element labelled Begin collapse; orElseThrow fails the test if the menu
        // does not draw that button.
        GuiGraphics.Drawn begin = frame.drawn().stream().filter(d -> d.label().equals("Begin collapse")).findFirst().orElseThrow();
        // The click lands two pixels inside the button's top-left corner.
        Screens.click(begin.x() + 2, begin.y() + 2);
        game.tick();
        assertTrue(cradle.running(), "the button began the collapse");
        // Both the server-side container and the client screen are closed before the run is played
        // out.
        game.player.closeContainer();
        Minecraft.getInstance().setScreen(null);
        runOut(cradle);
    }

    @Test
    void aRisingRedstoneSignalOnAnyCellBeginsTheCollapse() {
        BlockPos master = new BlockPos(7000, 80, 7080);
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        // No tick follows the block change, so the run is expected to start during the block
        // update itself.
        level.setBlockAndUpdate(master.east(2), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertTrue(cradle.running());
        runOut(cradle);
    }

    @Test
    void anEvenCageOfStabilisersSettlesTheCollapseIntoTheTray() {
        BlockPos master = new BlockPos(7000, 80, 7100);
        // One stabiliser four blocks out on each of the four horizontal sides, each powered from
        // the outside, makes the even cage.
        for (Direction side : Direction.Plane.HORIZONTAL) stabiliser(master.relative(side, 4), side);
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        // start() is called directly instead of through the menu or redstone.
        cradle.start(game.player);
        runOut(cradle);
        assertEquals("settled", cradle.lastOutcome());
        // The result for this core and heart is the singularity rift drive, left in the cradle's
        // output slot.
        assertTrue(cradle.output().is(AWItems.RIFT_DRIVES.get(uk.co.quaronix.aerowarptics.drive.RiftDriveTier.SINGULARITY).get()));
        assertTrue(cradle.heart().isEmpty() && cradle.core().isEmpty(), "the heart and core are spent");
        assertEquals(0, cradle.contents().getAmount(), "the essence is burnt");
    }

    @Test
    void withoutStabilisersTheResultIsFlungClear() {
        // The same arming as the cage test but with no stabilisers, so only the cage differs
        // between the two outcomes.
        BlockPos master = new BlockPos(7000, 80, 7140);
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        cradle.start(game.player);
        runOut(cradle);
        assertEquals("flung", cradle.lastOutcome());
        assertTrue(cradle.output().isEmpty());
        List<ItemEntity> comets = thrown(master, AWItems.RIFT_DRIVES.get(uk.co.quaronix.aerowarptics.drive.RiftDriveTier.SINGULARITY).get().asItem());
        // Exactly one singularity drive item entity lies within 40 blocks, and the output slot is
        // empty.
        assertEquals(1, comets.size());
        assertTrue(comets.get(0).isCurrentlyGlowing(), "the flung result glows");
    }

    @Test
    void starvedOfEssenceAnUnsteadiedCollapseSpitsTheCoreBack() {
        BlockPos master = new BlockPos(7000, 80, 7180);
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        cradle.start(game.player);
        // The essence is piped away again as the run starts.
        cradle.tank().drain(4000, IFluidHandler.FluidAction.EXECUTE);
        runOut(cradle);
        assertEquals("spat", cradle.lastOutcome());
        // The core comes back as exactly one thrown item entity.
        assertEquals(1, thrown(master, AWItems.RIFT_CORE.get()).size(), "the core is thrown back");
        assertTrue(cradle.heart().isEmpty(), "the heart is spent all the same");
    }

    @Test
    void aDetectorInRangePulsesWhenACollapseEnds() {
        BlockPos master = new BlockPos(7000, 80, 7220);
        // The detector stands six blocks east of master.
        BlockPos detector = master.east(6);
        level.setBlockAndUpdate(detector, AWBlocks.SPATIAL_WAVE_DETECTOR.get().defaultBlockState());
        CollapseCradleBlockEntity cradle = armed(master, 4000, 192);
        cradle.start(game.player);
        int heard = 0;
        // Stops at the first tick the detector's POWER is above zero, or after 400 ticks.
        for (int i = 0; i < 400 && heard == 0; i++) {
            game.tick();
            heard = level.getBlockState(detector).getValue(SpatialWaveDetectorBlock.POWER);
        }
        assertTrue(heard > 0, "the detector pulsed");
        // The cradle's count of finished collapses is 1 once the detector has pulsed.
        assertEquals(1, cradle.collapses());
    }

    @Test
    void aWarpCrystalFoldsIntoAFoldedWarpCrystal() {
        BlockPos master = new BlockPos(7000, 80, 7260);
        place(master);
        // All four crystals go in as one stack in a single use.
        use(master.above(), new ItemStack(AWItems.WARP_CRYSTAL.get(), 4));
        CollapseCradleBlockEntity cradle = cradle(master);
        cradle.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        ((KineticBlockEntity) cradle).setSpeed(96);
        game.tick();
        cradle.start(game.player);
        // folding() is true straight after start(), with no tick in between.
        assertTrue(cradle.folding());
        // Ticks until folding() turns false, capped at 200 ticks.
        for (int i = 0; i < 200 && cradle.folding(); i++) game.tick();
        assertEquals(4, cradle.output().getCount());
        assertTrue(cradle.output().is(AWItems.FOLDED_WARP_CRYSTAL.get()));
        assertTrue(cradle.core().isEmpty());
        // Four crafts at 50 mB take 200 from 1000, leaving 800, so the whole stack of four folds
        // in one run.
        assertEquals(800, cradle.contents().getAmount(), "50 mB a craft");
    }

    @Test
    void aRefusedStartNamesWhatIsMissingAndSpendsNothing() {
        BlockPos master = new BlockPos(7000, 80, 7300);
        // With 1000 mB and 192 rpm the refusal is for essence; since 4000 mB is enough elsewhere,
        // the amount needed is above 1000 and no more than 4000.
        CollapseCradleBlockEntity cradle = armed(master, 1000, 192);
        cradle.start(game.player);
        assertEquals(CollapseFailure.NOT_ENOUGH_ESSENCE, cradle.lastFailure());
        // A refused start leaves the tank untouched.
        assertEquals(1000, cradle.contents().getAmount());

        // The 3000 mB added brings the tank to 4000, while 32 rpm makes speed the remaining fault.
        cradle.tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 3000), IFluidHandler.FluidAction.EXECUTE);
        ((KineticBlockEntity) cradle).setSpeed(32);
        // Ticks once so the new speed is seen before start(), as in armed().
        game.tick();
        cradle.start(game.player);
        assertEquals(CollapseFailure.TOO_SLOW, cradle.lastFailure());

        // Another item in the cup makes no known collapse.
        cradle.slots().setStackInSlot(CollapseCradleBlockEntity.HEART, new ItemStack(Items.DIAMOND));
        ((KineticBlockEntity) cradle).setSpeed(192);
        game.tick();
        cradle.start(game.player);
        assertEquals(CollapseFailure.NO_RECIPE, cradle.lastFailure());

        // With the heart slot empty the refusal becomes NO_HEART.
        cradle.slots().setStackInSlot(CollapseCradleBlockEntity.HEART, ItemStack.EMPTY);
        cradle.start(game.player);
        assertEquals(CollapseFailure.NO_HEART, cradle.lastFailure());
        assertFalse(cradle.running());
        // After four refusals the essence is still 4000 mB and the core is still in place, so no
        // refused start consumed anything.
        assertEquals(4000, cradle.contents().getAmount());
        assertTrue(cradle.core().is(AWItems.RIFT_CORE.get()));
    }
}
