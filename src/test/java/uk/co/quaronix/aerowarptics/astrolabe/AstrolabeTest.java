package uk.co.quaronix.aerowarptics.astrolabe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import host.Screens;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.client.screen.AstrolabeScreen;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.ServerboundAstrolabePacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** An astrolabe table aboard a ship: its chart of anchors, a preview of one, and the course it sets. */
class AstrolabeTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** A drive with a 2x2 table of astrolabes east of it, assembled; the table's cells in plot space. */
    private List<AstrolabeBlockEntity> ship(BlockPos d, String name) {
        // The drive sits at d and the cells run from d.east() to d.offset(2, 0, 1), a 2x2 table.
        // The assembled box from d to d.offset(2, 0, 1) covers the drive and all four cells.
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        for (BlockPos cell : BlockPos.betweenClosed(d.east(), d.offset(2, 0, 1))) {
            // betweenClosed reuses one mutable position, so each cell is copied before it is
            // placed.
            level.setBlockAndUpdate(cell.immutable(), AWBlocks.ASTROLABE.get().defaultBlockState());
        }
        Airship airship = Airship.of(SubLevelContainer.getContainer(level).assemble(d, d.offset(2, 0, 1), name));
        game.tick();
        return airship.machines(AstrolabeBlockEntity.class);
    }

    private UUID anchor(BlockPos pos) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.WARP_ANCHOR.get()));
        // Clicks the top face of the block below pos, so the anchor stands at pos, where its block
        // entity is then read.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()).relative(Direction.UP, 0.5), Direction.UP, pos.below(), false);
        AWItems.WARP_ANCHOR.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick();
        return ((WarpAnchorBlockEntity) level.getBlockEntity(pos)).anchorId();
    }

    /** Clicks a little inside the first text the screen draws that starts with {@code start}. */
    private void clickText(String start) {
        // Described lines look like "... text X,Y: words". The coordinates are cut from after
        // "text " up to the next colon and split on the comma. For "text 40,60: Choose an anchor"
        // the click lands at 42,62.
        String line = Screens.describe().stream().filter(l -> l.contains(": " + start)).findFirst()
                .orElseThrow(() -> new AssertionError("no \"" + start + "\" in " + Screens.describe()));
        String[] at = line.substring(line.indexOf("text ") + 5, line.indexOf(':', line.indexOf("text "))).split(",");
        Screens.click(Integer.parseInt(at[0]) + 2, Integer.parseInt(at[1]) + 2);
        game.tick();
    }

    @Test
    void theChartListsAnAnchorPreviewsItsGroundAndSetsItAsTheDrivesCourse() {
        List<AstrolabeBlockEntity> table = ship(new BlockPos(9000, 100, 9000), "Compass Rose");
        UUID anchor = anchor(new BlockPos(9000, 64, 9300));
        AstrolabeBlockEntity controller = table.get(0).controller();
        RiftDriveBlockEntity drive = controller.drive();
        // Every cell must return the very same controller object.
        assertTrue(table.stream().allMatch(cell -> cell.controller() == controller), "every cell answers for one table");

        // Closes any screen, so the check below only passes for the screen this packet opens.
        Minecraft.getInstance().setScreen(null);
        // Opens through cell 3 rather than cell 0, showing that any cell of the table serves the
        // chart.
        PacketDistributor.sendToServer(ServerboundAstrolabePacket.open(table.get(3).getBlockPos(), null));
        game.tick();
        assertTrue(Screens.open() instanceof AstrolabeScreen);
        String shown = String.join("\n", Screens.describe());
        assertTrue(shown.contains("Compass Rose") && shown.contains("No course set"), shown);

        clickText("Choose an anchor");
        clickText("Warp Anchor");
        assertTrue(String.join("\n", Screens.describe()).contains("Ground at Y"), "the preview arrived");

        Screens.click("Set course");
        game.tick();
        assertEquals(anchor, drive.standingCourse().anchorId());
        // A newly set course leaves altitude hold off.
        assertFalse(drive.standingCourse().holdAltitude());
        assertTrue(String.join("\n", Screens.describe()).contains("Course: Warp Anchor"));

        // The button's label shows the current state. Clicking it while off turns the hold on.
        Screens.click("Hold altitude: off");
        game.tick();
        assertTrue(drive.standingCourse().holdAltitude());
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void aShorterChartArrivingWhileTheListIsScrolledDownShowsWhatIsLeft() {
        List<AstrolabeBlockEntity> table = ship(new BlockPos(9100, 100, 9000), "Short List");
        List<BlockPos> anchors = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Eight anchors 20 blocks apart along x at z 9300, enough for the list to scroll.
            anchors.add(new BlockPos(9100 + 20 * i, 64, 9300));
            anchor(anchors.get(i));
        }
        PacketDistributor.sendToServer(ServerboundAstrolabePacket.open(table.get(3).getBlockPos(), null));
        game.tick();
        clickText("Choose an anchor");
        // A negative vertical amount scrolls the list down by one step before the chart shrinks.
        Screens.open().mouseScrolled(0, 0, 0, -1);
        // Removes anchors 1 to 7, leaving only the first.
        for (BlockPos pos : anchors.subList(1, 8)) level.removeBlock(pos, false);
        PacketDistributor.sendToServer(ServerboundAstrolabePacket.open(table.get(3).getBlockPos(), null));
        game.tick();
        assertTrue(String.join("\n", Screens.describe()).contains("Warp Anchor"));
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void aSoundingReadsItsGridRowByRowFromTheNorthWestWithReliefAboveTheCentresGround() {
        BlockPos centre = new BlockPos(9500, 64, 9500);
        // A pillar five blocks above the grass, 8 east and 4 north of the centre: column 18, row 15.
        for (int y = 64; y < 69; y++) level.setBlockAndUpdate(new BlockPos(9508, y, 9496), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        DestinationSurvey survey = DestinationSurvey.of(level, centre);
        // A 33-cell side puts the centre at index 16. Column 18 and row 15 are two columns east
        // and one row north of it.
        assertEquals(33, survey.size());
        assertEquals(33 * 33, survey.colours().length);
        // The grass top under the centre is at 63, and the stones fill 64 to 68, so the pillar's
        // relief is 5.
        assertEquals(63, survey.groundY(), "the grass under the centre");
        // Row-major index: 15 * 33 + 18 = 513. The next cell east is 514.
        int pillar = 15 * 33 + 18;
        assertEquals(5, survey.relief()[pillar]);
        assertEquals(0, survey.relief()[pillar + 1], "the next cell east is flat grass");
        assertTrue(survey.colours()[pillar] != 0, "charted ground has a colour");
        assertTrue(DestinationSurvey.ready(level, centre, 1.0));
    }

    @Test
    void anIncompleteTableOrAStrangersHandIsRefused() {
        List<AstrolabeBlockEntity> table = ship(new BlockPos(9000, 100, 9100), "Half Table");
        UUID anchor = anchor(new BlockPos(9000, 64, 9400));
        AstrolabeBlockEntity controller = table.get(0).controller();
        RiftDriveBlockEntity drive = controller.drive();

        // A stranger's drive refuses the course; the owner's is set.
        drive.setOwner(UUID.randomUUID());
        // Level 0 drops operator rights, so only ownership decides. The finally block restores
        // level 4 and clears the owner.
        game.player.setPermissionLevel(0);
        try {
            assertEquals("unauthorised", controller.select(game.player, anchor).getSerializedName());
            assertNull(drive.standingCourse());
        } finally {
            game.player.setPermissionLevel(4);
            drive.setOwner(null);
        }
        // With no course set, holding altitude reports anchor_missing.
        assertEquals("anchor_missing", controller.setHoldAltitude(game.player, true).getSerializedName(),
                "there is no course to hold yet");
        // A random id names no registered anchor, which gives the same anchor_missing result.
        assertEquals("anchor_missing", controller.select(game.player, UUID.randomUUID()).getSerializedName());

        // Three cells are no table: asking it gives the no-airship feedback and no chart.
        BlockPos corner = table.get(3).getBlockPos();
        level.removeBlock(corner, false);
        // With one corner removed, three cells remain and no cell has a controller.
        assertNull(table.get(0).controller());
        Minecraft.getInstance().setScreen(null);
        // Drains earlier output, so the action-bar line must come from this refused open, which
        // also leaves no screen.
        Console.drain();
        PacketDistributor.sendToServer(ServerboundAstrolabePacket.open(table.get(0).getBlockPos(), null));
        game.tick();
        assertNull(Minecraft.getInstance().screen);
        assertTrue(Console.drain().stream().anyMatch(line -> line.startsWith("[actionbar]")));
    }
}
