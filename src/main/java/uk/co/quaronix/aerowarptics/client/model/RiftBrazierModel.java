/*
 * Tells GeckoLib which geometry, texture and animation files to draw a rift brazier block entity
 * with, giving every instance the same three paths.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity;

/**
 * Marked client-only, so it is absent from a dedicated server and only client-side rendering code
 * may refer to it.
 */
@OnlyIn(Dist.CLIENT)
public class RiftBrazierModel extends GeoModel<RiftBrazierBlockEntity> {

    /**
     * Each path is built once through AeroWarptics.id and shared, since none of them depends on
     * the brazier being drawn.
     */
    private static final ResourceLocation MODEL =
            AeroWarptics.id("geo/rift_brazier.geo.json");

    private static final ResourceLocation TEXTURE =
            AeroWarptics.id("textures/block/rift_brazier.png");

    private static final ResourceLocation ANIMATION =
            AeroWarptics.id("animations/rift_brazier.animation.json");

    @Override
    public ResourceLocation getModelResource(RiftBrazierBlockEntity animatable) {
        // The animatable argument is ignored, so every brazier renders from this one geometry file
        // whatever its state.
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RiftBrazierBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RiftBrazierBlockEntity animatable) {
        return ANIMATION;
    }
}
