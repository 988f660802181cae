/*
 * Registers the mod's Ponder scenes during client setup, by adding a plugin under the mod id. In
 * registerScenes, each storyboard is tied to an item key given as a plain name. An item may carry
 * more than one scene, and a scene's name need not match its item's.
 */
package uk.co.quaronix.aerowarptics.compat.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.compat.ponder.scene.CraftScenes;
import uk.co.quaronix.aerowarptics.compat.ponder.scene.DetectorScenes;
import uk.co.quaronix.aerowarptics.compat.ponder.scene.RailScenes;
import uk.co.quaronix.aerowarptics.compat.ponder.scene.StabiliserScenes;
import uk.co.quaronix.aerowarptics.compat.ponder.scene.SundererScenes;

/**
 * The mod's Ponder scenes, each under the item it explains. A scene's
 * schematic is named as its title id.
 */
@EventBusSubscriber(modid = "aerowarptics", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AWPonderPlugin implements PonderPlugin {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The subscriber is bound to Dist.CLIENT, so the plugin is only added on the client side.
        PonderIndex.addPlugin(new AWPonderPlugin());
    }

    @Override
    public String getModId() {
        return "aerowarptics";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Keys given here as plain names are turned into resource locations through
        // AeroWarptics::id.
        PonderSceneRegistrationHelper<String> items = helper.withKeyFunction(AeroWarptics::id);
        // The first name is the item the scene sits under; the second names both the scene's
        // schematic and its title id.
        items.addStoryBoard("rift_sunderer", "rift_sunderer", SundererScenes::sunderer);
        items.addStoryBoard("spatial_wave_detector", "spatial_wave_detector", DetectorScenes::spatialWaveDetector);
        items.addStoryBoard("spatial_stabiliser", "spatial_stabiliser", StabiliserScenes::spatialStabiliser);
        items.addStoryBoard("rift_gate", "rift_gate_rail", RailScenes::trains);
        items.addStoryBoard("rift_brazier", "rift_brazier", CraftScenes::rifting);
        // The collapse cradle gets two storyboards, this one and the next, each with its own
        // schematic.
        items.addStoryBoard("collapse_cradle", "cradle_folding", CraftScenes::folding);
        items.addStoryBoard("collapse_cradle", "collapse_cradle", CraftScenes::collapse);
    }
}
