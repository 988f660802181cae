package uk.co.quaronix.aerowarptics.compat.curios;

import com.simibubi.create.compat.curios.GogglesCurioRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.registry.AWItems;

/**
 * The client half of the Curios bridge: lets Rift Goggles be drawn when they are worn in a Curios
 * slot, using Create's {@link GogglesCurioRenderer}.
 */
public final class CuriosClient {

    private CuriosClient() {}

    /**
     * Registers Create's {@link GogglesCurioRenderer}, baked from its own {@link ModelLayerLocation},
     * as the Curios renderer for Rift Goggles. If Create's renderer cannot be linked, a warning is
     * logged and worn goggles are simply not drawn.
     */
    public static void registerRenderers() {
        try {
            // Reading LAYER here, outside the supplier, makes a missing or changed Create class
            // fail inside this try instead of later.
            ModelLayerLocation layer = GogglesCurioRenderer.LAYER;
            CuriosRendererRegistry.register(AWItems.RIFT_GOGGLES.get(),
                    () -> new GogglesCurioRenderer(Minecraft.getInstance().getEntityModels().bakeLayer(layer)));
        } catch (LinkageError e) {
            AeroWarptics.LOGGER.warn(
                    "[curios] could not borrow Create's goggles renderer; Rift Goggles worn in a Curios slot will not be drawn", e);
        }
    }
}
