package uk.co.quaronix.aerowarptics.registry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlock;
import uk.co.quaronix.aerowarptics.berth.BerthBlock;
import uk.co.quaronix.aerowarptics.bond.RiftBondBlock;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlock;
import uk.co.quaronix.aerowarptics.button.PedestalButtonBlock;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlock;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlock;
import uk.co.quaronix.aerowarptics.drive.DriveExtenderBlock;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlock;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlock;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlock;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlock;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlock;

/**
 * The mod's blocks, grouped by the part of the mod they belong to. Each part adds its blocks in
 * its own group.
 */
public final class AWBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("aerowarptics");

    // == Materials ==
    public static final DeferredBlock<Block> RIFT_CASING = BLOCKS.registerSimpleBlock("rift_casing", machine());
    public static final DeferredBlock<Block> WARP_GLASS = BLOCKS.registerSimpleBlock("warp_glass",
            BlockBehaviour.Properties.of().strength(1.5f, 6f).sound(SoundType.GLASS).noOcclusion());
    public static final DeferredBlock<Block> SCARRED_STONE = BLOCKS.registerSimpleBlock("scarred_stone",
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5f, 6f).requiresCorrectToolForDrops());

    // == Rift essence ==
    // The essence's liquid block is in AWFluids, beside its fluid.

    // == Bond ==
    public static final DeferredBlock<RiftBondBlock> RIFT_BOND = BLOCKS.registerBlock("rift_bond",
            RiftBondBlock::new, machine().noOcclusion());

    // == Machines ==
    // Each machine's blocks come in here, in a group of their own, as their classes come into the
    // build (drive, cooling, bond, collapse cradle, ward, plotter, wellhead, ...).

    // == Drive ==
    /** One drive block per tier, all sharing the rift drive block entity. */
    public static final Map<RiftDriveTier, DeferredBlock<?>> RIFT_DRIVES = riftDrives();
    public static final DeferredBlock<DriveExtenderBlock> DRIVE_EXTENDER = BLOCKS.registerBlock("drive_extender",
            DriveExtenderBlock::new, machine().noOcclusion());

    // == Lever ==
    public static final DeferredBlock<FlightLeverBlock> FLIGHT_LEVER = BLOCKS.registerBlock("flight_lever",
            FlightLeverBlock::new, machine().noOcclusion());

    // == Buttons ==
    public static final DeferredBlock<EmergencyButtonBlock> EMERGENCY_BUTTON = BLOCKS.registerBlock("emergency_button",
            EmergencyButtonBlock::new, machine().noOcclusion());
    public static final DeferredBlock<PedestalButtonBlock> PEDESTAL_BUTTON = BLOCKS.registerBlock("pedestal_button",
            PedestalButtonBlock::new, machine().noOcclusion());

    // == Cooling ==
    public static final DeferredBlock<CoolingVentBlock> COOLING_VENT = BLOCKS.registerBlock("cooling_vent",
            CoolingVentBlock::new, machine());

    // == Berth ==
    public static final DeferredBlock<BerthBlock> BERTH = BLOCKS.registerBlock("berth", BerthBlock::new, machine());

    // == Flotilla ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlock> RIFT_COUPLER = BLOCKS.registerBlock(
            "rift_coupler", uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlock::new, machine());

    // == Detector ==
    public static final DeferredBlock<SpatialWaveDetectorBlock> SPATIAL_WAVE_DETECTOR = BLOCKS.registerBlock(
            "spatial_wave_detector", SpatialWaveDetectorBlock::new, machine());

    // == Anchor ==
    public static final DeferredBlock<WarpAnchorBlock> WARP_ANCHOR = BLOCKS.registerBlock("warp_anchor",
            WarpAnchorBlock::new, machine());

    // == Rifting ==
    public static final DeferredBlock<RiftBrazierBlock> RIFT_BRAZIER = BLOCKS.registerBlock("rift_brazier",
            RiftBrazierBlock::new, machine().noOcclusion());

    // == Fissure ==
    /** A tear in the air: no collision, no drops, and only a meltdown or its own sealing removes it. */
    public static final DeferredBlock<RiftFissureBlock> RIFT_FISSURE = BLOCKS.registerBlock("rift_fissure",
            RiftFissureBlock::new, BlockBehaviour.Properties.of().noCollission().noOcclusion().strength(-1f, 3600000f)
                    .noLootTable().lightLevel(state -> 7));

    // == Chute ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.chute.RiftChuteBlock> RIFT_CHUTE = BLOCKS.registerBlock("rift_chute",
            uk.co.quaronix.aerowarptics.chute.RiftChuteBlock::new, machine());

    // == Modulator ==
    public static final DeferredBlock<RiftModulatorBlock> RIFT_MODULATOR = BLOCKS.registerBlock("rift_modulator",
            RiftModulatorBlock::new, machine());

    // == Collapse ==
    /** The cradle's master. Its parts and bases drop nothing. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlock> COLLAPSE_CRADLE = BLOCKS.registerBlock(
            "collapse_cradle", uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlock::new, machine().noOcclusion());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.collapse.CollapseCradlePartBlock> COLLAPSE_CRADLE_PART = BLOCKS.registerBlock(
            "collapse_cradle_part", uk.co.quaronix.aerowarptics.collapse.CollapseCradlePartBlock::new, machine().noOcclusion().noLootTable());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.collapse.CollapseCradleBaseBlock> COLLAPSE_CRADLE_BASE = BLOCKS.registerBlock(
            "collapse_cradle_base", uk.co.quaronix.aerowarptics.collapse.CollapseCradleBaseBlock::new, machine().noOcclusion().noLootTable());

    // == Ward ==
    /** The ward's master; lit while its field stands. Its parts and bases drop nothing. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.ward.RiftWardBlock> RIFT_WARD = BLOCKS.registerBlock(
            "rift_ward", uk.co.quaronix.aerowarptics.ward.RiftWardBlock::new, machine().noOcclusion()
                    .lightLevel(state -> state.getValue(uk.co.quaronix.aerowarptics.ward.RiftWardBlock.LIT)
                            ? uk.co.quaronix.aerowarptics.ward.RiftWardBlock.LIGHT : 0));
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.ward.RiftWardPartBlock> RIFT_WARD_PART = BLOCKS.registerBlock(
            "rift_ward_part", uk.co.quaronix.aerowarptics.ward.RiftWardPartBlock::new, machine().noOcclusion().noLootTable());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.ward.RiftWardBaseBlock> RIFT_WARD_BASE = BLOCKS.registerBlock(
            "rift_ward_base", uk.co.quaronix.aerowarptics.ward.RiftWardBaseBlock::new, machine().noOcclusion().noLootTable());

    // == Plotter ==
    /** The plotter's master. Its parts and bases drop nothing. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlock> RIFT_PLOTTER = BLOCKS.registerBlock(
            "rift_plotter", uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlock::new, machine().noOcclusion());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.plotter.RiftPlotterPartBlock> RIFT_PLOTTER_PART = BLOCKS.registerBlock(
            "rift_plotter_part", uk.co.quaronix.aerowarptics.plotter.RiftPlotterPartBlock::new, machine().noOcclusion().noLootTable());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.plotter.RiftPlotterBaseBlock> RIFT_PLOTTER_BASE = BLOCKS.registerBlock(
            "rift_plotter_base", uk.co.quaronix.aerowarptics.plotter.RiftPlotterBaseBlock::new, machine().noOcclusion().noLootTable());

    // == Gate ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.gate.RiftGateBlock> RIFT_GATE = BLOCKS.registerBlock(
            "rift_gate", uk.co.quaronix.aerowarptics.gate.RiftGateBlock::new, machine());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock> RIFT_GATE_FRAME = BLOCKS.registerBlock(
            "rift_gate_frame", uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock::new, machine());
    /** A pane of an open gate: no collision, no drops, only the gate places and removes it. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.gate.RiftPortalBlock> RIFT_PORTAL = BLOCKS.registerBlock(
            "rift_portal", uk.co.quaronix.aerowarptics.gate.RiftPortalBlock::new, BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().strength(-1f, 3600000f).noLootTable().lightLevel(state -> 11));
    /** A lane cell of a shut gate; a random tick takes it away once no lane holds it. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.gate.RiftSocketBlock> RIFT_SOCKET = BLOCKS.registerBlock(
            "rift_socket", uk.co.quaronix.aerowarptics.gate.RiftSocketBlock::new, BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().strength(-1f, 3600000f).noLootTable().randomTicks());
    /** The wall at each end of a corridor lane. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.gate.CorridorMouthBlock> CORRIDOR_MOUTH = BLOCKS.registerBlock(
            "corridor_mouth", uk.co.quaronix.aerowarptics.gate.CorridorMouthBlock::new, BlockBehaviour.Properties.of()
                    .strength(-1f, 3600000f).noLootTable().lightLevel(state -> 7));

    // == Probe ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.probe.RiftProbeBlock> RIFT_PROBE = BLOCKS.registerBlock(
            "rift_probe", uk.co.quaronix.aerowarptics.probe.RiftProbeBlock::new, machine());

    // == Astrolabe ==
    /** A cell of an astrolabe table; four in a square make one. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.astrolabe.AstrolabeBlock> ASTROLABE = BLOCKS.registerBlock(
            "astrolabe", uk.co.quaronix.aerowarptics.astrolabe.AstrolabeBlock::new, machine().noOcclusion());

    // == Wellhead ==
    /** Faces out of the frame; the shaft comes in on that side. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlock> RIFT_COLLAR = BLOCKS.registerBlock(
            "rift_collar", uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlock::new, machine().noOcclusion());
    /** The formed frame's casing and glass; no drops, the shell pops the block it stood in for. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPartBlock> RIFT_WELLHEAD_PART = BLOCKS.registerBlock(
            "rift_wellhead_part", uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPartBlock::new, machine().noOcclusion().noLootTable());
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlock> RIFT_WELLHEAD_PORT = BLOCKS.registerBlock(
            "rift_wellhead_port", uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlock::new, machine().noOcclusion().noLootTable());
    /** Left where a melted-down fissure was: no collision, no drops, not to be broken. */
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.wellhead.RiftWoundBlock> RIFT_WOUND = BLOCKS.registerBlock(
            "rift_wound", uk.co.quaronix.aerowarptics.wellhead.RiftWoundBlock::new, BlockBehaviour.Properties.of()
                    .noCollission().noOcclusion().strength(-1f, 3600000f).noLootTable().lightLevel(state -> 4));

    // == Stabiliser ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock> SPATIAL_STABILISER = BLOCKS.registerBlock(
            "spatial_stabiliser", uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock::new, machine());

    // == Siphon ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.siphon.SpatialSiphonBlock> SPATIAL_SIPHON = BLOCKS.registerBlock(
            "spatial_siphon", uk.co.quaronix.aerowarptics.siphon.SpatialSiphonBlock::new, machine());

    // == Sunderer ==
    public static final DeferredBlock<uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlock> RIFT_SUNDERER = BLOCKS.registerBlock(
            "rift_sunderer", uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlock::new, machine().noOcclusion()
                    .lightLevel(state -> 4 * state.getValue(uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlock.CHARGE)));

    private AWBlocks() {
    }

    private static Map<RiftDriveTier, DeferredBlock<?>> riftDrives() {
        Map<RiftDriveTier, DeferredBlock<?>> drives = new EnumMap<>(RiftDriveTier.class);
        for (RiftDriveTier tier : RiftDriveTier.values()) {
            drives.put(tier, BLOCKS.registerBlock("rift_drive_" + tier.getSerializedName(),
                    properties -> new RiftDriveBlock(properties, tier), machine().noOcclusion()));
        }
        return drives;
    }

    /** A sturdy metal machine block. */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3f, 6f).sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
    }
}
