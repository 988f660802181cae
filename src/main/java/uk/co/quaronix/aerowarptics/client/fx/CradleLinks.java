package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;

/**
 * Draws the links from a collapse cradle to its switched-on stabilisers and linked depots as motes
 * drifting along each link ({@link CradleRing#mote}), stroked with {@link LightStrokes#stroke}.
 *
 * <p>The links fade out while the cradle is running, and can be turned off with
 * {@link AWConfig#CRADLE_LINKS}.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class CradleLinks {

    /** How often, in ticks, the cradle re-surveys its stabilisers. */
    private static final int SURVEY_INTERVAL = 20;
    /** A cradle unseen this long has been unloaded or broken—drop it rather than freeze it in the world. */
    private static final int SEEN_GRACE_TICKS = 2;

    /** Cradles farther than this from the camera are not drawn. */
    private static final double DRAWN_WITHIN = 48.0;

    private static final int GLYPH = 0xA060F0;
    private static final int GLYPH_HOT = 0xE8D8FF;

    /** Stroke widths of the body and glow layers. */
    private static final double MOTE = 2.2;
    private static final double HALO = 6.0;
    /** A mote's trail, in blocks—how far back up the curve it is still drawn. */
    private static final double WISP = 0.32;

    private static final double BODY_ALPHA = 0.5;
    private static final double HALO_ALPHA = 0.22;
    /** Line index offset for depot links, so their motes drift apart from the stabilisers'. */
    private static final int DEPOT_LINES = 64;

    /** cradle -> what it last surveyed and how much of it has been shown. */
    private static final Map<CollapseCradleBlockEntity, Watch> LIVE = new WeakHashMap<>();

    private CradleLinks() {}

    private static final class Watch {
        /** Game time of the last client tick that saw it—for the unload grace. */
        long seenAt;
        int surveyIn;
        boolean surveyed;
        /** Where the ring's reach is this survey, relative to the housing. */
        List<int[]> stabilisers = List.of();
        List<int[]> depots = List.of();
        /** 0 stowed, 1 standing. Eased each tick, so links grow out instead of popping. */
        double shown;
        double lastShown;
    }

    /**
     * Watch one cradle and update its links. Called from the cradle's client tick.
     */
    public static void tick(CollapseCradleBlockEntity cradle) {
        if (!(cradle.getLevel() instanceof ClientLevel level)) return;

        if (!AWConfig.CRADLE_LINKS.get()) {
            LIVE.remove(cradle);
            return;
        }

        Watch watch = LIVE.computeIfAbsent(cradle, c -> new Watch());
        watch.seenAt = level.getGameTime();

        Vec3 base = Vec3.atBottomCenterOf(cradle.getBlockPos());
        // Greet new links only after the first survey and while the cradle is not running.
        boolean greet = watch.surveyed && !cradle.running();

        // Depot links come from the block entity and are checked every tick.
        List<int[]> depots = cradle.linkedDepots();
        if (!CradleRing.same(depots, watch.depots)) {
            for (int[] o : depots) {
                if (greet && !CradleRing.holds(watch.depots, o)) joined(level, world(base, CradleRing.depotEnd(o)));
            }
            watch.depots = List.copyOf(depots);
        }

        if (--watch.surveyIn <= 0) {
            watch.surveyIn = SURVEY_INTERVAL;
            BlockPos pos = cradle.getBlockPos();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Where in the ring's reach a switched-on stabiliser is.
            List<int[]> stabilisers = CradleRing.stabilisers(cradle.stabiliserReach(),
                (dx, dy, dz) -> SpatialStabiliserBlock.switchedOn(level.getBlockState(at.setWithOffset(pos, dx, dy, dz))));
            if (greet) {
                for (int[] o : stabilisers) {
                    if (!CradleRing.holds(watch.stabilisers, o)) joined(level, world(base, CradleRing.stabiliserEnd(o)));
                }
            }
            watch.stabilisers = stabilisers;
            watch.surveyed = true;
        }

        watch.lastShown = watch.shown;
        // Fade the links out while the cradle is running, and back in when it stops.
        watch.shown = CradleRing.shown(watch.shown, !cradle.running());
    }

    private static Vec3 world(Vec3 base, double[] local) {
        return base.add(local[0], local[1], local[2]);
    }

    /** A small burst of sparks where a new link has joined. */
    private static void joined(ClientLevel level, Vec3 at) {
        RandomSource random = level.random;
        int sparks = (int) Math.round(4.0 * AWConfig.PARTICLE_DENSITY.get());
        for (int i = 0; i < sparks; i++) {
            level.addParticle(AWParticles.RIFT_SPARK.get(), at.x, at.y, at.z,
                (random.nextDouble() - 0.5) * 0.08,
                0.03 + random.nextDouble() * 0.05,
                (random.nextDouble() - 0.5) * 0.08);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || LIVE.isEmpty()) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.level instanceof ClientLevel level)) {
            LIVE.clear();
            return;
        }
        long gameTime = level.getGameTime();
        Vec3 eye = event.getCamera().getPosition();

        // Survey once: which cradles still stand, and do we have anything to draw.
        List<Drawn> drawn = new ArrayList<>();
        Iterator<Map.Entry<CollapseCradleBlockEntity, Watch>> entries = LIVE.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<CollapseCradleBlockEntity, Watch> entry = entries.next();
            CollapseCradleBlockEntity cradle = entry.getKey();
            Watch watch = entry.getValue();
            if (cradle == null || cradle.isRemoved() || cradle.getLevel() != level
                || Math.abs(gameTime - watch.seenAt) > SEEN_GRACE_TICKS) {
                entries.remove();
                continue;
            }
            boolean anything = !watch.stabilisers.isEmpty() || !watch.depots.isEmpty();
            if (!anything || (watch.shown <= 0.0 && watch.lastShown <= 0.0)) continue;
            if (Vec3.atCenterOf(cradle.getBlockPos()).distanceToSqr(eye) >= DRAWN_WITHIN * DRAWN_WITHIN) continue;
            drawn.add(new Drawn(cradle, watch));
        }
        if (drawn.isEmpty()) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = gameTime + partialTick;
        Matrix4f pose = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();

        for (LightStrokes.Layer layer : List.of(LightStrokes.Layer.BODY, LightStrokes.Layer.GLOW)) {
            LightStrokes.Pen pen = LightStrokes.open(buffers, layer, pose, eye);
            for (Drawn each : drawn) {
                Watch watch = each.watch();
                double shown = Mth.lerp(partialTick, watch.lastShown, watch.shown);
                Vec3 base = Vec3.atBottomCenterOf(each.cradle().getBlockPos());

                // Stabiliser links run straight; depot links bow a little, so the two kinds read apart.
                for (int i = 0; i < watch.stabilisers.size(); i++) {
                    pull(pen, base, CradleRing.stabiliserEnd(watch.stabilisers.get(i)), 0.0, i, shown, time);
                }
                for (int i = 0; i < watch.depots.size(); i++) {
                    pull(pen, base, CradleRing.depotEnd(watch.depots.get(i)), 0.45, DEPOT_LINES + i, shown, time);
                }
            }
            LightStrokes.close(buffers, pen);
        }
    }

    private static void pull(LightStrokes.Pen pen, Vec3 base, double[] local, double bow, int line,
                             double shown, double time) {
        double length = CradleRing.length(local);
        int motes = CradleRing.motes(length);
        boolean glow = pen.layer == LightStrokes.Layer.GLOW;

        for (int i = 0; i < motes; i++) {
            double t = CradleRing.drift(time, length, line, i, motes);
            double brightness = CradleRing.drawn(t) * shown;
            if (brightness <= 0.004) continue;

            double turn = CradleRing.turn(line, i);
            double behind = Math.max(0.0, t - (glow ? WISP * 0.4 : WISP) / Math.max(0.1, length));

            Vec3 head = world(base, CradleRing.mote(local, t, bow, turn));
            Vec3 tail = world(base, CradleRing.mote(local, behind, bow, turn));
            double across = LightStrokes.width(pen, head, glow ? HALO : MOTE);

            if (glow) {
                LightStrokes.stroke(pen, tail, head, across * 0.5, across,
                    LightStrokes.argb(GLYPH, 0.0), LightStrokes.argb(GLYPH, HALO_ALPHA * brightness));
            } else {
                int colour = LightStrokes.mix(GLYPH, GLYPH_HOT, 0.55);
                LightStrokes.stroke(pen, tail, head, across * 0.25, across,
                    LightStrokes.argb(colour, 0.0), LightStrokes.argb(colour, BODY_ALPHA * brightness));
            }
        }
    }

    private record Drawn(CollapseCradleBlockEntity cradle, Watch watch) {}
}
