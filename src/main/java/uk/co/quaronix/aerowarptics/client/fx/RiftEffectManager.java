package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;

/**
 * The rifts held open in the world by the cradle, the plotter and the like, each under a key of
 * its owner's choosing.
 *
 * <p>An owner renews its {@link #hold} every tick while the rift should stand; a rift opens over
 * its open ticks, stays while held, and closes once {@link #seal sealed} (or once its owner stops
 * holding it). {@link #release} drops it at once.</p>
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class RiftEffectManager {
    /** Ticks a sealed rift takes to close. */
    static final int CLOSE_TICKS = 20;
    /** A rift not held for this many ticks seals itself. */
    static final int UNHELD_GRACE = 3;
    /** Segments round a rift's rim. */
    private static final int SEGMENTS = 24;

    private static final Map<Long, ActiveRift> RIFTS = new LinkedHashMap<>();

    private RiftEffectManager() {
    }

    /**
     * Opens the rift under {@code key}, or renews it. {@code transit} marks a rift things pass
     * through once it is open, which gives the lens its emergence pulse.
     */
    public static void hold(long key, Vec3 centre, Vec3 normal, double radiusU, double radiusV, int colour,
                            int accent, RiftModulatorTheme theme, int openTicks, boolean transit) {
        ActiveRift rift = RIFTS.get(key);
        // A sealing rift held again opens afresh.
        if (rift == null || rift.sealed) {
            rift = new ActiveRift(Math.max(1, openTicks), transit);
            RIFTS.put(key, rift);
        }
        rift.centre = centre;
        rift.normal = normal;
        rift.radius = radiusU;
        rift.radiusV = radiusV;
        rift.colour = colour & 0xFFFFFF;
        rift.accent = accent & 0xFFFFFF;
        rift.surface = surface(theme);
        rift.unheld = 0;
    }

    /** Turns the rift under {@code key} to face along {@code normal}. */
    public static void aim(long key, Vec3 normal) {
        ActiveRift rift = RIFTS.get(key);
        if (rift != null) rift.normal = normal;
    }

    /** Starts closing the rift under {@code key}. */
    public static void seal(long key) {
        ActiveRift rift = RIFTS.get(key);
        if (rift != null) rift.seal();
    }

    /** Drops the rift under {@code key} at once, without a close. */
    public static void release(long key) {
        RIFTS.remove(key);
    }

    /** Drops every rift, as when the level changes. */
    public static void clear() {
        RIFTS.clear();
    }

    private static ThemeLook.Surface surface(RiftModulatorTheme theme) {
        return switch (theme) {
            case INK -> ThemeLook.Surface.BLOTCHES;
            case SKETCH -> ThemeLook.Surface.SKETCH;
            case null, default -> ThemeLook.Surface.NEBULA;
        };
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }
        if (minecraft.isPaused()) return;
        Iterator<ActiveRift> it = RIFTS.values().iterator();
        while (it.hasNext()) {
            ActiveRift rift = it.next();
            rift.lastAge = rift.age;
            rift.age++;
            if (!rift.sealed) {
                // While held, the hold stretches to now; an owner gone quiet lets it close.
                rift.holdTicks = Math.max(0, (int) rift.age - rift.openTicks);
                if (++rift.unheld > UNHELD_GRACE) rift.seal();
            } else if (rift.age >= rift.openTicks + rift.holdTicks + CLOSE_TICKS) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || RIFTS.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        List<ActiveRift> rifts = new ArrayList<>(RIFTS.values());
        VertexConsumer consumer = buffers.getBuffer(AWRenderTypes.RIFT_MEMBRANE);
        for (ActiveRift rift : rifts) {
            membrane(consumer, matrix, eye, rift, rift.openness(partial));
        }
        buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
        GravityLens.draw(rifts, buffers, event.getCamera(), partial);
    }

    /** The rift's face: a fan of triangles, colour at the centre and accent at the rim. */
    private static void membrane(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, ActiveRift rift, float open) {
        if (open <= 0 || rift.centre == null) return;
        Vec3 normal = rift.normal.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : rift.normal.normalize();
        // Two axes across the face; a face looking straight up or down takes x as its first.
        Vec3 side = Math.abs(normal.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(normal).normalize();
        Vec3 up = normal.cross(side);
        Vec3 c = rift.centre.subtract(eye);
        int alpha = (int) (220 * open);
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2 * i / SEGMENTS;
            double a1 = Math.PI * 2 * (i + 1) / SEGMENTS;
            Vec3 p0 = c.add(side.scale(Math.cos(a0) * rift.radius * open)).add(up.scale(Math.sin(a0) * rift.radiusV * open));
            Vec3 p1 = c.add(side.scale(Math.cos(a1) * rift.radius * open)).add(up.scale(Math.sin(a1) * rift.radiusV * open));
            vertex(consumer, matrix, c, rift.colour, alpha);
            vertex(consumer, matrix, p0, rift.accent, alpha);
            vertex(consumer, matrix, p1, rift.accent, alpha);
            vertex(consumer, matrix, c, rift.colour, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 at, int rgb, int alpha) {
        consumer.addVertex(matrix, (float) at.x, (float) at.y, (float) at.z)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
    }

    /** One rift standing in the world, as the renderers and the lens read it. */
    public static final class ActiveRift {
        Vec3 centre;
        Vec3 normal = new Vec3(0, 0, 1);
        double radius;
        double radiusV;
        int colour;
        int accent;
        ThemeLook.Surface surface = ThemeLook.Surface.NEBULA;
        /** Ticks since the rift began to open, and the tick before. */
        float age;
        float lastAge;
        /** Ticks the rift takes to open fully. */
        final int openTicks;
        /** Ticks it stood fully open before it began to close. */
        int holdTicks;
        /** When things begin to pass through, in ticks; negative when nothing does. */
        final float transitFrom;
        boolean sealed;
        int unheld;

        ActiveRift(int openTicks, boolean transit) {
            this.openTicks = openTicks;
            this.transitFrom = transit ? openTicks : -1F;
        }

        void seal() {
            if (sealed) return;
            sealed = true;
            holdTicks = Math.max(0, (int) age - openTicks);
        }

        /** How far open the rift is, 0..1: rising over the open ticks, falling over the close. */
        float openness(float partial) {
            float time = lastAge + (age - lastAge) * partial;
            float opening = Math.min(1F, time / openTicks);
            if (!sealed) return opening;
            float closing = (time - openTicks - holdTicks) / CLOSE_TICKS;
            return Math.max(0F, Math.min(opening, 1F - closing));
        }
    }
}
