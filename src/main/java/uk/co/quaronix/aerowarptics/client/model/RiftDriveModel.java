/*
 * Supplies GeckoLib with the resources for drawing a rift drive block entity. The geometry and
 * animation paths are built once and shared by every drive, while the texture path is built on
 * each call from the drive's tier, so every tier needs its own texture file under textures/block.
 */
package uk.co.quaronix.aerowarptics.client.model;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.model.GeoModel;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;

/** The rift drive's GeckoLib model: one geometry and animation, a texture per tier. */
@OnlyIn(Dist.CLIENT)
public class RiftDriveModel extends GeoModel<RiftDriveBlockEntity> {

    private static final ResourceLocation MODEL = AeroWarptics.id("geo/rift_drive.geo.json");
    private static final ResourceLocation ANIMATION = AeroWarptics.id("animations/rift_drive.animation.json");

    @Override
    public ResourceLocation getModelResource(RiftDriveBlockEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(RiftDriveBlockEntity animatable) {
        // The tier's serialized name is spliced into the file name, so a tier serialized as X
        // looks for textures/block/rift_drive_X.png.
        return AeroWarptics.id("textures/block/rift_drive_" + animatable.tier().getSerializedName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(RiftDriveBlockEntity animatable) {
        return ANIMATION;
    }
}
