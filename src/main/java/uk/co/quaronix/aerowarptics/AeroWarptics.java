/*
 * Builds the mod when the loader constructs it. Registries and listeners are attached to the mod
 * bus, the server and client config specs are registered, command registration goes on the game
 * bus, and holds are bootstrapped last. The static id helper turns a bare path into a location in
 * the mod's namespace.
 */
package uk.co.quaronix.aerowarptics;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.hold.RailWake;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.pack.ClassicRecipes;
import uk.co.quaronix.aerowarptics.rail.RiftPortalTracks;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWEntities;
import uk.co.quaronix.aerowarptics.registry.AWFluids;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWRecipeTypes;
import uk.co.quaronix.aerowarptics.registry.AWSounds;

/**
 * The mod's entry point: joins every registry, setup listener, config and command to the buses.
 */
@Mod("aerowarptics")
public final class AeroWarptics {
    public static final Logger LOGGER = LoggerFactory.getLogger("AeroWarptics");

    public AeroWarptics(IEventBus modBus, ModContainer container) {
        AWSounds.register(modBus);
        AWParticles.register(modBus);
        AWBlocks.register(modBus);
        AWItems.register(modBus);
        AWBlockEntities.register(modBus);
        AWFluids.register(modBus);
        AWDataComponents.register(modBus);
        AWRecipeTypes.register(modBus);
        AWCriteria.register(modBus);
        AWEntities.register(modBus);
        uk.co.quaronix.aerowarptics.registry.AWFanTypes.register(modBus);
        uk.co.quaronix.aerowarptics.compat.display.AWDisplaySources.register(modBus);
        uk.co.quaronix.aerowarptics.registry.AWMenus.register(modBus);
        // Each addListener infers its event type from the referenced method's parameter, and the
        // method only runs later when the loader posts that event, not during this constructor.
        modBus.addListener(AWNetwork::register);
        modBus.addListener(uk.co.quaronix.aerowarptics.registry.AWCapabilities::register);
        modBus.addListener(RailWake::onRegisterControllers);
        modBus.addListener(uk.co.quaronix.aerowarptics.ward.RiftWardBlock::onCommonSetup);
        modBus.addListener(ClassicRecipes::onAddPackFinders);
        modBus.addListener(RiftPortalTracks::onCommonSetup);
        modBus.addListener(uk.co.quaronix.aerowarptics.registry.AWStress::onCommonSetup);
        modBus.addListener(uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlock::onCommonSetup);
        modBus.addListener(uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlock::onCommonSetup);
        // Values in the SERVER spec are loaded only once a server starts, so nothing run from this
        // constructor can read them yet.
        container.registerConfig(ModConfig.Type.SERVER, AWConfig.SERVER_SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, AWConfig.CLIENT_SPEC);
        // Command registration is a game event rather than a mod-loading one, so it is subscribed
        // on the NeoForge game bus instead of modBus.
        NeoForge.EVENT_BUS.addListener(AWCommands::register);
        Holds.bootstrap();
    }

    /**
     * For example, id("storm_called") gives aerowarptics:storm_called; a path with characters a
     * resource location forbids, such as uppercase letters, makes fromNamespaceAndPath throw.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("aerowarptics", path);
    }
}
