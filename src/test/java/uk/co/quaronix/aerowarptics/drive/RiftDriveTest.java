/*
 * Builds small airships around a rift drive and runs them through charging, lever-pulled warps to
 * anchors, free cruise, emergency stops, holds and a crossing into the nether. ship() places the
 * drive, seven extenders, a flight lever and a cooling vent, assembles them into an airship, ticks
 * twenty times and then looks up the machines aboard. Most warp tests then follow one order:
 * charge the drive, select an anchor on the lever, pull the lever through client packets, and tick
 * while watching RiftDriveState until cooldown or a refusal. The console is drained around each
 * action so that action-bar and sound lines can be matched to what caused them.
 */
package uk.co.quaronix.aerowarptics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import host.Client;
import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.cooling.DriveCooling;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.berth.BerthState;
import uk.co.quaronix.aerowarptics.client.fx.HyperspaceStreaks;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.button.CoverGeometry;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlock;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.VentStatus;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlock;
import uk.co.quaronix.aerowarptics.client.screen.RiftNavigationScreen;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.network.ServerboundFlightLeverPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpFlight;

/** A rift drive aboard an airship: its frame, its charge, and a warp to an anchor pulled from its lever. */
class RiftDriveTest {
    /**
     * JUnit's default per-method instance means Game.start() runs once per test.
     */
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** The drive, extenders, lever and vent of a ship built and assembled at {@code d}. */
    private record Ship(Airship airship, RiftDriveBlockEntity drive, FlightLeverBlockEntity lever,
                        CoolingVentBlockEntity vent) {}

