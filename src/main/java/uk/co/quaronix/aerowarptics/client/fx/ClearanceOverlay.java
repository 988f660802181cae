/*
 * While the rift navigation screen is open, outlines the ship holding that screen's drive: the
 * ship's bounding box grown on every side by the configured arrival clearance. The twelve edges
 * are drawn once per stroke layer, each layer with its own width and opacity, and all four are
 * stacked into a single outline. Nothing is kept between frames; the box is rebuilt from the ship
 * each time.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.screen.RiftNavigationScreen;

/**
 * While the rift navigation is open, the room the ship needs where it lands: its hull's box grown
 * by the arrival clearance, outlined round the ship as it stands.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class ClearanceOverlay {
    /**
     * Outline colour, as plain RGB; opacity is added for each layer.
     */
    private static final int HULL = 0x38E0C8;
    /**
     * Near-black colour of the wide shade stroke under the outline.
     */
    private static final int DARK = 0x0A0812;

    private ClearanceOverlay() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The deferral check runs before the stage check, so a held stage is handed back here and
        // drawn after the frame is in.
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // The pattern also binds the screen, whose drive position picks the ship.
        if (mc.level == null || !(mc.screen instanceof RiftNavigationScreen navigation)) return;
        // No sub-level contains the drive, so there is no ship to outline.
        SubLevel ship = Sable.HELPER.getContaining(mc.level, navigation.drivePos());
        if (ship == null) return;
        BoundingBox3d room = new BoundingBox3d(ship.boundingBox()).expand(AWConfig.ARRIVAL_CLEARANCE.get());

        Matrix4f pose = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        // Each layer opens its own pen and is closed before the next opens; a layer the switch
        // does not list opens and closes with nothing drawn.
        for (LightStrokes.Layer layer : LightStrokes.Layer.values()) {
            LightStrokes.Pen pen = LightStrokes.open(buffers, layer, pose, eye);
            switch (layer) {
                case THROUGH -> box(pen, room, 1.5, LightStrokes.argb(HULL, 0.25));
                case SHADE -> box(pen, room, 4.5, LightStrokes.argb(DARK, 0.5));
                case BODY -> box(pen, room, 2.0, LightStrokes.argb(HULL, 0.9));
                case GLOW -> box(pen, room, 4.0, LightStrokes.argb(HULL, 0.2));
            }
            LightStrokes.close(buffers, pen);
        }
    }

    /** The twelve edges of the box. */
    private static void box(LightStrokes.Pen pen, BoundingBox3d b, double px, int argb) {
        // The floor corners go round the box in order, so consecutive entries share an edge.
        Vec3[] floor = {new Vec3(b.minX(), b.minY(), b.minZ()), new Vec3(b.maxX(), b.minY(), b.minZ()),
                new Vec3(b.maxX(), b.minY(), b.maxZ()), new Vec3(b.minX(), b.minY(), b.maxZ())};
        // Each pass draws three edges from corner i: the floor edge, the same edge lifted to the
        // ceiling, and the upright at corner i; the modulo closes the ring (i = 3 joins corner 3
        // to corner 0), giving 4 × 3 = 12 edges.
        for (int i = 0; i < 4; i++) {
            Vec3 a = floor[i];
            Vec3 c = floor[(i + 1) % 4];
            LightStrokes.stroke(pen, a, c, px, argb);
            LightStrokes.stroke(pen, a.with(Direction.Axis.Y, b.maxY()),
                    c.with(Direction.Axis.Y, b.maxY()), px, argb);
            LightStrokes.stroke(pen, a, a.with(Direction.Axis.Y, b.maxY()), px, argb);
        }
    }
}
