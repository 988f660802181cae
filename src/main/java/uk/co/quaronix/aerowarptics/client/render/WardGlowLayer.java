/*
 * Adds a glow pass over a rift ward's model. Its brightness comes from WardWorks.glow, which is
 * fed the ward's enabled, standing and charged flags, the strain from WardEffects.pull at this
 * position, and the game time. The brightness is scaled to 0..255 and packed as a grey colour. It
 * is drawn at full light, and skipped when it rounds to 2 or less.
 */
package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.client.fx.WardEffects;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.WardWorks;

@OnlyIn(Dist.CLIENT)
public final class WardGlowLayer extends GeoRenderLayer<RiftWardBlockEntity> {

    private static final ResourceLocation GLOW = AeroWarptics.id("textures/block/rift_ward_glow.png");
    private static final RenderType TYPE = RenderType.eyes(GLOW);
    /**
     * Packed light with both the block half and the sky half at 240, the maximum, so the glow
     * ignores the light around the ward.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public WardGlowLayer(GeoRenderer<RiftWardBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, RiftWardBlockEntity ward, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // Adding partialTick to the game time gives smooth motion between ticks. With no level,
        // only partialTick is left.
        double time = (ward.getLevel() == null ? 0L : ward.getLevel().getGameTime()) + (double) partialTick;
        double loaded = WardEffects.pull(ward.getBlockPos(), partialTick).strain();
        // The glow factor is scaled by 255 and rounded. For example, 0.5 gives 127.5, which rounds
        // to 128.
        int level = (int) Math.round(255.0 * WardWorks.glow(
                ward.enabled(), ward.standing(), ward.charged(), loaded, time));
        // Levels 0 to 2 are too faint to be worth another render pass.
        if (level <= 2) {
            return;
        }
        // The same level goes in each of R, G and B with full alpha. For example, level 128 gives
        // 0xFF808080.
        int colour = 0xFF000000 | (level << 16) | (level << 8) | level;
        getRenderer().reRender(model, poseStack, bufferSource, ward, TYPE,
                bufferSource.getBuffer(TYPE), partialTick, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
    }
}
