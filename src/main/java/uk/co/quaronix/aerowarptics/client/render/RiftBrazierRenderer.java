package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

import uk.co.quaronix.aerowarptics.airship.DrawnAboard;
import uk.co.quaronix.aerowarptics.client.fx.AWRenderTypes;
import uk.co.quaronix.aerowarptics.client.fx.RiftShatter;
import uk.co.quaronix.aerowarptics.client.model.RiftBrazierModel;
import uk.co.quaronix.aerowarptics.rifting.RiftBrazierBlockEntity;
import uk.co.quaronix.aerowarptics.rifting.RiftFlame;

/**
 * Draws the brazier's fire by hand over its model. Each tongue is two translucent panes crossed at
 * right angles: a dark glassy core, banded fire around it and a few rising motes.
 */
@OnlyIn(Dist.CLIENT)
public class RiftBrazierRenderer extends GeoBlockRenderer<RiftBrazierBlockEntity> {

    /** The fire's body colour. */
    private static final int FIRE = 0xB070FF;
    /** The leaping bright rim of the fire. */
    private static final int RIM = 0xF0E6FF;
    /** The dim haze around the tongues. */
    private static final int HAZE = 0x7A3CD8;
    /** The colour of the dark core. */
    private static final int VOID = 0x0E0418;
    /** The core's peak opacity. */
    private static final float VOID_ALPHA = 0.92f;
    /** Stripes per tongue, up its length. */
    private static final int ROWS = 12;
    /** Motes per tongue. */
    private static final int MOTES = 2;
    private static final float MOTE_SIZE = 0.022f;

    /** Full-bright light level. */
    private static final int GLOW_LIGHT = 240;

    public RiftBrazierRenderer() {
        super(new RiftBrazierModel());
    }

    @Override
    public boolean shouldRenderOffScreen(final RiftBrazierBlockEntity brazier) {
        return DrawnAboard.offScreen(brazier);
    }

    @Override
    public AABB getRenderBoundingBox(final RiftBrazierBlockEntity brazier) {
        return brazier.getRenderBoundingBox();
    }

