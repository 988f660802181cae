/*
 * Checks flotilla couplers on real assembled airships in a running game. `ship` builds a 2x2x2
 * drive frame with a coupler on its north face, assembles it and returns its drive and coupler.
 * `send` moves the player to a ship and sends one coupler packet, then returns what the console
 * printed during that tick. `flotilla` builds on both to make a flagship with two escorts and all
 * drives charged. The tests cover taking station, slot moves and the muster, folds to an anchor or
 * to berths, renaming and cast-off, range refusal, forced and redstone folds, and a shared fold
 * whose knocked-off escort follows as an echo.
 */
package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import uk.co.quaronix.aerowarptics.berth.BerthState;
import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.berth.Berth;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import host.Console;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.client.screen.FleetBoardScreen;
import uk.co.quaronix.aerowarptics.client.screen.StationScreen;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket;
import uk.co.quaronix.aerowarptics.network.ServerboundCouplerPacket.Action;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveState;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.warp.WarpCourse;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Three ships, each with a rift drive and a coupler: one leads, the others take station. */
class FlotillaTest {
    private final Game game = Game.start();
    private final ServerLevel level = game.server.overworld();

    /**
     * Bundles an airship with the first drive and first coupler found aboard; each ship built here
     * has exactly one of each.
     */
    private record Ship(Airship airship, RiftDriveBlockEntity drive, RiftCouplerBlockEntity coupler) {}

    /** A 2x2x2 drive frame with a coupler on its north face, assembled. */
    private Ship ship(BlockPos d, RiftDriveTier tier, String name) {
        // The drive block takes the frame's low north-west corner `d`.
        level.setBlockAndUpdate(d, AWBlocks.RIFT_DRIVES.get(tier).get().defaultBlockState());
        // `betweenClosed` yields a reused mutable position, so each cell is made immutable before
        // it is stored as a block position; the seven cells other than `d` become extenders.
        for (BlockPos cell : BlockPos.betweenClosed(d, d.offset(1, 1, 1))) {
            if (!cell.equals(d)) level.setBlockAndUpdate(cell.immutable(), AWBlocks.DRIVE_EXTENDER.get().defaultBlockState());
        }
        // `d.north()` is `z - 1`, which is why the assembly box below starts at `offset(0, 0,
        // -1)`: it takes in the coupler as well as the 2x2x2 frame.
        level.setBlockAndUpdate(d.north(), AWBlocks.RIFT_COUPLER.get().defaultBlockState());
        Airship airship = Airship.of(SubLevelContainer.getContainer(level).assemble(d.offset(0, 0, -1), d.offset(1, 1, 1), name));
        // Runs 25 ticks after assembly before the machines are looked up on the airship.
        game.tick(25);
        return new Ship(airship, airship.machines(RiftDriveBlockEntity.class).get(0),
                airship.machines(RiftCouplerBlockEntity.class).get(0));
    }

    /** The player walks up to the ship's coupler and works its panel. */
    private List<String> send(Ship ship, Action action, UUID target, boolean flag) {
        // Builds the generic coupler packet for the ship's own coupler position and hands it to
        // the packet overload.
        return send(ship, ServerboundCouplerPacket.of(ship.coupler().getBlockPos(), action, target, flag));
    }

    private List<String> send(Ship ship, ServerboundCouplerPacket packet) {
        // Teleports the player to the ship's centre so the packet is sent from aboard the ship
        // whose coupler it names.
        Vector3d at = ship.airship().centre(new Vector3d());
        game.player.teleportTo(at.x, at.y, at.z);
        // Output is drained before sending and again after one tick, so the returned lines are
        // only those caused by this packet.
        Console.drain();
        PacketDistributor.sendToServer(packet);
        game.tick();
        return Console.drain();
    }

    private static String screen() {
        // Joins every described screen line so `contains` can match text on any line; the same
        // string doubles as the failure message.
        return String.join("\n", host.Screens.describe());
    }

