package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Bends light around a rift.
 *
 * <p>The current frame is copied into a second render target, and a disc of rings is
 * then drawn around the rift whose vertices sample that copy at displaced screen
 * positions. A per-vertex feather fades the disc out towards its rim.
 *
 * <p>Only rifts with the {@link ThemeLook.Surface#NEBULA} surface lens, and only while
 * {@link AWConfig#RIFT_LENSING} is on. Lensing stands down under Fabulous graphics and
 * while a shader pack is in use.
 *
 * <p>The lens maths lives in {@link LensProfile}; this class builds the geometry.
 */
@OnlyIn(Dist.CLIENT)
public final class GravityLens {
    /** Rings from the centre of the lens to its rim. */
    private static final int RINGS = 18;
    /**
     * Segments around each ring. Each ring and segment cell is one quad, so a disc is 18 × 48 =
     * 864 quads.
     */
    private static final int SEGMENTS = 48;
    /** Fraction of the lens radius past which the disc fades out towards the rim. */
    private static final float FEATHER = 0.82f;

    /**
     * Fraction of the distance ahead of the camera to the rift that the lens may reach,
     * so it never wraps the viewer's own head.
     */
    private static final double ROOM = 0.85;

    /**
     * Client render state shared by every call. The copy target is created on first capture and
     * then reused.
     */
    private static ShaderInstance shader;
    private static TextureTarget copy;
    private static boolean irisChecked;
    private static Object iris;
    private static Method irisInUse;
    private static Method irisShadowPass;
    /**
     * Scratch vector: project writes it and corner reads it straight after, so nothing may project
     * in between.
     */
    private static final Vector4f CLIP = new Vector4f();

    private GravityLens() {
    }

    public static void setShader(ShaderInstance loaded) {
        shader = loaded;
    }

    static ShaderInstance shader() {
        return shader;
    }

    /**
     * Before anything has been captured, texture unit 0 is left as it is.
     */
    static void bindCopy() {
        if (copy != null) {
            RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        }
    }

    /**
     * Whether lensing can draw: the shader loaded, the config is on, and neither
     * Fabulous graphics nor a shader pack is in use.
     */
    static boolean available() {
        // The cheap checks come first. shaderPackInUse runs last because its first call does the
        // reflective Iris lookup.
        return shader != null
                && AWConfig.RIFT_LENSING.get()
                && !Minecraft.useShaderTransparency()
                && !shaderPackInUse();
    }

    /**
     * One line telling whether rift lensing is drawing, and if not, why it is standing
     * down. Checked in the same order as {@link #available()}.
     */
    public static String status() {
        if (shader == null) {
            return "OFF - shader failed to load (see earlier errors)";
        }
        if (!AWConfig.RIFT_LENSING.get()) {
            return "off - riftLensing is off";
        }
        if (Minecraft.useShaderTransparency()) {
            return "standing down - Fabulous graphics";
        }
        if (shaderPackInUse()) {
            return "standing down - a shader pack is in use";
        }
        return "on";
    }

    /** Whether a shader pack is drawing right now. */
    public static boolean shaderPackActive() {
        return shaderPackInUse();
    }

    /**
     * This rift's lens strength, or {@code 0} when its surface is not one that lenses.
     */
    static float strength(RiftEffectManager.ActiveRift rift, float partialTick) {
        if (rift.surface != ThemeLook.Surface.NEBULA) {
            return 0f;
        }
        // Age is interpolated between ticks so the strength moves smoothly from frame to frame.
        float time = Mth.lerp(partialTick, rift.lastAge, rift.age);
        return LensProfile.strength(time, rift.openTicks, rift.transitFrom, rift.openTicks + rift.holdTicks);
    }

    /**
     * Copies the frame and draws a lens disc for every rift with a noticeable strength.
     * Nothing is copied when no rift is lensing.
     */
    static void draw(
            List<RiftEffectManager.ActiveRift> rifts,
            MultiBufferSource.BufferSource buffers,
            Camera camera,
            float partialTick
    ) {
        // This first pass only decides whether any rift lenses, so the full-frame capture is
        // skipped when none does.
        boolean bending = false;
        for (RiftEffectManager.ActiveRift rift : rifts) {
            // 0.001 is the same cut-off used per rift below and in bend.
            if (strength(rift, partialTick) > 0.001f) {
                bending = true;
                break;
            }
        }
        if (!bending || !available()) {
            return;
        }
        // Captured before any disc is drawn, so the copy holds the frame without lenses.
        capture();
        Vec3 eye = camera.getPosition();
        Vector3f look = camera.getLookVector();
        // A new matrix, so the RenderSystem projection matrix itself is not multiplied in place.
        Matrix4f toScreen = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        VertexConsumer consumer = buffers.getBuffer(AWRenderTypes.GRAVITY_LENS);
        for (RiftEffectManager.ActiveRift rift : rifts) {
            float strength = strength(rift, partialTick);
            if (strength > 0.001f) {
                disc(consumer, toScreen, rift.centre, rift.radius, eye, look, strength);
            }
        }
        // Drawn now, while the copy still holds this frame.
        buffers.endBatch(AWRenderTypes.GRAVITY_LENS);
    }

    /**
     * One point to bend space around, independent of a rift.
     *
     * @param radius   size of the disc around {@code centre}
     * @param strength how far to bend; at or below {@code 0.001} nothing is drawn
     */
    public record Bend(Vec3 centre, double radius, float strength) {
    }

    /**
     * Copies the frame and draws a lens disc around each point, without a rift.
     */
    public static void bend(List<Bend> bends, MultiBufferSource.BufferSource buffers, Camera camera) {
        // Only an empty list skips the capture. A list whose bends are all too weak still copies
        // the frame.
        if (bends.isEmpty() || !available()) {
            return;
        }
        capture();
        Vec3 eye = camera.getPosition();
        Vector3f look = camera.getLookVector();
        Matrix4f toScreen = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        VertexConsumer consumer = buffers.getBuffer(AWRenderTypes.GRAVITY_LENS);
        for (Bend bend : bends) {
            if (bend.strength > 0.001f) {
                disc(consumer, toScreen, bend.centre, bend.radius, eye, look, bend.strength);
            }
        }
        buffers.endBatch(AWRenderTypes.GRAVITY_LENS);
    }

    /**
     * Copies the main target into our own with {@code glBlitFramebuffer}, resizing the
     * copy when the main target changed size.
     */
    private static void capture() {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // Remember the current bindings and viewport so they can be restored afterwards.
        int drawing = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int reading = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        if (copy == null) {
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
            // Linear filtering smooths the displaced samples, which fall between pixels. The blit
            // itself uses NEAREST because the copy is the same size as the main target.
            copy.setFilterMode(GL11.GL_LINEAR);
        } else if (copy.width != main.width || copy.height != main.height) {
            copy.resize(main.width, main.height, Minecraft.ON_OSX);
            copy.setFilterMode(GL11.GL_LINEAR);
        }
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height,
                0, 0, copy.width, copy.height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        // Creating or resizing the copy and the blit itself change bindings and viewport. They are
        // restored so later drawing goes where it went before.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, reading);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawing);
        GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
    }

    /**
     * Rings from the lens's centre to its rim. Each vertex carries where on the captured
     * frame it samples and how opaque it is; the shader does the rest.
     */
    private static void disc(
            VertexConsumer consumer,
            Matrix4f toScreen,
            Vec3 centre,
            double screenRadius,
            Vec3 eye,
            Vector3f look,
            float strength
    ) {
        double toX = centre.x - eye.x;
        double toY = centre.y - eye.y;
        double toZ = centre.z - eye.z;
        // Distance of the centre along the view direction. It is negative for a point behind the
        // camera.
        double ahead = toX * look.x + toY * look.y + toZ * look.z;
        double reach = screenRadius * LensProfile.REACH;
        // For example, a centre 10 ahead allows a lens of at most 8.5, whatever REACH permits.
        double lens = Math.min(reach, ahead * ROOM);
        // This also drops centres behind the camera, since a negative ahead makes lens negative.
        if (lens <= screenRadius) {
            // Too close to the camera for the lens to reach past the radius itself.
            return;
        }
        // The bend falls with the room the lens was allowed.
        float bend = strength * (float) (lens / reach);
        double distance = Math.sqrt(toX * toX + toY * toY + toZ * toZ);
        double fx = toX / distance;
        double fy = toY / distance;
        double fz = toZ / distance;
        double rx;
        double ry;
        double rz;
        // The right axis is the horizontal perpendicular (-fz, 0, fx). It vanishes when the line
        // to the centre is near vertical, so x is used there instead.
        if (Math.abs(fy) > 0.99) {
            rx = 1;
            ry = 0;
            rz = 0;
        } else {
            rx = -fz;
            ry = 0;
            rz = fx;
            double length = Math.sqrt(rx * rx + rz * rz);
            rx /= length;
            rz /= length;
        }
        // up = right × forward, completing a frame square to the line of sight, so the disc faces
        // the camera.
        double ux = ry * fz - rz * fy;
        double uy = rz * fx - rx * fz;
        double uz = rx * fy - ry * fx;
        for (int ring = 0; ring < RINGS; ring++) {
            // Fractions of the lens radius: ring 0 spans 0 to 1/18, and the last ring ends at the
            // rim.
            float inner = ring / (float) RINGS;
            float outer = (ring + 1) / (float) RINGS;
            float innerLooks = LensProfile.sample(inner, bend);
            float outerLooks = LensProfile.sample(outer, bend);
            for (int segment = 0; segment < SEGMENTS; segment++) {
                double a0 = segment * (Math.PI * 2 / SEGMENTS);
                double a1 = (segment + 1) * (Math.PI * 2 / SEGMENTS);
                // Inner a0, inner a1, outer a1, outer a0: the four corners of one quad, in order
                // around its edge.
                corner(consumer, toScreen, toX, toY, toZ, rx, ry, rz, ux, uy, uz, a0, inner, innerLooks, lens);
                corner(consumer, toScreen, toX, toY, toZ, rx, ry, rz, ux, uy, uz, a1, inner, innerLooks, lens);
                corner(consumer, toScreen, toX, toY, toZ, rx, ry, rz, ux, uy, uz, a1, outer, outerLooks, lens);
                corner(consumer, toScreen, toX, toY, toZ, rx, ry, rz, ux, uy, uz, a0, outer, outerLooks, lens);
            }
        }
    }

    private static void corner(
            VertexConsumer consumer,
            Matrix4f toScreen,
            double cx,
            double cy,
            double cz,
            double rx,
            double ry,
            double rz,
            double ux,
            double uy,
            double uz,
            double angle,
            float out,
            float looks,
            double lens
    ) {
        double dx = rx * Math.cos(angle) + ux * Math.sin(angle);
        double dy = ry * Math.cos(angle) + uy * Math.sin(angle);
        double dz = rz * Math.cos(angle) + uz * Math.sin(angle);
        // The vertex sits at its true fraction but samples the screen where the looks fraction
        // projects. That difference is the visible bend.
        double at = out * lens;
        double from = looks * lens;
        project(toScreen, cx + dx * from, cy + dy * from, cz + dz * from);
        lensVertex(consumer, (float) (cx + dx * at), (float) (cy + dy * at), (float) (cz + dz * at),
                CLIP.x, CLIP.y, feather(out));
    }

    /** Projects a camera-relative point to screen UV in {@code 0..1}, left in {@link #CLIP}. */
    private static void project(Matrix4f toScreen, double x, double y, double z) {
        CLIP.set((float) x, (float) y, (float) z, 1);
        toScreen.transform(CLIP);
        float w = CLIP.w;
        // Perspective divide, then NDC -1..1 to UV 0..1. For example, NDC x 0 becomes 0.5.
        CLIP.set((CLIP.x / w + 1) * 0.5f, (CLIP.y / w + 1) * 0.5f, 0, 1);
    }

    /** Opaque to {@link #FEATHER} of the lens radius, fading smoothly to nothing at the rim. */
    private static float feather(float out) {
        if (out <= FEATHER) {
            return 1;
        }
        // Smoothstep over the outer band. For example, out 0.91 gives t 0.5 and alpha 0.5.
        float t = Math.min(1, (out - FEATHER) / (1 - FEATHER));
        return 1 - t * t * (3 - 2 * t);
    }

    private static void lensVertex(VertexConsumer consumer, float x, float y, float z, float u, float v, float alpha) {
        consumer.addVertex(x, y, z).setUv(u, v).setColor(1, 1, 1, alpha);
    }

    // Shader packs are detected through the Iris API, looked up by reflection so the mod
    // runs without Iris present.

    /**
     * Whether Iris is rendering its shadow pass right now.
     */
    static boolean shadowPass() {
        // Iris is only asked when a pack is reported in use and the method was found.
        if (!shaderPackInUse() || irisShadowPass == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(irisShadowPass.invoke(iris));
        } catch (ReflectiveOperationException | RuntimeException unanswered) {
            return false;
        }
    }

    /**
     * Whether a shader pack is in use. The Iris API is looked up once; the question itself
     * is asked on every call.
     */
    static boolean shaderPackInUse() {
        // The lookup runs once. If it fails, all three stay null, no pack is ever reported, and
        // the lookup is not retried.
        if (!irisChecked) {
            irisChecked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                iris = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
                irisShadowPass = api.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError absent) {
                iris = null;
                irisInUse = null;
                irisShadowPass = null;
            }
        }
        if (irisInUse == null) {
            return false;
        }
        try {
            // Any answer other than Boolean.FALSE, null included, counts as a pack in use.
            return !Boolean.FALSE.equals(irisInUse.invoke(iris));
        } catch (ReflectiveOperationException | RuntimeException unanswered) {
            // Iris is there but could not answer: assume a pack is in use.
            return true;
        }
    }
}
