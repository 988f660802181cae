package uk.co.quaronix.aerowarptics.client.fx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.berth.BerthBox;
import uk.co.quaronix.aerowarptics.client.screen.BerthScreen;

/**
 * The guides drawn in the world while the berth screen is open.
 *
 * <p>Two outlines, drawn as lines over the world:
 * <ul>
 *   <li>the <b>slip</b> from the screen's draft, with an arrow along it;</li>
 *   <li>the <b>lane</b> leading to it, with chevrons down its length.</li>
 * </ul>
 * The slip is drawn in a dimmer colour while the draft is not enabled.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class BerthGuides {

    private static final int SLIP = 0x38E0C8;
    private static final int LANE = 0xF0A83C;
    private static final int OFF  = 0x8E86A0;
    /** The shadow drawn under the lines so they stay readable against bright backgrounds. */
    private static final int DARK = 0x0A0812;

    private BerthGuides() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // When AfterShaders.defer reports true for this event, nothing is drawn here on this pass.
        if (AfterShaders.defer(event)) return;
        // Only one stage draws, so the guides are drawn once per frame rather than once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // Guides show only while a level is loaded and a BerthScreen is the open screen.
        if (mc.level == null || !(mc.screen instanceof BerthScreen panel)) return;

        BerthBox slip = panel.draftBox();
        // The lane is rebuilt from the slip every frame, so it follows edits to the draft at once.
        BerthBox lane = slip.lane(24.0, panel.draftSternFirst());
        boolean ok = panel.draftEnabled();
        // Only the slip dims when the draft is off; the lane keeps its own colour either way.
        int kept = ok ? SLIP : OFF;

        Matrix4f pose = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buf = AfterShaders.buffers();
        // Each layer is opened and closed in turn, in the enum's order; every open must be matched
        // by its close.
        for (LightStrokes.Layer layer : LightStrokes.Layer.values()) {
            LightStrokes.Pen pen = LightStrokes.open(buf, layer, pose, eye);
            switch (layer) {
                case THROUGH -> {
                    box(pen, slip, 2.0, LightStrokes.argb(kept, 0.30));
                    box(pen, lane, 1.5, LightStrokes.argb(LANE, 0.18));
                }
                case SHADE -> {
                    // The shadow is wider than the body strokes (5.0 against 2.5, 6.0 against
                    // 3.5), so a dark rim shows on both sides of each line.
                    box(pen, slip, 5.0, LightStrokes.argb(DARK, 0.55));
                    arrow(pen, slip, 6.0, LightStrokes.argb(DARK, 0.55));
                }
                case BODY -> {
                    box(pen, slip, 2.5, LightStrokes.argb(kept, 0.95));
                    box(pen, lane, 1.5, LightStrokes.argb(LANE, 0.60));
                    arrow(pen, slip, 3.5, LightStrokes.argb(kept, 0.95));
                    chevrons(pen, lane, slip, panel.draftSternFirst(), LightStrokes.argb(LANE, 0.75));
                }
                case GLOW -> box(pen, slip, 4.0, LightStrokes.argb(kept, 0.25));
                // Layers not listed here still get opened and closed, but draw nothing.
                default -> {}
            }
            LightStrokes.close(buf, pen);
        }
    }

    /** A point in the box's frame, taken out into the world. */
    private static Vec3 at(BerthBox s, double across, double up, double along) {
        Vector3d p = s.world(across, up, along);
        return new Vec3(p.x, p.y, p.z);
    }

    /** The box's floor and roof outlines, joined at the four corners. */
    private static void box(LightStrokes.Pen pen, BerthBox s, double px, int argb) {
        // Only length is checked; a box of zero or negative length draws nothing.
        if (s.length() <= 0) return;
        double hw = s.width() * 0.5, hl = s.length() * 0.5, h = s.height();
        Vec3[] floor = {
                at(s, -hw, 0, -hl), at(s, hw, 0, -hl), at(s, hw, 0, hl), at(s, -hw, 0, hl) };
        Vec3[] roof = {
                at(s, -hw, h, -hl), at(s, hw, h, -hl), at(s, hw, h, hl), at(s, -hw, h, hl) };
        // j wraps 3 back to 0, closing each ring: 4 floor edges, 4 roof edges and 4 corner posts,
        // 12 strokes in all.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            LightStrokes.stroke(pen, floor[i], floor[j], px, argb);
            LightStrokes.stroke(pen, roof[i], roof[j], px, argb);
            LightStrokes.stroke(pen, floor[i], roof[i], px, argb);
        }
    }

    /** An arrow down the middle of the box, just above its floor, pointing to its far end. */
    private static void arrow(LightStrokes.Pen pen, BerthBox s, double px, int argb) {
        // Length 20 and width 6 give reach 7 and barb min(1.8, 3.5) = 1.8. Capping the barb at
        // half the reach keeps it inside the shaft on short boxes.
        double reach = s.length() * 0.35, barb = Math.min(s.width() * 0.30, reach * 0.5);
        double lift = 0.15;
        Vec3 tail = at(s, 0, lift, -reach);
        Vec3 tip = at(s, 0, lift, reach);
        LightStrokes.stroke(pen, tail, tip, px, argb);
        LightStrokes.stroke(pen, tip, at(s, -barb, lift, reach - barb), px, argb);
        LightStrokes.stroke(pen, tip, at(s, barb, lift, reach - barb), px, argb);
    }

    /** Chevron marks spaced down the lane, about one every six blocks. */
    private static void chevrons(LightStrokes.Pen pen, BerthBox lane, BerthBox slip,
                                 boolean sternFirst, int argb) {
        if (lane.length() <= 0) return;
        double to = sternFirst ? -1.0 : 1.0;   // which way the chevrons point along the lane
        // A quarter of the lane's width, never more than 2.5 blocks, so chevrons stay compact on
        // wide lanes.
        double span = Math.min(lane.width() * 0.25, 2.5);
        // Marks sit at the centres of equal slices. Length 24 gives 4 marks at -9, -3, 3 and 9.
        // Any lane shorter than 12 gets a single mark in the middle.
        int marks = Math.max(1, (int) (lane.length() / 6.0));
        for (int i = 0; i < marks; i++) {
            double z = -lane.length() * 0.5 + (i + 0.5) * lane.length() / marks;
            // a is the chevron's point; b and c trail half a span behind it, opposite the pointing
            // direction.
            Vec3 a = at(lane, 0, 0.15, z + to * span * 0.5);
            Vec3 b = at(lane, -span, 0.15, z - to * span * 0.5);
            Vec3 c = at(lane, span, 0.15, z - to * span * 0.5);
            LightStrokes.stroke(pen, a, b, 2.0, argb);
            LightStrokes.stroke(pen, a, c, 2.0, argb);
        }
    }
}
