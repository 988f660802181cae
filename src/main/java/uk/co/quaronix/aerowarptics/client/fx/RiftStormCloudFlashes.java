package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

import uk.co.quaronix.aerowarptics.AWConfig;

/**
 * Storm cloud flashes: a storm sky flickers from just above the cloud layer, lighting the
 * clouds from inside.
 *
 * <p>No lightning bolt is ever spawned; cloud flashes are visuals only.</p>
 *
 * <p>The flash sources sit at {@code level.effects().getCloudHeight()}; where that is NaN no
 * flash is spawned.</p>
 */
@OnlyIn(Dist.CLIENT)
final class RiftStormCloudFlashes {
    // Ticks between flashes at a full storm; irregular by construction.
    private static final int LEAST_GAP = 20;
    private static final int MOST_GAP = 80;

    private static final int LEAST_LIFE = 8;
    private static final int MOST_LIFE = 14;

    // The share of a flash's brightness that goes into the ceiling glow.
    private static final float DECK_SHARE = 0.35f;
    // Peak opacity of a flash's lit face.
    private static final float PEAK_ALPHA = 0.5f;

    private static final int SEGMENTS = 16;
    // Pale cool lilac.
    private static final int COLOUR = 0x9A7BFF;

    private static final List<Flash> FLASHES = new ArrayList<>();
    /**
     * The first flash comes no sooner than LEAST_GAP ticks after clear().
     */
    private static int countdown = LEAST_GAP;
    private static float glow;
    private static float lastGlow;

    private RiftStormCloudFlashes() {
    }

    static void clear() {
        FLASHES.clear();
        countdown = LEAST_GAP;
        glow = 0f;
        lastGlow = 0f;
    }

    /** The ceiling brightness right now, interpolated between the last two ticks. */
    static float glow(float partialTick) {
        return Mth.lerp(partialTick, lastGlow, glow);
    }

    static void tick(Minecraft minecraft, ClientLevel level, RandomSource random, float weatherStrength) {
        // Flashes age before brightness is read and go on the tick age reaches life, so the glow
        // never samples age/life at or past 1.
        FLASHES.removeIf(flash -> ++flash.age >= flash.life);
        // Saved before glow is replaced so that glow(partialTick) eases from the previous tick's
        // value to this one's.
        lastGlow = glow;
        float lit = 0f;
        for (Flash flash : FLASHES) {
            // The ceiling follows the brightest live flash, not the sum, so overlapping flashes
            // never brighten past a single one.
            lit = Math.max(lit, flash.brightness(0f));
        }
        // This still runs when weatherStrength is 0, so the glow drops to 0 on the very next tick.
        glow = lit * DECK_SHARE * weatherStrength;
        // The short-circuit leaves countdown untouched while there is no weather, so the wait
        // resumes where it stopped.
        if (weatherStrength <= 0f || --countdown > 0) {
            return;
        }
        // Stronger weather shortens the gap.
        int gap = LEAST_GAP + random.nextInt(MOST_GAP - LEAST_GAP + 1);
        // Weak weather stretches the wait at most fivefold. A gap of 50 at strength 0.5 gives 100
        // ticks; at 0.1 it gives 250, as at 0.2.
        countdown = Math.round(gap / Math.max(0.2f, weatherStrength));
        // countdown is already reset, so a flash suppressed below still uses up its turn rather
        // than retrying every tick.
        float ceiling = level.effects().getCloudHeight();
        // No flash when disabled, when clouds are off, or without a cloud height.
        if (!AWConfig.RIFT_LIGHTNING.get()
                || minecraft.options.hideLightningFlash().get()
                || minecraft.options.getCloudsType() == CloudStatus.OFF
                || Float.isNaN(ceiling)) {
            return;
        }
        Vec3 eye = minecraft.gameRenderer.getMainCamera().getPosition();
        // Somewhere around the camera, within the local cloud field.
        double reach = Mth.clamp(
                minecraft.gameRenderer.getRenderDistance() * (0.25 + random.nextDouble() * 0.5), 48.0, 256.0);
        double bearing = random.nextDouble() * Math.PI * 2.0;
        Flash flash = new Flash();
        flash.x = eye.x + Math.cos(bearing) * reach;
        flash.y = ceiling + 2.0; // just above the cloud layer
        flash.z = eye.z + Math.sin(bearing) * reach;
        flash.size = 16f + random.nextFloat() * 24f;
        // Flash lives last 8-14 ticks with 2 or 3 pulses.
        flash.life = LEAST_LIFE + random.nextInt(MOST_LIFE - LEAST_LIFE + 1);
        flash.pulses = 2 + random.nextInt(2);
        FLASHES.add(flash);
    }

