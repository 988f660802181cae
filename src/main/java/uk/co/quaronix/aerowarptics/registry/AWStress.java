package uk.co.quaronix.aerowarptics.registry;

import com.simibubi.create.api.stress.BlockStressValues;

import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.drive.RiftDriveTier;
import uk.co.quaronix.aerowarptics.wellhead.WellheadTier;

/**
 * Registers Create stress impacts for the mod's kinetic blocks. Drive tiers and the collapse cradle take their impact
 * from {@link RiftDriveTier}; the rest read their values from {@link AWConfig}.
 */
public final class AWStress {
    private AWStress() {}

    /** Registers every stress impact during common setup, enqueued as deferred work. */
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred to the main thread because common setup runs in parallel across mods.
        event.enqueueWork(() -> {
            // One registration per tier, so a new tier needs a matching drive block.
            for (var tier : RiftDriveTier.values())
                BlockStressValues.IMPACTS.register(
                        AWBlocks.RIFT_DRIVES.get(tier).get(), tier::stressImpact);
            // Registers the config getter rather than its value, so the impact is read each time
            // it is queried and follows config changes.
            BlockStressValues.IMPACTS.register(AWBlocks.RIFT_GATE.get(), AWConfig.GATE_STRESS::get);
            // Shares the singularity tier's impact, so retuning that tier moves the cradle too.
            BlockStressValues.IMPACTS.register(
                    AWBlocks.COLLAPSE_CRADLE.get(), RiftDriveTier.SINGULARITY::stressImpact);
            BlockStressValues.IMPACTS.register(AWBlocks.COOLING_VENT.get(), AWConfig.COOLING_VENT_STRESS::get);
            BlockStressValues.IMPACTS.register(AWBlocks.RIFT_PLOTTER.get(), AWConfig.PLOTTER_STRESS::get);
            BlockStressValues.IMPACTS.register(AWBlocks.RIFT_WARD.get(), AWConfig.WARD_STRESS::get);
            BlockStressValues.IMPACTS.register(
                    AWBlocks.RIFT_SUNDERER.get(), AWConfig.SUNDERER_STRESS::get);
            // The collar takes tier I's wellhead stress.
            BlockStressValues.IMPACTS.register(AWBlocks.RIFT_COLLAR.get(), AWConfig.WELLHEAD_STRESS.get(
                            WellheadTier.I)::get);
        });
    }
}
