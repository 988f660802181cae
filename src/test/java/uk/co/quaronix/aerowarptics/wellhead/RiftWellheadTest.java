/*
 * Builds wellheads in the live game and checks how they form, work, shut down and fail. frame
 * places a fissure and a cubic shell round it, asking WellheadStructure which cell each offset is.
 * use clicks the collar's north face, formed seats a crystal and waits out the resume grace, and
 * breakBlock breaks a block the way a player would. Tests then read the collar block entity, block
 * states, dropped items, console lines and the open screen, and clear() wipes the box after each
 * test.
 */
package uk.co.quaronix.aerowarptics.wellhead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;

import host.Console;
import host.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.screen.RiftWellheadScreen;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlock;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * A rift wellhead: a collar and a cube frame round a fissure form, take feed and strain, scram, show their
 * panel, and melt down when breached under strain.
 */
class RiftWellheadTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** Every test builds its own frame here and clears the box afterwards. */
    private BlockPos centre;

    @AfterEach
    void clear() {
        // JUnit makes a new instance for each test, so centre stays null in tests that never call
        // frame, and nothing is cleared for them.
        if (centre == null) return;
        // Offsets -3 to 3 cover a radius-2 shell and the redstone block set one north of a
        // radius-1 collar; things placed farther out, like the stabiliser four east, are removed
        // by their own test.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-3, -3, -3), centre.offset(3, 3, 3)))
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        // Items within 8 blocks of the centre block are discarded too, so popped casings and
        // crystals do not linger.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(centre).inflate(8)).forEach(ItemEntity::discard);
    }

    /** A radius-1 frame round a fresh fissure, the collar on the north face; the collar's position. */
    private BlockPos frame(BlockPos at) {
        return frame(at, 1);
    }

    private BlockPos frame(BlockPos at, int radius) {
        // centre is set first, so clear() will wipe this frame even if a later step throws.
        centre = at;
        level.setBlockAndUpdate(centre, AWBlocks.RIFT_FISSURE.get().defaultBlockState());
        // Each shell offset is mapped to casing, to collar, or for any other cell to warp glass,
        // with the collar facing north.
        for (Vec3i offset : WellheadStructure.shell(radius)) {
            BlockState state = switch (WellheadStructure.cell(offset, radius, Direction.NORTH)) {
                case CASING -> AWBlocks.RIFT_CASING.get().defaultBlockState();
                case COLLAR -> AWBlocks.RIFT_COLLAR.get().defaultBlockState()
                        .setValue(HorizontalKineticBlock.HORIZONTAL_FACING, Direction.NORTH);
                default -> AWBlocks.WARP_GLASS.get().defaultBlockState();
            };
            level.setBlockAndUpdate(centre.offset(offset), state);
        }
        // North is negative z, so a radius-1 frame at (7000, 80, -7000) puts the collar at (7000,
        // 80, -7001).
        return centre.north(radius);
    }

    /** The player right-clicks the collar from the north holding {@code held}. */
    private void use(BlockPos pos, ItemStack held) {
        // The player stands two and a half blocks north of the block, and the hit sits at the
        // centre of its north face.
        game.player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2.5, 0, 0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.NORTH, 0.5), Direction.NORTH, pos, false);
        BlockState state = level.getBlockState(pos);
        // If using the held item does not consume the action, the empty-hand use runs as well,
        // matching the item-first, then empty-hand order of a block click.
        if (!state.useItemOn(held, level, game.player, InteractionHand.MAIN_HAND, hit).consumesAction())
            state.useWithoutItem(level, game.player, hit);
    }

    /** A formed tier-I wellhead, out of its resume grace. */
    private RiftCollarBlockEntity formed(BlockPos at) {
        BlockPos collarPos = frame(at);
        use(collarPos, new ItemStack(AWItems.WARP_CRYSTAL.get()));
        // The wait is at least 21 ticks, and one past the resume grace when that is longer: a
        // grace of 40 waits 41, and a grace of 0 waits 21.
        game.tick(Math.max(21, AWConfig.WELLHEAD_RESUME_GRACE.get() + 1));
        RiftCollarBlockEntity collar = (RiftCollarBlockEntity) level.getBlockEntity(collarPos);
        assertTrue(collar.isFormed());
        return collar;
    }

    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block is removed without drops, then playerDestroy runs with no block entity and an
        // empty tool, so drops and break handling come only from that call.
        level.removeBlock(pos, false);
        state.getBlock().playerDestroy(level, game.player, pos, state, null, ItemStack.EMPTY);
    }

    @Test
    void aWellheadFormsRoundAFissureAndUnformsWhenItsFrameIsBroken() {
        BlockPos collarPos = frame(new BlockPos(7000, 80, -7000));
        // Twenty ticks pass before the first use, which, with no crystal seated, is refused as too
        // weak.
        game.tick(20);
        Console.drain();
        use(collarPos, ItemStack.EMPTY);
        assertEquals(List.of("[actionbar] The seated crystal is too weak for this frame"), Console.drain());

        use(collarPos, new ItemStack(AWItems.WARP_CRYSTAL.get()));
        game.tick(20);
        assertTrue(level.getBlockState(collarPos).getValue(RiftCollarBlock.FORMED));
        assertTrue(level.getBlockState(centre).getValue(RiftFissureBlock.HARNESSED));
        BlockPos corner = centre.offset(1, 1, 1);
        assertInstanceOf(RiftWellheadPartBlock.class, level.getBlockState(corner).getBlock());
        assertInstanceOf(RiftWellheadPortBlock.class, level.getBlockState(centre.above()).getBlock());
        assertTrue(level.getBlockState(centre.above()).getValue(RiftWellheadPortBlock.HATCH));

        // Breaking one corner must undo the whole form: the collar and fissure let go, casing and
        // glass return, and exactly one casing item pops near the corner.
        breakBlock(corner);
        assertFalse(level.getBlockState(collarPos).getValue(RiftCollarBlock.FORMED));
        assertFalse(((RiftFissureBlockEntity) level.getBlockEntity(centre)).isHarnessed());
        assertTrue(level.getBlockState(centre.offset(-1, 1, 1)).is(AWBlocks.RIFT_CASING.get()), "the rest of the frame is itself again");
        assertTrue(level.getBlockState(centre.above()).is(AWBlocks.WARP_GLASS.get()));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(corner).inflate(1),
                item -> item.getItem().is(AWItems.RIFT_CASING.get())).size(), "the broken part pops the casing it stood in for");
    }

    @Test
    void fedMatterStrainsTheWellheadAndYieldsEssence() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7020, 80, -7000));
        ItemStack shards = new ItemStack(Items.AMETHYST_SHARD, 5);
        // insertItem returns what it could not take: five shards at 100 mB each into a 200 mB
        // gullet leave three, and matter reads 200.
        ItemStack left = collar.hatch().insertItem(0, shards, false);
        assertEquals(3, left.getCount(), "a 200 mB gullet takes two 100 mB shards");
        assertEquals(200, collar.matter(), 1e-9);
        game.tick(200);
        assertTrue(collar.strain() > 0.05, "strain climbs while the unturned, uncaged wellhead works: " + collar.strain());
        assertTrue(collar.tank().getFluidAmount() > 0);
        assertTrue(collar.tank().getFluid().getFluid() == AWFluids.RIFT_ESSENCE.get());
        assertTrue(collar.comparatorSignal() > 1);
        List<net.minecraft.network.chat.Component> goggles = new java.util.ArrayList<>();
        collar.addToGoggleTooltip(goggles, false);
        // The tooltip shows strain as a rounded percent, so a strain of 0.123 must appear as
        // Strain: 12%.
        assertTrue(goggles.stream().anyMatch(line -> line.getString().contains("Strain: " + Math.round(collar.strain() * 100) + "%")),
                goggles.toString());
    }

    @Test
    void aRisingRedstoneEdgeScramsTheWellheadAndLocksItsHatch() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7040, 80, -7000));
        collar.hatch().insertItem(0, new ItemStack(Items.AMETHYST_SHARD, 1), false);
        Console.drain();
        // Placing a redstone block beside the collar gives the rising edge; the scram happens at
        // once, before any tick, since matter is checked straight after.
        level.setBlockAndUpdate(collar.getBlockPos().north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(0, collar.matter(), 1e-9, "the gullet is dumped");
        List<String> heard = Console.drain();
        assertTrue(heard.stream().anyMatch(line -> line.startsWith("[sound] minecraft:fire.extinguish")), heard.toString());
        ItemStack shard = new ItemStack(Items.AMETHYST_SHARD, 1);
        assertEquals(1, collar.hatch().insertItem(0, shard, false).getCount(), "the hatch is locked out");
        level.setBlockAndUpdate(collar.getBlockPos().north(), Blocks.AIR.defaultBlockState());
        // The lockout is counted here in seconds of 20 ticks, plus one more second, before the
        // hatch is tried again; the same shard stack is reused because the locked hatch took none
        // of it.
        game.tick(20 * (AWConfig.WELLHEAD_SCRAM_LOCKOUT.get() + 1));
        assertEquals(0, collar.hatch().insertItem(0, shard, false).getCount(), "taken again once the lockout ends");
    }

    @Test
    void thePanelOpensFromTheCollarAndItsOrdersReachTheWellhead() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7060, 80, -7000));
        use(collar.getBlockPos(), ItemStack.EMPTY);
        // Using the collar with an empty hand opens the panel on the client, bound to this
        // collar's position.
        RiftWellheadScreen screen = assertInstanceOf(RiftWellheadScreen.class, Minecraft.getInstance().screen);
        assertEquals(collar.getBlockPos(), screen.collar());
        assertTrue(host.Screens.describe().stream().anyMatch(line -> line.contains("Shut hatch")));

        host.Screens.click("Shut hatch");
        // A simulated insert checks the shut hatch without moving anything.
        assertEquals(1, collar.hatch().insertItem(0, new ItemStack(Items.AMETHYST_SHARD), true).getCount(), "the hatch is shut");
        assertTrue(host.Screens.describe().stream().anyMatch(line -> line.contains("Open hatch")), "the answer updates the open panel");
        host.Screens.click("Open hatch");
        // With the hatch open again, one shard goes in, so the Scram button has matter to dump.
        collar.hatch().insertItem(0, new ItemStack(Items.AMETHYST_SHARD), false);
        host.Screens.click("Scram");
        assertEquals(0, collar.matter(), 1e-9);
        assertTrue(host.Screens.describe().stream().anyMatch(line -> line.contains("hatch locked")), host.Screens.describe().toString());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void aBreachUnderStrainRunsToAMeltdownThatLeavesAWoundAndAScarZone() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7100, 80, -7100));
        collar.hatch().insertItem(0, new ItemStack(Items.AMETHYST_SHARD, 2), false);
        // Strain is set by command to 0.95, so breaking the frame counts as a breach under strain.
        game.command("/aerowarptics wellhead strain 0.95");
        breakBlock(centre.offset(1, 1, 1));
        assertFalse(collar.isFormed());
        game.tick(20);
        assertTrue(Meltdowns.over(level, centre), "the breach sent it over");
        // The meltdown's configured length plus 40 ticks must see it finish, leaving a wound block
        // with its block entity at the centre and a scar zone round it.
        game.tick(AWConfig.WELLHEAD_MELTDOWN_TICKS.get() + 40);
        assertTrue(level.getBlockState(centre).is(AWBlocks.RIFT_WOUND.get()));
        assertInstanceOf(RiftWoundBlockEntity.class, level.getBlockEntity(centre));
        assertFalse(Meltdowns.over(level, centre));
        assertTrue(ScarZones.within(level, centre));
    }

    @Test
    void aPreviewMeltdownIsADryRunThatChangesNothing() {
        game.player.moveTo(7300.5, 80, -7300.5, 0, 0);
        Console.drain();
        game.command("/aerowarptics wellhead preview i");
        List<String> said = Console.drain();
        assertTrue(said.stream().anyMatch(line -> line.startsWith("[chat] Previewing a i meltdown at")), said.toString());
        // The point checked lies south of the player by 1.5 times the tier-I crater setting plus
        // 16, two blocks up; with a setting of 10 that is (7300, 82, -7270).
        BlockPos at = BlockPos.containing(7300.5, 80, -7300.5 + AWConfig.WELLHEAD_CRATER.get(WellheadTier.I).get() * 1.5 + 16).above(2);
        assertFalse(Meltdowns.over(level, at), "a dry run does not count");
        game.tick(AWConfig.WELLHEAD_MELTDOWN_TICKS.get() + 40);
        assertTrue(level.getBlockState(at).isAir());
        assertTrue(level.getBlockState(new BlockPos(at.getX(), 63, at.getZ())).is(Blocks.GRASS_BLOCK), "the ground is untouched");
        assertFalse(ScarZones.within(level, at));
    }

    @Test
    void aScarZoneHurtsAPlayerInItUntilItRunsOut() {
        BlockPos zone = new BlockPos(7500, 64, -7500);
        ScarZones.leave(level, zone, 12, 100, "test");
        game.player.moveTo(7502.5, 64, -7500.5, 0, 0);
        float before = game.player.getHealth();
        // Twenty ticks in the zone must cost health; health is then refilled, and 120 more ticks,
        // 140 in all, must see the zone gone.
        game.tick(20);
        assertTrue(game.player.getHealth() < before, "fallout hurts whoever stands in the zone");
        game.player.setHealth(game.player.getMaxHealth());
        game.tick(120);
        assertFalse(ScarZones.within(level, zone), "the zone runs out");
    }

    @Test
    void aSwitchedOnStabiliserInReachJoinsTheCageAndAttendsTheWellhead() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7700, 80, -7000));
        BlockPos at = centre.east(4);
        // The stabiliser is four east of the fissure and powered by a redstone block just east of
        // it, and 21 ticks let the collar count it.
        level.setBlockAndUpdate(at, AWBlocks.SPATIAL_STABILISER.get().defaultBlockState());
        level.setBlockAndUpdate(at.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick(21);
        assertEquals(1, collar.stabilisersCounted());
        assertEquals(uk.co.quaronix.aerowarptics.stabiliser.StabiliserStatus.WELL_ATTENDING,
                ((uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlockEntity) level.getBlockEntity(at)).status(),
                "the unturned wellhead is attended, not steadied");
        // With its power removed, 20 ticks must drop the count to 0.
        level.setBlockAndUpdate(at.east(), Blocks.AIR.defaultBlockState());
        game.tick(20);
        assertEquals(0, collar.stabilisersCounted(), "switched off, it leaves the cage");
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    /** The collar's answer to an empty-handed use. */
    private List<String> report(BlockPos collarPos) {
        Console.drain();
        use(collarPos, ItemStack.EMPTY);
        return Console.drain();
    }

    @Test
    void aFrameIsRefusedForTooWeakACrystalABlockedInsideOrAFissureHeldElsewhere() {
        // A radius-2 frame with a plain warp crystal is refused as too weak; the collar still sits
        // north of centre by the radius.
        BlockPos collarPos = frame(new BlockPos(7800, 80, -7000), 2);
        use(collarPos, new ItemStack(AWItems.WARP_CRYSTAL.get()));
        game.tick(20);
        assertEquals(List.of("[actionbar] The seated crystal is too weak for this frame"), report(collarPos));

        RiftCollarBlockEntity collar = (RiftCollarBlockEntity) level.getBlockEntity(collarPos);
        // Stone inside the frame blocks forming, yet the cold collar still takes the folded
        // crystal and reports tier II.
        level.setBlockAndUpdate(centre.above(), Blocks.STONE.defaultBlockState());
        use(collarPos, new ItemStack(AWItems.FOLDED_WARP_CRYSTAL.get()));
        assertEquals(WellheadTier.II, collar.crystalTier(), "a cold collar swaps its crystal");
        assertEquals(List.of("[actionbar] The inside of the frame must be empty"), report(collarPos));

        ((RiftFissureBlockEntity) level.getBlockEntity(centre)).harness(collarPos.west(9));
        level.setBlockAndUpdate(centre.above(), Blocks.AIR.defaultBlockState());
        game.tick(20);
        assertEquals(List.of("[actionbar] Another collar holds this fissure"), report(collarPos));
        ((RiftFissureBlockEntity) level.getBlockEntity(centre)).release();
        game.tick(20);
        assertTrue(collar.isFormed());
        assertEquals(WellheadTier.II, collar.tier());
    }

    @Test
    void aWarmWellheadKeepsItsCrystalUntilItsCollarIsBrokenAndFarOrdersAreIgnored() {
        RiftCollarBlockEntity collar = formed(new BlockPos(7900, 80, -7000));
        BlockPos collarPos = collar.getBlockPos();
        collar.hatch().insertItem(0, new ItemStack(Items.AMETHYST_SHARD, 1), false);
        // Shift-use with a shard already fed is refused, and the shift key is released in finally
        // so later uses are normal.
        game.player.setShiftKeyDown(true);
        try {
            assertEquals(List.of("[actionbar] The wellhead must be cold to swap the crystal"), report(collarPos));
        } finally {
            game.player.setShiftKeyDown(false);
        }
        assertTrue(collar.isFormed());

        // The scram packet is sent from 40 blocks north, and one shard's 100 mB must still be in
        // the gullet afterwards.
        game.player.moveTo(collarPos.getX() + 0.5, collarPos.getY(), collarPos.getZ() - 40.5, 0, 0);
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new uk.co.quaronix.aerowarptics.network.ServerboundWellheadOrderPacket(
                collarPos, uk.co.quaronix.aerowarptics.network.ServerboundWellheadOrderPacket.Order.SCRAM));
        game.tick();
        assertEquals(100, collar.matter(), 1e-9, "a scram from out of reach is not obeyed");

        // Breaking the collar itself frees the fissure, restores the casing and drops exactly one
        // warp crystal near it.
        breakBlock(collarPos);
        assertFalse(((RiftFissureBlockEntity) level.getBlockEntity(centre)).isHarnessed());
        assertTrue(level.getBlockState(centre.offset(1, 1, 1)).is(AWBlocks.RIFT_CASING.get()));
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(collarPos).inflate(1),
                item -> item.getItem().is(AWItems.WARP_CRYSTAL.get())).size(), "the crystal drops with the collar");
    }
}