    /** Draws the live flashes as camera-facing discs. */
    static void render(RenderLevelStageEvent event, float partialTick, float weatherStrength) {
        // With nothing live, neither the buffer is fetched nor the batch flushed.
        if (FLASHES.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 eye = event.getCamera().getPosition();
        float draw = minecraft.gameRenderer.getRenderDistance();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer buffer = buffers.getBuffer(AWRenderTypes.RIFT_AURORA);
        // Scratch orientation — once per batch, not once per vertex.
        Vector3f toward = new Vector3f();
        Vector3f along = new Vector3f();
        Vector3f across = new Vector3f();
        for (Flash flash : FLASHES) {
            float vx = (float) (flash.x - eye.x);
            float vy = (float) (flash.y - eye.y);
            float vz = (float) (flash.z - eye.z);
            float distance = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Fades out toward the render distance.
            float near = RiftStormShapes.clamp01(1f - distance / Math.max(1f, draw * 1.1f));
            float alpha = flash.brightness(partialTick) * weatherStrength * near * PEAK_ALPHA;
            // Also skips flashes within a block of the eye, where normalising by the distance
            // would be unstable.
            if (alpha <= 0.002f || distance < 1f) {
                continue;
            }
            toward.set(vx, vy, vz).div(distance);
            // Crossing with straight up gives a horizontal side axis. It degenerates when the
            // flash is directly above or below, hence the fallback.
            along.set(toward).cross(0f, 1f, 0f);
            if (along.lengthSquared() < 1e-6f) {
                along.set(1f, 0f, 0f);
            }
            along.normalize(flash.size);
            // The second axis is at right angles to both the view line and the first, at 0.55 of
            // the size, so each disc draws as a flattened ellipse.
            across.set(along).cross(toward).normalize(flash.size * 0.55f);
            // A fan around the centre: lit at the core, gone at the rim.
            int core = SkyFrame.argb(COLOUR, alpha);
            int rim = SkyFrame.argb(COLOUR, 0f);
            for (int segment = 0; segment < SEGMENTS; segment++) {
                float a0 = segment * (float) (Math.PI * 2.0) / SEGMENTS;
                float a1 = (segment + 1) * (float) (Math.PI * 2.0) / SEGMENTS;
                // Each segment is four vertices with the centre repeated, so the four-vertex
                // primitive collapses to a triangle.
                vertex(buffer, vx, vy, vz, core);
                vertex(buffer, vx, vy, vz, core);
                // Rim points go a1 then a0, keeping every segment wound the same way.
                vertex(buffer, vx + along.x * Mth.cos(a1) + across.x * Mth.sin(a1),
                        vy + along.y * Mth.cos(a1) + across.y * Mth.sin(a1),
                        vz + along.z * Mth.cos(a1) + across.z * Mth.sin(a1), rim);
                vertex(buffer, vx + along.x * Mth.cos(a0) + across.x * Mth.sin(a0),
                        vy + along.y * Mth.cos(a0) + across.y * Mth.sin(a0),
                        vz + along.z * Mth.cos(a0) + across.z * Mth.sin(a0), rim);
            }
        }
        // Flushes the flashes as their own batch.
        buffers.endBatch(AWRenderTypes.RIFT_AURORA);
    }

    private static void vertex(VertexConsumer buffer, float x, float y, float z, int argb) {
        buffer.addVertex(x, y, z).setColor(argb);
    }

    /** One flash of light above the clouds. */
    private static final class Flash {
        private double x;
        private double y;
        private double z;
        private float size;
        private int pulses;
        private int life;
        private float age;

        float brightness(float partialTick) {
            // (age + partialTick) / life runs 0 to 1 over the flash, which is the range
            // sheetFlicker expects.
            return RiftStormShapes.sheetFlicker((age + partialTick) / life, pulses);
        }
    }
}
