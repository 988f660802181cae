/*
 * Draws two extra translucent passes over a rift drive's model, a rim and then a void, but only
 * while the client storm weather is above zero and StormCorruption covers the drive's tier. The
 * storm strength and a per-position breathing wave are combined into one growth value. That value
 * sets a threshold for each pass, and each threshold is turned into the colour handed to reRender.
 * isCorruption lets other code in this package spot these two render types by reference.
 */
package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.fx.RiftStormSky;
import uk.co.quaronix.aerowarptics.drive.RiftDriveBlockEntity;

@OnlyIn(Dist.CLIENT)
public final class StormCorruptionLayer extends GeoRenderLayer<RiftDriveBlockEntity> {

    private static final ResourceLocation VOID_TEXTURE =
            AeroWarptics.id("textures/block/rift_drive_void.png");
    private static final ResourceLocation RIM_TEXTURE =
            AeroWarptics.id("textures/block/rift_drive_void_rim.png");

    /**
     * Built once and kept static, so isCorruption can compare render types by identity rather than
     * by value.
     */
    private static final RenderType VOID = RenderType.dragonExplosionAlpha(VOID_TEXTURE);
    private static final RenderType RIM = RenderType.dragonExplosionAlpha(RIM_TEXTURE);

    public StormCorruptionLayer(GeoRenderer<RiftDriveBlockEntity> renderer) {
        super(renderer);
    }

    static boolean isCorruption(RenderType type) {
        return type == VOID || type == RIM;
    }

    @Override
    public void render(PoseStack poseStack, RiftDriveBlockEntity drive, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        float storm = RiftStormSky.weather(partialTick);
        // A storm of zero or below, or a tier that is not affected, draws nothing at all.
        if (storm <= 0.0F || !StormCorruption.affects(drive.tier())) {
            return;
        }

        // With no level the time stays at zero, so the breathing freezes at this drive's phase.
        float time = drive.getLevel() == null
                ? 0.0F
                : drive.getLevel().getGameTime() + partialTick;
        float breath = StormCorruption.breath(time, phase(drive.getBlockPos()));
        float growth = StormCorruption.growth(storm, breath);

        // The rim pass goes first, then the void pass. Both use no overlay and the incoming light,
        // and differ only in texture and threshold colour.
        getRenderer().reRender(model, poseStack, bufferSource, drive, RIM,
                bufferSource.getBuffer(RIM), partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                StormCorruption.colour(StormCorruption.rimThreshold(growth)));

        getRenderer().reRender(model, poseStack, bufferSource, drive, VOID,
                bufferSource.getBuffer(VOID), partialTick, packedLight, OverlayTexture.NO_OVERLAY,
                StormCorruption.colour(StormCorruption.voidThreshold(growth)));
    }

    /**
     * Keeps the low 16 bits of the position hash and scales them to 0..2π. For example, 0 gives 0,
     * 0x8000 gives about π, and 0xFFFF gives 2π.
     */
    private static float phase(BlockPos pos) {
        return (pos.hashCode() & 0xFFFF) / 65535.0F * (float) (Math.PI * 2.0);
    }
}
