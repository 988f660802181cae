package uk.co.quaronix.aerowarptics.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

import uk.co.quaronix.aerowarptics.client.model.RiftDriveModel;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;

/** Draws the rift drive, with the storm's corruption over it while a rift storm rages. */
@OnlyIn(Dist.CLIENT)
public class RiftDriveRenderer extends GeoBlockRenderer<RiftDriveBlockEntity> {

    public RiftDriveRenderer() {
        super(new RiftDriveModel());
        addRenderLayer(new StormCorruptionLayer(this));
    }
}
