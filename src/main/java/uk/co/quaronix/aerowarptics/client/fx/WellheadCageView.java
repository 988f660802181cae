package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;
import uk.co.quaronix.aerowarptics.registry.AWItems;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.WellheadCage;

/**
 * Client view of a formed rift collar's stabilisers (the shape of the ring is {@link CradleRing}, the placing of it {@link WellheadCage}).
 * <p>
 * While the collar is steadying, each switched-on <b>stabiliser</b> gets an anchor disc at its end, and <b>motes</b> flow from it toward the collar.
 * <p>
 * Holding a stabiliser near a collar that needs more of them turns on the <b>guide</b>: a box on each suggested place, with a stem down to the ground, and a box over each switched-off stabiliser.
 * <p>
 * Strokes are drawn after particles through {@link LightStrokes}, into the buffers of {@link AfterShaders}.</p>
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WellheadCageView {

    // === Cadences ===
    /**
     * Resting survey cadence, in ticks.
     */
    private static final int SURVEY_INTERVAL = 20;
    /**
     * While the player carries a stabiliser at the collar: responsive guide.
     */
    private static final int GUIDING_SURVEY_INTERVAL = 5;
    /**
     * How long a collar may fall out of the tick stream before it reads as unobserved.
     */
    private static final int SEEN_GRACE_TICKS = 2;

    // === Gates & reach ===
    /**
     * Render horizon for the pull.
     */
    private static final double MOTES_WITHIN = 48.0;
    /**
     * Distance within which a held stabiliser brings up the guide.
     */
    private static final double GUIDE_WITHIN = 40.0;
    /**
     * Ground search for a stabiliser's stand-on block.
     */
    private static final int MOST_DROP = 16;

    // === Colour (RGB) ===
    /**
     * Rift tint: what the collar carries.
     */
    private static final int TEAR = 0x9A5CF0;
    /**
     * The pull's hot tint, mixed in with strain.
     */
    private static final int TEAR_HOT = 0xF0E0FF;
    /**
     * Place colour: a stabiliser stands well here.
     */
    private static final int PLACE = 0x38E0C8;
    /**
     * Switch colour: a switched-off stabiliser stands in the set.
     */
    private static final int SWITCH_ON = 0xF0A83C;
    /**
     * Shade under the guide lines.
     */
    private static final int DARK = 0x0A0812;

    // === Strokes ===
    private static final double MOTE = 3.6;
    private static final double HALO = 10.0;
    private static final double WISP = 0.45;

    // === Opacities ===
    private static final double BODY_ALPHA = 0.85;
    private static final double HALO_ALPHA = 0.4;

    // === Flow ===
    /**
     * Spacing between the motes flowing along a stabiliser belt.
     */
    private static final double SPACING = 0.9;
    /**
     * Speed of the motes' flow.
     */
    private static final double PACE = 1.6;
    private static final double CROWN = 0.6;
    private static final double CROWN_CORE = 0.14;

    /**
     * Side inset of the guide boxes, so they keep off the face.
     */
    private static final double INSET = 0.08;

    /**
     * Per-collar state, weakly keyed so collars no longer held by the level can be collected.
     */
    private static final Map<RiftCollarBlockEntity, Watch> LIVE = new WeakHashMap<>();

    /**
     * One collar's survey + 1/0 shown levels, lerped frame to frame so entering and leaving the hold stay seamless.
     */
    private static final class Watch {
        long seenAt;
        int surveyIn;
        boolean surveyed;
        /**
         * Switched-on stabilisers as offsets from the collar centre.
         */
        List<int[]> stabilisers = List.of();
        /**
         * Switched-off stabilisers, same offsets.
         */
        List<int[]> off = List.of();
        List<int[]> places = List.of();
        /**
         * Stand-on drop per place, for the guide stems.
         */
        int[] drops = new int[0];
        double shown, lastShown, guide, lastGuide;
    }

    private record Drawn(RiftCollarBlockEntity collar, Watch watch) {
    }

    private WellheadCageView() {
    }

    /**
     * Per-tick client update: the survey, the join sparks, and the fades.
     */
    public static void tick(RiftCollarBlockEntity collar) {
        // Only a client level is handled here. Any other level returns at once and leaves no state
        // behind.
        if (!(collar.getLevel() instanceof ClientLevel level)) return;
        boolean motes = AWConfig.WELLHEAD_CAGE_MOTES.get();
        boolean guides = AWConfig.WELLHEAD_CAGE_GUIDE.get();
        // Turning both features off, or an unformed collar, drops the collar's state so the render
        // sweep stops drawing it.
        if (!(motes || guides) || !collar.isFormed()) {
            LIVE.remove(collar);
            return;
        }
        // A new Watch starts with surveyIn at 0, so the decrement below takes it to -1 and the
        // first tick surveys at once.
        Watch watch = LIVE.computeIfAbsent(collar, ignored -> new Watch());
        // The render sweep compares this stamp with game time and drops collars that have gone
        // unstamped for more than SEEN_GRACE_TICKS.
        watch.seenAt = level.getGameTime();
        BlockPos centre = collar.centre();
        boolean holding = guides && holdingStabiliser(centre);

        // --- Cadenced survey ---
        if (--watch.surveyIn <= 0) {
            // The survey reruns every 5 ticks while a stabiliser is held near the collar, and
            // every 20 otherwise.
            watch.surveyIn = holding ? GUIDING_SURVEY_INTERVAL : SURVEY_INTERVAL;
            int reach = collar.stabiliserReach();
            // One mutable probe serves every block lookup in this survey. Each callback sets it
            // again before reading.
            BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
            List<int[]> standing = CradleRing.stabilisers(reach, (dx, dy, dz) ->
                    SpatialStabiliserBlock.switchedOn(level.getBlockState(
                            probe.setWithOffset(centre, dx, dy, dz))));
            // Sparks need an earlier survey to compare against, so the first survey never bursts
            // for stabilisers that were already standing.
            if (watch.surveyed && motes && collar.steadying()) {
                for (int[] cell : standing) {
                    if (!CradleRing.holds(watch.stabilisers, cell)) {
                        joined(level, Vec3.atCenterOf(centre).add(
                                cell[0], cell[1] + 0.5, cell[2]));
                    }
                }
            }
            watch.stabilisers = standing;
            watch.surveyed = true;
            // Guide lists are only built while a stabiliser is held and the collar needs more
            // switched-on stabilisers than it has. Otherwise they are emptied.
            if (holding && collar.stabilisersNeeded() > standing.size()) {
                watch.off = CradleRing.stabilisers(reach, (dx, dy, dz) -> {
                    BlockState state = level.getBlockState(
                            probe.setWithOffset(centre, dx, dy, dz));
                    return state.getBlock() instanceof SpatialStabiliserBlock
                            && !SpatialStabiliserBlock.switchedOn(state);
                });
                // Switched-on and switched-off stabilisers both count as taken, so no place is
                // suggested on top of either.
                List<int[]> occupied = new ArrayList<>(standing);
                occupied.addAll(watch.off);
                List<int[]> shell = WellheadCage.suggest(collar.radius(), reach,
                        collar.stabilisersNeeded(), occupied,
                        (dx, dy, dz) -> {
                            BlockState state = level.getBlockState(
                                    probe.setWithOffset(centre, dx, dy, dz));
                            return state.canBeReplaced()
                                    && !(state.getBlock() instanceof SpatialStabiliserBlock);
                        });
                int[] drops = new int[shell.size()];
                for (int i = 0; i < shell.size(); i++) {
                    int[] place = shell.get(i);
                    int drop = 0;
                    // Counts the replaceable blocks under the place, up to MOST_DROP (16). With
                    // air 1 and 2 blocks down and a solid block 3 down, drop is 2, and the stem
                    // foot lands on that block's top at y - 2.
                    while (drop < MOST_DROP && level.getBlockState(probe.setWithOffset(centre,
                            place[0], place[1] - drop - 1, place[2])).canBeReplaced()) {
                        drop++;
                    }
                    drops[i] = drop;
                }
                watch.places = shell;
                watch.drops = drops;
            } else {
                watch.off = List.of();
                watch.places = List.of();
                watch.drops = new int[0];
            }
        }

        // --- Fades ---
        watch.lastShown = watch.shown;
        watch.shown = CradleRing.shown(watch.shown,
                motes && collar.steadying());
        watch.lastGuide = watch.guide;
        // The guide fades in only while it is held and there is something to box.
        watch.guide = CradleRing.shown(watch.guide,
                holding && (!watch.places.isEmpty() || !watch.off.isEmpty()));
    }

    /**
     * Stabiliser in the main hand or off hand, within the guide's horizon.
     */
    private static boolean holdingStabiliser(BlockPos centre) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null
                || Vec3.atCenterOf(centre).distanceToSqr(player.position()) > GUIDE_WITHIN * GUIDE_WITHIN) {
            return false;
        }
        Item stabiliser = AWItems.SPATIAL_STABILISER.get();
        return player.getMainHandItem().is(stabiliser)
                || player.getOffhandItem().is(stabiliser);
    }

    /**
     * One-shot burst of sparks where a stabiliser has newly joined the steadying collar.
     */
    private static void joined(ClientLevel level, Vec3 tip) {
        RandomSource random = level.random;
        // sparks = round(4 × density). Density 1.0 gives 4, 0.5 gives 2, and anything below 0.125
        // gives none.
        int sparks = (int) Math.round(4.0 * AWConfig.PARTICLE_DENSITY.get());
        for (int spark = 0; spark < sparks; spark++) {
            // Drift is up to ±0.04 sideways and 0.03 to 0.08 upward.
            level.addParticle((ParticleOptions) AWParticles.RIFT_SPARK.get(), tip.x, tip.y, tip.z,
                    (random.nextDouble() - 0.5) * 0.08,
                    0.03 + random.nextDouble() * 0.05,
                    (random.nextDouble() - 0.5) * 0.08);
        }
    }

    /**
     * Draws the pull and the guide after particles.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || LIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.level instanceof ClientLevel level)) {
            // Without a client level, every watched collar is forgotten.
            LIVE.clear();
            return;
        }
        long gameTime = level.getGameTime();
        Vec3 camera = event.getCamera().getPosition();
        List<Drawn> pulls = new ArrayList<>(), guides = new ArrayList<>();
        // An explicit iterator lets stale entries be removed during the sweep.
        Iterator<Map.Entry<RiftCollarBlockEntity, Watch>> sweep = LIVE.entrySet().iterator();
        while (sweep.hasNext()) {
            Map.Entry<RiftCollarBlockEntity, Watch> entry = sweep.next();
            RiftCollarBlockEntity collar = entry.getKey();
            Watch watch = entry.getValue();
            if (collar == null || collar.isRemoved() || collar.getLevel() != level
                    || !collar.isFormed() || Math.abs(gameTime - watch.seenAt) > SEEN_GRACE_TICKS) {
                sweep.remove();
                continue;
            }
            double away = Vec3.atCenterOf(collar.centre()).distanceToSqr(camera);
            // lastShown keeps a collar drawn for the frames in which it fades from its last value
            // down to 0, so it does not vanish in one step.
            if (!watch.stabilisers.isEmpty() && (watch.shown > 0.0 || watch.lastShown > 0.0)
                    && away < MOTES_WITHIN * MOTES_WITHIN) {
                pulls.add(new Drawn(collar, watch));
            }
            if ((watch.guide > 0.0 || watch.lastGuide > 0.0)
                    && (!watch.places.isEmpty() || !watch.off.isEmpty())) {
                guides.add(new Drawn(collar, watch));
            }
        }
        if (pulls.isEmpty() && guides.isEmpty()) return;
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = gameTime + partialTick;
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffer = AfterShaders.buffers();
        // Guides draw in every layer, but motes only in BODY and GLOW. The early return above
        // means at least one list is non-empty here.
        for (LightStrokes.Layer layer : LightStrokes.Layer.values()) {
            boolean motesHere = layer == LightStrokes.Layer.BODY
                    || layer == LightStrokes.Layer.GLOW;
            if (guides.isEmpty() && !motesHere) continue;
            LightStrokes.Pen pen = LightStrokes.open(buffer, layer, matrix, camera);
            for (Drawn each : guides) {
                guide(pen, each, Mth.lerp(partialTick,
                        each.watch().lastGuide, each.watch().guide), time);
            }
            if (motesHere) {
                for (Drawn each : pulls) {
                    pull(pen, each, Mth.lerp(partialTick,
                            each.watch().lastShown, each.watch().shown), time);
                }
            }
            // Each layer is closed before the next opens, so layers go down in the enum's order.
            LightStrokes.close(buffer, pen);
        }
    }

    /**
     * One collar's pull: an anchor disc at each stabiliser's end, and motes flowing from it toward the collar.
     */
    private static void pull(LightStrokes.Pen pen, Drawn drawn, double shown, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        int radius = collar.radius();
        Vec3 centre = Vec3.atCenterOf(collar.centre());
        double strain = Mth.clamp(collar.strain(), 0.0, 1.0);
        // Strain scales the pull from 0.75× at rest to 1.25× at full strain. With shown 1 and
        // strain 0.5, draw is 1.0.
        double draw = shown * (0.75 + 0.5 * strain);
        boolean glow = pen.layer == LightStrokes.Layer.GLOW;
        // The tint moves from the collar's own colour toward the hot one as strain rises.
        int flow = LightStrokes.mix(TEAR, TEAR_HOT, 0.2 + 0.4 * strain);
        List<int[]> belts = drawn.watch().stabilisers;
        for (int belt = 0; belt < belts.size(); belt++) {
            double[] tip = WellheadCage.stabiliserEnd(belts.get(belt));
            // The anchor: a pulsing disc at the stabiliser's end, each belt out of phase.
            double pulse = 0.7 + 0.3 * Math.sin(time * 0.15 + belt * 2.1);
            // Lifted 0.05 so the disc sits just above the end point.
            Vec3 hub = world(centre, tip).add(0.0, 0.05, 0.0);
            if (glow) {
                LightStrokes.disc(pen, hub, 0.0, CROWN,
                        LightStrokes.argb(flow, 0.55 * pulse * draw),
                        LightStrokes.argb(flow, 0.0));
            } else {
                LightStrokes.disc(pen, hub, 0.0, CROWN_CORE,
                        LightStrokes.argb(TEAR_HOT, Math.min(1.0, 0.8 * pulse * draw)),
                        LightStrokes.argb(flow, 0.0));
            }
            double[] end = WellheadCage.hold(tip, radius);
            double length = WellheadCage.length(tip, radius);
            // A belt shorter than 0.2 still gets its anchor disc, but no motes.
            if (length < 0.2) continue;
            // About one mote per 0.9 blocks, never fewer than 2. A 4.5 block belt gets 5, and a
            // 0.5 block belt gets 2.
            int count = Math.max(2, (int) Math.round(length / SPACING));
            for (int i = 0; i < count; i++) {
                double at = CradleRing.drift(time * PACE, length, belt, i, count);
                double bright = CradleRing.drawn(at) * draw;
                // Motes this faint are skipped rather than drawn.
                if (bright <= 0.004) continue;
                double turn = CradleRing.turn(belt, i);
                // The tail trails the head by WISP / length along the belt (0.18 / length on the
                // glow layer), never before 0. Length is floored at 0.1 to bound the division. On
                // a 4.5 block belt the body tail sits 0.1 behind.
                double tail = Math.max(0.0, at - (glow ? WISP * 0.4 : WISP) / Math.max(0.1, length));
                Vec3 head = world(centre, CradleRing.mote(tip, end, at, 0.0, turn));
                Vec3 behind = world(centre, CradleRing.mote(tip, end, tail, 0.0, turn));
                double girth = LightStrokes.width(pen, head, glow ? HALO : MOTE);
                if (glow) {
                    // Each stroke runs from a transparent tail to the bright head.
                    LightStrokes.stroke(pen, behind, head,
                            girth * 0.5, girth,
                            LightStrokes.argb(flow, 0.0),
                            LightStrokes.argb(flow, HALO_ALPHA * bright));
                } else {
                    LightStrokes.stroke(pen, behind, head,
                            girth * 0.25, girth,
                            LightStrokes.argb(flow, 0.0),
                            LightStrokes.argb(flow, BODY_ALPHA * Math.min(1.0, bright)));
                }
            }
        }
    }

    /**
     * One collar's guide: a box on each place worth standing a stabiliser (with a stem down to the ground), and a box over any switched-off stabiliser that stands in the set.
     */
    private static void guide(LightStrokes.Pen pen, Drawn drawn, double shown, double time) {
        // A fully faded guide draws nothing.
        if (shown <= 0.0) return;
        BlockPos centre = drawn.collar().centre();
        Watch watch = drawn.watch();
        // The guide breathes between 0.6 and 1.0 of its opacity.
        double breath = 0.8 + 0.2 * Math.sin(time * 0.12);
        for (int i = 0; i < watch.places.size(); i++) {
            int[] place = watch.places.get(i);
            BlockPos at = centre.offset(place[0], place[1], place[2]);
            box(pen, at, PLACE, shown * breath);
            // A place without a drop entry gets no stem.
            int drop = i < watch.drops.length ? watch.drops[i] : 0;
            // A drop of 0 means the place already stands on ground, so no stem is drawn.
            if (drop > 0) {
                // A stem from the box's floor down to the ground the stabiliser would stand on.
                Vec3 cap = new Vec3(at.getX() + 0.5, at.getY() + INSET, at.getZ() + 0.5);
                Vec3 foot = new Vec3(at.getX() + 0.5, at.getY() - drop, at.getZ() + 0.5);
                line(pen, cap, foot, PLACE, shown * WISP);
            }
        }
        for (int[] parked : watch.off) {
            box(pen, centre.offset(parked[0], parked[1], parked[2]), SWITCH_ON, shown * breath);
        }
    }

    /**
     * An inset wire box: full edges per layer, a muted shade underneath so readings hold over 3D blocks.
     */
    private static void box(LightStrokes.Pen pen, BlockPos at, int colour, double opacity) {
        // The inset of 0.08 on each side leaves a box 0.84 blocks wide.
        double x0 = at.getX() + INSET, y0 = at.getY() + INSET, z0 = at.getZ() + INSET;
        double x1 = at.getX() + 1.0 - INSET, y1 = at.getY() + 1.0 - INSET,
                z1 = at.getZ() + 1.0 - INSET;
        Vec3[] low = {
                new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1),
                new Vec3(x0, y0, z1)
        };
        Vec3[] high = {
                new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1),
                new Vec3(x0, y1, z1)
        };
        // Each of the 4 passes draws a bottom edge, a top edge and an upright, 12 edges in all.
        for (int edge = 0; edge < 4; edge++) {
            int next = (edge + 1) % 4;
            line(pen, low[edge], low[next], colour, opacity);
            line(pen, high[edge], high[next], colour, opacity);
            line(pen, low[edge], high[edge], colour, opacity);
        }
    }

    /**
     * One guide segment across the stroke layers.
     */
    private static void line(LightStrokes.Pen pen, Vec3 a, Vec3 b, int colour, double opacity) {
        // Each layer draws the same segment with its own width and opacity. Any other layer draws
        // nothing.
        switch (pen.layer) {
            case THROUGH -> LightStrokes.stroke(pen, a, b, 1.5, LightStrokes.argb(colour, opacity * 0.3));
            case SHADE -> LightStrokes.stroke(pen, a, b, 4.5, LightStrokes.argb(DARK, opacity * 0.5));
            case BODY -> LightStrokes.stroke(pen, a, b, 2.5, LightStrokes.argb(colour, opacity * 0.95));
            case GLOW -> LightStrokes.stroke(pen, a, b, 4.0, LightStrokes.argb(colour, opacity * 0.25));
            default -> {
            }
        }
    }

    /**
     * Offsets are relative to the middle of the collar's centre block.
     */
    private static Vec3 world(Vec3 centre, double[] offset) {
        return centre.add(offset[0], offset[1], offset[2]);
    }
}
