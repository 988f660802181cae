package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/**
 * The rift storm as the client sees it: a weather strength that eases toward what the server
 * last said, driving the sky layers (vortex, tears, shooting streaks, cloud flashes), a sky shade
 * and violet rain that stops under ship hulls. Other effects lend the sky a darkening of their own
 * each tick; the darkest wins.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class RiftStormSky {
    /** The storm gathers over ten seconds and clears over fifteen. */
    private static final float GATHER = 1.0F / 200.0F;
    private static final float CLEAR = 1.0F / 300.0F;
    /** The sky shade's alpha at the height of a storm. */
    private static final float STORM_SHADE = 0.45F;
    private static final int SHADE_COLOUR = 0x120820;
    /** Columns of rain drawn out from the camera, and how far above it the rain starts. */
    private static final int RAIN_RADIUS = 10;
    private static final int RAIN_ABOVE = 10;
    private static final float RAIN_ALPHA = 0.7F;

    private static float weather;
    private static float lastWeather;
    /** The darkening lent over the last tick, and what is being lent over this one. */
    private static float lent;
    private static float lending;

    private RiftStormSky() {
    }

    /** Darkens the sky this tick by {@code darkness} (0 to 1), if nothing darkens it more. */
    public static void lend(float darkness) {
        lending = Math.max(lending, Mth.clamp(darkness, 0.0F, 1.0F));
    }

    /** The storm's strength on the client, 0 clear to 1 raging, between the last two ticks. */
    public static float weather(float partialTick) {
        return Mth.lerp(partialTick, lastWeather, weather);
    }

    public static void clear() {
        weather = lastWeather = lent = lending = 0.0F;
        RiftStormTears.clear();
        RiftStormStreaks.clear();
        RiftStormCloudFlashes.clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        lent = lending;
        lending = 0.0F;
        lastWeather = weather;
        if (level == null) {
            // Out of the world: nothing carries over into the next one joined.
            clear();
            return;
        }
        weather = AWClientHooks.riftStorm() ? Math.min(1.0F, weather + GATHER) : Math.max(0.0F, weather - CLEAR);
        if (weather <= 0.0F && lastWeather <= 0.0F) return;
        RiftRainTexture.ensureRegistered();
        RiftStormTears.tick(level.random, weather);
        RiftStormStreaks.tick(level.random, weather);
        RiftStormCloudFlashes.tick(minecraft, level, level.random, weather);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float storm = weather(partialTick);
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            float darkness = Math.max(lent, storm * STORM_SHADE);
            if (darkness <= 0.001F && storm <= 0.001F) return;
            SkyFrame.turned(event, () -> {
                shade(darkness);
                if (storm <= 0.001F) return;
                RiftStormVortex.render(event, partialTick, storm);
                RiftStormTears.render(event, partialTick, storm);
                RiftStormStreaks.render(event, partialTick, storm);
                RiftStormCloudFlashes.render(event, partialTick, storm);
            });
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_WEATHER && storm > 0.001F) {
            rain(event, partialTick, storm);
        }
    }

    /** A dark dome over the whole sky, as dark as the storm or the darkest lender asks. */
    private static void shade(float darkness) {
        if (darkness <= 0.001F) return;
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer shade = buffers.getBuffer(AWRenderTypes.RIFT_SKY_SHADE);
        Matrix4f view = new Matrix4f();
        float radius = SkyFrame.radius(0.9F);
        int colour = SkyFrame.argb(SHADE_COLOUR, darkness);
        float[] a = new float[3];
        float[] b = new float[3];
        float[] c = new float[3];
        float[] d = new float[3];
        int bands = 8;
        int sectors = 32;
        for (int band = 0; band < bands; band++) {
            // From a little below the horizon to the zenith.
            float e0 = -0.3F + (Mth.HALF_PI + 0.3F) * band / bands;
            float e1 = -0.3F + (Mth.HALF_PI + 0.3F) * (band + 1) / bands;
            for (int sector = 0; sector < sectors; sector++) {
                float b0 = Mth.TWO_PI * sector / sectors;
                float b1 = Mth.TWO_PI * (sector + 1) / sectors;
                SkyFrame.point(a, b0, e0, radius);
                SkyFrame.point(b, b1, e0, radius);
                SkyFrame.point(c, b1, e1, radius);
                SkyFrame.point(d, b0, e1, radius);
                shade.addVertex(view, a[0], a[1], a[2]).setColor(colour);
                shade.addVertex(view, b[0], b[1], b[2]).setColor(colour);
                shade.addVertex(view, c[0], c[1], c[2]).setColor(colour);
                shade.addVertex(view, d[0], d[1], d[2]).setColor(colour);
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_SKY_SHADE);
    }

    /**
     * Violet rain: one crossed pair of streak sheets per open column round the camera, falling from
     * above the camera to the ground, or to the underside of a ship's hull over the column.
     */
    private static void rain(RenderLevelStageEvent event, float partialTick, float storm) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || SkyFrame.hidden(event)) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        int cx = Mth.floor(eye.x);
        int cz = Mth.floor(eye.z);
        RainCovers covers = RainCovers.drawn(level, cx, cz, RAIN_RADIUS);
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        RenderType type = RenderType.entityTranslucent(RiftRainTexture.LOCATION);
        VertexConsumer rain = buffers.getBuffer(type);
        // The columns are placed camera-relative, so only the view's rotation is wanted.
        Matrix4f pose = new Matrix4f(event.getModelViewMatrix()).setTranslation(0, 0, 0);
        float time = event.getRenderTick() + partialTick;
        int alpha = (int) (RAIN_ALPHA * storm * 255.0F);
        double top = eye.y + RAIN_ABOVE;
        for (int x = cx - RAIN_RADIUS; x <= cx + RAIN_RADIUS; x++) {
            for (int z = cz - RAIN_RADIUS; z <= cz + RAIN_RADIUS; z++) {
                int dx = x - cx;
                int dz = z - cz;
                if (dx * dx + dz * dz > RAIN_RADIUS * RAIN_RADIUS) continue;
                double ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // A hull over the column is a roof: the rain stops on top of it.
                double bottom = Math.max(ground, covers.over(x, z));
                if (bottom >= top) continue;
                // Each column falls at its own offset, so the sheets do not move in step.
                float scroll = (time * 0.06F + ((x * 3121 + z * 45238971) & 0xFF) / 256.0F) % 1.0F;
                float v0 = (float) (-top * 0.25) + scroll;
                float v1 = (float) (-bottom * 0.25) + scroll;
                float y0 = (float) (top - eye.y);
                float y1 = (float) (bottom - eye.y);
                float mx = (float) (x + 0.5 - eye.x);
                float mz = (float) (z + 0.5 - eye.z);
                sheet(rain, pose, mx - 0.5F, mz, mx + 0.5F, mz, y0, y1, v0, v1, alpha);
                sheet(rain, pose, mx, mz - 0.5F, mx, mz + 0.5F, y0, y1, v0, v1, alpha);
            }
        }
        buffers.endBatch(type);
    }

    private static void sheet(VertexConsumer out, Matrix4f pose, float x0, float z0, float x1, float z1,
                              float top, float bottom, float v0, float v1, int alpha) {
        vertex(out, pose, x0, top, z0, 0.0F, v0, alpha);
        vertex(out, pose, x1, top, z1, 1.0F, v0, alpha);
        vertex(out, pose, x1, bottom, z1, 1.0F, v1, alpha);
        vertex(out, pose, x0, bottom, z0, 0.0F, v1, alpha);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, float z, float u, float v, int alpha) {
        out.addVertex(pose, x, y, z).setColor(255, 255, 255, alpha).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT).setNormal(0.0F, 1.0F, 0.0F);
    }
}
