/*
 * Registers the mod's client-only pieces as each registration event of the game's mod bus fires:
 * HUD layers, the compass needle property, dimension sky effects, shaders, the cradle's menu
 * screen, entity and block-entity renderers, an extra baked model, block client extensions and a
 * model geometry loader. The handlers share no state and do not depend on one another; each just
 * hands the event a factory, callback or key. The shader handler is the one that feeds other
 * classes, passing each compiled shader to the painter or lens that draws with it.
 */
package uk.co.quaronix.aerowarptics.client;

import java.io.IOException;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.CompassItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.fx.CorridorView;
import uk.co.quaronix.aerowarptics.client.fx.CorridorVisitOverlay;
import uk.co.quaronix.aerowarptics.client.fx.FlotillaEffects;
import uk.co.quaronix.aerowarptics.client.fx.GravityLens;
import uk.co.quaronix.aerowarptics.client.fx.WarpCorridorOverlay;
import uk.co.quaronix.aerowarptics.client.model.FlightLeverModel;
import uk.co.quaronix.aerowarptics.client.model.RiftCouplerModel;
import uk.co.quaronix.aerowarptics.client.render.EmergencyButtonRenderer;
import uk.co.quaronix.aerowarptics.client.render.RiftBrazierRenderer;
import uk.co.quaronix.aerowarptics.client.render.RiftDriveRenderer;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.client.fx.GatePassageOverlay;
import uk.co.quaronix.aerowarptics.client.fx.GatePassagePainter;
import uk.co.quaronix.aerowarptics.client.model.ConnectedGeometry;
import uk.co.quaronix.aerowarptics.gate.GatePassageStyle;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWDataComponents;
import uk.co.quaronix.aerowarptics.registry.AWEntities;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** The client half's registrations on the mod bus, made only on a client. */
@EventBusSubscriber(modid = "aerowarptics", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AWClientSetup {
    /**
     * Holds only static event handlers, so it is never built.
     */
    private AWClientSetup() {
    }

    @SubscribeEvent
    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, AeroWarptics.id("gate_passage"), GatePassageOverlay::render);
        // The corridor-visit layer sits above the hotbar, while the gate-passage and warp-corridor
        // layers both sit above the camera overlays.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AeroWarptics.id("corridor_visit"), CorridorVisitOverlay::render);
        event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, AeroWarptics.id("warp_corridor"), WarpCorridorOverlay::render);
        // The flotilla effects add their own layers to the same event.
        FlotillaEffects.registerLayers(event);
    }

    /** The Ship's Compass turns its needle as a compass does, towards where its ship was last seen. */
    @SubscribeEvent
    public static void registerItemProperties(FMLClientSetupEvent event) {
        // The setup event runs off the main thread, so the registration is queued onto it with
        // enqueueWork; the needle target is read from the stack's ship-compass component on each
        // evaluation, and a stack without that component passes null on.
        event.enqueueWork(() -> ItemProperties.register(AWItems.SHIP_COMPASS.get(), ResourceLocation.withDefaultNamespace("angle"),
                new CompassItemPropertyFunction((level, stack, entity) -> stack.get(AWDataComponents.SHIP_COMPASS_TARGET.get()))));
    }

    @SubscribeEvent
    public static void registerDimensionEffects(RegisterDimensionSpecialEffectsEvent event) {
        // The corridor view supplies its own special effects for whichever dimensions it covers.
        CorridorView.registerEffects(event);
    }

    /** One passage shader per shaded style, each handed to the painter as it loads. */
    @SubscribeEvent
    public static void registerShaders(RegisterShadersEvent event) throws IOException {
        // Every style is visited, and styles whose shader name is null have nothing to compile and
        // are skipped.
        for (GatePassageStyle style : GatePassageStyle.values()) {
            if (style.shader() == null) continue;
            // The program is named by the style's shader string in the mod's namespace and reads
            // position and texture vertices; the lambda captures the style, so each loaded shader
            // goes to the right slot in the painter.
            event.registerShader(new ShaderInstance(event.getResourceProvider(), AeroWarptics.id(style.shader()),
                    DefaultVertexFormat.POSITION_TEX), loaded -> GatePassagePainter.setShader(style, loaded));
        }
        // The lens shader takes position, texture and colour, the same vertex format as the
        // gravity-lens render type that draws with it; a failed load surfaces as the IOException
        // this method throws.
        event.registerShader(new ShaderInstance(event.getResourceProvider(), AeroWarptics.id("gravity_lens"),
                DefaultVertexFormat.POSITION_TEX_COLOR), GravityLens::setShader);
    }

    @SubscribeEvent
    public static void registerScreens(net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) {
        event.register(uk.co.quaronix.aerowarptics.registry.AWMenus.COLLAPSE_CRADLE.get(),
                uk.co.quaronix.aerowarptics.client.screen.CollapseCradleScreen::new);
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The rift pearl is drawn as its item sprite, like other thrown items.
        event.registerEntityRenderer(AWEntities.RIFT_PEARL.get(), ThrownItemRenderer::new);
        // These renderers take no context, so each factory ignores its argument.
        event.registerBlockEntityRenderer(AWBlockEntities.RIFT_BRAZIER.get(), context -> new RiftBrazierRenderer());
        event.registerBlockEntityRenderer(AWBlockEntities.RIFT_DRIVE.get(), context -> new RiftDriveRenderer());
        event.registerBlockEntityRenderer(AWBlockEntities.COLLAPSE_CRADLE.get(),
                context -> new uk.co.quaronix.aerowarptics.client.render.CollapseCradleRenderer());
        event.registerBlockEntityRenderer(AWBlockEntities.RIFT_PLOTTER.get(),
                context -> new uk.co.quaronix.aerowarptics.client.render.RiftPlotterRenderer());
        event.registerBlockEntityRenderer(AWBlockEntities.RIFT_WARD.get(),
                context -> new uk.co.quaronix.aerowarptics.client.render.RiftWardRenderer());
        event.registerBlockEntityRenderer(AWBlockEntities.EMERGENCY_BUTTON.get(), context -> new EmergencyButtonRenderer());
        // The flight lever and rift coupler are animated through GeckoLib's block renderer, each
        // with its own model.
        event.registerBlockEntityRenderer(AWBlockEntities.FLIGHT_LEVER.get(), context -> new GeoBlockRenderer<>(new FlightLeverModel()));
        event.registerBlockEntityRenderer(AWBlockEntities.RIFT_COUPLER.get(), context -> new GeoBlockRenderer<>(new RiftCouplerModel()));
    }

    /** The emergency button's lid is a standalone model its renderer fetches by location. */
    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // The lid is not tied to any block state, so it must be registered here to be baked and
        // found by location.
        event.register(EmergencyButtonRenderer.LID);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Supplies the pedestal button's client extension, its break particles.
        event.registerBlock(new PedestalBreakParticles(), AWBlocks.PEDESTAL_BUTTON.get());
    }

    @SubscribeEvent
    public static void registerGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        // Binds the connected-geometry loader key to its single loader instance, so models naming
        // that key are built by it.
        event.register(ConnectedGeometry.LOADER, ConnectedGeometry.Loader.INSTANCE);
    }
}