    @Test
    void aFlagshipAcceptsTwoEscortsSetsTheirSlotsAndItsMusterShowsEachStation() {
        Ship lead = ship(new BlockPos(7000, 100, 7000), RiftDriveTier.MK_III, "Resolute");
        // Port sits 10 blocks west of the lead and Starboard 10 blocks east, the gap the station
        // panel later shows as "10 m".
        Ship port = ship(new BlockPos(6990, 100, 7000), RiftDriveTier.MK_I, "Port");
        Ship starboard = ship(new BlockPos(7010, 100, 7000), RiftDriveTier.MK_I, "Starboard");
        // Another captain owns the flagship, so an approach waits to be accepted.
        lead.coupler().setOwner(UUID.randomUUID());
        // `SET_ROLE` with the flag true makes the lead's coupler a flagship, and the owner set
        // just above makes later approaches wait.
        send(lead, Action.SET_ROLE, null, true);
        assertEquals(CouplerRole.FLAGSHIP, lead.coupler().role());
        assertTrue(host.Screens.open() instanceof FleetBoardScreen, "the flagship's board opens");

        UUID flagship = lead.coupler().couplerId();
        send(port, Action.OPEN, null, false);
        assertTrue(host.Screens.open() instanceof StationScreen, "an escort's station panel opens");
        assertTrue(screen().contains("Resolute") && screen().contains("10 m"), screen());
        // `TAKE_STATION` targets the flagship's coupler id and, with a foreign owner, only files a
        // request.
        send(port, Action.TAKE_STATION, flagship, false);
        assertTrue(screen().contains("Asked to take station"), screen());
        send(starboard, Action.TAKE_STATION, flagship, false);
        FlotillaRegistry registry = FlotillaRegistry.get(level);
        // Both requests stay pending until the flagship sends `ACCEPT` for each.
        assertEquals(2, registry.led(flagship).requests().size(), "both wait on the flagship");

        send(lead, Action.ACCEPT, port.coupler().couplerId(), false);
        send(lead, Action.ACCEPT, starboard.coupler().couplerId(), false);
        Flotilla flotilla = registry.led(flagship);
        assertEquals(2, flotilla.escorts().size());
        // Port was 10 blocks west when accepted, so its slot's `right()` is -10: positive right
        // points east here.
        assertEquals(-10, flotilla.member(port.coupler().couplerId()).slot().right(), 0.01, "taken where it flies");
        // Moves Starboard's slot to (12.4, 3, -6); the next assertion shows 12.4 rounded to 12 and
        // the other two values kept.
        send(lead, ServerboundCouplerPacket.moveSlot(lead.coupler().getBlockPos(), starboard.coupler().couplerId(), 12.4f, 3f, -6f));
        assertEquals(new FormationSlot(12, 3, -6), flotilla.member(starboard.coupler().couplerId()).slot(), "snapped to a block");
        // A slot only one block to the side prints nothing to the console; the refusal appears on
        // the open screen instead.
        assertTrue(send(lead, ServerboundCouplerPacket.moveSlot(lead.coupler().getBlockPos(), starboard.coupler().couplerId(), 1f, 0f, 0f))
                .isEmpty());
        assertTrue(screen().contains("too close to the flagship"), screen());

        // No drive in this test has been spun up, so both stations report `UNPOWERED` after 20
        // ticks. No course is set either, so the flagship reports `NO_COURSE`.
        send(lead, Action.SOUND_STATIONS, null, false);
        game.tick(20);
        List<StationStatus> stations = lead.coupler().muster().rows().stream().map(FleetMuster.Row::status).toList();
        assertEquals(List.of(StationStatus.UNPOWERED, StationStatus.UNPOWERED), stations);
        assertEquals(FlagshipStatus.NO_COURSE, lead.coupler().muster().flagshipStatus());
    }

