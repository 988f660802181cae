/*
 * Poses the ward's three totem pieces and two rings just before each render, then hands off to the
 * base pre-render. The pose comes from two sources: the ward's own motion, giving a spread and a
 * turning angle, and the rift pull sampled at the block's position, giving a sag, a lean and a
 * direction. Each bone is looked up by name, and bones the model lacks are skipped. A glow layer
 * is added once, at construction.
 */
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
import uk.co.quaronix.aerowarptics.client.fx.WardEffects;
import uk.co.quaronix.aerowarptics.client.model.RiftWardModel;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.WardWorks;

/**
 * Renders the rift ward, posing its totem pieces and rings from the ward's motion and the rift's
 * pull before each render: the pieces spread, turn and lean toward the pull, and the rings turn.
 */
@OnlyIn(Dist.CLIENT)
public class RiftWardRenderer extends GeoBlockRenderer<RiftWardBlockEntity> {
    public RiftWardRenderer() {
        super(new RiftWardModel());
        addRenderLayer(new WardGlowLayer(this));
    }

    @Override
    public boolean shouldRenderOffScreen(final RiftWardBlockEntity ward) {
        return DrawnAboard.offScreen(ward);
    }

    @Override
    public AABB getRenderBoundingBox(final RiftWardBlockEntity ward) {
        return ward.getRenderBoundingBox();
    }

    @Override
    public void preRender(PoseStack poseStack, RiftWardBlockEntity ward, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                          int packedLight, int packedOverlay, int colour) {
        // Posing comes first so the bones already hold this frame's values when the base
        // pre-render step runs.
        pose(model, ward, partialTick);
        super.preRender(poseStack, ward, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
    }

    /**
     * The array index is passed to WardWorks as the piece number, so reordering these names
     * changes which offsets each bone gets.
     */
    private static final String[] PIECES = {"totem_2", "totem_3", "totem_4"};

    private static void pose(BakedGeoModel model, RiftWardBlockEntity ward, float partialTick) {
        // Worked example: with a motion spread of 1.0 and a sag of 0.25, the pieces spread by
        // 0.75.
        final WardEffects.Pull pull = WardEffects.pull(ward.getBlockPos(), partialTick);
        final WardWorks.Motion motion = ward.motion();
        // The pull's sag draws the pieces' spread back in.
        final double spread = motion.spread(partialTick) * (1.0 - pull.sag());
        final double angle = motion.angle(partialTick);
        for (int piece = 0; piece < PIECES.length; piece++) {
            // Copies the loop index into an effectively final local so the lambda can capture it.
            final int which = piece;
            bone(model, PIECES[piece], bone -> {
                bone.setPosY((float) WardWorks.lift(which, spread));
                bone.setRotY((float) WardWorks.turn(which, angle));
                // Sideways offsets come from the pull's x and z direction and its lean, scaled per
                // piece.
                bone.setPosX((float) WardWorks.shearX(
                        which, pull.ux(), pull.lean()));
                bone.setPosZ((float) WardWorks.shearZ(
                        which, pull.uz(), pull.lean()));
            });
        }
        // The rings turn off the same angle at their own rates.
        bone(model, "ring_outer", bone -> bone.setRotY((float) (angle * 0.5)));
        // At an angle of 1 radian the outer ring sits at 0.5 and the middle at -1.6, so the two
        // rings turn against each other.
        bone(model, "ring_middle", bone -> bone.setRotY((float) (angle * -1.6)));
    }

    /**
     * getBone returns an Optional, so a name missing from the model poses nothing rather than
     * failing.
     */
    private static void bone(BakedGeoModel model, String name, Consumer<GeoBone> pose) {
        model.getBone(name).ifPresent(pose);
    }
}
