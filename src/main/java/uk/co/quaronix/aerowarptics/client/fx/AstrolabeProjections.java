package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.astrolabe.DestinationSurvey;
import uk.co.quaronix.aerowarptics.astrolabe.TerrainPalette;

/**
 * The ground of a previewed anchor, projected over the astrolabe table that
 * asked for it: a stub of light per charted cell, in the cell's map colour, as
 * tall as its relief. One projection at a time; it lapses after a while.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class AstrolabeProjections {
    /** How long a projection stands, in ticks. */
    private static final int LIFETIME = 600;
    /** Blocks of world per block of projection, across and up. */
    private static final float ACROSS = 1f / 64f;
    private static final float UP = 1f / 32f;

    private record Projection(BlockPos table, DestinationSurvey survey, long until) {}

    @Nullable private static Projection shown;

    private AstrolabeProjections() {}

    /** Projects {@code survey} over the table at {@code table} (its controller, the square's north-west cell). */
    public static void show(BlockPos table, DestinationSurvey survey) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) shown = new Projection(table.immutable(), survey, level.getGameTime() + LIFETIME);
    }

    public static void clear() {
        shown = null;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || shown == null) return;
        // Under a shader pack the stage is held and drawn again once the frame is in.
        if (AfterShaders.defer(event)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.getGameTime() >= shown.until()) {
            shown = null;
            return;
        }
        DestinationSurvey survey = shown.survey();
        int size = survey.size();
        if (survey.colours().length != size * size || survey.relief().length != size * size) return;
        Vec3 eye = event.getCamera().getPosition();
        // The table is a 2x2 square; the projection stands over its middle, a block above it.
        float cx = (float) (shown.table().getX() + 1.0 - eye.x);
        float cy = (float) (shown.table().getY() + 2.0 - eye.y);
        float cz = (float) (shown.table().getZ() + 1.0 - eye.z);
        float spacing = survey.step() * ACROSS;
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                int i = row * size + col;
                if (survey.colours()[i] == 0) continue;
                int argb = TerrainPalette.argb(survey.colours()[i]);
                int r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;
                float x = cx + (col - size / 2) * spacing;
                float z = cz + (row - size / 2) * spacing;
                float top = cy + Math.max(1, 16 + survey.relief()[i]) * UP;
                lines.addVertex(pose, x, cy, z).setColor(r, g, b, 200).setNormal(pose, 0f, 1f, 0f);
                lines.addVertex(pose, x, top, z).setColor(r, g, b, 200).setNormal(pose, 0f, 1f, 0f);
            }
        }
        buffers.endBatch(RenderType.lines());
    }
}
