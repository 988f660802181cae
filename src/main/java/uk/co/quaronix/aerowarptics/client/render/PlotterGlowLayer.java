/*
 * Re-draws the plotter model with an emissive glow texture. Its brightness comes from the
 * plotter's state, charge, time in state and game time, plus a flash bonus. Each channel is then
 * set halfway between near-white and the rift colour and scaled by that brightness.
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
import uk.co.quaronix.aerowarptics.plotter.PlotterWorks;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;

/**
 * The plotter's emissive glow, tinted towards its rift colour and brightened by a short
 * flash that fades over ten ticks.
 */
@OnlyIn(Dist.CLIENT)
public final class PlotterGlowLayer extends GeoRenderLayer<RiftPlotterBlockEntity> {

    private static final ResourceLocation GLOW =
            AeroWarptics.id("textures/block/rift_plotter_glow.png");
    private static final RenderType TYPE = RenderType.eyes(GLOW);
    private static final int FULL_BRIGHT = 0xF000F0;

    public PlotterGlowLayer(GeoRenderer<RiftPlotterBlockEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, RiftPlotterBlockEntity plotter, BakedGeoModel model,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // Fractional game time lets the state glow animate smoothly between ticks.
        double time = (plotter.getLevel() == null ? 0 : plotter.getLevel().getGameTime()) + (double) partialTick;
        // Worked example for the flash bonus below: flash 0 adds 0.6, flash 5 adds 0.3 and flash
        // 10 or more adds nothing, with the sum capped at 1.
        double brightness = PlotterWorks.glow(plotter.state(), plotter.charged(),
                plotter.stateTicks(), time);
        // The flash adds on top of whatever the state's glow is.
        brightness = Math.min(1.0, brightness
                + Math.max(0.0, 1.0 - plotter.flash() / 10.0) * 0.6);

        int tint = plotter.riftColour();
        // 0x7F plus half a channel gives 127 to 254. Worked example: a pure red tint at brightness
        // 1 gives r 254, g 127 and b 127.
        int r = (int) Math.round(brightness * (0x7F + (tint >> 16 & 0xFF) / 2));
        int g = (int) Math.round(brightness * (0x7F + (tint >> 8 & 0xFF) / 2));
        int b = (int) Math.round(brightness * (0x7F + (tint & 0xFF) / 2));
        // Skipped when every channel is 2 or less, too dim to show.
        if (Math.max(r, Math.max(g, b)) <= 2) {
            return;
        }
        // Each channel is capped at 255 before packing with alpha 255.
        int colour = 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);

        // The re-draw uses FULL_BRIGHT with the eyes render type in place of the world light
        // passed in.
        getRenderer().reRender(model, poseStack, bufferSource, plotter, TYPE,
                bufferSource.getBuffer(TYPE), partialTick, FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, colour);
    }
}
