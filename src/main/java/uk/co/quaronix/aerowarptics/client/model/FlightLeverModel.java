/*
 * Supplies GeckoLib with one fixed model, texture and animation for every flight lever, whatever
 * instance is passed, and draws it with a translucent entity render type.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.lever.FlightLeverBlockEntity;

/**
 * GeckoLib model for the flight lever.
 */
@OnlyIn(Dist.CLIENT)
public class FlightLeverModel extends GeoModel<FlightLeverBlockEntity> {

    /**
     * Built once through AeroWarptics.id and shared by all levers, so each getter returns the same
     * object rather than building a new location per call.
     */
    private static final ResourceLocation MODEL =
            AeroWarptics.id("geo/flight_lever.geo.json");
    private static final ResourceLocation TEXTURE =
            AeroWarptics.id("textures/block/flight_lever.png");
    private static final ResourceLocation ANIMATION =
            AeroWarptics.id("animations/flight_lever.animation.json");

    @Override
    public ResourceLocation getModelResource(FlightLeverBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FlightLeverBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FlightLeverBlockEntity animatable) {
        return ANIMATION;
    }

    /**
     * Translucent rather than cutout, so partly transparent texels in the texture blend with what
     * is behind them instead of being drawn fully opaque or dropped.
     */
    @Override
    public RenderType getRenderType(FlightLeverBlockEntity animatable, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