    /** A 2x2x2 frame with the drive in a corner, a lever west of it and a vent under it, assembled. */
    private Ship ship(BlockPos d, RiftDriveTier tier, String name) {
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(tier).get().defaultBlockState());
        // betweenClosed hands back one reused mutable position, so each cell is made immutable
        // before it is stored in the world.
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        level.setBlockAndUpdate(d.west(), AWBlocks.FLIGHT_LEVER.get().defaultBlockState());
        level.setBlockAndUpdate(d.below(), AWBlocks.COOLING_VENT.get().defaultBlockState());
        // The region runs from one block west and one below the drive to the frame's far corner,
        // which takes in the lever at d.west() and the vent at d.below().
        Airship airship = Airship.of(SubLevelContainer.getContainer(level).assemble(d.offset(-1, -1, 0), d.offset(1, 1, 1), name));
        game.tick(20);
        // get(0) takes the only drive, lever and vent aboard; each was placed once.
        return new Ship(airship, airship.machines(RiftDriveBlockEntity.class).get(0),
                airship.machines(FlightLeverBlockEntity.class).get(0), airship.machines(CoolingVentBlockEntity.class).get(0));
    }

    /** The player, facing south, sets the block down at {@code pos} through its item. */
    private void place(BlockItem item, BlockPos pos) {
        place(item, pos, new ItemStack(item));
    }

    private void place(BlockItem item, BlockPos pos, ItemStack stack) {
        // The held item is saved and put back afterwards, so placing a block leaves the player's
        // hand as it was.
        ItemStack held = game.player.getMainHandItem();
        // Yaw 0 faces the player south, which fixes the facing of anything placed this way.
        game.player.setYRot(0);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos below = pos.below();
        // The hit is the top face of the block under pos, so the new block lands on pos itself.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(below).relative(Direction.UP, 0.5), Direction.UP, below, false);
        item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        game.tick();
    }

    /** The player sets an anchor down through its item. */
    private UUID anchor(BlockPos pos) {
        place(AWItems.WARP_ANCHOR.get(), pos);
        // Each placed anchor has its own id, which is what the lever and the drive select by.
        return ((WarpAnchorBlockEntity) level.getBlockEntity(pos)).anchorId();
    }

    /** Spins the drive until it is full. */
    private void charge(RiftDriveBlockEntity drive) {
        // Spinning at the tier's optimal rpm, the loop allows chargeTicks plus five ticks and
        // stops early once the state reads CHARGED.
        drive.setSpeed(drive.tier().optimalRpm());
        for (int i = 0; i < drive.tier().chargeTicks() + 5 && drive.state() != RiftDriveState.CHARGED; i++) game.tick();
    }

    /** The block entity as it comes back when its chunk is saved and loaded again. */
    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> T reloaded(T old) {
        // Saves the entity's data without metadata, removes it, builds a new one of the same type
        // at the same position and state, and loads the data into it. The old reference is stale
        // afterwards, which is why the warp test swaps the new entities into a fresh Ship.
        CompoundTag saved = old.saveWithoutMetadata(level.registryAccess());
        level.removeBlockEntity(old.getBlockPos());
        BlockEntity back = old.getType().create(old.getBlockPos(), old.getBlockState());
        back.loadWithComponents(saved, level.registryAccess());
        level.setBlockEntity(back);
        return (T) back;
    }

    /** Holds use on the lever's handle for a second: the client's grip sends a pull each tick. */
    private List<String> pull(FlightLeverBlockEntity lever) {
        Console.drain();
        // One pull packet each tick for 20 ticks stands for holding use on the handle; the
        // returned lines are everything printed during the hold.
        for (int i = 0; i < 20; i++) {
            PacketDistributor.sendToServer(ServerboundFlightLeverPacket.pull(lever.getBlockPos()));
            game.tick();
        }
        return Console.drain();
    }

    @Test
    void extendersPlacedRoundADriveFormAFrameThatBreaksWhenOneGoes() {
        BlockPos d = new BlockPos(5000, 100, 4000);
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        RiftDriveBlockEntity drive = (RiftDriveBlockEntity) level.getBlockEntity(d);
        List<BlockPos> cells = new ArrayList<>();
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (cell.equals(d)) continue;
            cells.add(cell.immutable());
            level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        // With the seven extenders in place, frame() reports 2.
        assertEquals(2, drive.frame().size());
        for (BlockPos cell : cells) {
            assertTrue(level.getBlockState(cell).getValue(DriveExtenderBlock.FORMED), "formed at " + cell);
            assertEquals(drive, DriveAssembly.driveAt(level, cell));
        }
        // Removing any one extender is enough: frame() drops to 1 and the other six extenders all
        // lose FORMED.
        level.removeBlock(cells.get(0), false);
        assertEquals(1, drive.frame().size());
        assertTrue(cells.stream().skip(1).noneMatch(cell -> level.getBlockState(cell).getValue(DriveExtenderBlock.FORMED)));
        for (BlockPos cell : cells) level.removeBlock(cell, false);
        level.removeBlock(d, false);
    }

    @Test
    void aSpunDriveChargesAndItsComparatorAndGogglesFollow() {
        Ship ship = ship(new BlockPos(5000, 100, 4100), RiftDriveTier.MK_I, "Charger");
        RiftDriveBlockEntity drive = ship.drive();
        BlockPos extender = drive.getBlockPos().above();
        assertEquals(RiftDriveState.IDLE, drive.state());
        // 64 rpm charges slowly enough that after 300 ticks the drive is still charging, with a
        // comparator reading between 4 and 13.
        drive.setSpeed(64);
        game.tick(300);
        assertEquals(RiftDriveState.CHARGING, drive.state());
        int signal = level.getBlockState(extender).getAnalogOutputSignal(level, extender);
        assertTrue(signal >= 4 && signal <= 13, "charging reads " + signal);
        game.tick(1000);
        assertEquals(RiftDriveState.CHARGED, drive.state());
        // A full drive reads 14 at the comparator through the extender above it.
        assertEquals(14, level.getBlockState(extender).getAnalogOutputSignal(level, extender));
        List<Component> goggles = new ArrayList<>();
        drive.addToGoggleTooltip(goggles, false);
        // The reduce starts from an empty string, so the joined text begins with a newline; the
        // contains checks do not mind.
        String text = goggles.stream().map(Component::getString).reduce("", (a, b) -> a + "\n" + b);
        assertTrue(text.contains("Charged") && text.contains("Charge: 100%"), text);

        // Stopping the shaft after a full charge leaves the state at CHARGED.
        drive.setSpeed(0);
        game.tick();
        assertEquals(RiftDriveState.CHARGED, drive.state(), "a full drive keeps its charge at rest");
    }

    @Test
    void aPulledLeverWarpsTheShipToTheAnchorWhereItArrivesClearIsHeardAndCoolsFasterWithAVent() {
        Ship ship = ship(new BlockPos(5000, 100, 4200), RiftDriveTier.MK_I, "Swift");
        // The anchor lies 600 blocks south of the ship at y 64, and the detector six blocks east
        // of it.
        UUID target = anchor(new BlockPos(5000, 64, 4800));
        BlockPos detector = new BlockPos(5006, 64, 4800);
        level.setBlockAndUpdate(detector, AWBlocks.SPATIAL_WAVE_DETECTOR.get().defaultBlockState());
        charge(ship.drive());
        ship.vent().setSpeed(64);
        // Opened from the lever, navigation lists the anchor; picking it sets it on the lever.
        PacketDistributor.sendToServer(ServerboundFlightLeverPacket.open(ship.lever().getBlockPos()));
        // The open packet, sent from the client, must leave the navigation screen open.
        assertTrue(host.Screens.open() instanceof RiftNavigationScreen);
        String line = host.Screens.describe().stream().filter(l -> l.contains("button \"Warp Anchor")).findFirst().orElseThrow();
        // The button is clicked by its label, the text between the first and last quote of the
        // described line.
        host.Screens.click(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
        assertEquals(target, ship.lever().destination());
        pull(ship.lever());
        assertEquals(RiftDriveState.DESTINATION_SELECTED, ship.drive().state());
        // Its chunk saved and loaded again while locked, the drive keeps the trip's cost (spent
        // below) and the fired lever stays spent, so a grip now fires nothing.
        ship = new Ship(ship.airship(), reloaded(ship.drive()), reloaded(ship.lever()), ship.vent());
        Console.drain();
        PacketDistributor.sendToServer(ServerboundFlightLeverPacket.pull(ship.lever().getBlockPos()));
        game.tick(2);
        // A single pull after the reload prints nothing, so the fired lever does not fire again.
        assertEquals(List.of(), Console.drain());

        List<Object> seen = new ArrayList<>();
        List<String> heard = new ArrayList<>();
        int cooling = 0;
        // Runs until the drive is back to CHARGED or IDLE, capped at 1500 ticks.
        for (int i = 0; i < 1500 && ship.drive().state() != RiftDriveState.CHARGED && ship.drive().state() != RiftDriveState.IDLE; i++) {
            game.tick();
            heard.addAll(Console.drain());
            RiftDriveState state = ship.drive().state();
            // Each state is recorded the first time it appears, so seen keeps the order the states
            // were entered.
            if (!seen.contains(state)) seen.add(state);
            if (state == RiftDriveState.COOLDOWN) {
                cooling++;
                // The arrival checks run on the first cooldown tick only.
                if (cooling == 1) {
                    assertEquals(VentStatus.VENTING, ship.vent().status());
                    assertTrue(level.getBlockState(detector).getValue(SpatialWaveDetectorBlock.POWER) > 0, "the detector heard it");
                    // The keel sits 16 blocks above the anchor, at 64 + 16 = 80, and the hull is
                    // centred on the anchor's column at 5000.5, 4800.5.
                    assertEquals(64 + 16, ship.airship().worldBounds().minY(), 1e-6, "keel at the anchor's arrival height");
                    Vector3d centre = ship.airship().centre(new Vector3d());
                    assertEquals(5000.5, centre.x, 1e-6);
                    assertEquals(4800.5, centre.z, 1e-6);
                }
            }
        }
        assertEquals(List.of(RiftDriveState.DESTINATION_SELECTED, RiftDriveState.STABILIZING, RiftDriveState.WARPING,
                RiftDriveState.ARRIVING, RiftDriveState.COOLDOWN), seen.subList(0, 5));
        assertEquals(64 + 16, ship.airship().worldBounds().minY(), 1e-6);
        assertTrue(ship.drive().charge() < 1f);
        // With one vent spinning, the number of cooldown ticks counted is half of cooldownBase.
        assertEquals(ship.drive().cooldownBase() / 2, cooling, "one vent halves the cooldown");
        assertTrue(heard.stream().anyMatch(l -> l.startsWith("[sound] aerowarptics:drive_spin_up")), "the spin-up is heard on the client");
    }
    /** A point on the emergency button at {@code pos} that hits {@code part}, found through its own geometry. */
    private Vec3 aim(BlockPos pos, CoverGeometry.Part part) {
        BlockState state = level.getBlockState(pos);
        int yaw = EmergencyButtonBlock.modelYaw(state.getValue(EmergencyButtonBlock.FACING));
        for (double y = 16; y >= 0; y -= 0.25)
            for (double x = 0; x <= 16; x += 0.25)
                for (double z = 0; z <= 16; z += 0.25) {
                    double[] local = CoverGeometry.toModel(x, z, yaw);
                    if (CoverGeometry.partAt(local[0], y, local[1], state.getValue(EmergencyButtonBlock.OPEN)) == part)
                        return new Vec3(pos.getX() + x / 16, pos.getY() + y / 16, pos.getZ() + z / 16);
                }
        throw new AssertionError("no " + part + " on the button");
    }

    private List<String> press(BlockPos pos, CoverGeometry.Part part) {
        Console.drain();
        // The press goes through useWithoutItem with the aimed point, always with face UP.
        level.getBlockState(pos).useWithoutItem(level, game.player, new BlockHitResult(aim(pos, part), Direction.UP, pos, false));
        game.tick();
        return Console.drain();
    }

    @Test
    void theEmergencyButtonPressedInTheCorridorThrowsTheShipBackWhereItSetOff() {
        Ship ship = ship(new BlockPos(5000, 100, 4300), RiftDriveTier.MK_I, "Halted");
        UUID target = anchor(new BlockPos(5000, 64, 4900));
        BlockPos button = new BlockPos(5003, 64, 4300);
        ItemStack item = new ItemStack(AWItems.EMERGENCY_BUTTON.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // A sneaking use of the button item on the drive comes first, and the button is then
        // placed from that same stack rather than a new one.
        game.player.setShiftKeyDown(true);
        BlockPos at = ship.drive().getBlockPos();
        AWItems.EMERGENCY_BUTTON.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        game.player.setShiftKeyDown(false);
        place(AWItems.EMERGENCY_BUTTON.get(), button, item);
        charge(ship.drive());
        press(button, CoverGeometry.Part.COVER);
        assertTrue(level.getBlockState(button).getValue(EmergencyButtonBlock.OPEN), "the lid opens");
        // Pressing the button with no flight under way prints Nothing to stop.
        assertTrue(press(button, CoverGeometry.Part.BUTTON).contains("[actionbar] Nothing to stop"));
        game.tick(30);

        Vector3d start = ship.airship().centre(new Vector3d());
        ship.lever().select(game.player, target);
        pull(ship.lever());
        // Waits up to 600 ticks for WARPING, then another 140 ticks so the ship has moved more
        // than ten blocks from its start.
        for (int i = 0; i < 600 && ship.drive().state() != RiftDriveState.WARPING; i++) game.tick();
        game.tick(140);
        assertTrue(ship.airship().centre(new Vector3d()).distance(start) > 10, "the ship ran at the rift");

        // The lid is opened again before the button itself is pressed.
        press(button, CoverGeometry.Part.COVER);
        assertTrue(press(button, CoverGeometry.Part.BUTTON).contains("[actionbar] Emergency stop: the drive halted"));
        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state());
        // A second stop while the first is in effect is answered with ALREADY_STOPPING.
        assertEquals(EmergencyStop.Action.ALREADY_STOPPING, ship.drive().emergencyStop(game.player));
        game.tick(5);
        // Five ticks later the ship's centre is back where it stood before the warp, and it is not
        // moving.
        assertEquals(0, ship.airship().centre(new Vector3d()).distance(start), 1e-6);
        assertEquals(0, ship.airship().velocity().length(), 1e-9, "the ship is held still");
    }

    @Test
    void aPullIsRefusedTooCloseTooFarUnchargedForAStrangerAndAcrossDimensions() {
        Ship ship = ship(new BlockPos(5000, 100, 4400), RiftDriveTier.MK_I, "Grounded");
        BlockPos at = new BlockPos(5000, 64, 4400);
        // Each case pairs an anchor with the action-bar text its pull must print: 60 blocks is too
        // close, 6000 is too far, and the ship has not been charged for 900.
        record Case(UUID anchor, String said) {}
        List<Case> cases = List.of(
                new Case(anchor(at.offset(0, 0, 60)), "Destination too close"),
                new Case(anchor(at.offset(0, 0, 6000)), "Destination too far"),
                new Case(anchor(at.offset(0, 0, 900)), "Not enough charge"));
        for (Case c : cases) {
            // Selecting succeeds in every case; the refusal only comes when the lever is pulled.
            assertEquals(WarpFailure.NONE, ship.lever().select(game.player, c.anchor()));
            List<String> said = pull(ship.lever());
            assertTrue(said.contains("[actionbar] " + c.said()), said.toString());
            // Forty ticks pass between cases before the next pull.
            game.tick(40);
        }

        ServerLevel nether = game.server.getLevel(net.minecraft.world.level.Level.NETHER);
        BlockPos far = new BlockPos(600, 64, 500);
        nether.setBlockAndUpdate(far, AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        game.tick();
        WarpAnchorBlockEntity elsewhere = (WarpAnchorBlockEntity) nether.getBlockEntity(far);
        charge(ship.drive());
        // With ALLOW_CROSS_DIMENSION_WARP off, as the crossing tests leave it, a nether anchor is
        // refused as DIMENSION_UNSUPPORTED.
        assertEquals(WarpFailure.DIMENSION_UNSUPPORTED, ship.drive().requestWarp(game.player, elsewhere.anchorId()));

        // A random owner together with permission level 0 makes the player a stranger to the
        // drive; the finally block restores level 4 for later tests.
        ship.drive().setOwner(UUID.randomUUID());
        game.player.setPermissionLevel(0);
        try {
            List<String> said = pull(ship.lever());
            assertTrue(said.contains("[actionbar] You may not use this drive"), said.toString());
        } finally {
            game.player.setPermissionLevel(4);
        }
        // None of the refusals spent the charge.
        assertEquals(RiftDriveState.CHARGED, ship.drive().state());
    }
    @Test
    void aShipStuckToTheGroundIsRefusedAndToldWhatHoldsItUntilTheStickerLetsGo() {
        Ship ship = ship(new BlockPos(-7450, 100, 7450), RiftDriveTier.MK_I, "Moored");
        UUID target = anchor(new BlockPos(-7450, 64, 8350));
        charge(ship.drive());
        ship.lever().select(game.player, target);
        // A sticker on the ground east of the hull, facing it, powered by a redstone block behind it.
        BlockPos sticker = new BlockPos(-7448, 100, 7450);
        // The sticker stands two blocks east of the drive, next to the hull's east side at x
        // -7449, facing west onto it.
        level.setBlockAndUpdate(sticker, AllBlocks.STICKER.get().defaultBlockState().setValue(StickerBlock.FACING, Direction.WEST));
        level.setBlockAndUpdate(sticker.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        List<String> said = pull(ship.lever());
        // The refusal names the sticker's exact position.
        assertTrue(said.contains("[actionbar] The ship is fastened: held to the ground by a sticker at -7448, 100, 7450"),
                said.toString());
        assertEquals(RiftDriveState.CHARGED, ship.drive().state());

        // Without the redstone block behind it the sticker lets go; 40 ticks later a pull sets the
        // ship off.
        level.removeBlock(sticker.east(), false);
        game.tick(40);
        pull(ship.lever());
        for (int i = 0; i < 200 && ship.drive().state() != RiftDriveState.STABILIZING; i++) game.tick();
        assertEquals(RiftDriveState.STABILIZING, ship.drive().state(), "let go, the ship sets off");
    }

    @Test
    void aCompassSneakUsedOnTheDriveBindsToItAndPointsAtTheShip() {
        Ship ship = ship(new BlockPos(5000, 100, 4500), RiftDriveTier.MK_I, "Lodestar");
        ItemStack compass = new ItemStack(AWItems.SHIP_COMPASS.get());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, compass);
        game.player.setShiftKeyDown(true);
        Console.drain();
        try {
            // The sneaking use lands on the extender above the drive, yet the compass binds to the
            // drive's own position.
            BlockPos at = ship.drive().getBlockPos().above();
            AWItems.SHIP_COMPASS.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        } finally {
            game.player.setShiftKeyDown(false);
        }
        assertTrue(Console.drain().contains("[actionbar] The compass now points at Lodestar"));
        assertEquals(ship.drive().getBlockPos(), compass.get(AWDataComponents.SHIP_COMPASS.get()).drivePos());
        // The world target is only checked after 25 ticks.
        game.tick(25);
        GlobalPos target = compass.get(AWDataComponents.SHIP_COMPASS_TARGET.get());
        assertNotNull(target);
        assertEquals(new BlockPos(5000, 100, 4500), target.pos(), "where the drive stands in the world");
        // The client's needle: the ship due east of a player facing south lies a quarter turn to the left.
        Vec3 stood = game.player.position();
        // The drive stands at x 5000, about ten blocks east of this spot, so a player facing south
        // sees it to the left: 0.75 of a turn, and 0 once turned to face east with yaw -90.
        game.player.teleportTo(4990.5, 100, 4500.5);
        game.tick();
        var angle = ItemProperties.getProperty(compass, ResourceLocation.withDefaultNamespace("angle"));
        assertEquals(0.75f, angle.call(compass, Client.level(), Client.player(), 0), 1e-4f);
        game.player.setYRot(-90);
        game.tick();
        assertEquals(0f, angle.call(compass, Client.level(), Client.player(), 0), 1e-4f, "turned east, straight ahead");
        game.player.setYRot(0);
        // The player's position, yaw and hand are put back after the needle checks.
        game.player.teleportTo(stood.x, stood.y, stood.z);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
    @Test
    void aWarpToAnAnchorWithABerthLandsInTheBerthAndMoors() {
        Ship ship = ship(new BlockPos(5000, 100, 4600), RiftDriveTier.MK_I, "Homing");
        BlockPos station = new BlockPos(5000, 64, 5300);
        UUID target = anchor(station);
        // The berth stands four blocks east of the anchor.
        place(AWItems.BERTH.get(), station.east(4));
        BerthBlockEntity post = (BerthBlockEntity) level.getBlockEntity(station.east(4));
        charge(ship.drive());
        ship.lever().select(game.player, target);
        pull(ship.lever());
        // Right after the pull the berth is RESERVED, before the ship has moved.
        assertEquals(BerthState.RESERVED, post.berth().state());
        for (int i = 0; i < 1500 && ship.drive().state() != RiftDriveState.COOLDOWN; i++) game.tick();

        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state());
        assertEquals(BerthState.MOORED, post.berth().state());
        assertEquals(ship.airship().uuid(), post.berth().ship());
        BoundingBox3dc hull = ship.airship().worldBounds();
        // The slip's bounds are read as min x, y, z then max x, y, z, and every face of the hull
        // must lie within them.
        double[] slip = post.berth().box().bounds();
        assertTrue(hull.minX() >= slip[0] && hull.minY() >= slip[1] && hull.minZ() >= slip[2]
                && hull.maxX() <= slip[3] && hull.maxY() <= slip[4] && hull.maxZ() <= slip[5], "the hull lies in the slip");
    }

    /** The player wrenches the charged drive to free cruise, stands on the deck and powers the drive: it sets off. */
    private BlockPos cruise(Ship ship) {
        charge(ship.drive());
        BlockPos at = ship.drive().getBlockPos();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.WRENCH.get()));
        Console.drain();
        // A wrench used on the charged drive switches it to free cruise, as the action-bar line
        // confirms.
        AllItems.WRENCH.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false)));
        assertTrue(Console.drain().contains("[actionbar] Drive mode: Free cruise"));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BoundingBox3dc hull = ship.airship().worldBounds();
        // Puts the player at the centre of the hull's top.
        game.player.moveTo((hull.minX() + hull.maxX()) / 2, hull.maxY(), (hull.minZ() + hull.maxZ()) / 2);
        // The redstone block north of the drive powers it, and one tick later it is WARPING; its
        // position is returned so tests can cut the signal.
        level.setBlockAndUpdate(at.north(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick();
        assertEquals(RiftDriveState.WARPING, ship.drive().state());
        return at.north();
    }

    @Test
    void aWrenchedDriveCruisesAlongItsBowWhilePoweredAndDropsOutWhenTheSignalGoes() {
        Ship ship = ship(new BlockPos(5000, 100, 4700), RiftDriveTier.MK_I, "Drifter");
        Vector3d start = ship.airship().centre(new Vector3d());
        // The bow is worked out in world space before the cruise starts, so the move can be
        // measured along it.
        Vector3d bow = WarpFlight.worldBow(ship.airship(), ship.drive().shipBow());
        BlockPos power = cruise(ship);
        game.tick(100);
        Vector3d made = ship.airship().centre(new Vector3d()).sub(start);
        // Over 100 ticks the centre must move more than 30 blocks along the bow and stay level
        // within 1e-9.
        assertTrue(made.dot(bow) > 30 && Math.abs(made.y) < 1e-9, "flew level along the bow: " + made);
        assertTrue(ship.drive().charge() < 0.85f, "the charge pays for the cruise");
        assertTrue(HyperspaceStreaks.visible(), "the crew sees the cruise");
        assertTrue(ship.airship().warpData().isWarping(), "held for the cruise");

        // Cutting the signal ends the cruise: within 200 ticks the drive is cooling down, the ship
        // is at rest and the warp hold is released.
        level.removeBlock(power, false);
        for (int i = 0; i < 200 && ship.drive().state() != RiftDriveState.COOLDOWN; i++) game.tick();
        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state());
        assertEquals(0, ship.airship().velocity().length(), 1e-9, "at rest");
        assertFalse(ship.airship().warpData().isWarping(), "the cruise's hold is let go");
        // The streaks are only checked as gone 20 ticks after the drop-out.
        game.tick(20);
        assertFalse(HyperspaceStreaks.visible(), "the crew has left supercruise");
    }

    @Test
    void aCruiseBrakesForAWallAheadAndDropsOutShortOfItThoughStillPowered() {
        Ship ship = ship(new BlockPos(5000, 100, 5100), RiftDriveTier.MK_I, "Wary");
        Vector3d bow = WarpFlight.worldBow(ship.airship(), ship.drive().shipBow());
        BoundingBox3dc hull = ship.airship().worldBounds();
        // A wall across the way, 40 blocks off the bow.
        int wall = (int) Math.floor(bow.z < 0 ? hull.minZ() - 40 : hull.maxZ() + 40);
        for (int x = 4995; x <= 5005; x++)
            for (int y = 95; y <= 105; y++) level.setBlockAndUpdate(new BlockPos(x, y, wall), Blocks.STONE.defaultBlockState());
        BlockPos power = cruise(ship);
        for (int i = 0; i < 600 && ship.drive().state() != RiftDriveState.COOLDOWN; i++) game.tick();
        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state());
        hull = ship.airship().worldBounds();
        // The gap runs from the hull's leading face to the wall's near face; a wall at z = w has
        // its south face at w + 1.
        double gap = bow.z < 0 ? hull.minZ() - (wall + 1) : wall - hull.maxZ();
        assertTrue(gap > 0 && gap < 10, "stopped short of the wall: " + gap);
        // After cooldownBase + 20 ticks with the signal still on, the drive is charging or
        // charged, not cruising again.
        game.tick(ship.drive().cooldownBase() + 20);
        assertTrue(ship.drive().state() == RiftDriveState.CHARGING || ship.drive().state() == RiftDriveState.CHARGED,
                "the signal left on does not engage again: " + ship.drive().state());
        // Only a signal that goes off and comes back starts a new cruise.
        level.removeBlock(power, false);
        game.tick();
        level.setBlockAndUpdate(power, Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick();
        assertEquals(RiftDriveState.WARPING, ship.drive().state(), "a fresh signal does");
        level.removeBlock(power, false);
    }

    @Test
    void theEmergencyStopBrakesACruisingShipOnce() {
        Ship ship = ship(new BlockPos(5000, 100, 5500), RiftDriveTier.MK_I, "Reined");
        BlockPos power = cruise(ship);
        game.tick(40);
        // The first stop brakes the cruise; an immediate second call reports ALREADY_STOPPING.
        assertEquals(EmergencyStop.Action.BRAKE, ship.drive().emergencyStop(game.player));
        assertEquals(EmergencyStop.Action.ALREADY_STOPPING, ship.drive().emergencyStop(game.player));
        game.tick();
        assertEquals(RiftDriveState.ARRIVING, ship.drive().state(), "dropped out, braking");
        for (int i = 0; i < 100 && ship.drive().state() != RiftDriveState.COOLDOWN; i++) game.tick();
        // The power is removed only after the loop, and the state is read with no tick in between,
        // so COOLDOWN was reached while still powered.
        level.removeBlock(power, false);
        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state(), "braked to rest though still powered");
        assertEquals(0, ship.airship().velocity().length(), 1e-9);
    }

    @Test
    void breakingACruisingDriveStopsItsShipAndLetsItGo() {
        Ship ship = ship(new BlockPos(5000, 100, 5900), RiftDriveTier.MK_I, "Derelict");
        cruise(ship);
        game.tick(40);
        // Removing the drive block mid-cruise stops the ship within five ticks and releases its
        // hold.
        level.removeBlock(ship.drive().getBlockPos(), false);
        game.tick(5);
        assertEquals(0, ship.airship().velocity().length(), 1e-9, "stopped where it is");
        assertFalse(ship.airship().warpData().isWarping(), "the flight's hold went with the drive");
        // driveId is read from the removed entity, and no residency hold remains under it.
        assertNull(Holds.heldBy(game.server, ship.drive().driveId(), HoldPurpose.RESIDENCY, ship.airship().uuid()));
    }

    @Test
    void breakingTheDriveFreesItsExtenders() {
        BlockPos d = new BlockPos(5000, 100, 3900);
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(RiftDriveTier.MK_I).get().defaultBlockState());
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        level.removeBlock(d, false);
        // The corners d.above() and d.offset(1, 1, 1) span only the frame's top layer, so this
        // checks four of the seven extenders.
        for (BlockPos cell : BlockPos.betweenClosed(d.above(), d.offset(1, 1, 1))) {
            assertFalse(level.getBlockState(cell).getValue(DriveExtenderBlock.FORMED), "freed at " + cell);
            assertNull(DriveAssembly.driveAt(level, cell));
        }
    }

    /** Flies the pulled warp until the drive cools down; how many ticks the cooldown lasts. */
    private int warp(Ship ship, UUID target) {
        ship.lever().select(game.player, target);
        pull(ship.lever());
        int cooling = 0;
        // Ends at CHARGED or IDLE or after 1500 ticks, and checks that the ship is held as warping
        // on every WARPING tick.
        for (int i = 0; i < 1500 && ship.drive().state() != RiftDriveState.CHARGED && ship.drive().state() != RiftDriveState.IDLE; i++) {
            game.tick();
            if (ship.drive().state() == RiftDriveState.WARPING) assertTrue(ship.airship().warpData().isWarping(), "held for the flight");
            if (ship.drive().state() == RiftDriveState.COOLDOWN) cooling++;
        }
        return cooling;
    }

    @Test
    void theDriveHoldsItsShipForTheFlightAndResidentWhileKeepAirshipsLoadedIsOn() {
        Ship ship = ship(new BlockPos(5000, 100, 4700), RiftDriveTier.MK_I, "Tenant");
        UUID target = anchor(new BlockPos(5000, 64, 5600));
        charge(ship.drive());
        UUID drive = ship.drive().driveId();
        // A charged drive at rest already holds residency for its ship.
        assertNotNull(Holds.heldBy(game.server, drive, HoldPurpose.RESIDENCY, ship.airship().uuid()), "resident at rest");
        warp(ship, target);
        assertFalse(ship.airship().warpData().isWarping(), "the flight hold is let go on arrival");
        assertNull(Holds.heldBy(game.server, drive, HoldPurpose.FLIGHT, ship.airship().uuid()));
        Console.drain();
        // The admin command lists the residency hold together with the ship's name.
        game.command("/aerowarptics holds list");
        assertTrue(Console.drain().stream().anyMatch(l -> l.contains("residency") && l.contains("'Tenant'")));
        AWConfig.KEEP_AIRSHIPS_LOADED.set(false);
        try {
            // After one renewal interval with KEEP_AIRSHIPS_LOADED off, the residency hold is
            // gone; the finally block switches the setting back on.
            game.tick(RiftDriveBlockEntity.HOLD_RENEW_INTERVAL);
            assertNull(Holds.heldBy(game.server, drive, HoldPurpose.RESIDENCY, ship.airship().uuid()), "let go with the setting off");
        } finally {
            AWConfig.KEEP_AIRSHIPS_LOADED.set(true);
        }
    }

    @Test
    void iceRoundTheFrameShortensTheCooldown() {
        Ship ship = ship(new BlockPos(5000, 100, 4800), RiftDriveTier.MK_I, "Chilled");
        // The packed ice stands two above the drive, which is one block above the frame's top.
        level.setBlockAndUpdate(ship.drive().getBlockPos().above(2), Blocks.PACKED_ICE.defaultBlockState());
        UUID target = anchor(new BlockPos(5000, 64, 5700));
        charge(ship.drive());
        // The expected tick count is computed by DriveCooling itself from cooldownBase, Fit(0, 1)
        // and its defaults, and the warp's counted cooldown must match it exactly.
        assertEquals(DriveCooling.cooldownTicks(ship.drive().cooldownBase(), new DriveCooling.Fit(0, 1), DriveCooling.DEFAULTS),
                warp(ship, target));
    }

    @Test
    void aVentsGogglesReadItsStatusInWords() {
        BlockPos at = new BlockPos(5000, 100, 3800);
        level.setBlockAndUpdate(at, AWBlocks.COOLING_VENT.get().defaultBlockState());
        // A vent placed alone is ticked 20 times before its goggle lines are read.
        game.tick(20);
        List<Component> goggles = new ArrayList<>();
        ((CoolingVentBlockEntity) level.getBlockEntity(at)).addToGoggleTooltip(goggles, false);
        assertTrue(goggles.stream().anyMatch(line -> line.getString().contains("No drive beside it")), goggles.toString());
    }

    /** A charged ship sent, with crossing allowed, to an anchor at {@code far} in the nether, until it is carried there: the drive it took. */
    private RiftDriveBlockEntity crossToTheNether(BlockPos d, BlockPos far, String name) {
        ServerLevel nether = game.server.getLevel(net.minecraft.world.level.Level.NETHER);
        // The anchor is placed in the nether first, and its id is read after one tick.
        nether.setBlockAndUpdate(far, AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        game.tick();
        UUID anchor = ((WarpAnchorBlockEntity) nether.getBlockEntity(far)).anchorId();
        Ship ship = ship(d, RiftDriveTier.MK_II, name);
        UUID id = ship.airship().uuid();
        charge(ship.drive());
        // The setting is on only while the warp is requested and flown; finally turns it off again
        // for the other tests.
        AWConfig.ALLOW_CROSS_DIMENSION_WARP.set(true);
        try {
            assertEquals(WarpFailure.NONE, ship.drive().requestWarp(game.player, anchor));
            // Ticks until the overworld no longer has the ship, up to 1500 ticks.
            for (int i = 0; i < 1500 && Holds.present(level, id) != null; i++) game.tick();
        } finally {
            AWConfig.ALLOW_CROSS_DIMENSION_WARP.set(false);
        }
        var there = Holds.present(nether, id);
        assertNotNull(there, "the ship is in the nether");
        // The drive returned is the one aboard the ship found in the nether, not the entity the
        // ship set off with.
        return Airship.of(there).machines(RiftDriveBlockEntity.class).get(0);
    }

    @Test
    void withTheSettingOnTheDriveCarriesItsShipIntoTheAnchorsDimension() {
        RiftDriveBlockEntity drive = crossToTheNether(new BlockPos(5000, 100, 3700), new BlockPos(700, 64, 900), "Wanderer");
        for (int i = 0; i < 1500 && drive.state() != RiftDriveState.COOLDOWN; i++) game.tick();
        assertEquals(RiftDriveState.COOLDOWN, drive.state());
        Vector3d centre = drive.airship().centre(new Vector3d());
        // The ship arrives over the nether anchor's column, at 700.5, 900.5, with its keel 16
        // blocks above the anchor at 80.
        assertEquals(700.5, centre.x, 1e-6);
        assertEquals(900.5, centre.z, 1e-6);
        assertEquals(64 + 16, drive.airship().worldBounds().minY(), 1e-6);
    }

    @Test
    void aStopInTheCorridorAfterTheCrossingLeavesTheShipWhereItIsInTheNewDimension() {
        RiftDriveBlockEntity drive = crossToTheNether(new BlockPos(5000, 100, 3600), new BlockPos(600, 64, 800), "Stray");
        Vector3d there = drive.airship().centre(new Vector3d());
        // A stop right after the crossing is answered with THROW_BACK, yet five ticks later the
        // ship's centre has not moved.
        assertEquals(EmergencyStop.Action.THROW_BACK, drive.emergencyStop(game.player));
        game.tick(5);
        assertEquals(0, drive.airship().centre(new Vector3d()).distance(there), 1e-6, "not thrown to the old dimension's coordinates");
    }
}
