/*
 * Tells GeckoLib where to find the rift plotter's geometry, texture and animation files. Each
 * getter returns one fixed constant whatever plotter it is given, so every plotter shares one
 * model, one texture and one animation set. The client-only marker keeps the class off the server,
 * where nothing renders.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;

@OnlyIn(Dist.CLIENT)
public class RiftPlotterModel extends GeoModel<RiftPlotterBlockEntity> {

    private static final ResourceLocation MODEL = AeroWarptics.id("geo/rift_plotter.geo.json");
    private static final ResourceLocation TEXTURE = AeroWarptics.id("textures/block/rift_plotter.png");
    private static final ResourceLocation ANIMATION = AeroWarptics.id("animations/rift_plotter.animation.json");

    @Override
    public ResourceLocation getModelResource(RiftPlotterBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RiftPlotterBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RiftPlotterBlockEntity animatable) {
        return ANIMATION;
    }
}
