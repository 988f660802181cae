/*
 * Each frame, GeckoLib calls preRender, which sets the bones from the cradle's running, folding,
 * progress and strain values and shakes the model. render then lets GeckoLib draw the model, which
 * CradleGlowLayer re-draws emissive, and afterwards draws the held items under the same shake.
 * Which items appear depends on the phase: the ritual, the fold, the catch of a core, or idle.
 * Game time wrapped to SHAFT_CYCLE plus partialTick drives every angle and spin, so motion stays
 * smooth between ticks.
 */
package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.fx.CollapseSpectacle;
import uk.co.quaronix.aerowarptics.client.model.CollapseCradleModel;
import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CradleWorks;

/**
 * Renders the collapse cradle: poses the model's bones from the cradle's state each frame and
 * draws the heart, the core and, during the ritual, the offerings as items over it.
 */
@OnlyIn(Dist.CLIENT)
public class CollapseCradleRenderer extends GeoBlockRenderer<CollapseCradleBlockEntity> {

    /**
     * Packed light with block and sky light both at maximum, so items drawn with it ignore the
     * world's lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final float CORE_SCALE = 0.45F;
    private static final float HEART_SCALE = 0.32F;
    /** Period, in ticks, the game time is wrapped to before it drives the shaft angle and item spins. */
    private static final long SHAFT_CYCLE = 12000L;

    public CollapseCradleRenderer() {
        super(new CollapseCradleModel());
        addRenderLayer(new CradleGlowLayer(this));
    }

    @Override
    public boolean shouldRenderOffScreen(CollapseCradleBlockEntity cradle) {
        return DrawnAboard.offScreen(cradle);
    }

    @Override
    public AABB getRenderBoundingBox(CollapseCradleBlockEntity cradle) {
        return cradle.getRenderBoundingBox();
    }

    /**
     * Poses the bones and, on the first pass only, shakes the whole model by the current strain.
     */
    @Override
    public void preRender(PoseStack poseStack, CollapseCradleBlockEntity cradle, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        // Posing runs on every pass, the glow re-draw included, and sets the bones again from the
        // same frame values.
        pose(model, cradle, partialTick);
        // The glow layer's re-draw comes back through here with isReRender set while the pose
        // stack already carries this shake, so translating again would double the offset.
        if (!isReRender) {
            double[] shudder = CradleWorks.shudder(strain(cradle), tick(cradle));
            // Dividing by 16 reads the shudder as model pixels and turns it into blocks.
            poseStack.translate(shudder[0] / 16.0, shudder[1] / 16.0, shudder[2] / 16.0);
        }
        super.preRender(poseStack, cradle, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, colour);
    }

    /** The cradle's unrest as strain while it is running, otherwise 0. */
    static double strain(CollapseCradleBlockEntity cradle) {
        // Package-private so CradleGlowLayer can flicker by the same strain the bones shake with;
        // a cradle that is not running always reports 0.
        return cradle.running() ? CradleWorks.strain(cradle.unrest()) : 0.0;
    }

    private static long tick(CollapseCradleBlockEntity cradle) {
        return cradle.getLevel() == null ? 0 : cradle.getLevel().getGameTime();
    }

    private static void pose(BakedGeoModel model, CollapseCradleBlockEntity cradle, float partialTick) {
        boolean running = cradle.running();
        boolean folding = cradle.folding();
        double progress = cradle.progress(partialTick);
        double fold = folding ? cradle.foldProgress(partialTick) : -1;
        float after = cradle.after(partialTick);
        long tick = tick(cradle);
        double time = tick + partialTick;
        double strain = strain(cradle);

        // The shaft angle plus the strain's slip drives the sun bone and the pistons.
        double shaft = shaftAngle(cradle, partialTick) + CradleWorks.slip(strain, time);
        bone(model, "sun", bone -> bone.setRotY((float) shaft));

        // While folding, the pistons pump at a fixed 0.6 whatever the ritual progress.
        double work = folding ? 0.6 : CradleWorks.work(progress, running);
        for (int i = 0; i < 4; i++) {
            int index = i;
            // A misfire over-drives the stroke; the total is clamped to 1.
            double pumping = Math.min(1.0, work + CradleWorks.misfire(strain, tick, i));
            // Pistons are named piston_0 to piston_3; each passes its own index and the shared
            // shaft angle to CradleWorks.piston, which returns the bone's Y offset.
            bone(model, "piston_" + i, bone -> bone.setPosY(
                    (float) CradleWorks.piston(index, shaft, pumping)));
        }

        // The rings follow their own yaw, pitch and roll; the outer one also rocks with strain.
        CradleWorks.Rings rings = cradle.rings();
        double[] rock = CradleWorks.rock(strain, time);
        bone(model, "ring_outer", bone -> {
            bone.setRotY((float) rings.yaw(partialTick));
            bone.setRotX((float) rock[0]);
            bone.setRotZ((float) rock[1]);
        });
        bone(model, "ring_middle", bone -> bone.setRotX((float) rings.pitch(partialTick)));
        bone(model, "ring_inner", bone -> bone.setRotZ((float) rings.roll(partialTick)));

        // The lock turns with the ritual, rattling by up to 3 degrees under strain.
        double rattle = strain * Math.toRadians(3.0) * Math.sin(time * 3.1);
        bone(model, "lock", bone -> bone.setRotY(
                (float) (CradleWorks.lock(progress, running, after) + rattle)));
    }

