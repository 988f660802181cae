/*
 * Collects every block entity type in one DeferredRegister. Each field calls type(), which
 * registers a supplier and returns a holder at once; the blocks are looked up only when that
 * supplier runs at registration. register() must be called with the mod bus before any holder is
 * resolved. RIFT_DRIVE takes every supplier in AWBlocks.RIFT_DRIVES, so one type serves each drive
 * block, and RELIC_BASE is shared by three base blocks.
 */
package uk.co.quaronix.aerowarptics.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import java.util.function.Supplier;

import uk.co.quaronix.aerowarptics.berth.BerthBlockEntity;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlockEntity;
import uk.co.quaronix.aerowarptics.button.PedestalButtonBlockEntity;
import uk.co.quaronix.aerowarptics.cooling.CoolingVentBlockEntity;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.drive.DriveExtenderBlockEntity;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorBlockEntity;
import uk.co.quaronix.aerowarptics.bond.RiftBondBlockEntity;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity;
import uk.co.quaronix.aerowarptics.fissure.RiftFissureBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;

/**
 * The mod's block entity types, grouped like {@link AWBlocks}. A type lists the blocks that may
 * hold it.
 */
public final class AWBlockEntities {
    /**
     * Every entry is registered under the "aerowarptics" namespace, so a name such as "rift_drive"
     * becomes "aerowarptics:rift_drive". The names must stay fixed, because saved block entities
     * are looked up by them.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "aerowarptics");

    // Each machine's block entity type comes in here, grouped like AWBlocks, as its classes come
    // into the build: type("name", TheBlockEntity::new, AWBlocks.THE_BLOCK).

    // == Drive ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftDriveBlockEntity>> RIFT_DRIVE =
            type("rift_drive", RiftDriveBlockEntity::new, AWBlocks.RIFT_DRIVES.values().toArray(Supplier[]::new));
    /**
     * The extender's own type, apart from the drive type above, so its block entity class differs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriveExtenderBlockEntity>> DRIVE_EXTENDER =
            type("drive_extender", DriveExtenderBlockEntity::new, AWBlocks.DRIVE_EXTENDER);

    // == Lever ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FlightLeverBlockEntity>> FLIGHT_LEVER =
            type("flight_lever", FlightLeverBlockEntity::new, AWBlocks.FLIGHT_LEVER);

    // == Buttons ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EmergencyButtonBlockEntity>> EMERGENCY_BUTTON =
            type("emergency_button", EmergencyButtonBlockEntity::new, AWBlocks.EMERGENCY_BUTTON);
    /**
     * The pedestal button has its own type, separate from the emergency button above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PedestalButtonBlockEntity>> PEDESTAL_BUTTON =
            type("pedestal_button", PedestalButtonBlockEntity::new, AWBlocks.PEDESTAL_BUTTON);

    // == Cooling ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoolingVentBlockEntity>> COOLING_VENT =
            type("cooling_vent", CoolingVentBlockEntity::new, AWBlocks.COOLING_VENT);

    // == Berth ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BerthBlockEntity>> BERTH =
            type("berth", BerthBlockEntity::new, AWBlocks.BERTH);
    /**
     * Kept in the Berth group even though its class comes from the flotilla package.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity>> RIFT_COUPLER =
            type("rift_coupler", uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity::new, AWBlocks.RIFT_COUPLER);

    // == Detector ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpatialWaveDetectorBlockEntity>> SPATIAL_WAVE_DETECTOR =
            type("spatial_wave_detector", SpatialWaveDetectorBlockEntity::new, AWBlocks.SPATIAL_WAVE_DETECTOR);

    // == Anchor ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WarpAnchorBlockEntity>> WARP_ANCHOR =
            type("warp_anchor", WarpAnchorBlockEntity::new, AWBlocks.WARP_ANCHOR);

    // == Bond ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftBondBlockEntity>> RIFT_BOND =
            type("rift_bond", RiftBondBlockEntity::new, AWBlocks.RIFT_BOND);

    // == Rifting ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftBrazierBlockEntity>> RIFT_BRAZIER =
            type("rift_brazier", RiftBrazierBlockEntity::new, AWBlocks.RIFT_BRAZIER);

    // == Fissure ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftFissureBlockEntity>> RIFT_FISSURE =
            type("rift_fissure", RiftFissureBlockEntity::new, AWBlocks.RIFT_FISSURE);

    // == Modulator ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.chute.RiftChuteBlockEntity>> RIFT_CHUTE =
            type("rift_chute", uk.co.quaronix.aerowarptics.chute.RiftChuteBlockEntity::new, AWBlocks.RIFT_CHUTE);
    /**
     * Grouped with the chute under Modulator.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RiftModulatorBlockEntity>> RIFT_MODULATOR =
            type("rift_modulator", RiftModulatorBlockEntity::new, AWBlocks.RIFT_MODULATOR);

    // == Collapse ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity>> COLLAPSE_CRADLE =
            type("collapse_cradle", uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity::new, AWBlocks.COLLAPSE_CRADLE);
    /** The bases under the cradle, the ward and the plotter, which turn their masters. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.collapse.RelicBaseBlockEntity>> RELIC_BASE =
            type("relic_base", uk.co.quaronix.aerowarptics.collapse.RelicBaseBlockEntity::new,
                    AWBlocks.COLLAPSE_CRADLE_BASE, AWBlocks.RIFT_WARD_BASE, AWBlocks.RIFT_PLOTTER_BASE);

    // == Ward ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity>> RIFT_WARD =
            type("rift_ward", uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity::new, AWBlocks.RIFT_WARD);

    // == Plotter ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity>> RIFT_PLOTTER =
            type("rift_plotter", uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity::new, AWBlocks.RIFT_PLOTTER);

    // == Gate ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity>> RIFT_GATE =
            type("rift_gate", uk.co.quaronix.aerowarptics.gate.RiftGateBlockEntity::new, AWBlocks.RIFT_GATE);

    // == Probe ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.probe.RiftProbeBlockEntity>> RIFT_PROBE =
            type("rift_probe", uk.co.quaronix.aerowarptics.probe.RiftProbeBlockEntity::new, AWBlocks.RIFT_PROBE);

    // == Astrolabe ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.astrolabe.AstrolabeBlockEntity>> ASTROLABE =
            type("astrolabe", uk.co.quaronix.aerowarptics.astrolabe.AstrolabeBlockEntity::new, AWBlocks.ASTROLABE);

    // == Wellhead ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity>> RIFT_COLLAR =
            type("rift_collar", uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity::new, AWBlocks.RIFT_COLLAR);
    /**
     * The wellhead port has its own type, next to the collar above.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlockEntity>> RIFT_WELLHEAD_PORT =
            type("rift_wellhead_port", uk.co.quaronix.aerowarptics.wellhead.RiftWellheadPortBlockEntity::new, AWBlocks.RIFT_WELLHEAD_PORT);
    /**
     * The wound has its own type as well, so each of the three wellhead blocks resolves to its own
     * class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.wellhead.RiftWoundBlockEntity>> RIFT_WOUND =
            type("rift_wound", uk.co.quaronix.aerowarptics.wellhead.RiftWoundBlockEntity::new, AWBlocks.RIFT_WOUND);

    // == Stabiliser ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlockEntity>> SPATIAL_STABILISER =
            type("spatial_stabiliser", uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlockEntity::new, AWBlocks.SPATIAL_STABILISER);

    // == Siphon ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.siphon.SpatialSiphonBlockEntity>> SPATIAL_SIPHON =
            type("spatial_siphon", uk.co.quaronix.aerowarptics.siphon.SpatialSiphonBlockEntity::new, AWBlocks.SPATIAL_SIPHON);

    // == Sunderer ==
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlockEntity>> RIFT_SUNDERER =
            type("rift_sunderer", uk.co.quaronix.aerowarptics.sunderer.RiftSundererBlockEntity::new, AWBlocks.RIFT_SUNDERER);

    /**
     * A holder of static fields only; it is never instantiated.
     */
    private AWBlockEntities() {
    }

    /**
     * Generic varargs of suppliers. The annotation quiets the generic-array warning, and the array
     * is only read inside the supplier below.
     */
    @SafeVarargs
    private static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> type(String name,
            BlockEntityType.BlockEntitySupplier<T> factory, Supplier<? extends Block>... blocks) {
        // register() returns the holder straight away, while the lambda runs later when the
        // registry is filled. That keeps AWBlocks entries from being resolved while this class
        // initialises.
        return BLOCK_ENTITIES.register(name, () -> {
            // One slot for each block supplier passed in; RELIC_BASE, for example, gets an array
            // of three.
            Block[] valid = new Block[blocks.length];
            // Resolves each block supplier only now, during block entity type registration.
            for (int i = 0; i < blocks.length; i++) valid[i] = blocks[i].get();
            // The builder ties the factory to the blocks that may hold this type. null gives no
            // data-fixer type.
            return BlockEntityType.Builder.of(factory, valid).build(null);
        });
    }

    /**
     * Attaches the deferred register to the mod event bus. Without this call none of the types are
     * registered, and resolving any holder fails.
     */
    public static void register(IEventBus modBus) {
        // The registry fills in every holder declared above at once.
        BLOCK_ENTITIES.register(modBus);
    }
}
