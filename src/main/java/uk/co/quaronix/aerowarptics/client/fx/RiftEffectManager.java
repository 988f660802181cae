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
import org.joml.Vector3f;

import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;

/**
 * The rifts held open in the world by the cradle, the plotter and the like, each under a key of
 * its owner's choosing.
 *
 * <p>An owner renews its {@link #hold} every tick while the rift should stand; a rift opens over
 * its open ticks, stays while held, and closes once {@link #seal sealed} (or once its owner stops
 * holding it). {@link #release} drops it at once.</p>
 *
 * <p>Each rift is drawn in its theme's look ({@link ThemeLook.Surface}): the standard theme keeps
 * the plain face with the {@link Nebula} wisp and its lightning round it, the ink theme grows
 * {@link Blotches} over the face, and the sketch theme has a pencil draw the {@link SketchPlan} on
 * paper, then scribble it out, crumple the sheet and toss it.</p>
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class RiftEffectManager {
    /** Ticks a sealed rift takes to close. */
    static final int CLOSE_TICKS = 20;
    /** A rift not held for this many ticks seals itself. */
    static final int UNHELD_GRACE = 3;
    /** Segments round a rift's rim. */
    private static final int SEGMENTS = 24;
    /** Cells along each side of the grid the nebula wisp is sampled over. */
    private static final int WISP_GRID = 12;
    /** Blotches grown over an ink face. */
    private static final int BLOTCH_COUNT = 7;
    /** The sketch's sheet reaches this far from its centre, in sketch units. */
    private static final float PAGE = 1.25F;
    /** Cells along each side of the sheet, so a crumple can crease it. */
    private static final int PAGE_GRID = 4;
    /** The pencil's length, in sketch units. */
    private static final float PENCIL_LENGTH = 1F;
    /** How far ink stands off the paper, in sketch units. */
    private static final float INK_LIFT = 0.004F;
    private static final int PAPER = 0xF4F0E6;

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
            rift = new ActiveRift(Math.max(1, openTicks), transit, (int) (key ^ key >>> 32));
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
            if (rift.centre == null) continue;
            switch (rift.surface) {
                case BLOTCHES -> blotches(consumer, matrix, eye, rift, partial);
                case SKETCH -> sketch(consumer, matrix, eye, rift, partial);
                case NEBULA -> membrane(consumer, matrix, eye, rift, rift.openness(partial));
            }
        }
        buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
        LightStrokes.Pen glow = LightStrokes.open(buffers, LightStrokes.Layer.GLOW, matrix, eye);
        for (ActiveRift rift : rifts) {
            if (rift.centre != null && rift.surface == ThemeLook.Surface.NEBULA) nebula(glow, rift, partial);
        }
        LightStrokes.close(buffers, glow);
        GravityLens.draw(rifts, buffers, event.getCamera(), partial);
    }

    /** The plain face: a fan of triangles, colour at the centre and accent at the rim. */
    private static void membrane(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, ActiveRift rift, float open) {
        if (open <= 0) return;
        fan(consumer, matrix, eye, rift, 0, 0, 0, open, null, 0, rift.colour, rift.accent, (int) (220 * open));
    }

    /**
     * A fan round ({@code u}, {@code v}) of the face, {@code w} off it, reaching {@code size} face
     * radii, or the blotch's wobbling rim when one is given.
     */
    private static void fan(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, ActiveRift rift, float u, float v,
                            float w, float size, Blotches.Blotch blotch, float seconds, int inner, int rim, int alpha) {
        PlotGeometry.Frame face = face(rift);
        Vec3 c = at(face, rift, u, v, w);
        Vec3 last = null;
        for (int i = 0; i <= SEGMENTS; i++) {
            double a = Math.PI * 2 * i / SEGMENTS;
            float r = blotch == null ? size : size * Blotches.edge(blotch, a, seconds);
            Vec3 p = at(face, rift, u + (float) Math.cos(a) * r, v + (float) Math.sin(a) * r, w);
            if (last != null) {
                vertex(consumer, matrix, eye, c, inner, alpha);
                vertex(consumer, matrix, eye, last, rim, alpha);
                vertex(consumer, matrix, eye, p, rim, alpha);
                vertex(consumer, matrix, eye, c, inner, alpha);
            }
            last = p;
        }
    }

    /** The face's frame; a face looking straight up or down takes x as its first axis across. */
    private static PlotGeometry.Frame face(ActiveRift rift) {
        Vec3 normal = rift.normal.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : rift.normal.normalize();
        Vec3 side = Math.abs(normal.y) > 0.99 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(normal).normalize();
        return new PlotGeometry.Frame(rift.centre, normal, normal.cross(side), side);
    }

    /** A point of the face in face radii: across, up, and out of it toward where it looks. */
    private static Vec3 at(PlotGeometry.Frame face, ActiveRift rift, double u, double v, double w) {
        return face.world(u * rift.radius, v * rift.radiusV, w * rift.radius);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 at, int rgb, int alpha) {
        consumer.addVertex(matrix, (float) (at.x - eye.x), (float) (at.y - eye.y), (float) (at.z - eye.z))
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, alpha);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb) {
        vertex(consumer, matrix, eye, a, rgb, 255);
        vertex(consumer, matrix, eye, b, rgb, 255);
        vertex(consumer, matrix, eye, c, rgb, 255);
        vertex(consumer, matrix, eye, d, rgb, 255);
    }

    /**
     * The standard look round the plain face: the nebula wisp (its puffs' blended opacity sampled
     * over a grid), gathering as the rift opens and collapsing as it closes; its arcs and flashes,
     * each striking for a tick once a period; and the emergence, pop and afterglow flares.
     */
    private static void nebula(LightStrokes.Pen pen, ActiveRift rift, float partial) {
        PlotGeometry.Frame face = face(rift);
        float time = rift.time(partial);
        float seal = rift.sealProgress(partial);
        float gathered = Nebula.gathered(time / rift.openTicks);
        float collapse = Nebula.collapse(seal);
        if (collapse < 1F) {
            Nebula.Puff[] puffs = Nebula.puffs(rift.seed);
            float step = 2 * Nebula.REACH / WISP_GRID;
            int[][] argb = new int[WISP_GRID + 1][WISP_GRID + 1];
            for (int i = 0; i <= WISP_GRID; i++) {
                for (int j = 0; j <= WISP_GRID; j++) {
                    float opacity = Nebula.opacity(puffs, -Nebula.REACH + i * step, -Nebula.REACH + j * step, time, gathered, collapse);
                    argb[i][j] = LightStrokes.argb(LightStrokes.mix(rift.colour, rift.accent, opacity), opacity);
                }
            }
            for (int i = 0; i < WISP_GRID; i++) {
                for (int j = 0; j < WISP_GRID; j++) {
                    if ((argb[i][j] | argb[i + 1][j] | argb[i + 1][j + 1] | argb[i][j + 1]) >>> 24 == 0) continue;
                    float u = -Nebula.REACH + i * step, v = -Nebula.REACH + j * step;
                    LightStrokes.quad(pen, at(face, rift, u, v, 0), at(face, rift, u + step, v, 0),
                            at(face, rift, u + step, v + step, 0), at(face, rift, u, v + step, 0),
                            argb[i][j], argb[i + 1][j], argb[i + 1][j + 1], argb[i][j + 1]);
                }
            }
            float spread = gathered * Nebula.shrink(collapse);
            RiftLightning.Emitter[] arcs = Nebula.arcField(rift.seed);
            for (int e = 0; e < arcs.length; e++) {
                int cycle = strike(arcs[e], time);
                if (cycle == Integer.MIN_VALUE) continue;
                double angle = Math.PI * RiftLightning.jitter(rift.seed, 0, cycle, e);
                double reach = 1 + (Nebula.REACH - 1) * spread * (0.5 + 0.5 * Math.abs(RiftLightning.jitter(rift.seed, 1, cycle, e)));
                int rgb = switch (Nebula.arcColour(rift.seed, e, cycle)) {
                    case 0 -> rift.colour;
                    case 1 -> rift.accent;
                    default -> 0xFFFFFF;
                };
                LightStrokes.bolt(pen, at(face, rift, Math.cos(angle), Math.sin(angle), 0),
                        at(face, rift, Math.cos(angle) * reach, Math.sin(angle) * reach, 0),
                        rift.seed ^ cycle, rift.radius * 0.15, 2, LightStrokes.argb(rgb, spread));
            }
            RiftLightning.Emitter[] flashes = Nebula.flashField(rift.seed);
            for (int e = 0; e < flashes.length; e++) {
                int cycle = strike(flashes[e], time);
                if (cycle == Integer.MIN_VALUE) continue;
                Nebula.Placed puff = Nebula.place(puffs[Math.floorMod(e * Nebula.PUFFS / flashes.length + cycle, Nebula.PUFFS)],
                        time, gathered, collapse);
                LightStrokes.disc(pen, at(face, rift, puff.u(), puff.v(), puff.w()), 0, puff.size() * rift.radius,
                        LightStrokes.argb(0xFFFFFF, puff.alpha()), LightStrokes.argb(rift.accent, 0));
            }
        }
        float pop = Nebula.pop(seal);
        LightStrokes.disc(pen, rift.centre, 0, rift.radius * (1 + pop),
                LightStrokes.argb(0xFFFFFF, Math.max(Nebula.emergence(time, rift.transitFrom), pop)), LightStrokes.argb(rift.accent, 0));
        LightStrokes.disc(pen, rift.centre, 0, rift.radius,
                LightStrokes.argb(rift.colour, Nebula.afterglow(seal)), LightStrokes.argb(rift.colour, 0));
    }

    /** The cycle an emitter strikes in at {@code time}, or MIN_VALUE when it is not striking. */
    private static int strike(RiftLightning.Emitter emitter, float time) {
        float beat = time + emitter.phase();
        int cycle = (int) Math.floor(beat / emitter.period());
        return beat - cycle * emitter.period() < 1F ? cycle : Integer.MIN_VALUE;
    }

    /** The ink look: blotches grow over the face as it opens and shrink away as it closes. */
    private static void blotches(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, ActiveRift rift, float partial) {
        float open = rift.openness(partial);
        float seconds = rift.time(partial) / 20F;
        Blotches.Blotch[] blotches = Blotches.scatter(rift.seed, BLOTCH_COUNT, 1F, 0);
        for (int i = 0; i < blotches.length; i++) {
            Blotches.Blotch blotch = blotches[i];
            float size = blotch.radius() * Blotches.grown(blotch, open);
            // Each blotch stands a hair before the one under it, so none flickers through another.
            if (size > 0) fan(consumer, matrix, eye, rift, blotch.u(), blotch.v(), i * 0.002F, size, blotch, seconds,
                    rift.colour, rift.accent, 255);
        }
    }

    /**
     * The sketch look: the sheet with the plan's strokes as far as the pencil has drawn them (the
     * doodle seen through once the drawing is done), the pencil itself, and at the close the
     * scribble, the crumple and the ball of paper tossed away.
     */
    private static void sketch(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, ActiveRift rift, float partial) {
        PlotGeometry.Frame face = face(rift);
        float time = rift.time(partial);
        SketchPlan plan = SketchPlan.of(rift.seed, rift.openTicks);
        SketchPencil.Events events = new SketchPencil.Events(rift.openTicks, rift.transitFrom, Float.MAX_VALUE,
                rift.sealed ? rift.closeFrom() : SketchPencil.NEVER, CLOSE_TICKS, rift.seed);
        float close = events.closeProgress(time);
        float flat = SketchPencil.crumple(close);
        float jag = SketchPencil.jag(close);
        if (flat > 0) {
            float cell = 2 * PAGE / PAGE_GRID;
            for (int i = 0; i < PAGE_GRID; i++) {
                for (int j = 0; j < PAGE_GRID; j++) {
                    quad(consumer, matrix, eye, sheet(face, rift, i, j, flat, jag, cell), sheet(face, rift, i + 1, j, flat, jag, cell),
                            sheet(face, rift, i + 1, j + 1, flat, jag, cell), sheet(face, rift, i, j + 1, flat, jag, cell), PAPER);
                }
            }
            float lift = INK_LIFT + jag * 0.5F;
            for (SketchPlan.Stroke stroke : plan.opening()) ink(consumer, matrix, eye, face, rift, stroke, stroke.drawn(time), flat, lift);
            SketchPlan.Stroke last = plan.opening().get(plan.opening().size() - 1);
            if (time >= last.end()) {
                for (float[] line : SketchDoodles.strokes(rift.seed)) {
                    for (int p = 0; p + 3 < line.length; p += 2) {
                        mark(consumer, matrix, eye, face, rift, line[p] * 0.5F * flat, line[p + 1] * 0.5F * flat,
                                line[p + 2] * 0.5F * flat, line[p + 3] * 0.5F * flat, lift,
                                SketchPlan.Kind.INNER.width() * flat, ink(SketchPlan.Ink.GRAPHITE, rift, SketchPlan.Kind.INNER));
                    }
                }
            }
            for (SketchPlan.Stroke stroke : plan.closing()) ink(consumer, matrix, eye, face, rift, stroke, stroke.drawn(close), flat, lift + INK_LIFT);
        }
        SketchPencil.Ball ball = SketchPencil.ball(close);
        if (ball != null && ball.size() > 0) {
            Matrix4f place = new Matrix4f().translate(ball.u(), ball.v(), ball.lift()).rotateY(ball.spin()).scale(ball.size());
            for (PaperBall.Face f : PaperBall.faces(rift.seed)) {
                solid(consumer, matrix, eye, face, rift, place, f.corners(), shade(PAPER, f.tone()));
            }
        }
        SketchPencil.Pose pose = SketchPencil.pose(plan, events, time, PENCIL_LENGTH);
        if (pose.scale() > 0) {
            float size = PENCIL_LENGTH * pose.scale();
            // The pencil runs along its z from the point; tilted off the page's normal, then leant round it.
            Matrix4f place = new Matrix4f().translate(pose.u(), pose.v(), pose.lift()).rotateZ(pose.lean()).rotateY(pose.tilt())
                    .rotateZ(pose.roll()).scale(size, size, size * pose.stretch());
            int lead = ink(SketchPencil.ink(plan, events, time), rift, null);
            for (PencilModel.Face f : PencilModel.faces()) {
                int rgb = switch (f.part()) {
                    case LEAD -> lead;
                    case WOOD -> PencilModel.WOOD;
                    case BODY -> PencilModel.BODY;
                    case STRIPE -> PencilModel.STRIPE;
                    case FERRULE -> PencilModel.FERRULE;
                    case ERASER -> PencilModel.ERASER;
                };
                solid(consumer, matrix, eye, face, rift, place, f.corners(), shade(rgb, f.tone()));
            }
        }
    }

    /** A corner of the sheet's grid, drawn in as the sheet crumples and creased by the jag. */
    private static Vec3 sheet(PlotGeometry.Frame face, ActiveRift rift, int i, int j, float flat, float jag, float cell) {
        float crease = jag * (RiftShatter.noise(rift.seed, 23_000 + i * (PAGE_GRID + 1) + j) - 0.5F);
        return at(face, rift, (-PAGE + i * cell) * flat, (-PAGE + j * cell) * flat, crease);
    }

    /** A stroke, as far as it is drawn, up to its head. */
    private static void ink(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, PlotGeometry.Frame face, ActiveRift rift,
                            SketchPlan.Stroke stroke, float drawn, float flat, float lift) {
        if (drawn <= 0) return;
        int rgb = ink(stroke.ink(), rift, stroke.kind());
        int head = stroke.segment(drawn);
        for (int p = 0; p <= head; p++) {
            float u = p < head ? stroke.u(p + 1) : stroke.headU(drawn);
            float v = p < head ? stroke.v(p + 1) : stroke.headV(drawn);
            mark(consumer, matrix, eye, face, rift, stroke.u(p) * flat, stroke.v(p) * flat, u * flat, v * flat, lift,
                    stroke.kind().width() * flat, rgb);
        }
    }

    /** One pen mark across the paper, {@code width} wide. */
    private static void mark(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, PlotGeometry.Frame face, ActiveRift rift,
                             float u0, float v0, float u1, float v1, float lift, float width, int rgb) {
        float du = u1 - u0, dv = v1 - v0;
        float length = (float) Math.sqrt(du * du + dv * dv);
        if (length < 1.0e-6F) return;
        float su = -dv / length * width * 0.5F, sv = du / length * width * 0.5F;
        quad(consumer, matrix, eye, at(face, rift, u0 - su, v0 - sv, lift), at(face, rift, u0 + su, v0 + sv, lift),
                at(face, rift, u1 + su, v1 + sv, lift), at(face, rift, u1 - su, v1 - sv, lift), rgb);
    }

    /** The colour of an ink, laid on the paper at its stroke kind's strength (full on the pencil's point). */
    private static int ink(SketchPlan.Ink ink, ActiveRift rift, SketchPlan.Kind kind) {
        int rgb = switch (ink) {
            case GRAPHITE -> PencilModel.LEAD;
            case CORE -> rift.colour;
            case ACCENT -> rift.accent;
            case SHINE -> 0xFFFFFF;
        };
        return kind == null ? rgb : LightStrokes.mix(PAPER, rgb, kind.strength());
    }

    /** A model's quad (four x, y, z corners) placed on the page by {@code place}, in sketch units. */
    private static void solid(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, PlotGeometry.Frame face, ActiveRift rift,
                              Matrix4f place, float[] corners, int rgb) {
        Vec3[] at = new Vec3[4];
        Vector3f p = new Vector3f();
        for (int k = 0; k < 4; k++) {
            place.transformPosition(corners[k * 3], corners[k * 3 + 1], corners[k * 3 + 2], p);
            at[k] = at(face, rift, p.x, p.y, p.z);
        }
        quad(consumer, matrix, eye, at[0], at[1], at[2], at[3], rgb);
    }

    private static int shade(int rgb, float tone) {
        return LightStrokes.mix(0, rgb, tone);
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
        /** Seeds the look's scatter, so a rift keeps its shape from frame to frame. */
        final int seed;
        /** Ticks it stood fully open before it began to close. */
        int holdTicks;
        /** When things begin to pass through, in ticks; negative when nothing does. */
        final float transitFrom;
        boolean sealed;
        int unheld;

        ActiveRift(int openTicks, boolean transit, int seed) {
            this.openTicks = openTicks;
            this.seed = seed;
            this.transitFrom = transit ? openTicks : -1F;
        }

        void seal() {
            if (sealed) return;
            sealed = true;
            holdTicks = Math.max(0, (int) age - openTicks);
        }

        /** Ticks since the rift began to open, between ticks. */
        float time(float partial) {
            return lastAge + (age - lastAge) * partial;
        }

        /** When the close began, in ticks, or a negative number while the rift is held. */
        float closeFrom() {
            return sealed ? openTicks + holdTicks : -1F;
        }

        /** How far through its close the rift is, 0 while held. */
        float sealProgress(float partial) {
            return sealed ? Math.max(0F, (time(partial) - closeFrom()) / CLOSE_TICKS) : 0F;
        }

        /** How far open the rift is, 0..1: rising over the open ticks, falling over the close. */
        float openness(float partial) {
            float time = time(partial);
            float opening = Math.min(1F, time / openTicks);
            if (!sealed) return opening;
            float closing = (time - openTicks - holdTicks) / CLOSE_TICKS;
            return Math.max(0F, Math.min(opening, 1F - closing));
        }
    }
}
