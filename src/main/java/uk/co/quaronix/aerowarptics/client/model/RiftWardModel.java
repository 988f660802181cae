/*
 * Supplies GeckoLib with the rift ward's geometry, texture and animation locations. Each getter
 * ignores the ward passed in and returns its constant, so all wards share the same three
 * resources. Only the client side loads it.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;

@OnlyIn(Dist.CLIENT)
public class RiftWardModel extends GeoModel<RiftWardBlockEntity> {

    private static final ResourceLocation MODEL = AeroWarptics.id("geo/rift_ward.geo.json");
    private static final ResourceLocation TEXTURE = AeroWarptics.id("textures/block/rift_ward.png");
    private static final ResourceLocation ANIMATION = AeroWarptics.id("animations/rift_ward.animation.json");

    @Override
    public ResourceLocation getModelResource(RiftWardBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RiftWardBlockEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(RiftWardBlockEntity animatable) {
        return ANIMATION;
    }
}
