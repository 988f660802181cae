/*
 * Re-draws the cradle model with an emissive glow texture after GeckoLib has drawn it normally.
 * Brightness is chosen by phase: from the fold's glow while folding, otherwise from ritual
 * progress, the afterglow and the heart beat. It is then scaled by the strain flicker before being
 * turned into a packed colour for the re-draw.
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
import uk.co.quaronix.aerowarptics.client.fx.CollapseSpectacle;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CradleWorks;

/**
 * The cradle's emissive glow. Its colour comes from the glow strength times the strain's
 * heat tint, not from the texture.
 */
@OnlyIn(Dist.CLIENT)
public final class CradleGlowLayer extends GeoRenderLayer<CollapseCradleBlockEntity> {

    private static final ResourceLocation GLOW =
            AeroWarptics.id("textures/block/collapse_cradle_glow.png");
    private static final RenderType TYPE = RenderType.eyes(GLOW);
    private static final int FULL_BRIGHT = 0xF000F0;

    public CradleGlowLayer(GeoRenderer<CollapseCradleBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CollapseCradleBlockEntity cradle, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // The heart beat only feeds the glow while the ritual runs.
        float beat = cradle.running() ? CollapseSpectacle.beat(cradle.getBlockPos(), partialTick) : 0;
        double brightness = cradle.folding()
                ? CradleWorks.foldGlow(cradle.foldProgress(partialTick))
                : CradleWorks.glow(cradle.progress(partialTick), cradle.running(),
                        cradle.after(partialTick), beat);
        // Strain makes the glow flicker.
        double unrest = CollapseCradleRenderer.strain(cradle);
        // Strain comes from CollapseCradleRenderer, so the glow flickers by the same strain the
        // model shakes with.
        long tick = cradle.getLevel() == null ? 0 : cradle.getLevel().getGameTime();
        brightness *= CradleWorks.flicker(unrest, tick);

        double[] hot = CradleWorks.hot(unrest);
        // Worked example: brightness 0.5 with a heat tint of 1, 0.5 and 0.2 gives r 128, g 64 and
        // b 26.
        int r = (int) Math.round(brightness * hot[0] * 255.0);
        int g = (int) Math.round(brightness * hot[1] * 255.0);
        int b = (int) Math.round(brightness * hot[2] * 255.0);
        // Every channel at 2 or less out of 255 counts as dark.
        if (Math.max(r, Math.max(g, b)) <= 2) {
            // Too dim to show; skip the re-draw.
            return;
        }
        // Packed ARGB with alpha fixed at 255; all the glow's strength lives in the colour
        // channels.
        int colour = 0xFF000000 | (r << 16) | (g << 8) | b;

        // reRender runs the whole model again under the eyes render type at full brightness,
        // tinted by colour, in place of the world light passed in.
        getRenderer().reRender(model, poseStack, bufferSource, cradle, TYPE,
                bufferSource.getBuffer(TYPE), partialTick, FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, colour);
    }
}