    @Override
    public void render(RiftBrazierBlockEntity brazier, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The model is drawn first, so the hand-drawn fire lands over it.
        super.render(brazier, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        final float heat = brazier.flame(partialTick);
        // At heat 0.01 or below no fire is drawn, but the model above already has been.
        if (heat <= 0.01f) {
            return;
        }
        // Without a level the clock starts at zero, so only the partial tick moves the flame.
        final double now = (brazier.getLevel() == null ? 0L : brazier.getLevel().getGameTime()) + (double) partialTick;
        final Matrix4f pose = poseStack.last().pose();

        // Each tongue's height is worked out once and shared by every pass.
        final double[] heights = new double[RiftFlame.TONGUES.size()];
        for (int index = 0; index < heights.length; index++) {
            heights[index] = RiftFlame.height(RiftFlame.TONGUES.get(index), now, heat);
        }

        // The glassy core first, then the fire over it.
        final VertexConsumer glass = bufferSource.getBuffer(AWRenderTypes.RIFT_SHARD);
        for (int index = 0; index < heights.length; index++) {
            // Each tongue is two crossed panes, 0 and 1; see corner for which axis each spreads
            // along.
            for (int pane = 0; pane < 2; pane++) {
                drawCore(glass, pose, RiftFlame.TONGUES.get(index), pane, now, heat, heights[index]);
            }
        }

        final VertexConsumer fire = bufferSource.getBuffer(AWRenderTypes.RIFT_FIRE);
        for (int index = 0; index < heights.length; index++) {
            final RiftFlame.Tongue tongue = RiftFlame.TONGUES.get(index);
            final double height = heights[index];
            for (int pane = 0; pane < 2; pane++) {
                // Three nested bands from the core outward: body, bright rim, fading haze.
                drawBand(fire, pose, tongue, pane, now, heat, height, 0.30, 0.78, FIRE, 0f, FIRE, 0.55f);
                // The body ends at 0.78 of the half-width, the core's own width factor, and its
                // 0.55 alpha carries on into the rim, so neighbouring bands meet at the same
                // colour and alpha.
                drawBand(fire, pose, tongue, pane, now, heat, height, 0.78, 1.00, FIRE, 0.55f, RIM, 0.90f);
                // The haze starts where the rim ends, at the full half-width, and fades to nothing
                // at 1.6 times it.
                drawBand(fire, pose, tongue, pane, now, heat, height, 1.00, 1.60, HAZE, 0.45f, HAZE, 0f);
            }
            // Motes go into the same fire buffer, once per tongue rather than once per pane; the
            // index seeds their noise.
            drawMotes(fire, pose, tongue, index, now, heat, height);
        }
    }

    /**
     * The dark core of a tongue, narrower than the fire, its opacity following the core profile along
     * the tongue and rising with the heat.
     */
    private static void drawCore(VertexConsumer consumer, Matrix4f pose, RiftFlame.Tongue tongue, int pane,
                                 double now, float heat, double height) {
        // Opacity reaches VOID_ALPHA once heat is 2/3 or more; at heat 0.4 it is 0.92 * 0.6 =
        // 0.552.
        final float alpha = VOID_ALPHA * Math.min(1, heat * 1.5f);
        for (int row = 0; row < ROWS; row++) {
            // s runs from 0 at the base to 1 at the tip in ROWS steps; one row's s1 is the next
            // row's s0, so the rows share edges.
            final double s0 = row / (double) ROWS;
            final double s1 = (row + 1) / (double) ROWS;
            // 0.78 narrows the core to where the body band ends.
            final double w0 = RiftFlame.halfWidth(tongue, s0, now, heat) * 0.78;
            final double w1 = RiftFlame.halfWidth(tongue, s1, now, heat) * 0.78;
            final float a0 = alpha * (float) RiftFlame.core(s0);
            final float a1 = alpha * (float) RiftFlame.core(s1);
            // One quad spans the full width from -w to w; its alpha is set separately at the
            // bottom and top edges of the row.
            strip(consumer, pose, tongue, pane, now, height, s0, s1,
                    -w0, w0, -w1, w1, VOID, a0, VOID, a0, VOID, a1, VOID, a1);
        }
    }

    /**
     * A band between two fractions of the tongue's half-width, on both sides of it, shading from the
     * inner colour to the outer one.
     */
    private static void drawBand(VertexConsumer consumer, Matrix4f pose, RiftFlame.Tongue tongue, int pane,
                                 double now, float heat, double height,
                                 double from, double to,
                                 int innerColour, float innerAlpha, int outerColour, float outerAlpha) {
        // Band opacity scales straight with heat, unlike the core's, which saturates.
        final float inner = innerAlpha * heat;
        final float outer = outerAlpha * heat;
        for (int row = 0; row < ROWS; row++) {
            final double s0 = row / (double) ROWS;
            final double s1 = (row + 1) / (double) ROWS;
            final double w0 = RiftFlame.halfWidth(tongue, s0, now, heat);
            final double w1 = RiftFlame.halfWidth(tongue, s1, now, heat);
            // side -1 then +1 mirrors the band across the centre line, so from and to are measured
            // outward on both sides.
            for (int side = -1; side <= 1; side += 2) {
                strip(consumer, pose, tongue, pane, now, height, s0, s1,
                        side * w0 * from, side * w0 * to,
                        side * w1 * from, side * w1 * to,
                        innerColour, inner, outerColour, outer, innerColour, inner, outerColour, outer);
            }
        }
    }

    /** Sparks climbing through the flame, drawn as tiny quads. */
    private static void drawMotes(VertexConsumer consumer, Matrix4f pose, RiftFlame.Tongue tongue, int index,
                                  double now, float heat, double height) {
        for (int mote = 0; mote < MOTES; mote++) {
            // At 0.012 per tick a mote climbs once about every 83 ticks; the noise and mote * 0.5
            // offset each mote's start.
            final double climb = (now * 0.012 + RiftShatter.noise(index, 70 + mote) + mote * 0.5) % 1.0;
            // Motes only reach 85% of the tongue's height.
            final double s = climb * 0.85;
            // The noise's second argument steps by whole numbers, so a mote's sideways place holds
            // for a whole climb count and then jumps; 0.78 keeps it within the core's width.
            final double across = (RiftShatter.noise(index * 7 + mote, (int) (now * 0.012 + mote * 0.5)) - 0.5)
                    * RiftFlame.halfWidth(tongue, s, now, heat) * 0.78;
            final double lateral = across + RiftFlame.sway(s, now, tongue.phase());
            final float x = (float) (tongue.x() + lateral);
            final float y = (float) (0.5 + s * height);
            // Motes stay at the tongue's z, in the same plane as pane 0.
            final float z = (float) tongue.z();
            // A diamond, fading in and out as it climbs and with the flame.
            final float alpha = (float) Math.sin(Math.PI * climb) * 0.9f * heat;
            // Bottom, right, top, left: the four corners in order around one quad.
            vertex(consumer, pose, x, y - MOTE_SIZE, z, RIM, alpha);
            vertex(consumer, pose, x + MOTE_SIZE, y, z, RIM, alpha);
            vertex(consumer, pose, x, y + MOTE_SIZE, z, RIM, alpha);
            vertex(consumer, pose, x - MOTE_SIZE, y, z, RIM, alpha);
        }
    }

    /** One pane's quad between two heights, coloured per corner. */
    private static void strip(VertexConsumer consumer, Matrix4f pose, RiftFlame.Tongue tongue, int pane,
                              double now, double height, double s0, double s1,
                              double a0, double b0, double a1, double b1,
                              int colourA0, float alphaA0, int colourB0, float alphaB0,
                              int colourA1, float alphaA1, int colourB1, float alphaB1) {
        final double sway0 = RiftFlame.sway(s0, now, tongue.phase());
        final double sway1 = RiftFlame.sway(s1, now, tongue.phase());
        // Tongues start half a block up; s times height rises from there.
        final float y0 = (float) (0.5 + s0 * height);
        final float y1 = (float) (0.5 + s1 * height);
        // a0, b0, b1, a1 walk around the quad, so the vertex order never crosses itself.
        corner(consumer, pose, tongue, pane, sway0 + a0, y0, colourA0, alphaA0);
        corner(consumer, pose, tongue, pane, sway0 + b0, y0, colourB0, alphaB0);
        corner(consumer, pose, tongue, pane, sway1 + b1, y1, colourB1, alphaB1);
        corner(consumer, pose, tongue, pane, sway1 + a1, y1, colourA1, alphaA1);
    }

    /** A corner at {@code across} along the pane's axis: pane 0 faces north-south, pane 1 east-west. */
    private static void corner(VertexConsumer consumer, Matrix4f pose, RiftFlame.Tongue tongue, int pane,
                               double across, float y, int colour, float alpha) {
        // Pane 0 spreads along x and pane 1 along z; any other pane value collapses to a line at
        // the tongue's centre.
        final float x = (float) (tongue.x() + (pane == 0 ? across : 0.0));
        final float z = (float) (tongue.z() + (pane == 1 ? across : 0.0));
        vertex(consumer, pose, x, y, z, colour, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, int colour, float alpha) {
        // Alpha is rounded to a byte and clamped, so values outside 0 to 1 saturate; 0.5 gives
        // 128.
        consumer.addVertex(pose, x, y, z)
                // Alpha packed into the colour's top byte; full-bright light.
                .setColor((Mth.clamp(Math.round(alpha * 255f), 0, 255) << 24) | (colour & 0x00FFFFFF))
                .setUv(0.5f, 0.5f)
                .setUv2(GLOW_LIGHT, GLOW_LIGHT)
                .setNormal(0f, 1f, 0f);
    }

}
