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

    // == Modulator ==
    public static final DeferredBlock<RiftModulatorBlock> RIFT_MODULATOR = BLOCKS.registerBlock("rift_modulator",
            RiftModulatorBlock::new, machine());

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
