package uk.co.quaronix.aerowarptics.drive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.VentStatus;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warp.WarpFlight;

/** A rift drive aboard an airship: its frame, its charge, and a warp to an anchor pulled from its lever. */
class RiftDriveTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /** The drive, extenders, lever and vent of a ship built and assembled at {@code d}. */
    private record Ship(Airship airship, RiftDriveBlockEntity drive, FlightLeverBlockEntity lever,
                        CoolingVentBlockEntity vent) {}

    /** A 2x2x2 frame with the drive in a corner, a lever west of it and a vent under it, assembled. */
    private Ship ship(BlockPos d, RiftDriveTier tier, String name) {
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(tier).get().defaultBlockState());
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        level.setBlockAndUpdate(d.west(), AWBlocks.FLIGHT_LEVER.get().defaultBlockState());
        level.setBlockAndUpdate(d.below(), AWBlocks.COOLING_VENT.get().defaultBlockState());
        Airship airship = Airship.of(SubLevelContainer.getContainer(level).assemble(d.offset(-1, -1, 0), d.offset(1, 1, 1), name));
        game.tick(20);
        return new Ship(airship, airship.machines(RiftDriveBlockEntity.class).get(0),
                airship.machines(FlightLeverBlockEntity.class).get(0), airship.machines(CoolingVentBlockEntity.class).get(0));
    }

    /** The player sets an anchor down through its item. */
    private UUID anchor(BlockPos pos) {
        ItemStack held = game.player.getMainHandItem();
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AWItems.WARP_ANCHOR.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(Direction.UP, 0.5), Direction.UP, pos, false);
        AWItems.WARP_ANCHOR.get().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, hit));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        game.tick();
        return ((WarpAnchorBlockEntity) level.getBlockEntity(pos)).anchorId();
    }

    /** Spins the drive until it is full. */
    private void charge(RiftDriveBlockEntity drive) {
        drive.setSpeed(drive.tier().optimalRpm());
        for (int i = 0; i < drive.tier().chargeTicks() + 5 && drive.state() != RiftDriveState.CHARGED; i++) game.tick();
    }

    /** Holds use on the lever's handle until it fires or gives up. */
    private List<String> pull(FlightLeverBlockEntity lever) {
        Console.drain();
        for (int i = 0; i < 20; i++) {
            lever.grip(game.player);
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
        assertEquals(2, drive.frame().size());
        for (BlockPos cell : cells) {
            assertTrue(level.getBlockState(cell).getValue(DriveExtenderBlock.FORMED), "formed at " + cell);
            assertEquals(drive, DriveAssembly.driveAt(level, cell));
        }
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
        drive.setSpeed(64);
        game.tick(300);
        assertEquals(RiftDriveState.CHARGING, drive.state());
        int signal = level.getBlockState(extender).getAnalogOutputSignal(level, extender);
        assertTrue(signal >= 4 && signal <= 13, "charging reads " + signal);
        game.tick(1000);
        assertEquals(RiftDriveState.CHARGED, drive.state());
        assertEquals(14, level.getBlockState(extender).getAnalogOutputSignal(level, extender));
        List<Component> goggles = new ArrayList<>();
        drive.addToGoggleTooltip(goggles, false);
        String text = goggles.stream().map(Component::getString).reduce("", (a, b) -> a + "\n" + b);
        assertTrue(text.contains("Charged") && text.contains("Charge: 100%"), text);

        drive.setSpeed(0);
        game.tick();
        assertEquals(RiftDriveState.CHARGED, drive.state(), "a full drive keeps its charge at rest");
    }

    @Test
    void aPulledLeverWarpsTheShipToTheAnchorWhereItArrivesClearAndCoolsFasterWithAVent() {
        Ship ship = ship(new BlockPos(5000, 100, 4200), RiftDriveTier.MK_I, "Swift");
        UUID target = anchor(new BlockPos(5000, 64, 4800));
        charge(ship.drive());
        ship.vent().setSpeed(64);
        assertEquals(WarpFailure.NONE, ship.lever().select(game.player, target));
        pull(ship.lever());
        assertEquals(RiftDriveState.DESTINATION_SELECTED, ship.drive().state());

        List<Object> seen = new ArrayList<>();
        int cooling = 0;
        for (int i = 0; i < 1500 && ship.drive().state() != RiftDriveState.CHARGED && ship.drive().state() != RiftDriveState.IDLE; i++) {
            game.tick();
            RiftDriveState state = ship.drive().state();
            if (!seen.contains(state)) seen.add(state);
            if (state == RiftDriveState.COOLDOWN) {
                cooling++;
                if (cooling == 1) {
                    assertEquals(VentStatus.VENTING, ship.vent().status());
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
        assertEquals(ship.drive().cooldownBase() / 2, cooling, "one vent halves the cooldown");
    }
    @Test
    void anEmergencyStopInTheCorridorThrowsTheShipBackWhereItSetOff() {
        Ship ship = ship(new BlockPos(5000, 100, 4300), RiftDriveTier.MK_I, "Halted");
        UUID target = anchor(new BlockPos(5000, 64, 4900));
        charge(ship.drive());
        assertEquals(EmergencyStop.Action.NOTHING_TO_STOP, ship.drive().emergencyStop(game.player));
        Vector3d start = ship.airship().centre(new Vector3d());
        ship.lever().select(game.player, target);
        pull(ship.lever());
        for (int i = 0; i < 600 && ship.drive().state() != RiftDriveState.WARPING; i++) game.tick();
        assertEquals(RiftDriveState.WARPING, ship.drive().state());
        game.tick(140);
        assertTrue(ship.airship().centre(new Vector3d()).distance(start) > 10, "the ship ran at the rift");

        assertEquals(EmergencyStop.Action.THROW_BACK, ship.drive().emergencyStop(game.player));
        assertEquals(RiftDriveState.COOLDOWN, ship.drive().state());
        assertEquals(EmergencyStop.Action.ALREADY_STOPPING, ship.drive().emergencyStop(game.player));
        game.tick(5);
        assertEquals(0, ship.airship().centre(new Vector3d()).distance(start), 1e-6);
        assertEquals(0, ship.airship().velocity().length(), 1e-9, "the ship is held still");
    }

    @Test
    void aPullIsRefusedTooCloseTooFarUnchargedForAStrangerAndAcrossDimensions() {
        Ship ship = ship(new BlockPos(5000, 100, 4400), RiftDriveTier.MK_I, "Grounded");
        BlockPos at = new BlockPos(5000, 64, 4400);
        record Case(UUID anchor, String said) {}
        List<Case> cases = List.of(
                new Case(anchor(at.offset(0, 0, 60)), "Destination too close"),
                new Case(anchor(at.offset(0, 0, 6000)), "Destination too far"),
                new Case(anchor(at.offset(0, 0, 900)), "Not enough charge"));
        for (Case c : cases) {
            assertEquals(WarpFailure.NONE, ship.lever().select(game.player, c.anchor()));
            List<String> said = pull(ship.lever());
            assertTrue(said.contains("[actionbar] " + c.said()), said.toString());
            game.tick(40);
        }

        ServerLevel nether = game.server.getLevel(net.minecraft.world.level.Level.NETHER);
        BlockPos far = new BlockPos(600, 64, 500);
        nether.setBlockAndUpdate(far, AWBlocks.WARP_ANCHOR.get().defaultBlockState());
        game.tick();
        WarpAnchorBlockEntity elsewhere = (WarpAnchorBlockEntity) nether.getBlockEntity(far);
        charge(ship.drive());
        assertEquals(WarpFailure.DIMENSION_UNSUPPORTED, ship.drive().requestWarp(game.player, elsewhere.anchorId()));
        uk.co.quaronix.aerowarptics.AWConfig.ALLOW_CROSS_DIMENSION_WARP.set(true);
        try {
            assertEquals(WarpFailure.DIMENSION_UNSUPPORTED, ship.drive().requestWarp(game.player, elsewhere.anchorId()),
                    "no Dimensional Sable to carry the ship");
        } finally {
            uk.co.quaronix.aerowarptics.AWConfig.ALLOW_CROSS_DIMENSION_WARP.set(false);
        }

        ship.drive().setOwner(UUID.randomUUID());
        game.player.setPermissionLevel(0);
        try {
            List<String> said = pull(ship.lever());
            assertTrue(said.contains("[actionbar] You may not use this drive"), said.toString());
        } finally {
            game.player.setPermissionLevel(4);
        }
        assertEquals(RiftDriveState.CHARGED, ship.drive().state());
    }
}
