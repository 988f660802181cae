package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * While a shader pack is active, holds the world render stages the rift effects
 * draw in, together with copies of the depth buffer, and replays them over the
 * finished frame.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class AfterShaders {

    /**
     * Everything a replayed stage reads, copied out of the render event and out
     * of RenderSystem at the time the stage ran.
     */
    private record Held(
            RenderLevelStageEvent.Stage stage,
            LevelRenderer renderer, Matrix4f pose, Matrix4f modelView,
            Matrix4f projection, Matrix4f drawnModelView, Matrix4f drawnProjection,
            int renderTick, DeltaTracker partialTick, Camera camera, Frustum frustum) {}

    // At most one held entry per stage.
    private static final List<Held> HELD = new ArrayList<>();

    /**
     * This copy is taken after particles and laid under every stage but the block entity one. The
     * flag says whether it belongs to the frame now being held.
     */
    private static @Nullable TextureTarget depth;
    private static boolean depthKept;
    /**
     * This copy is taken at the block entity stage and used only when that stage is replayed.
     */
    private static @Nullable TextureTarget solidDepth;
    private static boolean solidDepthKept;

    private static boolean replaying;

    private static MultiBufferSource.@Nullable BufferSource own;

    /**
     * Turned on for the rest of the session the first time drawing over a
     * shader pack's frame throws.
     */
    private static boolean failed;

    private AfterShaders() {}

    /**
     * Returns true when the stage must not be drawn now: under a shader pack the
     * translucent and particle stages are held for {@link #replay()}, and in a
     * shadow pass they are skipped. After particles the depth buffer is copied
     * as well.
     */
    public static boolean defer(RenderLevelStageEvent event) {
        // During a replay the stage must draw now. After a failure every stage draws inside the
        // frame, as it would without a shader pack.
        if (replaying || failed) return false;
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return false;
        if (!GravityLens.shaderPackActive()) return false;
        // Shadow passes are dropped rather than held, so only the main view is ever replayed.
        if (GravityLens.shadowPass()) return true;

        // A stage reached again before a replay replaces its held entry.
        hold(event);
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
            depth = CloudlessDepth.fit(depth, main);
            CloudlessDepth.blitDepth(main, depth);
            depthKept = true;
        }
        return true;
    }

    /**
     * Holds the block entity stage under a shader pack and copies the depth of
     * the solid world as it stands at that point.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSolidWorldDrawn(RenderLevelStageEvent event) {
        // Lowest priority, so the depth copy is taken after the other listeners for this stage
        // have run.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (replaying || failed || !GravityLens.shaderPackActive() || GravityLens.shadowPass()) return;

        hold(event);
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        solidDepth = CloudlessDepth.fit(solidDepth, main);
        CloudlessDepth.blitDepth(main, solidDepth);
        solidDepthKept = true;
    }

    private static void hold(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        // Removing and then adding moves a re-held stage to the end, so the list keeps the order
        // in which stages last ran.
        HELD.removeIf(held -> held.stage() == stage);
        // The matrices are copied so the held values stay as they were if the live ones change
        // later.
        HELD.add(new Held(stage, event.getLevelRenderer(),
                new Matrix4f(event.getPoseStack().last().pose()), new Matrix4f(event.getModelViewMatrix()),
                new Matrix4f(event.getProjectionMatrix()),
                new Matrix4f(RenderSystem.getModelViewMatrix()), new Matrix4f(RenderSystem.getProjectionMatrix()),
                event.getRenderTick(), event.getPartialTick(), event.getCamera(), event.getFrustum()));
    }

    /**
     * Where every stage's draws go. Outside a replay that is the world's own
     * buffers; during one it is a buffer of our own, flushed at the end of each
     * stage.
     */
    public static MultiBufferSource.BufferSource buffers() {
        if (!replaying) return Minecraft.getInstance().renderBuffers().bufferSource();
        if (own == null) own = MultiBufferSource.immediate(new ByteBufferBuilder(1536));
        return own;
    }

    /**
     * Whether the rift passes draw only once the frame is in.
     */
    public static boolean drawsLate() {
        return !failed && GravityLens.shaderPackActive();
    }

    public static boolean replaying() {
        return replaying;
    }

    /**
     * Draws everything that was held over the frame as it stands.
     */
    public static void replay() {
        if (HELD.isEmpty()) return;

        // The flags and the held list are taken and reset before the level check. A frame with no
        // level therefore drops its stages instead of replaying them on a later frame.
        boolean solidKept = solidDepthKept;
        boolean fullKept = depthKept;
        solidDepthKept = false;
        depthKept = false;
        List<Held> stages = List.copyOf(HELD);
        HELD.clear();

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        Matrix4f projection = RenderSystem.getProjectionMatrix();
        VertexSorting sorting = RenderSystem.getVertexSorting();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        replaying = true;
        try {
            RenderTarget main = minecraft.getMainRenderTarget();
            main.bindWrite(false);

            // The block entity stage gets the solid depth copy; the full copy
            // goes in once, before the first other stage.
            boolean fullIn = false;
            for (Held held : stages) {
                if (held.stage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                    // Without a solid copy of the current size, for example after a resize, the
                    // block entity stage is skipped rather than drawn against the wrong depth.
                    if (!solidKept || !fits(solidDepth, main)) continue;
                    CloudlessDepth.blitDepth(solidDepth, main);
                } else if (!fullIn) {
                    // A missing or stale full copy still counts as in, so later stages draw
                    // against whatever depth the frame already holds.
                    if (fullKept && fits(depth, main)) CloudlessDepth.blitDepth(depth, main);
                    fullIn = true;
                }
                // Restore the matrices the stage was drawn with.
                modelView.pushMatrix();
                modelView.set(held.drawnModelView());
                RenderSystem.applyModelViewMatrix();
                // The held projection is applied with distance-to-origin sorting. The caller's
                // projection and sorting are put back in the finally below.
                RenderSystem.setProjectionMatrix(held.drawnProjection(), VertexSorting.DISTANCE_TO_ORIGIN);
                try {
                    PoseStack pose = new PoseStack();
                    pose.last().pose().set(held.pose());
                    RenderLevelStageEvent event = new RenderLevelStageEvent(held.stage(),
                            held.renderer(), pose, held.modelView(), held.projection(),
                            held.renderTick(), held.partialTick(), held.camera(), held.frustum());
                    for (var effect : EFFECTS) effect.accept(event);
                    // Flushed per stage so its draws go out while that stage's matrices are still
                    // set.
                    buffers().endBatch();
                } finally {
                    modelView.popMatrix();
                    RenderSystem.applyModelViewMatrix();
                }
            }
        } catch (RuntimeException | LinkageError broken) {
            failed = true;
            AeroWarptics.LOGGER.error("Drawing over a shader pack's frame failed; "
                    + "rifts go back to being drawn inside it for the rest of this session",
                    broken);
        } finally {
            replaying = false;
            RenderSystem.setProjectionMatrix(projection, sorting);
        }
    }

    /** The world's frame is finished once the HUD begins: what was held is drawn over it then. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre event) {
        replay();
    }

    private static boolean fits(@Nullable TextureTarget copy, RenderTarget main) {
        return copy != null && copy.width == main.width && copy.height == main.height;
    }

    /**
     * The effects run for each replayed stage, in this order.
     */
    private static final List<Consumer<RenderLevelStageEvent>> EFFECTS = List.of(
            RiftStormSky::onRenderLevel,
            RiftEffectManager::onRenderLevel,
            CollapseSpectacle::onRenderLevel,
            WellheadSpectacle::onRenderLevel,
            SundererSpectacle::onRenderLevel,
            PlotterEffects::onRenderLevel,
            WardEffects::onRenderLevel,
            BerthGuides::onRenderLevel,
            RiftShimmer::onRenderLevel,
            HyperspaceStreaks::onRenderLevel,
            FlotillaEffects::onRenderLevel,
            CradleLinks::onRenderLevel,
            WellheadCageView::onRenderLevel,
            WellheadWorksView::onRenderLevel,
            SummonBeacons::onRenderLevel,
            AstrolabeProjections::onRenderLevel,
            ClearanceOverlay::onRenderLevel);
}
