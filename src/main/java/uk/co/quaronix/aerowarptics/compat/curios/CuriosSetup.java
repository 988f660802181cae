package uk.co.quaronix.aerowarptics.compat.curios;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Joins the Curios renderers at client setup, when Curios is there. */
@EventBusSubscriber(modid = "aerowarptics", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CuriosSetup {

    private CuriosSetup() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // CuriosClient names Curios classes, so it is only reached once Curios is known loaded.
        if (CuriosBridge.loaded()) event.enqueueWork(CuriosClient::registerRenderers);
    }
}