    /** The player sets the block down at {@code pos} through its item. */
    private void place(BlockItem item, BlockPos pos) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        BlockPos below = pos.below();
        // Hits the top face of the block below `pos` at its centre, so the placed block lands on
        // `pos` itself.
        item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below).relative(Direction.UP, 0.5), Direction.UP, below, false)));
        // Empties the hand afterwards so the next use starts from a bare hand, then ticks once so
        // the placement settles.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick();
    }

    /** Three ships: a flagship with essence and two escorts accepted on station, every drive charged. */
    private Ship[] flotilla(int z) {
        Ship lead = ship(new BlockPos(7000, 100, z), RiftDriveTier.MK_III, "Lead " + z);
        Ship port = ship(new BlockPos(6990, 100, z), RiftDriveTier.MK_I, "Port " + z);
        Ship starboard = ship(new BlockPos(7010, 100, z), RiftDriveTier.MK_I, "Starboard " + z);
        send(lead, Action.SET_ROLE, null, true);
        // No owner is set on the lead here, unlike the first test, and no `ACCEPT` is sent; the
        // helper relies on both requests being taken at once.
        send(port, Action.TAKE_STATION, lead.coupler().couplerId(), false);
        send(starboard, Action.TAKE_STATION, lead.coupler().couplerId(), false);
        // Puts 1000 mB of rift essence into the flagship coupler's tank.
        lead.coupler().tank().fill(new FluidStack(AWFluids.RIFT_ESSENCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        // Each drive is run at its own tier's optimal speed so that it charges.
        for (Ship ship : new Ship[] {lead, port, starboard}) ship.drive().setSpeed(ship.drive().tier().optimalRpm());
        // Ticks for up to 3000 ticks until all three drives are `CHARGED`. Nothing is asserted
        // here, so a drive that never charges shows up only in the caller's later checks.
        for (int i = 0; i < 3000 && !(lead.drive().state() == RiftDriveState.CHARGED && port.drive().state() == RiftDriveState.CHARGED
                && starboard.drive().state() == RiftDriveState.CHARGED); i++) game.tick();
        return new Ship[] {lead, port, starboard};
    }

    @Test
    void theFlotillaFoldsToTheAnchorAndTheEscortsArriveInFormation() {
        Ship[] ships = flotilla(7100);
        Ship lead = ships[0];
        // The anchor is 600 blocks south (+z) of the flotilla built at z 7100, at y 64.
        place(AWItems.WARP_ANCHOR.get(), new BlockPos(7000, 64, 7700));
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(new BlockPos(7000, 64, 7700))).anchorId();
        lead.drive().setStandingCourse(WarpCourse.anchor(anchor, "Far Shore"));
        send(lead, Action.SOUND_STATIONS, null, false);
        // Waits up to 200 ticks for the muster to report the flotilla foldable.
        for (int i = 0; i < 200 && !lead.coupler().muster().foldable(); i++) game.tick();
        assertEquals(FlagshipStatus.READY, lead.coupler().muster().flagshipStatus());
        assertEquals(List.of(StationStatus.READY, StationStatus.READY),
                lead.coupler().muster().rows().stream().map(FleetMuster.Row::status).toList());
        Vector3d[] before = new Vector3d[3];
        // Records each centre before the fold so the escorts' offsets from the flagship can be
        // compared afterwards.
        for (int k = 0; k < 3; k++) before[k] = ships[k].airship().centre(new Vector3d());
        send(lead, Action.FOLD, null, false);
        // The fold is treated as finished once both escorts have reached `COOLDOWN`, bounded at
        // 3000 ticks.
        for (int i = 0; i < 3000 && !(ships[1].drive().state() == RiftDriveState.COOLDOWN
                && ships[2].drive().state() == RiftDriveState.COOLDOWN); i++) game.tick();
        Vector3d flagship = lead.airship().centre(new Vector3d());
        // The anchor block is at x 7000, z 7700, and its centre is 0.5 further on each axis.
        assertEquals(7000.5, flagship.x, 0.01, "the flagship over the anchor");
        assertEquals(7700.5, flagship.z, 0.01);
        for (int k = 1; k < 3; k++) {
            // `sub` with a destination leaves `before[k]` untouched; the result is the escort's
            // offset from the flagship before the fold.
            Vector3d was = before[k].sub(before[0], new Vector3d());
            Vector3d now = ships[k].airship().centre(new Vector3d()).sub(flagship);
            // The offset after the fold must match the offset before it to within 0.01 on each
            // escort.
            assertTrue(now.distance(was) < 0.01, "escort " + k + " in formation: " + now + " was " + was);
        }
        // Counts console lines since the fold packet's drain; three bell lines means one for each
        // ship.
        assertTrue(Console.drain().stream().filter(l -> l.contains("flotilla_bell")).count() == 3, "the bell on each ship");
    }

    @Test
    void foldedToABerthStationTheEscortsAreGivenBerthsAndMoorInThem() {
        Ship[] ships = flotilla(7900);
        BlockPos station = new BlockPos(7000, 64, 8500);
        place(AWItems.WARP_ANCHOR.get(), station);
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(station)).anchorId();
        // Berths are 12 blocks east and west of the anchor, while the escorts flew 10 blocks
        // either side of the lead.
        place(AWItems.BERTH.get(), station.east(12));
        place(AWItems.BERTH.get(), station.west(12));
        ships[0].drive().setStandingCourse(WarpCourse.anchor(anchor, "Harbour"));
        send(ships[0], Action.SOUND_STATIONS, null, false);
        for (int i = 0; i < 200 && !ships[0].coupler().muster().foldable(); i++) game.tick();
        send(ships[0], Action.FOLD, null, false);
        for (int i = 0; i < 3000 && !(ships[1].drive().state() == RiftDriveState.COOLDOWN
                && ships[2].drive().state() == RiftDriveState.COOLDOWN); i++) game.tick();
        List<UUID> moored = new ArrayList<>();
        // Each berth must be `MOORED`; the ship each holds is collected so the final check does
        // not depend on which escort took which berth.
        for (BlockPos post : List.of(station.east(12), station.west(12))) {
            Berth berth = ((BerthBlockEntity) level.getBlockEntity(post)).berth();
            assertEquals(BerthState.MOORED, berth.state());
            moored.add(berth.ship());
        }
        assertTrue(moored.containsAll(List.of(ships[1].airship().uuid(), ships[2].airship().uuid())), moored.toString());
    }

    @Test
    void aShipIsRenamedUnlessTheNameIsTakenAndAnEscortIsCastOff() {
        Ship[] ships = flotilla(7300);
        Ship lead = ships[0], port = ships[1], starboard = ships[2];
        // The name asked for differs from "Port 7300" only in case and spacing, and it is still
        // refused as a duplicate. Starboard keeps its name.
        send(starboard, ServerboundCouplerPacket.rename(starboard.coupler().getBlockPos(), "  port   7300 "));
        assertTrue(screen().contains("Another ship in the flotilla has that name"), screen());
        assertEquals("Starboard 7300", starboard.airship().name());
        // Leading, trailing and repeated spaces are collapsed, so the name is stored as "Swift
        // Wing".
        send(starboard, ServerboundCouplerPacket.rename(starboard.coupler().getBlockPos(), "  Swift   Wing "));
        assertEquals("Swift Wing", starboard.airship().name());

        // The flagship casts off Port by its coupler id, leaving Starboard as the only escort.
        send(lead, Action.CAST_OFF, port.coupler().couplerId(), false);
        Flotilla flotilla = FlotillaRegistry.get(level).led(lead.coupler().couplerId());
        assertEquals(List.of(starboard.coupler().couplerId()), flotilla.escorts().stream().map(Flotilla.Member::coupler).toList());
        // Once cast off, Port's panel opens the station screen again and lists the lead as a
        // flagship to choose.
        send(port, Action.OPEN, null, false);
        assertTrue(host.Screens.open() instanceof StationScreen && screen().contains("Lead 7300"), "free to pick a flagship again");
    }

    @Test
    void aFlagshipOutOfRangeIsRefused() {
        Ship lead = ship(new BlockPos(7000, 100, 7500), RiftDriveTier.MK_III, "Distant");
        // Stray is 200 blocks east of the lead, and its station request is refused.
        Ship stray = ship(new BlockPos(7200, 100, 7500), RiftDriveTier.MK_I, "Stray");
        send(lead, Action.SET_ROLE, null, true);
        send(stray, Action.TAKE_STATION, lead.coupler().couplerId(), false);
        assertTrue(screen().contains("The flagship is out of reach"), screen());
        // A refused request leaves no flagship recorded for the stray coupler.
        assertEquals(null, FlotillaRegistry.get(level).flagshipOf(stray.coupler().couplerId()));
    }

    @Test
    void aFoldWaitsForEveryStationUnlessForcedWhichCastsOffTheLaggard() {
        Ship[] ships = flotilla(7900);
        Ship lead = ships[0], port = ships[1], starboard = ships[2];
        place(AWItems.WARP_ANCHOR.get(), new BlockPos(7000, 64, 8500));
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(new BlockPos(7000, 64, 8500))).anchorId();
        lead.drive().setStandingCourse(WarpCourse.anchor(anchor, "Far Shore"));
        // Port's drive is stopped after charging. Rows follow acceptance order, so Port is row 0
        // and shows `UNPOWERED`, while Starboard in row 1 becomes `READY`.
        port.drive().setSpeed(0);
        send(lead, Action.SOUND_STATIONS, null, false);
        for (int i = 0; i < 200 && lead.coupler().muster().rows().get(1).status() != StationStatus.READY; i++) game.tick();
        assertEquals(List.of(StationStatus.UNPOWERED, StationStatus.READY),
                lead.coupler().muster().rows().stream().map(FleetMuster.Row::status).toList());

        // An unforced fold, with the flag false, is refused on the action bar while a station is
        // not ready, and the lead's drive stays `CHARGED`.
        List<String> refused = send(lead, Action.FOLD, null, false);
        assertTrue(refused.stream().anyMatch(l -> l.contains("[actionbar]")), refused.toString());
        assertEquals(RiftDriveState.CHARGED, lead.drive().state(), "nobody goes");

        // With the flag true the fold goes ahead: the lead and the ready Starboard select the
        // destination, and Port stays `CHARGED` and is cast off.
        send(lead, Action.FOLD, null, true);
        assertEquals(RiftDriveState.DESTINATION_SELECTED, lead.drive().state());
        assertEquals(RiftDriveState.DESTINATION_SELECTED, starboard.drive().state());
        assertEquals(RiftDriveState.CHARGED, port.drive().state());
        Flotilla flotilla = FlotillaRegistry.get(level).led(lead.coupler().couplerId());
        assertEquals(List.of(starboard.coupler().couplerId()), flotilla.escorts().stream().map(Flotilla.Member::coupler).toList(),
                "the laggard is cast off");
    }

    @Test
    void aRedstonePulseOnTheFlagshipsCouplerCallsTheFold() {
        Ship[] ships = flotilla(8700);
        Ship lead = ships[0];
        place(AWItems.WARP_ANCHOR.get(), new BlockPos(7000, 64, 9300));
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(new BlockPos(7000, 64, 9300))).anchorId();
        lead.drive().setStandingCourse(WarpCourse.anchor(anchor, "Far Shore"));
        // A redstone block set beside the coupler powers it, and no `SOUND_STATIONS` or `FOLD`
        // packet is sent in this test.
        BlockPos beside = lead.coupler().getBlockPos().west();
        // A pulse sounds the stations itself and takes every willing one.
        level.setBlockAndUpdate(beside, net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK.defaultBlockState());
        game.tick();
        // One tick after the pulse, both the lead and an escort already have
        // `DESTINATION_SELECTED`.
        assertEquals(RiftDriveState.DESTINATION_SELECTED, lead.drive().state());
        assertEquals(RiftDriveState.DESTINATION_SELECTED, ships[1].drive().state(), "the escorts go with it");
    }

    @Test
    void aSharedFoldTakesTheModulatorsLookSetsOffTogetherAndAShakenEscortComesAfterAsAnEcho() {
        Ship[] ships = flotilla(9500);
        Ship lead = ships[0], port = ships[1], starboard = ships[2];
        // The modulator sits two blocks above the drive block, just over the top of the 2-high
        // frame.
        BlockPos modulator = lead.drive().getBlockPos().above(2);
        level.setBlockAndUpdate(modulator, AWBlocks.RIFT_MODULATOR.get().defaultBlockState());
        // A dye used sneaking gives the accent; an empty hand turns the theme.
        BlockHitResult onModulator = new BlockHitResult(Vec3.atCenterOf(modulator), Direction.UP, modulator, false);
        game.player.setShiftKeyDown(true);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("red_dye"))));
        Game.use(game.player, level, onModulator);
        game.player.setShiftKeyDown(false);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A single empty-handed use turns the theme once, which the later check expects to be
        // `INK`.
        Game.use(game.player, level, onModulator);
        place(AWItems.WARP_ANCHOR.get(), new BlockPos(7000, 64, 10100));
        UUID anchor = ((WarpAnchorBlockEntity) level.getBlockEntity(new BlockPos(7000, 64, 10100))).anchorId();
        lead.drive().setStandingCourse(WarpCourse.anchor(anchor, "Far Shore"));
        // `SHARED_RIFT` is switched on before the stations are sounded and the fold is called.
        send(lead, Action.SHARED_RIFT, null, true);
        send(lead, Action.SOUND_STATIONS, null, false);
        for (int i = 0; i < 200 && !lead.coupler().muster().foldable(); i++) game.tick();
        send(lead, Action.FOLD, null, false);
        // The escort's fold order carries the modulator's default colour, the red accent and the
        // turned theme.
        assertEquals(RiftModulatorBlockEntity.DEFAULT_COLOUR, port.drive().foldOrder().colour(), "the modulator's colour");
        // `getTextureDiffuseColor` includes an alpha byte; the mask keeps only the low 24 RGB bits
        // that the accent is compared on.
        assertEquals(DyeColor.RED.getTextureDiffuseColor() & 0xFFFFFF, port.drive().foldOrder().accent(), "the modulator's accent");
        assertEquals(RiftModulatorTheme.INK.ordinal(), port.drive().foldOrder().theme(), "the modulator's theme");
        // Knocked off its station in the countdown, the starboard escort is shaken loose; the player rides it.
        starboard.airship().relocate(new Vector3d(starboard.airship().position()).add(0, 0, 12),
                new org.joml.Quaterniond(starboard.airship().orientation()), 0);
        Console.drain();
        Vector3d leadFrom = lead.airship().centre(new Vector3d()), portFrom = port.airship().centre(new Vector3d());
        // -1 marks that the ship has not moved yet; the first tick on which it moves more than
        // 0.01 is recorded as its game time.
        long leadOff = -1, portOff = -1;
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 3000 && !(port.drive().state() == RiftDriveState.COOLDOWN
                && starboard.drive().state() == RiftDriveState.COOLDOWN); i++) {
            // Each tick the player is put at the top of Starboard's bounds over its centre, so it
            // rides that escort and its console lines are collected.
            Vector3d aboard = starboard.airship().centre(new Vector3d());
            game.player.teleportTo(aboard.x, starboard.airship().worldBounds().maxY(), aboard.z);
            game.tick();
            seen.addAll(Console.drain());
            if (leadOff < 0 && lead.airship().centre(new Vector3d()).distance(leadFrom) > 0.01) leadOff = level.getGameTime();
            if (portOff < 0 && port.airship().centre(new Vector3d()).distance(portFrom) > 0.01) portOff = level.getGameTime();
        }
        // The lead and Port must both have moved, and on the same game tick.
        assertTrue(leadOff > 0 && leadOff == portOff, "the flagship and the escort in step set off together: " + leadOff + " " + portOff);
        // The player riding the knocked-off escort is shown the "Shaken loose" title.
        assertTrue(seen.contains("[title] Shaken loose"), seen.toString());
    }
}
