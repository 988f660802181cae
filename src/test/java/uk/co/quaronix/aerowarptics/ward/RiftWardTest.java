/*
 * Drives the rift ward through the running game host. Helpers place a ward by using its item on
 * the block below, fill it with an essence bucket and spin it until it stands, and press panel
 * buttons by their layout rectangles. Tests then read the server block entity, the client copy,
 * the block states round the master and the console lines the game reported. Each test works at
 * its own far coordinates and breaks what it built, and back() restores the capacity setting, the
 * screen and the player's position after each one.
 */
package uk.co.quaronix.aerowarptics.ward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import host.Client;
import host.Console;
import host.Game;
import net.minecraft.client.Minecraft;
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
import net.neoforged.neoforge.network.PacketDistributor;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.screen.AWLayout;
import uk.co.quaronix.aerowarptics.client.screen.RiftWardScreen;
import uk.co.quaronix.aerowarptics.client.screen.WardLayout;
import uk.co.quaronix.aerowarptics.network.ServerboundConfigureWardPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundPlotterPacket;
import uk.co.quaronix.aerowarptics.plotter.Firing;
import uk.co.quaronix.aerowarptics.plotter.Plot;
import uk.co.quaronix.aerowarptics.plotter.PlotterState;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/** The rift ward: set down, filled and turned it stands; it turns a plot aside, keeps its panel's settings,
 *  pays its upkeep for the time it was away, and answers {@code /aerowarptics ward}. */
class RiftWardTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    @AfterEach
    void back() {
        // Tests that raise capacity rely on this reset; the tick afterwards lets the moved player
        // and the closed screen settle before the next test.
        AWConfig.WARD_CAPACITY.set(AWConfig.WARD_CAPACITY.getDefault());
        Minecraft.getInstance().setScreen(null);
        game.player.moveTo(0.5, 64, 0.5, 0, 0);
        game.tick();
    }

    /** The player sets a ward down with its master at {@code master}. */
    private RiftWardBlockEntity place(BlockPos master) {
        // The item is used on the top face of the block below master, so the ward lands at master;
        // the hand is emptied afterwards so later uses start bare-handed.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.RIFT_WARD.get()));
        AWItems.RIFT_WARD.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(master.below()).relative(Direction.UP, 0.5), Direction.UP, master.below(), false)));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick();
        // If the item placed nothing, getBlockEntity yields null and the cast passes it through,
        // which the no-room test asserts.
        return (RiftWardBlockEntity) level.getBlockEntity(master);
    }

    /** A bucket of essence emptied into the ward, then the ward turned fast until its field stands. */
    private RiftWardBlockEntity standing(BlockPos master) {
        RiftWardBlockEntity ward = place(master);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        level.getBlockState(master).useItemOn(game.player.getMainHandItem(), level, game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ((KineticBlockEntity) ward).setSpeed(256);
        // At most 200 ticks are spent waiting; the ward is returned whether or not it stood, so
        // callers check standing() themselves.
        for (int i = 0; i < 200 && !ward.standing(); i++) game.tick();
        return ward;
    }

    private List<String> command(String line) {
        // Draining first keeps earlier lines out, so the list returned holds only what this
        // command produced.
        Console.drain();
        game.command(line);
        return Console.drain();
    }

    private static void click(AWLayout.Rect rect) {
        // Press and release land at the rectangle's centre, so x 10 with width 20 gives 20.0; the
        // release is skipped when the press has already closed the screen.
        Minecraft.getInstance().screen.mouseClicked(rect.x() + rect.width() / 2.0, rect.y() + rect.height() / 2.0, 0);
        if (Minecraft.getInstance().screen != null)
            Minecraft.getInstance().screen.mouseReleased(rect.x() + rect.width() / 2.0, rect.y() + rect.height() / 2.0, 0);
    }

    @Test
    void aFilledTurningWardStandsAndTurnsAPlottersRiftAside() {
        AWConfig.WARD_CAPACITY.set(2000.0);
        BlockPos plotterAt = new BlockPos(9000, 64, 9000);
        // Master sits 16 east and 6 north of the plotter, at (9016, 64, 8994); the plot's target,
        // 16 east of the plotter at (9016, 64, 9000), is then six blocks from it.
        BlockPos master = plotterAt.offset(16, 0, -6);
        Console.drain();
        RiftWardBlockEntity ward = standing(master);
        assertInstanceOf(RiftWardPartBlock.class, level.getBlockState(master.above()).getBlock());
        assertInstanceOf(RiftWardBaseBlock.class, level.getBlockState(master.east()).getBlock());
        assertTrue(ward.standing() && level.getBlockState(master).getValue(RiftWardBlock.LIT));
        assertTrue(Console.drain().stream().anyMatch(line -> line.startsWith("[sound] aerowarptics:ward_return")));
        // Its owner set it to turn them too, at its least radius.
        game.player.moveTo(master.getX() + 4.5, 64, master.getZ() + 0.5, 0, 0);
        PacketDistributor.sendToServer(new ServerboundConfigureWardPacket(master, 16, WardMode.BLOCK_ALL, List.of(), true, true));
        game.tick();

        // A plotter strikes at a point six blocks from the ward: the ward turns its exit aside, and pays for it.
        game.player.moveTo(plotterAt.getX() + 0.5, 64, plotterAt.getZ() - 3.5, 0, 0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.RIFT_PLOTTER.get()));
        AWItems.RIFT_PLOTTER.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(plotterAt.below()).relative(Direction.UP, 0.5), Direction.UP, plotterAt.below(), false)));
        game.tick(2);
        RiftPlotterBlockEntity plotter = (RiftPlotterBlockEntity) level.getBlockEntity(plotterAt);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWFluids.RIFT_ESSENCE_BUCKET.get()));
        level.getBlockState(plotterAt).useItemOn(game.player.getMainHandItem(), level, game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(plotterAt), Direction.UP, plotterAt, false));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        ((KineticBlockEntity) plotter).setSpeed(128);
        ((KineticBlockEntity) ward).setSpeed(0);
        // The charge is read after the ward is stopped, so the drop of at least 24 checked below
        // is measured from this point.
        double before = ward.charge();
        PacketDistributor.sendToServer(new ServerboundPlotterPacket(plotterAt, ServerboundPlotterPacket.Action.ENGAGE,
                Plot.NONE.withTarget(plotterAt.getX() + 16, plotterAt.getY(), plotterAt.getZ()).withExit(0, 0, 10).withInput(0, 0, 8, 2.0),
                new Firing(false, false, true, false, 10, Firing.KEEP_SPEED, 2, Firing.AUTO, Firing.AUTO)));
        // Up to 300 ticks are allowed for the plotter to open; the assertion right after fails the
        // test if it never does.
        for (int i = 0; i < 300 && plotter.state() != PlotterState.OPEN; i++) game.tick();
        assertEquals(PlotterState.OPEN, plotter.state());
        assertEquals(1, ward.turned());
        assertTrue(ward.charge() <= before - 24, "the turn is paid: " + before + " -> " + ward.charge());
        // The turn gives a short full pulse from every cell of the ward.
        assertEquals(15, level.getBlockState(master.east()).getSignal(level, master.east(), Direction.EAST));
        // After 21 more ticks the pulse must be over, so it lasts no longer than that.
        game.tick(21);
        assertEquals(0, level.getBlockState(master.east()).getSignal(level, master.east(), Direction.EAST));
        level.destroyBlock(plotterAt, false);
        // Destroying the master must take the part block above with it.
        level.destroyBlock(master, false);
        assertTrue(level.getBlockState(master.above()).isAir());
    }

    @Test
    void aWardIsNotSetDownWithoutRoom() {
        BlockPos master = new BlockPos(9400, 64, 9000);
        // Stone one block inside the top corner of the 3x3x3 space, at offset (1, 2, 1), is enough
        // to refuse placement; it is removed at the end.
        level.setBlockAndUpdate(master.offset(1, 2, 1), Blocks.STONE.defaultBlockState());
        Console.drain();
        assertNull(place(master));
        assertTrue(level.getBlockState(master).isAir());
        assertTrue(Console.drain().contains("[actionbar] The Rift Ward needs a clear 3x3x3 space"));
        level.removeBlock(master.offset(1, 2, 1), false);
    }

    @Test
    void thePanelSavesRadiusModeAndNetworks() {
        // The network exists before the panel opens, so typing its name can add it.
        game.command("/aerowarptics network create Guild Dev");
        BlockPos master = new BlockPos(9100, 64, 9000);
        RiftWardBlockEntity ward = place(master);
        game.player.moveTo(master.getX() + 4.5, 64, master.getZ() + 0.5, 0, 0);
        game.tick();

        Console.drain();
        BlockState seen = Client.level().getBlockState(master);
        // The use goes through the client-side block state and player, and the screen it opens is
        // read straight after.
        seen.useWithoutItem(Client.level(), Client.player(), new BlockHitResult(Vec3.atCenterOf(master), Direction.UP, master, false));
        RiftWardScreen screen = assertInstanceOf(RiftWardScreen.class, Minecraft.getInstance().screen);
        WardLayout.Sidebar side = WardLayout.sidebar(screen.width, screen.height);
        click(side.tabs().get(1));
        click(side.rows().get(0));
        click(WardLayout.sidebar(screen.width, screen.height).nameBox());
        // The name is typed in lower case, yet the list read afterwards is Guild, so the match
        // ignores case.
        host.Screens.type("guild");
        host.Screens.key("enter");
        click(side.tabs().get(0));
        AWLayout.Rect slider = side.rows().get(3);
        // Four scroll notches over the radius slider raise the radius from the 32 a fresh ward has
        // to the 36 asserted below, one per notch.
        for (int i = 0; i < 4; i++) screen.mouseScrolled(slider.x() + 2, slider.y() + 2, 0, 1);
        click(side.save());
        game.tick();

        assertNull(Minecraft.getInstance().screen);
        assertEquals(36, ward.radius());
        assertEquals(WardMode.ALLOW_NETWORKS, ward.mode());
        // The client's copy of the block entity is read, so the saved names must have been sent
        // back to the client.
        RiftWardBlockEntity shown = (RiftWardBlockEntity) Client.level().getBlockEntity(master);
        assertEquals(List.of("Guild"), shown.networkNames());
        assertTrue(Console.drain().contains("[actionbar] Ward settings saved."));

        // One name no network has refuses the whole edit.
        PacketDistributor.sendToServer(new ServerboundConfigureWardPacket(master, 20, WardMode.BLOCK_ALL,
                List.of("Guild", "Nowhere"), true, false));
        game.tick();
        assertEquals(List.of("[actionbar] There is no network called Nowhere."), Console.drain());
        assertEquals(36, ward.radius());
        assertEquals(WardMode.ALLOW_NETWORKS, ward.mode());

        // A disbanded network leaves the ward's list.
        game.command("/aerowarptics network disband Guild");
        // One tick carries the disband to the client copy read below.
        game.tick();
        assertEquals(List.of(), shown.networkNames());
        level.destroyBlock(master, false);
    }

    @Test
    void aWardAwayPaysItsUpkeepWhenItComesBack() {
        AWConfig.WARD_CAPACITY.set(2000.0);
        BlockPos master = new BlockPos(9200, 64, 9000);
        RiftWardBlockEntity ward = standing(master);
        // The ward stands for sixty ticks, then is stopped for twenty, before its state is saved;
        // the saved tag and the registry's record are the two things that outlive the block
        // entity.
        game.tick(60);
        ((KineticBlockEntity) ward).setSpeed(0);
        game.tick(20);
        CompoundTag saved = ward.saveWithoutMetadata(level.registryAccess());
        RiftWard listed = WardRegistry.get(game.server).byId(ward.wardId());

        // Its chunk goes for a minute: the block entity is gone and nothing ticks it.
        level.removeBlockEntity(master);
        game.tick(1200);
        // A new block entity is built over the block state still in place and loaded from the tag,
        // then one tick lets it settle its account.
        RiftWardBlockEntity back = new RiftWardBlockEntity(master, level.getBlockState(master));
        back.loadWithComponents(saved, level.registryAccess());
        level.setBlockEntity(back);
        game.tick();

        // Upkeep per second at radius 32, divided by 20 ticks, is the cost per tick; the expected
        // charge is the registry's charge less that cost times the ticks since countedAt, with two
        // ticks' worth of slack.
        double owed = WardCharge.upkeepPerSecond(32, AWConfig.WARD_UPKEEP.get()) / 20.0;
        double expected = listed.charge() - owed * (Wards.now(game.server) - listed.countedAt());
        assertEquals(expected, back.charge(), 2 * owed);
        // 1200 ticks away is 60 seconds, so at 10 mB/s at least 600 mB must be gone.
        assertTrue(listed.charge() - back.charge() >= 600, "a minute of upkeep at 10 mB/s");
        assertTrue(back.standing());
        level.destroyBlock(master, false);
    }

    @Test
    void theWardCommandListsAndRemovesWards() {
        BlockPos master = new BlockPos(9300, 64, 9000);
        RiftWardBlockEntity ward = place(master);
        game.tick(20);
        UUID id = ward.wardId();

        List<String> listed = command("/aerowarptics ward list");
        // The header count is matched with \d+ rather than a fixed number, so it passes whatever
        // other wards exist; this ward's row shows it unfilled, at 0 mB and down.
        assertTrue(listed.get(0).matches("\\[chat] \\d+ Rift Ward\\(s\\)\\."), listed.toString());
        assertTrue(listed.contains("[chat]   " + id + "  9300, 64, 9000 in minecraft:overworld  Dev  radius 32  0 mB  down  BLOCK_ALL"),
                listed.toString());

        assertEquals(List.of("[chat] Removed the Rift Ward at 9300, 64, 9000."), command("/aerowarptics ward remove " + id));
        assertTrue(level.getBlockState(master).isAir() && level.getBlockState(master.above()).isAir());
        assertNull(WardRegistry.get(game.server).byId(id));
        assertEquals(List.of("[chat] No Rift Ward has that id. /aerowarptics ward list shows them."),
                command("/aerowarptics ward remove " + id));
        assertFalse(command("/aerowarptics ward").stream().anyMatch(line -> line.contains(id.toString())));
    }
}
