/*
 * Tells GeckoLib which geometry, texture and animation files to draw a rift coupler block entity
 * with, giving every instance the same three paths.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.flotilla.RiftCouplerBlockEntity;

/**
 * Marked client-only, so it is absent from a dedicated server and only client-side rendering code
 * may refer to it.
 */
@OnlyIn(Dist.CLIENT)
public class RiftCouplerModel extends GeoModel<RiftCouplerBlockEntity> {

    /**
     * Each path is built once through AeroWarptics.id and shared, since none of them depends on
     * the coupler being drawn.
     */
    private static final ResourceLocation MODEL =
            AeroWarptics.id("geo/rift_coupler.geo.json");

    private static final ResourceLocation TEXTURE =
            AeroWarptics.id("textures/block/rift_coupler.png");

    private static final ResourceLocation ANIMATION =
            AeroWarptics.id("animations/rift_coupler.animation.json");

    @Override
    public ResourceLocation getModelResource(RiftCouplerBlockEntity animatable) {
        // The animatable argument is ignored, so every coupler renders from this one geometry file
        // whatever its state.
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RiftCouplerBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RiftCouplerBlockEntity animatable) {
        return ANIMATION;
    }
}