    private static void bone(BakedGeoModel model, String name, Consumer<GeoBone> pose) {
        // getBone returns an Optional, so a bone name missing from the geo file is skipped instead
        // of failing.
        model.getBone(name).ifPresent(pose);
    }

    @Override
    public void render(CollapseCradleBlockEntity cradle, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        super.render(cradle, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        // Wrapping to SHAFT_CYCLE keeps the float small, so spins stay smooth as game time grows;
        // drawItem also takes each spin modulo 360 degrees.
        float time = (cradle.getLevel() == null ? 0
                : Math.floorMod(cradle.getLevel().getGameTime(), SHAFT_CYCLE)) + partialTick;

        // The items shake with the model so they stay on it.
        poseStack.pushPose();
        // Same strain and tick as preRender's first pass, so the items get the offset the model
        // was shaken by this frame.
        double[] shudder = CradleWorks.shudder(strain(cradle), tick(cradle));
        poseStack.translate(shudder[0] / 16.0, shudder[1] / 16.0, shudder[2] / 16.0);
        drawItems(cradle, partialTick, time, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    private static void drawItems(CollapseCradleBlockEntity cradle, float partialTick, float time,
                                  PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Exactly one phase is drawn: the ritual while running, the fold while folding, otherwise
        // the idle heart plus either the caught core or the presented item.
        if (cradle.running()) {
            drawRitual(cradle, partialTick, time, poseStack, bufferSource, packedLight);
            return;
        }
        if (cradle.folding()) {
            drawFold(cradle, partialTick, time, poseStack, bufferSource, packedLight);
            return;
        }

        // The heart sits 17.5 pixels up and turns at one and a half times the base spin.
        drawItem(cradle, cradle.heart(), poseStack, bufferSource, packedLight,
                0.0, 1.09375, 0.0, HEART_SCALE, time * 1.5F);

        float after = cradle.after(partialTick);
        if (cradle.catching()) {
            // The height from settledCore is divided by 16 and so read as pixels. Worked example
            // for the call below: at after 0.1 the core is drawn at 0.6 times CORE_SCALE, about
            // 0.27, spinning 11.8 times the base rate; from after 1/6 the scale is full, and at
            // after 1 only the base spin is left.
            double height = CradleWorks.settledCore(after) / 16.0;
            // The caught core grows in quickly and spins down as it settles.
            drawItem(cradle, cradle.presented(), poseStack, bufferSource, FULL_BRIGHT,
                    0.0, height, 0.0, CORE_SCALE * Math.min(1.0F, after * 6.0F),
                    time * 12.0F * (1.0F - after) + time);
            // Returning here keeps presented() from being drawn a second time at its idle height
            // of 23 pixels.
            return;
        }

        drawItem(cradle, cradle.presented(), poseStack, bufferSource, packedLight,
                0.0, 1.4375, 0.0, CORE_SCALE, time);
    }

    private static void drawFold(CollapseCradleBlockEntity cradle, float partialTick, float time,
                                 PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        double fold = cradle.foldProgress(partialTick);
        drawItem(cradle, cradle.heart(), poseStack, bufferSource, packedLight,
                0.0, 1.09375, 0.0, HEART_SCALE, time * 1.5F);

        // CradleWorks.folded sets the switch point: before it the core is shown, after it the
        // fold's result.
        ItemStack shown = CradleWorks.folded(fold) ? cradle.foldResult() : cradle.core();
        boolean inRift = fold > 0.2 && fold < 0.72;
        // Inside the rift the item spins faster, peaking mid-fold, and is drawn full bright.
        float spin = inRift ? time * (float) (6.0 + 30.0 * Math.sin(Math.PI * fold)) : time;
        // Worked example: at fold 0.5 the spin runs 36 times the base rate, and just inside 0.2 it
        // is about 23.6 times, so entering the rift jumps in speed.
        drawItem(cradle, shown, poseStack, bufferSource, inRift ? FULL_BRIGHT : packedLight,
                0.0, CradleWorks.foldHeight(fold) / 16.0, 0.0,
                (float) (CORE_SCALE * CradleWorks.foldScale(fold)), spin);
    }

    private static void drawRitual(CollapseCradleBlockEntity cradle, float partialTick, float time,
                                   PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        double progress = cradle.progress(partialTick);
        // The heart swells and lights up on each beat.
        float beat = CollapseSpectacle.beat(cradle.getBlockPos(), partialTick);
        // Above a beat of 0.3 the heart ignores world light; at a full beat of 1 it is drawn 1.25
        // times its choreographed size.
        drawItem(cradle, cradle.heart(), poseStack, bufferSource,
                beat > 0.3F ? FULL_BRIGHT : packedLight,
                0.0, CollapseChoreography.heartHeight(progress), 0.0,
                (float) (HEART_SCALE * CollapseChoreography.heartScale(progress)) * (1.0F + 0.25F * beat),
                time * 1.5F);
        // The core spins up as the ritual goes on.
        float spin = progress < 0.105
                ? time
                : time * (float) CollapseChoreography.lerp(progress, 9.0, 30.0);
        // Until progress 0.105 the core turns at the base rate; after that its rate multiplier
        // comes from CollapseChoreography.lerp between 9 and 30.
        drawItem(cradle, cradle.core(), poseStack, bufferSource, FULL_BRIGHT,
                0.0, CollapseChoreography.coreHeight(progress), 0.0,
                (float) (CORE_SCALE * CollapseChoreography.coreScale(progress)), spin);

        // The offerings, paired with the depots they came from.
        List<ItemStack> offerings = cradle.offerings();
        List<BlockPos> depots = cradle.offeringDepots();
        // Offerings and depots are matched by index; entries past the end of the shorter list are
        // not drawn.
        int count = Math.min(offerings.size(), depots.size());
        if (count == 0) {
            return;
        }
        double[][] from = new double[count][];
        for (int i = 0; i < count; i++) {
            // Each depot's X and Z offset from the cradle, in blocks; height is not passed.
            from[i] = new double[]{
                    depots.get(i).getX() - cradle.getBlockPos().getX(),
                    depots.get(i).getZ() - cradle.getBlockPos().getZ()};
        }
        // Slot angles are worked out from all offsets together, so one offering's slot can depend
        // on the others.
        double[] slots = CollapseChoreography.slotAngles(from);
        double[] tilt = CollapseSpectacle.tilt(cradle.getBlockPos(), partialTick);
        float scale = (float) (0.5 * CollapseChoreography.offeringScale(progress));
        for (int i = 0; i < count; i++) {
            double[] at = CollapseChoreography.offering(progress, from[i], slots[i], tilt[0], tilt[1]);
            int light = progress < 0.02 ? packedLight : FULL_BRIGHT;
            // Each offering's spin is offset 45 degrees per index, so neighbours do not turn in
            // step.
            drawItem(cradle, offerings.get(i), poseStack, bufferSource, light,
                    at[0], at[1], at[2], scale, time * 6.0F + i * 45.0F);
        }
    }

    private static void drawItem(CollapseCradleBlockEntity cradle, ItemStack stack, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int light,
                                 double x, double height, double z, float scale, float spin) {
        if (stack.isEmpty() || scale <= 0.005F) {
            return;
        }
        poseStack.pushPose();
        // x and z are offsets from the block centre and height is measured from the block's base,
        // all in blocks.
        poseStack.translate(0.5 + x, height, 0.5 + z);
        poseStack.mulPose(Axis.YP.rotationDegrees(spin % 360.0F));
        poseStack.scale(scale, scale, scale);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, poseStack, bufferSource,
                cradle.getLevel(), (int) cradle.getBlockPos().asLong());
        poseStack.popPose();
    }

    /** The shaft's angle in radians at the given interpolation frame, scaled by the cradle's speed. */
    static double shaftAngle(CollapseCradleBlockEntity cradle, float partialTick) {
        if (cradle.getLevel() == null) {
            return 0.0;
        }
        double ticks = (double) Math.floorMod(cradle.getLevel().getGameTime(), SHAFT_CYCLE) + partialTick;
        // At speed 1 one turn takes 1200 ticks. Worked example: speed 1 at tick 600 gives π
        // radians. Since 12000 ticks make ten whole turns at speed 1, the wrap back to 0 lands on
        // the same angle for whole-number speeds.
        return ticks * cradle.getSpeed()
                / ((double) SHAFT_CYCLE / 10.0) * Math.PI * 2.0;
    }
}
