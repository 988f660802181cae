/*
 * Each frame it measures the time since the lid last opened or closed and takes the swing angle
 * from LidSwing. It then renders the lid model with the cutout render type, under a pose that
 * first matches the body's facing and then hinges the lid. Nothing is drawn without a level or a
 * FACING property.
 */
package uk.co.quaronix.aerowarptics.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.data.ModelData;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlock;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlockEntity;
import uk.co.quaronix.aerowarptics.button.LidSwing;

/**
 * Draws the emergency button's lid from its standalone model, turned with the block's facing
 * and swung about its hinge by {@link LidSwing}.
 */
public class EmergencyButtonRenderer implements BlockEntityRenderer<EmergencyButtonBlockEntity> {

    public static final ModelResourceLocation LID =
            ModelResourceLocation.standalone(AeroWarptics.id("block/emergency_button_lid"));

    /** The hinge point, in model pixels. */
    private static final float HINGE_X = 8.0F;

    private static final float HINGE_Y = 14.80237F;

    private static final float HINGE_Z = 10.54747F;

    public EmergencyButtonRenderer() {}

    @Override
    public void render(EmergencyButtonBlockEntity button, float partialTick,
                       PoseStack ms, MultiBufferSource buffers, int light, int overlay) {
        if (button.getLevel() == null) {
            return;
        }
        BlockState state = button.getBlockState();
        if (!state.hasProperty(EmergencyButtonBlock.FACING)) {
            return;
        }
        // Looked up from the model manager on every render rather than kept in a field.
        BakedModel lid = Minecraft.getInstance().getModelManager().getModel(LID);

        // A negative change time means the lid has never moved, so LidSwing gets the largest
        // possible elapsed time. Worked example: changed at tick 100, now tick 103, partialTick
        // 0.5 gives 3.5 ticks.
        float since = button.lidChangedAt() < 0
                ? Float.MAX_VALUE
                : (button.getLevel().getGameTime() - button.lidChangedAt()) + partialTick;
        float angle = LidSwing.angle(button.lidOpen(), since);

        ms.pushPose();
        // Centring on the block makes the facing rotation turn the lid in place about the block's
        // vertical axis.
        ms.translate(0.5F, 0.0F, 0.5F);
        // The body's own yaw, inverted.
        ms.mulPose(Axis.YP.rotationDegrees(
                -EmergencyButtonBlock.modelYaw(state.getValue(EmergencyButtonBlock.FACING))));
        ms.translate(-0.5F, 0.0F, -0.5F);
        // At angle 0 the hinge transform would do nothing, so it is skipped.
        if (angle != 0.0F) {
            // Moving the hinge to the origin, rotating about X and moving back makes the lid pivot
            // on its hinge line rather than the block corner.
            ms.translate(HINGE_X / 16F, HINGE_Y / 16F, HINGE_Z / 16F);
            ms.mulPose(Axis.XP.rotationDegrees(angle));
            ms.translate(-HINGE_X / 16F, -HINGE_Y / 16F, -HINGE_Z / 16F);
        }
        // White colour leaves the model untinted, and it is drawn with empty model data in the
        // cutout render type.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(
                ms.last(), buffers.getBuffer(RenderType.cutout()), state, lid,
                1.0F, 1.0F, 1.0F, light, overlay,
                ModelData.EMPTY, RenderType.cutout());
        ms.popPose();
    }
}
