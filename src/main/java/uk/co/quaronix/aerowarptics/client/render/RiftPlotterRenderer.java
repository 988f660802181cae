package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.model.RiftPlotterModel;
import uk.co.quaronix.aerowarptics.plotter.PlotterWorks;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;

/**
 * Renders the rift plotter, posing its turntable, elevation, pinion, middle ring and ball bones from
 * the live aim, spin and shaft speed before each render.
 */
@OnlyIn(Dist.CLIENT)
public class RiftPlotterRenderer extends GeoBlockRenderer<RiftPlotterBlockEntity> {
    /** The game time is wrapped to this many ticks before the shaft angle is worked from it. */
    private static final long SHAFT_CYCLE = 12_000L;

    public RiftPlotterRenderer() {
        super(new RiftPlotterModel());
        // The glow layer is drawn along with the model on every render.
        addRenderLayer(new PlotterGlowLayer(this));
    }

    @Override
    public boolean shouldRenderOffScreen(final RiftPlotterBlockEntity plotter) {
        return DrawnAboard.offScreen(plotter);
    }

    @Override
    public AABB getRenderBoundingBox(final RiftPlotterBlockEntity plotter) {
        return plotter.getRenderBoundingBox();
    }

    @Override
    public void preRender(PoseStack poseStack, RiftPlotterBlockEntity plotter, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        // Bones are posed before the superclass runs, so this frame's angles are the ones drawn.
        pose(model, plotter, partialTick);
        super.preRender(poseStack, plotter, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

    private static void pose(BakedGeoModel model, RiftPlotterBlockEntity plotter, float partialTick) {
        final PlotterWorks.Aim aim = plotter.aim();
        final double spin = plotter.spin().angle(partialTick);

        // The turntable follows the aim's yaw and the elevation its pitch.
        bone(model, "turntable", bone -> bone.setRotY((float) PlotterWorks.turntableYaw(aim.yaw(partialTick))));
        bone(model, "elevation", bone -> bone.setRotX((float) aim.pitch(partialTick)));
        // The pinion turns with the shaft.
        bone(model, "pinion", bone -> bone.setRotY((float) (shaftAngle(plotter, partialTick) * 1.0)));
        // The middle ring turns with the spin.
        bone(model, "ring_middle", bone -> bone.setRotY((float) spin));
        // The ball rolls on two axes at different rates off the spin.
        bone(model, "ball", bone -> {
            // The ball turns 1.4 times the spin about X and 1.9 times it the other way about Y.
            bone.setRotX((float) (spin * 1.4));
            bone.setRotY((float) (-spin * 1.9));
        });
    }

    private static void bone(BakedGeoModel model, String name, Consumer<GeoBone> pose) {
        // A bone the model lacks is skipped silently, so it simply stays unposed.
        model.getBone(name).ifPresent(pose);
    }

    /**
     * The shaft's angle in radians: one turn every 1200 ticks per unit of the plotter's speed, zero
     * without a level.
     */
    static double shaftAngle(final RiftPlotterBlockEntity plotter, final float partialTick) {
        if (plotter.getLevel() == null) {
            return 0d;
        }
        // floorMod keeps the tick in [0, 12000) even for negative game time, and keeps the double
        // small enough not to lose precision. At the wrap the angle has reached 10 * speed turns,
        // so the jump is seamless only when that is a whole number.
        final double gameTime = (double) Math.floorMod(plotter.getLevel().getGameTime(), SHAFT_CYCLE) + partialTick;
        // SHAFT_CYCLE / 10 is 1200 ticks per turn at speed 1; 600 ticks at speed 1 gives pi.
        return gameTime * plotter.getSpeed() / (SHAFT_CYCLE / 10d) * Math.PI * 2d;
    }
}
