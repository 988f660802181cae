package uk.co.quaronix.aerowarptics.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import uk.co.quaronix.aerowarptics.button.CoverGeometry;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlock;
import uk.co.quaronix.aerowarptics.button.EmergencyButtonBlockEntity;
import uk.co.quaronix.aerowarptics.button.LidSwing;
import uk.co.quaronix.aerowarptics.button.ModelPart;
import uk.co.quaronix.aerowarptics.button.PedestalBlock;

/**
 * Replaces the block-selection outline of pedestals with the edges of the {@link ModelPart} boxes
 * the block reports, turned by its facing. Drawing cancels the vanilla outline.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class PedestalOutline {

    private static final float ALPHA = 0.4F;

    /** The twelve edges of a box, indexed into {@link ModelPart#corners()}. */
    private static final int[][] EDGES = {
            {0, 1}, {2, 3}, {4, 5}, {6, 7},
            {0, 2}, {1, 3}, {4, 6}, {5, 7},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    private PedestalOutline() {}

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        BlockPos pos = event.getTarget().getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof PedestalBlock pedestal)) {
            return; /* Not a pedestal: render the vanilla outline untouched. */
        }

        // Copied into a new list so cover parts can be appended without touching the pedestal's
        // returned list.
        List<ModelPart> parts = new ArrayList<>(pedestal.outline(state));
        /* The emergency button's cover adds its parts at the lid's current swing angle. */
        if (state.getBlock() instanceof EmergencyButtonBlock
                && level.getBlockEntity(pos) instanceof EmergencyButtonBlockEntity button) {
            float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            // A negative timestamp means the lid has never moved. The maximum float makes the
            // swing read as long finished. Otherwise the elapsed time is in ticks and includes the
            // partial tick, so the swing animates smoothly between ticks.
            float since = button.lidChangedAt() < 0 ? Float.MAX_VALUE
                    : (float) (level.getGameTime() - button.lidChangedAt()) + partialTick;
            parts.addAll(CoverGeometry.coverParts(LidSwing.angle(button.lidOpen(), since)));
        }
        Vec3 eye = event.getCamera().getPosition();
        // The highlight pose stack is camera-relative, so the block corner is expressed relative
        // to the eye.
        double ox = pos.getX() - eye.x;
        double oy = pos.getY() - eye.y;
        double oz = pos.getZ() - eye.z;
        int yaw = EmergencyButtonBlock.modelYaw(state.getValue(PedestalBlock.FACING));

        PoseStack.Pose pose = event.getPoseStack().last();
        VertexConsumer lines = event.getMultiBufferSource().getBuffer(RenderType.lines());
        for (ModelPart part : parts) {
            double[][] corners = part.corners();
            float[][] world = new float[8][];
            for (int i = 0; i < 8; i++) {
                /* Model pixels turn with the block, then scale to blocks relative to the camera. */
                double[] turned = toWorld(corners[i], yaw);
                // Sixteen model pixels make one block. A corner at pixel 8 lands half a block from
                // the block's corner.
                world[i] = new float[]{
                        (float) (ox + turned[0] / 16.0),
                        (float) (oy + turned[1] / 16.0),
                        (float) (oz + turned[2] / 16.0)};
            }
            for (int[] edge : EDGES) {
                line(lines, pose, world[edge[0]], world[edge[1]]);
            }
        }
        // Cancelling only after drawing keeps the vanilla outline for every non-pedestal block.
        event.setCanceled(true);
    }

    /** Turns a model-pixel point by the yaw, in quarter turns about the block's horizontal centre. */
    static double[] toWorld(double[] point, int yaw) {
        double x = point[0];
        double z = point[2];
        // floorMod keeps negative yaws turning the right way: -90 gives 3 quarter turns. Integer
        // division drops any remainder, so 135 counts as one quarter turn.
        for (int i = 0; i < Math.floorMod(yaw / 90, 4); i++) {
            // One turn maps (x, z) to (16 - z, x). Pixel (0, 0) goes to (16, 0).
            double nx = 16.0 - z; /* One quarter turn about the centre. */
            z = x;
            x = nx;
        }
        return new double[]{x, point[1], z};
    }

    private static void line(VertexConsumer lines, PoseStack.Pose pose, float[] a, float[] b) {
        /* A zero-length edge has no normal, so it is skipped. */
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        float dz = b[2] - a[2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Normals must be unit length for the lines render type, so near-zero edges are dropped
        // before dividing.
        if (length < 1.0e-6F) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        lines.addVertex(pose, a[0], a[1], a[2])
                .setColor(0.0F, 0.0F, 0.0F, ALPHA)
                .setNormal(pose, dx, dy, dz);
        lines.addVertex(pose, b[0], b[1], b[2])
                .setColor(0.0F, 0.0F, 0.0F, ALPHA)
                .setNormal(pose, dx, dy, dz);
    }
}
