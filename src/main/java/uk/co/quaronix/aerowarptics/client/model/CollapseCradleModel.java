/*
 * Tells GeckoLib which geometry, texture and animation files to draw a collapse cradle block
 * entity with, giving every instance the same three paths.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;

/**
 * Marked client-only, so it is absent from a dedicated server and only client-side rendering code
 * may refer to it.
 */
@OnlyIn(Dist.CLIENT)
public class CollapseCradleModel extends GeoModel<CollapseCradleBlockEntity> {

    /**
     * Each path is built once through AeroWarptics.id and shared, since none of them depends on
     * the block entity being drawn.
     */
    private static final ResourceLocation MODEL =
            AeroWarptics.id("geo/collapse_cradle.geo.json");

    private static final ResourceLocation TEXTURE =
            AeroWarptics.id("textures/block/collapse_cradle.png");

    private static final ResourceLocation ANIMATION =
            AeroWarptics.id("animations/collapse_cradle.animation.json");

    @Override
    public ResourceLocation getModelResource(CollapseCradleBlockEntity animatable) {
        // The animatable argument is ignored, so every cradle renders from this one geometry file
        // whatever its state.
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CollapseCradleBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CollapseCradleBlockEntity animatable) {
        return ANIMATION;
    }
}
