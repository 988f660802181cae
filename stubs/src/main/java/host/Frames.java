// Stand-in host: the client's drawing: its registration events at load, and one frame after each client tick.
package host;

import java.util.HashMap;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Frames {
    private static final LevelRenderer LEVEL_RENDERER = new LevelRenderer();
    private static final double REACH = 4.5;
    private static int renderTick;
    /** Vertices drawn this frame, by render type name. */
    private static final java.util.Map<String, Integer> DRAWN = new HashMap<>();

    private Frames() {
    }

    /** The client's registration events on the mod bus that come before client setup, in the game's order. */
    public static void register(java.util.function.Consumer<Event> postMod) {
        Minecraft mc = Minecraft.getInstance();
        postMod.accept(new RegisterClientExtensionsEvent(IClientBlockExtensions.BLOCKS));
        postMod.accept(new RegisterGuiLayersEvent(mc.gui.layers()));
        postMod.accept(new RegisterDimensionSpecialEffectsEvent(DimensionSpecialEffects.EFFECTS));
        postMod.accept(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        Menus.screenOpener = menu -> MenuScreens.create(menu, mc, Menus.clientTitle);
    }

    /** The first resource load after client setup: shaders, then models. */
    public static void loadResources(java.util.function.Consumer<Event> postMod) {
        Minecraft mc = Minecraft.getInstance();
        postMod.accept(new RegisterShadersEvent(ResourceProvider.EMPTY, mc.gameRenderer.modShaders));
        postMod.accept(new ModelEvent.RegisterGeometryLoaders(new HashMap<>()));
        postMod.accept(new ModelEvent.RegisterAdditional(mc.getModelManager().additional));
        postMod.accept(new EntityRenderersEvent.RegisterRenderers(BlockEntityRenderers.RENDERERS));
    }

    /** What the player looks at, within reach, as the game picks it each frame. */
    private static void pick(Minecraft mc) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 reach = eye.add(mc.player.getViewVector(1F).scale(REACH));
        mc.hitResult = mc.level.clip(new ClipContext(eye, reach, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        // Blocks aboard a sub-level are hit too, as Sable picks them: the ray is taken into the ship's plot.
        var ships = dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(mc.level);
        if (ships == null) return;
        for (var ship : ships.getAllSubLevels()) {
            Vec3 from = toPlot(ship.logicalPose(), eye), to = toPlot(ship.logicalPose(), reach);
            BlockHitResult hit = mc.level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
            if (hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceTo(from) < mc.hitResult.getLocation().distanceTo(eye)) mc.hitResult = hit;
        }
    }

    private static Vec3 toPlot(dev.ryanhcode.sable.companion.math.Pose3dc pose, Vec3 at) {
        org.joml.Vector3d plot = pose.transformPositionInverse(new org.joml.Vector3d(at.x, at.y, at.z));
        return new Vec3(plot.x, plot.y, plot.z);
    }

    /** A block entity with a renderer, drawn camera-relative when it is in view. */
    private static <T extends BlockEntity> void blockEntity(T be, Camera camera) {
        BlockEntityRenderer<T> renderer = be == null ? null : BlockEntityRenderers.of(be);
        if (renderer == null || !renderer.shouldRender(be, camera.getPosition())) return;
        PoseStack pose = new PoseStack();
        BlockPos at = be.getBlockPos();
        pose.translate(at.getX() - camera.getPosition().x, at.getY() - camera.getPosition().y, at.getZ() - camera.getPosition().z);
        renderer.render(be, 0F, pose, Minecraft.getInstance().renderBuffers().bufferSource(),
                LevelRenderer.getLightColor(be.getLevel(), at), OverlayTexture.NO_OVERLAY);
    }

    /** A batch of vertices drawn (counted, then dropped) under the render type of that name. */
    public static void drawn(String renderType, int vertices) {
        DRAWN.merge(renderType, vertices, Integer::sum);
    }

    /** The vertices drawn under the render type of that name in the last frame. */
    public static int drawn(String renderType) {
        return DRAWN.getOrDefault(renderType, 0);
    }

    /** One frame: the camera's angles and field of view, the world's stages, then the HUD and the open screen. */
    public static void frame() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        renderTick++;
        DRAWN.clear();
        Camera camera = mc.gameRenderer.getMainCamera();
        pick(mc);
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0.0, camera.getYRot(), camera.getXRot(), 0F));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, 0.0, 70.0));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 16F / 9F, 0.05F, mc.gameRenderer.getDepthFar());
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, LEVEL_RENDERER, new PoseStack(), new Matrix4f(), projection,
                    renderTick, DeltaTracker.ZERO, camera, new Frustum()));
        }
        for (BlockPos pos : mc.level.blockEntityPositions()) blockEntity(mc.level.getBlockEntity(pos), camera);
        if (mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            NeoForge.EVENT_BUS.post(new RenderHighlightEvent.Block(LEVEL_RENDERER, camera, hit, DeltaTracker.ZERO, new PoseStack(),
                    mc.renderBuffers().bufferSource()));
        mc.renderBuffers().bufferSource().endBatch();
        GuiGraphics hud = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(hud, DeltaTracker.ZERO));
        mc.gui.render(hud, DeltaTracker.ZERO);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, DeltaTracker.ZERO));
        if (mc.screen != null) mc.screen.render(hud, -1, -1, 0F);
    }
}
