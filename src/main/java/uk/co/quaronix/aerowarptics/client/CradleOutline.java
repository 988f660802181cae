package uk.co.quaronix.aerowarptics.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlock;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradlePartBlock;
import uk.co.quaronix.aerowarptics.collapse.CradleStructure;

/**
 * Outlines of the collapse cradle as one whole machine.
 *
 * <p>{@link #showSpace} draws the cradle's inside through Create's outliner.
 *
 * <p>{@link #onHighlight} replaces the block highlight of any cradle block with a single box spanning the whole machine.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class CradleOutline {

    /**
     * Plain RGB with no alpha byte, used for the cradle space outline.
     */
    private static final int REFUSED = 0xFF5D6C;

    private CradleOutline() {}

    /** The machine's box, as one AABB. */
    static AABB machine(BlockPos master) {
        // The six values are offsets from the master: minimum x, y, z, then maximum x, y, z.
        double[] box = CradleStructure.box();
        return new AABB(master.getX() + box[0], master.getY() + box[1], master.getZ() + box[2],
                master.getX() + box[3], master.getY() + box[4], master.getZ() + box[5]);
    }

    /** Shows the cradle's inside, in red. */
    static void showSpace(BlockPos master) {
        // A fixed slot name, so each call replaces the earlier space outline instead of adding
        // another. Deflating by 1/128 keeps the lines just inside the machine's faces.
        Outliner.getInstance()
                .showAABB("aerowarptics_cradle_space", machine(master).deflate(1 / 128D))
                .colored(REFUSED).lineWidth(1 / 16F);
    }

    @SubscribeEvent
    public static void onHighlight(RenderHighlightEvent.Block event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }

        BlockPos pos = event.getTarget().getBlockPos();
        BlockState state = minecraft.level.getBlockState(pos);

        // Any part of the machine shows the whole machine's outline; a part that is
        // no longer valid keeps the default highlight.
        BlockPos master;
        // The master block is its own anchor; a part block has to resolve its master first.
        if (state.getBlock() instanceof CollapseCradleBlock) {
            master = pos;
        } else if (state.getBlock() instanceof CollapseCradlePartBlock && CollapseCradlePartBlock.stillValid(minecraft.level, pos, state)) {
            master = CollapseCradlePartBlock.master(pos, state);
        } else {
            return;
        }

        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        PoseStack poseStack = event.getPoseStack();

        // Inflating by 0.002 lifts the lines off the block faces so they do not flicker against
        // them. The box is moved by minus the eye position because the pose stack is
        // camera-relative. The lines are black at 40% alpha.
        LevelRenderer.renderLineBox(poseStack, event.getMultiBufferSource().getBuffer(RenderType.lines()),
                machine(master).inflate(0.002).move(-eye.x, -eye.y, -eye.z), 0, 0, 0, 0.4F);

        // Cancelling stops the default single-block highlight from being drawn as well.
        event.setCanceled(true);
    }
}
