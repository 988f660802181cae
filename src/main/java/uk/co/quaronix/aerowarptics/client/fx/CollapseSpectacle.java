/*
 * Runs the client side of each collapsing cradle: visuals, sounds and the pull on the player. Each
 * cradle gets one Show, held in a static map keyed by the cradle's packed block position. Every
 * watch call zeroes that show's idle counter, copies the cradle's progress, unrest and hold state,
 * and runs one show tick of cues, loops, lightning, particles and tilt. The client tick handler
 * counts idle ticks and throws out shows that go unwatched, belong to another level or are past
 * their aftermath. The render handler reads the same map twice per frame, once to lens and draw
 * holes and once to draw glowing geometry. The static getters hand beat, tilt and settle values to
 * other renderers.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;
import uk.co.quaronix.aerowarptics.collapse.CollapseCradleBlockEntity;
import uk.co.quaronix.aerowarptics.collapse.CollapseRules;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorBlockEntity;
import uk.co.quaronix.aerowarptics.modulator.RiftModulatorTheme;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.stabiliser.SpatialStabiliserBlock;

/**
 * The client's account of a collapsing singularity, kept per cradle. Two doors open it:
 *
 * <ul>
 *   <li>{@link #watch} — advances a cradle's show; it starts one once the cradle runs, follows its
 *       progress, and ends a show whose cradle stopped before any climax.</li>
 *   <li>{@link #collapsed} — the climax, opened from the cradle's latched outcome.</li>
 * </ul>
 *
 * <p>Everything here is driven by {@link CollapseChoreography}'s curves; this class owns only the
 * per-show state those curves need — progress, the stabilisers' lean, the tilt, bolts and sounds.
 *
 * <p>The hole is drawn through {@link AWRenderTypes#RIFT_MEMBRANE} after the translucent stage,
 * behind a gravitational lens; the column, disc, rings, bolts and bursts through
 * {@link AWRenderTypes#RIFT_FIRE} after particles.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class CollapseSpectacle {

    /**
     * Fallback main and accent colour, as 0xRRGGBB, for a cradle with no modulator; a new Show
     * starts with it and dress restores it.
     */
    private static final int CRADLE_COLOUR = 0x7A2BD8;

    /** Ticks handed to the cradle's own aperture hold. */
    private static final int CRADLE_OPEN_TICKS = 40;

    /** How long a show is kept after its climax. */
    private static final int AFTERMATH = 70;

    /** Ticks over which a settled core sinks from the hole's height down onto the frame. */
    public static final int SETTLE_TICKS = 40;

    /** Ticks a cradle may go unwatched before its show is forgotten (releases the aperture). */
    private static final int FORGET_AFTER = 5;

    /** Ticks between re-scans of the stabiliser ring — block reads, so kept off the hot path. */
    private static final int SURVEY_INTERVAL = 20;

    /**
     * Distance in blocks from the fixed hole centre within which the climax sets the sky flash;
     * with no player the distance is taken as 1e9, so no flash.
     */
    private static final double FLASH_REACH = 96.0;

    /**
     * Lifetime in ticks of the ground blast ring; the camera-facing shell lasts 0.6 of it, about
     * 10.8 ticks.
     */
    private static final double RING_TICKS = 18.0;
    /**
     * Lifetime in ticks of the climax burst drawn by drawBurst.
     */
    private static final double BURST_TICKS = 7.0;
    /**
     * Ground ring reach per block of configured blast range; with the fallback range of 8, a FLUNG
     * outcome reaches 8 × 1.6 = 12.8 blocks.
     */
    private static final double RING_OVER_BLAST = 1.6;
    /**
     * Floor on the unscaled reach, so a small configured range still gives FLUNG a ring at least 6
     * blocks out; other outcomes scale from that by their blast force.
     */
    private static final double RING_LEAST = 6.0;

    /** How far the tilt leans away from the switched-on stabilisers. */
    private static final double SAG = 0.35;
    /**
     * Radius of the circling tilt per unit of unrest; at unrest 1 the wanted tilt circles 0.22
     * around the stabiliser lean.
     */
    private static final double WOBBLE = 0.22;

    /**
     * Packed light given to both lightmap coordinates of every translucent vertex, so the glow is
     * the same however the surrounding blocks are lit.
     */
    private static final int GLOW_LIGHT = 240;

    /** Latitude bands / segments of the hole sphere. */
    private static final int SPHERE_BANDS = 12;
    /**
     * Longitude slices per band; the hole sphere is 12 × 24 = 288 cells of four vertices each.
     */
    private static final int SPHERE_SEGMENTS = 24;

    /** Segments of every ring. */
    private static final int RING_SEGMENTS = 48;

    /** The hole's colour — near black with a breath of navy. */
    private static final float HOLE_RED = 0.02F;
    /**
     * Together with HOLE_RED these are the floor of each channel; holeVertex adds the limb light
     * on top, so surface facing the camera shows only this base.
     */
    private static final float HOLE_GREEN = 0.0F;
    private static final float HOLE_BLUE = 0.035F;

    /** How much of the show's colour lights the hole's rim. */
    private static final float LIMB = 0.45F;

    /** Radial rings and segments of the accretion disc. */
    private static final int DISC_RINGS = 6;

    /**
     * Angular slices per disc ring; 6 × 64 = 384 cells per disc, each vertex computed separately
     * by discVertex.
     */
    private static final int DISC_SEGMENTS = 64;

    /** Nodes per lightning bolt. */
    private static final int BOLT_POINTS = 12;

    /** Inward streaks drawn during the hush. */
    private static final int HUSH_STREAKS = 24;

    /**
     * Live shows keyed by the cradle's BlockPos.asLong. A show leaves the map in three ways: watch
     * removes it when its cradle stops before a climax, onClientTick removes it when it is idle,
     * stale or finished, and clear removes all.
     */
    private static final Map<Long, Show> SHOWS = new HashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private CollapseSpectacle() {
    }

    // --- the doors -----------------------------------------------------------------------

    /** Dress / advance one cradle's show. */
    public static void watch(CollapseCradleBlockEntity cradle) {
        // Nothing is tracked without a client level, since a show needs one for sounds and
        // particles.
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.level instanceof ClientLevel level)) {
            return;
        }
        long key = cradle.getBlockPos().asLong();
        // A stopped cradle with no show is ignored, so here a show only begins from a running
        // cradle; collapsed can still create one directly.
        Show show = SHOWS.get(key);
        if (show == null) {
            if (!cradle.running()) {
                return;
            }
            show = new Show(cradle, level);
            SHOWS.put(key, show);
        }
        // Zeroes the idle counter that onClientTick raises every tick; a show not watched for more
        // than FORGET_AFTER ticks is disposed.
        show.unwatched = 0;
        // Colours are re-read on every call, so a modulator that is added, removed or recoloured
        // mid-show takes effect at once.
        show.dress(cradle.modulator());
        // A running cradle's progress is shifted in before ticking, so crossed() compares this
        // call with the previous one.
        if (cradle.running()) {
            show.follow(cradle);
        } else if (show.climaxAge < 0) {
            // Stopped before any climax: end its loops and aperture and forget it.
            show.dispose();
            SHOWS.remove(key);
            return;
        }
        // A show already past its climax is kept even though its cradle has stopped; its tick then
        // only ages the aftermath.
        show.tick(level, minecraft);
    }

    /** Open the climax for a cradle, creating its show if none exists yet. */
    public static void collapsed(CollapseCradleBlockEntity cradle) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.level instanceof ClientLevel level)) {
            return;
        }
        long key = cradle.getBlockPos().asLong();
        // computeIfAbsent lets the climax play even when no earlier watch call created a show.
        Show show = SHOWS.computeIfAbsent(key, ignored -> new Show(cradle, level));
        show.dress(cradle.modulator());
        // An unknown outcome id falls back to SETTLED. Calling this again restarts the climax at
        // age 0 and spawns its burst particles again.
        show.climax(level, minecraft, outcome(cradle.lastOutcome()));
    }

    /** The last heartbeat's flare, [0,1], decaying since the beat. */
    public static float beat(BlockPos cradle, float partialTick) {
        Show show = SHOWS.get(cradle.asLong());
        if (show == null) {
            return 0f;
        }
        float since = show.sinceBeat + partialTick;
        // Exponential decay with a 3-tick time constant: 1 at the beat, about 0.37 three ticks
        // later, about 0.05 after nine. sinceBeat starts at 99, so before a show's first beat this
        // is practically 0.
        return (float) Math.exp(-since / 3.0);
    }

    /** [x,z] tilt of the show, for the renderer's mesh. Flat when there is no show. */
    public static double[] tilt(BlockPos cradle, float partialTick) {
        Show show = SHOWS.get(cradle.asLong());
        if (show == null) {
            return new double[]{0.0, 0.0};
        }
        // Interpolates between the tilt before and after the last lean step, so the mesh moves
        // smoothly between ticks; each call returns a new array.
        return new double[]{Mth.lerp(partialTick, show.lastTiltX, show.tiltX),
                Mth.lerp(partialTick, show.lastTiltZ, show.tiltZ)};
    }

    /**
     * A settled cradle's settle clock: -1 unless a settled climax is under way, otherwise rising from
     * 0 to 1 over {@link #SETTLE_TICKS} and holding at 1.
     */
    public static float settling(BlockPos cradle, float partialTick) {
        Show show = SHOWS.get(cradle.asLong());
        // Also -1 for a show that climaxed with any other outcome.
        if (show == null || show.climaxAge < 0 || show.outcome != CollapseRules.Outcome.SETTLED) {
            return -1.0f;
        }
        // Example: climaxAge 10 with partialTick 0.5 gives 10.5 / 40 ≈ 0.26; from age 40 on the
        // value stays at 1.
        return Math.min(1.0f, (show.climaxAge + partialTick) / SETTLE_TICKS);
    }

    /** Drop every cradle's show, stopping its sounds and releasing its aperture. */
    public static void clear() {
        // Each show is disposed before the map is emptied, so its looping sounds stop and its
        // aperture is released through RiftEffectManager.
        for (Show show : SHOWS.values()) {
            show.dispose();
        }
        SHOWS.clear();
    }

    /**
     * Linear search of the outcomes by id string; an unmatched id yields SETTLED.
     */
    private static CollapseRules.Outcome outcome(String id) {
        for (CollapseRules.Outcome value : CollapseRules.Outcome.values()) {
            if (value.id().equals(id)) {
                return value;
            }
        }
        return CollapseRules.Outcome.SETTLED;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (SHOWS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // While paused no idle ticks are counted, so a pause cannot expire a show.
        if (minecraft.isPaused()) {
            return;
        }
        Iterator<Show> shows = SHOWS.values().iterator();
        while (shows.hasNext()) {
            Show show = shows.next();
            // A show is dropped when the client is in another level or none, when watch has not
            // zeroed its counter for more than FORGET_AFTER ticks, or when its climax is more than
            // AFTERMATH ticks old. The counter is only raised when the level check passes, because
            // of short-circuit evaluation.
            if (show.level != minecraft.level
                    || ++show.unwatched > FORGET_AFTER
                    || show.climaxAge > AFTERMATH) {
                // dispose runs before removal so sounds stop and the aperture is released;
                // Iterator.remove keeps the loop valid.
                show.dispose();
                shows.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each show holds the level it started in; clearing at logout drops them together with
        // their sounds.
        clear();
    }

    // --- rendering -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // When AfterShaders.defer returns true the event is left to it and nothing is drawn on
        // this call.
        if (AfterShaders.defer(event)) {
            return;
        }
        // The rift distortion option gates both passes, bolts included.
        if (SHOWS.isEmpty() || !AWConfig.RIFT_DISTORTION.get()) {
            return;
        }
        // Only two stages draw: the hole pass after translucent blocks and the glow pass after
        // particles; every other stage returns.
        boolean membranePass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        boolean firePass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!membranePass && !firePass) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        // Partial tick used to interpolate each show's progress, tilt and clock between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Every vertex is written eye-relative (world position minus eye) and then transformed by
        // this pose.
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();

        if (membranePass) {
            // Bend space around each hole first, then draw the holes themselves.
            List<GravityLens.Bend> bends = new ArrayList<>();
            for (Show show : SHOWS.values()) {
                double radius = show.holeRadius(partialTick);
                float strength = (float) CollapseChoreography.lens(show.progress(partialTick));
                // A lens spans 1.5 hole radii, given as a fraction of Nebula.REACH; shows whose
                // hole or lens strength is negligible add no bend.
                if (radius > 0.01 && strength > 0.001f) {
                    bends.add(new GravityLens.Bend(show.holeCentre(partialTick),
                            1.5 * radius / Nebula.REACH, strength));
                }
            }
            // All bends go in one call, even an empty list when every hole is closed.
            GravityLens.bend(bends, buffers, camera);
            VertexConsumer solid = buffers.getBuffer(AWRenderTypes.RIFT_MEMBRANE);
            for (Show show : SHOWS.values()) {
                drawHole(solid, matrix, show, eye, partialTick);
            }
            // The holes are flushed within this stage, and the return keeps the glow pass out of
            // the same call.
            buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
            return;
        }

        // Every glow primitive of every show shares this one RIFT_FIRE buffer, flushed once after
        // the loop.
        VertexConsumer fire = buffers.getBuffer(AWRenderTypes.RIFT_FIRE);
        boolean lightning = AWConfig.RIFT_LIGHTNING.get();
        // Follows the vanilla accessibility option; with flashes hidden the burst is drawn at 0.35
        // of its alpha.
        boolean flashes = !minecraft.options.hideLightningFlash().get();
        // Each draw call checks its own phase and returns early, so the same sequence serves
        // building, hushed and climaxed shows.
        for (Show show : SHOWS.values()) {
            drawColumn(fire, matrix, show, eye, partialTick);
            drawDisc(fire, matrix, show, eye, partialTick);
            drawPhotonRing(fire, matrix, show, eye, partialTick);
            if (lightning) {
                drawBolts(fire, matrix, show, eye, partialTick);
            }
            drawHushStreaks(fire, matrix, show, eye, partialTick);
            drawAirRing(fire, matrix, show, eye, partialTick);
            drawBurst(fire, matrix, show, eye, partialTick, flashes);
            drawSettleGlow(fire, matrix, show, eye, partialTick);
        }
        buffers.endBatch(AWRenderTypes.RIFT_FIRE);
    }

    // --- the long rip --------------------------------------------------------------------

    /** The hole itself: an opaque, near-black sphere, lit in the show's colour only at its rim, where
     *  the surface turns edge-on to the camera. */
    private static void drawHole(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        double radius = show.holeRadius(partialTick);
        // holeRadius is 0 from the climax on, so the sphere vanishes then.
        if (radius <= 0.01) {
            return;
        }
        Vec3 centre = show.holeCentre(partialTick);
        // Rim colour is the show's main colour scaled by LIMB; a channel of 0xFF becomes 0.45.
        float limbRed = ((show.colour >> 16) & 0xFF) / 255f * LIMB;
        float limbGreen = ((show.colour >> 8) & 0xFF) / 255f * LIMB;
        float limbBlue = (show.colour & 0xFF) / 255f * LIMB;
        for (int band = 0; band < SPHERE_BANDS; band++) {
            // Latitudes run from -π/2 at the bottom pole to π/2 in equal steps, 15° per band with
            // 12 bands.
            double lat0 = -Math.PI / 2 + Math.PI * band / SPHERE_BANDS;
            double lat1 = -Math.PI / 2 + Math.PI * (band + 1) / SPHERE_BANDS;
            for (int segment = 0; segment < SPHERE_SEGMENTS; segment++) {
                double lon0 = 2 * Math.PI * segment / SPHERE_SEGMENTS;
                double lon1 = 2 * Math.PI * (segment + 1) / SPHERE_SEGMENTS;
                // Four vertices per cell, in the order lat0-lon0, lat0-lon1, lat1-lon1, lat1-lon0.
                holeVertex(consumer, matrix, centre, radius, lat0, lon0, eye, limbRed, limbGreen, limbBlue);
                holeVertex(consumer, matrix, centre, radius, lat0, lon1, eye, limbRed, limbGreen, limbBlue);
                holeVertex(consumer, matrix, centre, radius, lat1, lon1, eye, limbRed, limbGreen, limbBlue);
                holeVertex(consumer, matrix, centre, radius, lat1, lon0, eye, limbRed, limbGreen, limbBlue);
            }
        }
    }

    private static void holeVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 centre, double radius,
            double latitude, double longitude, Vec3 eye, float limbRed, float limbGreen, float limbBlue) {
        // Unit normal from latitude and longitude with y up, so latitude -π/2 is the bottom of the
        // sphere.
        double nx = Math.cos(latitude) * Math.cos(longitude);
        double ny = Math.sin(latitude);
        double nz = Math.cos(latitude) * Math.sin(longitude);
        double x = centre.x + nx * radius;
        double y = centre.y + ny * radius;
        double z = centre.z + nz * radius;
        double vx = eye.x - x;
        double vy = eye.y - y;
        double vz = eye.z - z;
        double length = Math.max(1.0e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
        // facing is the absolute cosine between the normal and the direction to the eye: 1 where
        // the surface faces the eye, 0 at the silhouette. The absolute value makes back faces
        // behave the same.
        double facing = Math.abs((nx * vx + ny * vy + nz * vz) / length);
        // The 2.5 power keeps the light to a thin rim: facing 0.5 gives about 0.18, and facing 0.9
        // gives about 0.003.
        float edge = (float) Math.pow(1.0 - facing, 2.5);
        solid(consumer, matrix, x - eye.x, y - eye.y, z - eye.z,
                HOLE_RED + limbRed * edge, HOLE_GREEN + limbGreen * edge, HOLE_BLUE + limbBlue * edge);
    }

    /** The column: two crossed luminous planes rising from the top of the hole, with flat rings
     *  travelling down it. */
    private static void drawColumn(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        double progress = show.progress(partialTick);
        double standing = CollapseChoreography.column(progress);
        // No column until CollapseChoreography.column is above 0.001; its height then scales up to
        // 320 blocks at a standing value of 1.
        if (standing <= 0.001) {
            return;
        }
        Vec3 centre = show.holeCentre(partialTick);
        // The foot sits at the top of the hole's sphere, so the column rises from its upper pole.
        double foot = centre.y + show.holeRadius(partialTick);
        double height = 320.0 * standing;
        double time = show.clock + partialTick;
        // Unrest dims the column by up to 30% in a slow sine pulse; at unrest 0 flicker is exactly
        // 1.
        float flicker = 1.0f - show.unrest * 0.3f * (0.5f + 0.5f * (float) Math.sin(time * 1.3));
        // Half-width grows with progress, from 0.08 at 0 to 0.28 at 1.
        double core = 0.08 + 0.2 * progress;
        // Alpha saturates once standing reaches a third, so the column is bright long before it
        // reaches full height.
        float alpha = (float) Math.min(1.0, standing * 3.0) * flicker;
        // A narrow core in the accent colour, then a halo 3.5 times as wide in the main colour at
        // a fifth of the core's alpha.
        pane(consumer, matrix, centre, foot, height, core, show.accent, alpha * 0.9f, eye);
        pane(consumer, matrix, centre, foot, height, core * 3.5, show.colour, alpha * 0.18f, eye);
        for (int ring = 0; ring < 6; ring++) {
            // Six rings a sixth of the height apart, each sliding down 2.5 blocks per tick and
            // wrapping at the foot; Math.max(1.0, height) keeps the modulo and fade away from a
            // near-zero height.
            double travel = (time * 2.5 + ring * (height / 6.0)) % Math.max(1.0, height);
            double y = foot + height - travel;
            // fade is 0 at the top and nears 1 at the foot, so rings brighten and tighten as they
            // fall; the outer radius goes from 6 core widths down to 2.4.
            float fade = (float) (travel / Math.max(1.0, height));
            flatRing(consumer, matrix, centre.x, y, centre.z, core * 2.0, core * 6.0 * (1.0 - fade * 0.6),
                    show.accent, alpha * 0.35f * fade, eye);
        }
    }

    /** Two vertical planes crossed along the x and z axes. */
    private static void pane(VertexConsumer consumer, Matrix4f matrix, Vec3 centre, double foot,
            double height, double half, int colour, float alpha, Vec3 eye) {
        // Two quads crossed at right angles, so from any horizontal direction at least one of them
        // is not edge-on.
        double top = foot + height;
        quad(consumer, matrix, eye, colour, alpha,
                centre.x - half, foot, centre.z, centre.x + half, foot, centre.z,
                centre.x + half, top, centre.z, centre.x - half, top, centre.z);
        quad(consumer, matrix, eye, colour, alpha,
                centre.x, foot, centre.z - half, centre.x, foot, centre.z + half,
                centre.x, top, centre.z + half, centre.x, top, centre.z - half);
    }

    /** A flat ring fading from its inner edge to clear at its outer edge. */
    private static void flatRing(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z,
            double inner, double outer, int colour, float alpha, Vec3 eye) {
        flatAnnulus(consumer, matrix, eye, x, y, z, inner, outer, colour, alpha, 0f);
    }

    /**
     * The accretion disc: a flat spiral laid round the hole's equator, tilted with the show, shaded
     * from the accent colour inside to the main colour outside, brighter on the side moving toward
     * the camera, and flickering with unrest.
     */
    private static void drawDisc(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        double progress = show.progress(partialTick);
        double whole = CollapseChoreography.disc(progress);
        double hole = show.holeRadius(partialTick);
        // No disc until both the disc curve and the hole radius are positive; holeRadius is 0
        // after a climax, so the disc goes with the hole.
        if (whole <= 0.001 || hole <= 0.01) {
            return;
        }
        Vec3 centre = show.holeCentre(partialTick);
        // The inner edge is 1.2 hole radii out. The outer edge follows the orbit radius plus 0.9,
        // but stays at least half a block beyond the inner edge.
        double inner = hole * 1.2;
        double outer = Math.max(inner + 0.5, CollapseChoreography.orbitRadius(progress) + 0.9);
        double tiltX = Mth.lerp(partialTick, show.lastTiltX, show.tiltX);
        double tiltZ = Mth.lerp(partialTick, show.lastTiltZ, show.tiltZ);
        double time = show.clock + partialTick;
        // Spin is the choreographed orbit turns at 1.3 arm rotations per turn, plus a constant
        // drift of 0.1 radians per tick.
        double spin = 2 * Math.PI * CollapseChoreography.orbitTurns(progress) * 1.3 + time * 0.10;
        // Brightness is scaled by 1 + 0.6 × hush, so the disc glows harder in the hush.
        double hushBright = 1.0 + 0.6 * CollapseChoreography.hush(progress);
        // The nested sine makes the flicker irregular; its depth is 35% per unit of unrest.
        float flicker = 1.0f - show.unrest * 0.35f
                * (float) Math.abs(Math.sin(time * 0.9 + Math.sin(time * 2.7)));
        // t0 and t1 are each cell's fractional radii; t feeds both the colour blend and the radial
        // profile in discVertex.
        for (int ring = 0; ring < DISC_RINGS; ring++) {
            double t0 = ring / (double) DISC_RINGS;
            double t1 = (ring + 1) / (double) DISC_RINGS;
            double r0 = Mth.lerp(t0, inner, outer);
            double r1 = Mth.lerp(t1, inner, outer);
            for (int segment = 0; segment < DISC_SEGMENTS; segment++) {
                double a0 = 2 * Math.PI * segment / DISC_SEGMENTS;
                double a1 = 2 * Math.PI * (segment + 1) / DISC_SEGMENTS;
                discVertex(consumer, matrix, show, centre, eye, r0, a0, t0, inner, spin,
                        tiltX, tiltZ, whole * hushBright, flicker);
                discVertex(consumer, matrix, show, centre, eye, r0, a1, t0, inner, spin,
                        tiltX, tiltZ, whole * hushBright, flicker);
                discVertex(consumer, matrix, show, centre, eye, r1, a1, t1, inner, spin,
                        tiltX, tiltZ, whole * hushBright, flicker);
                discVertex(consumer, matrix, show, centre, eye, r1, a0, t1, inner, spin,
                        tiltX, tiltZ, whole * hushBright, flicker);
            }
        }
    }

    /** One disc vertex: its place on the tilted plane, its brightness as alpha, its heat as colour. */
    private static void discVertex(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 centre,
            Vec3 eye, double radius, double angle, double t, double inner, double spin,
            double tiltX, double tiltZ, double strength, float flicker) {
        double dx = Math.cos(angle) * radius;
        double dz = Math.sin(angle) * radius;
        double x = centre.x + dx;
        // The tilted plane is y = centre − (tiltX·dx + tiltZ·dz); tiltX −0.1 at dx 2 raises that
        // point by 0.2 blocks. lean() makes tilt negative on the stabilisers' side, so the disc
        // rises toward them and dips away from them.
        double y = centre.y - (tiltX * dx + tiltZ * dz);
        double z = centre.z + dz;
        // The radial profile: fading in off the hole and out toward the rim.
        double profile = CollapseChoreography.smooth(t / 0.15) * Math.pow(1.0 - t, 1.5);
        // The spiral arms.
        double arms = 0.55 + 0.45 * Math.cos(3.0 * angle
                - 5.0 * Math.log(radius / inner + 1.0) - spin);
        // Doppler: the tangential component toward the camera brightens the lap.
        double vx = eye.x - x;
        double vy = eye.y - y;
        double vz = eye.z - z;
        double length = Math.max(1.0e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
        // The direction to the eye projected on the disc's anticlockwise x-z tangent (−sin, cos),
        // normalised by distance; the Doppler factor therefore lies between 0.5 and 1.5.
        double towards = (-Math.sin(angle) * vx + Math.cos(angle) * vz) / length;
        double doppler = 1.0 + 0.5 * towards;
        // The factors multiply: profile, whose (1 − t)^1.5 term is 1 at the inner edge, about 0.35
        // at mid-width and 0 at the outer edge; arms, swinging between 0.1 and 1.0 along three
        // log-spiral arms; and Doppler. The hush boost can carry the product past 1, so it is
        // clamped.
        float alpha = (float) Mth.clamp(strength * profile * arms * doppler * flicker * 0.9, 0.0, 1.0);
        // Colour runs from the accent at the inner edge (t 0) to the main colour at the outer edge
        // (t 1).
        int colour = mix(show.accent, show.colour, (float) t);
        vertex(consumer, matrix, (float) (x - eye.x), (float) (y - eye.y), (float) (z - eye.z),
                colour, alpha);
    }

    /** The photon ring: a thin band of light hugging the hole's apparent edge. */
    private static void drawPhotonRing(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        double hole = show.holeRadius(partialTick);
        if (hole <= 0.01) {
            return;
        }
        // Strength is 0.4 plus 0.6 times the disc curve, so the ring shows whenever a hole exists,
        // even before the disc.
        float strength = (float) (0.4 + 0.6 * CollapseChoreography.disc(show.progress(partialTick)));
        Vec3 centre = show.holeCentre(partialTick);
        // Two camera-facing bands meet at 1.07 radii, where alpha peaks: a sharp rise off the
        // silhouette and a longer fade out to 1.5 radii.
        facingAnnulus(consumer, matrix, eye, centre, hole, hole * 1.07, show.accent, 0f, 0.9f * strength);
        facingAnnulus(consumer, matrix, eye, centre, hole * 1.07, hole * 1.5, show.accent, 0.9f * strength, 0f);
    }

    /** Each jagged bolt as two ribbons — a thick coloured body and a white core — fading as its life
     *  ebbs. */
    private static void drawBolts(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        if (show.bolts.isEmpty()) {
            return;
        }
        Vec3 centre = show.holeCentre(partialTick);
        double hole = show.holeRadius(partialTick);
        for (Bolt bolt : show.bolts) {
            Vec3 toward = bolt.target.subtract(centre);
            double length = toward.length();
            // Targets within 0.2 blocks of the centre are skipped, since the direction from the
            // centre is too short to draw along.
            if (length < 0.2) {
                continue;
            }
            // Start on the hole's rim, not its centre.
            Vec3 from = centre.add(toward.scale(Math.min(hole, length) / length));
            // Math.min puts the start on the target itself when the target lies inside the hole.
            // The fade uses remaining life: a 3-tick bolt at life 3 and partialTick 0 gives (3 +
            // 1) / (3 + 1) = 1, and it reaches 0 at life 0 with partialTick 1.
            float fade = Math.max(0f, (bolt.life + 1f - partialTick) / (bolt.lifetime + 1f));
            // Both ribbons use the same bolt, and so the same seed, so the white core follows the
            // body's jags.
            ribbon(consumer, matrix, eye, bolt, from, bolt.target, 0.07, show.accent, 0.85f * fade);
            ribbon(consumer, matrix, eye, bolt, from, bolt.target, 0.025, 0xFFFFFF, 0.9f * fade);
        }
    }

    /**
     * During the hush, before the climax: faint radial streaks drifting inward onto the hole and
     * recycling to the outside.
     */
    private static void drawHushStreaks(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        double hush = CollapseChoreography.hush(show.progress(partialTick));
        // Streaks stop at the climax even if the hush curve is still positive.
        if (hush <= 0.0 || show.climaxAge >= 0) {
            return;
        }
        Vec3 centre = show.holeCentre(partialTick);
        double time = show.clock + partialTick;
        for (int streak = 0; streak < HUSH_STREAKS; streak++) {
            // Yaw and pitch read noise at indexes 900+ and 950+, apart from the 400+ used for arc
            // phases and the small indexes used for bolt jags.
            double yaw = RiftShatter.noise(show.seed, 900 + streak) * Math.PI * 2;
            double pitch = (RiftShatter.noise(show.seed, 950 + streak) - 0.5) * Math.PI * 0.8;
            double dx = Math.cos(pitch) * Math.cos(yaw);
            double dy = Math.sin(pitch);
            double dz = Math.cos(pitch) * Math.sin(yaw);
            // A shared drift, each streak offset by its own phase; brightest near the hole.
            double phase = (time * 0.07 + streak * 0.618) % 1.0;
            // phase advances 0.07 per tick, and the 0.618 offset spreads streaks over the cycle.
            // As phase goes from 0 to 1, the near end moves from 6.8 to 0.3 blocks and alpha
            // rises, so each streak brightens as it falls in, then jumps back out.
            double near = 0.3 + 6.5 * (1.0 - phase);
            double far = near + 1.6;
            Vec3 a = centre.add(dx * far, dy * far, dz * far);
            Vec3 b = centre.add(dx * near, dy * near, dz * near);
            streak(consumer, matrix, eye, a, b, 0.035, show.accent,
                    (float) (phase * 0.8 * Math.min(1.0, hush * 3.0)));
        }
    }

    /** The blast ring: a wave walking out along the ground, scaled by the outcome's blast force,
     *  with a faster, fainter shell round the hole's centre. */
    private static void drawAirRing(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        if (show.climaxAge < 0) {
            return;
        }
        double age = show.climaxAge + partialTick;
        // t runs from 0 to 1 over RING_TICKS; the ground ring is gone 18 ticks after the climax.
        double t = age / RING_TICKS;
        if (t >= 1.0) {
            return;
        }
        // Ease-out: at t 0.5 the ring has covered 1 − 0.25 = 75% of its reach.
        double out = 1.0 - (1.0 - t) * (1.0 - t);
        // The range falls back to 8 when the config cannot be read. The result is scaled by this
        // outcome's blast force relative to FLUNG's, so FLUNG gets exactly max(6, range × 1.6).
        double reach = Math.max(RING_LEAST, serverInt(AWConfig.COLLAPSE_BLAST_RANGE, 8) * RING_OVER_BLAST)
                * CollapseChoreography.blastForce(show.outcome)
                / CollapseChoreography.blastForce(CollapseRules.Outcome.FLUNG);
        double radius = 0.5 + out * reach;
        // Width shrinks from 2.0 to 0.4, and alpha falls from 1 to 0, as the ring travels.
        double width = 0.4 + 1.6 * (1.0 - t);
        float alpha = (float) Math.pow(1.0 - t, 1.5);
        // Laid 0.06 above the base so the ring is not coplanar with the floor's top face.
        double y = show.base.y + 0.06;
        // Two annuli meet at the wavefront: alpha climbs from the trailing edge to the front, then
        // falls to zero over half a width beyond it.
        flatAnnulus(consumer, matrix, eye, show.base.x, y, show.base.z,
                Math.max(0, radius - width), radius, show.accent, 0f, alpha);
        flatAnnulus(consumer, matrix, eye, show.base.x, y, show.base.z,
                radius, radius + width * 0.5, show.accent, alpha, 0f);

        // The shell: camera-facing, done in six tenths of the ground ring's time.
        double sky = age / (RING_TICKS * 0.6);
        if (sky >= 1.0) {
            return;
        }
        // The shell eases out from 0.5 to 7.5 blocks around the fixed centre rather than the
        // shaking hole centre; its alpha starts at 0.5.
        double shell = 0.5 + (1.0 - (1.0 - sky) * (1.0 - sky)) * 7.0;
        float shellAlpha = (float) (0.5 * (1.0 - sky));
        facingAnnulus(consumer, matrix, eye, show.centre, shell * 0.9, shell, show.colour, 0f, shellAlpha);
        facingAnnulus(consumer, matrix, eye, show.centre, shell, shell * 1.06, show.colour, shellAlpha, 0f);
    }

    /** The burst: a near-instant flash at the climax, dimmed when the player hides lightning
     *  flashes. */
    private static void drawBurst(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick, boolean flashes) {
        if (show.climaxAge < 0) {
            return;
        }
        // The burst lasts 7 ticks; its radius eases out from 0.6 to 5.1 while alpha falls as (1 −
        // t)².
        double t = (show.climaxAge + partialTick) / BURST_TICKS;
        if (t >= 1.0) {
            return;
        }
        double radius = 0.6 + 4.5 * (1.0 - (1.0 - t) * (1.0 - t));
        float alpha = (float) ((1.0 - t) * (1.0 - t)) * (flashes ? 1.0f : 0.35f);
        // White-hot at the heart.
        facingAnnulus(consumer, matrix, eye, show.centre, 0, radius * 0.5, 0xFFFFFF, alpha, alpha * 0.8f);
        // The outer band picks up where the white core ends, at 0.8 of the alpha, in the accent
        // colour, and fades to nothing at the full radius.
        facingAnnulus(consumer, matrix, eye, show.centre, radius * 0.5, radius, show.accent, alpha * 0.8f, 0f);
    }

    /**
     * After a settled climax: a glow following the core as it sinks onto the frame, fading out over
     * {@link #SETTLE_TICKS} plus twenty ticks. The drifting motes are spawned by
     * {@link Show#aftermath}.
     */
    private static void drawSettleGlow(VertexConsumer consumer, Matrix4f matrix, Show show, Vec3 eye,
            float partialTick) {
        if (show.climaxAge < 0 || show.outcome != CollapseRules.Outcome.SETTLED) {
            return;
        }
        double age = show.climaxAge + partialTick;
        // A linear fade over 60 ticks from the climax: half strength at age 30.
        double fade = 1.0 - age / (SETTLE_TICKS + 20);
        if (fade <= 0.0) {
            return;
        }
        // The height eases from 1.9375 to 1.4375 above the base over SETTLE_TICKS, on the same
        // curve aftermath uses for its motes.
        double down = CollapseChoreography.smooth(Math.min(1.0, age / SETTLE_TICKS));
        double height = Mth.lerp(down, 1.9375, 1.4375);
        Vec3 at = show.base.add(0, height, 0);
        double half = 0.6;
        facingAnnulus(consumer, matrix, eye, at, 0, half, show.accent,
                (float) (0.6 * fade), 0f);
    }

    // --- primitives ----------------------------------------------------------------------

    /** A flat horizontal ring at y in one colour, its alpha running from the inner to the outer edge. */
    private static void flatAnnulus(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, double x, double y,
            double z, double inner, double outer, int colour, float innerAlpha, float outerAlpha) {
        // Skipped when both edges are nearly transparent; otherwise 48 horizontal trapezoids from
        // the inner to the outer radius.
        if (innerAlpha <= 0.001f && outerAlpha <= 0.001f) {
            return;
        }
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double a0 = 2 * Math.PI * segment / RING_SEGMENTS;
            double a1 = 2 * Math.PI * (segment + 1) / RING_SEGMENTS;
            vertex(consumer, matrix, (float) (x + Math.cos(a0) * inner - eye.x), (float) (y - eye.y),
                    (float) (z + Math.sin(a0) * inner - eye.z), colour, innerAlpha);
            vertex(consumer, matrix, (float) (x + Math.cos(a1) * inner - eye.x), (float) (y - eye.y),
                    (float) (z + Math.sin(a1) * inner - eye.z), colour, innerAlpha);
            vertex(consumer, matrix, (float) (x + Math.cos(a1) * outer - eye.x), (float) (y - eye.y),
                    (float) (z + Math.sin(a1) * outer - eye.z), colour, outerAlpha);
            vertex(consumer, matrix, (float) (x + Math.cos(a0) * outer - eye.x), (float) (y - eye.y),
                    (float) (z + Math.sin(a0) * outer - eye.z), colour, outerAlpha);
        }
    }

    /** A ring in the plane facing the eye (camera-facing discs, halos, point glows). */
    private static void facingAnnulus(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 centre,
            double inner, double outer, int colour, float innerAlpha, float outerAlpha) {
        if (innerAlpha <= 0.001f && outerAlpha <= 0.001f) {
            return;
        }
        // f is the unit direction from the eye to the centre; the ring lies in the plane
        // perpendicular to it.
        double fx = centre.x - eye.x;
        double fy = centre.y - eye.y;
        double fz = centre.z - eye.z;
        double length = Math.max(1.0e-6, Math.sqrt(fx * fx + fy * fy + fz * fz));
        fx /= length;
        fy /= length;
        fz /= length;
        double rx;
        double rz;
        // Looking almost straight up or down makes the horizontal right vector degenerate, so the
        // x axis stands in.
        if (Math.abs(fy) > 0.99) {
            rx = 1.0;
            rz = 0.0;
        } else {
            // right = (−fz, 0, fx) normalised: horizontal and perpendicular to f.
            double across = Math.sqrt(fx * fx + fz * fz);
            rx = -fz / across;
            rz = fx / across;
        }
        // up = right × f, taking right's y as 0, which completes the basis of the plane facing the
        // eye.
        double ux = -rz * fy;
        double uy = rz * fx - rx * fz;
        double uz = rx * fy;
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double a0 = 2 * Math.PI * segment / RING_SEGMENTS;
            double a1 = 2 * Math.PI * (segment + 1) / RING_SEGMENTS;
            facingVertex(consumer, matrix, eye, centre, rx, rz, ux, uy, uz, a0, inner, colour, innerAlpha);
            facingVertex(consumer, matrix, eye, centre, rx, rz, ux, uy, uz, a1, inner, colour, innerAlpha);
            facingVertex(consumer, matrix, eye, centre, rx, rz, ux, uy, uz, a1, outer, colour, outerAlpha);
            facingVertex(consumer, matrix, eye, centre, rx, rz, ux, uy, uz, a0, outer, colour, outerAlpha);
        }
    }

    private static void facingVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 centre,
            double rx, double rz, double ux, double uy, double uz, double angle, double radius,
            int colour, float alpha) {
        // A point on the ring is centre + right·cos·r + up·sin·r; right has no y part, so y comes
        // from up alone.
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        vertex(consumer, matrix, (float) (centre.x + rx * c + ux * s - eye.x),
                (float) (centre.y + uy * s - eye.y), (float) (centre.z + rz * c + uz * s - eye.z),
                colour, alpha);
    }

    /** A jagged ribbon from one point to another, broken into {@link #BOLT_POINTS} streaks pinned at
     *  both ends. */
    private static void ribbon(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Bolt bolt, Vec3 from,
            Vec3 to, double width, int colour, float alpha) {
        Vec3 along = to.subtract(from);
        double length = along.length();
        // side is horizontal and perpendicular to the bolt; for a vertical bolt the cross product
        // is zero, so x is used.
        Vec3 side = along.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0e-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        // lift is perpendicular to both the bolt and side, so the two offsets jitter the path in
        // two directions.
        Vec3 lift = along.cross(side).normalize();
        // Jag amplitude is 8% of the length, capped at 0.6 blocks; a 5-block bolt jags by up to
        // 0.4.
        double jag = Math.min(0.6, length * 0.08);
        Vec3 previous = from;
        for (int point = 1; point <= BOLT_POINTS; point++) {
            double t = point / (double) BOLT_POINTS;
            // sin(πt) is 0 at both ends, so the path starts at from and its last node, at t 1,
            // lands on the target.
            double pinned = Math.sin(Math.PI * t);
            // Node k reads noise indexes 2k and 2k + 1 under the bolt's seed for its side and lift
            // offsets, centred by subtracting 0.5.
            double a = (RiftShatter.noise(bolt.seed, point * 2) - 0.5) * 2 * jag * pinned;
            double b = (RiftShatter.noise(bolt.seed, point * 2 + 1) - 0.5) * 2 * jag * pinned;
            Vec3 next = from.add(along.scale(t)).add(side.scale(a)).add(lift.scale(b));
            // Each segment is its own camera-facing streak; neighbouring segments share no
            // vertices.
            streak(consumer, matrix, eye, previous, next, width, colour, alpha);
            previous = next;
        }
    }

    /** One quad of constant width between its ends, facing the eye. */
    private static void streak(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 a, Vec3 b,
            double width, int colour, float alpha) {
        if (alpha <= 0.001f) {
            return;
        }
        Vec3 along = b.subtract(a);
        Vec3 toEye = eye.subtract(a.add(b).scale(0.5));
        // side is perpendicular to both the segment and the line to the eye, so the quad faces the
        // camera; a zero-length segment, or one pointing straight at the eye, gives no side and is
        // skipped.
        Vec3 side = along.cross(toEye);
        if (side.lengthSqr() < 1.0e-9) {
            return;
        }
        // width is a half-width: a 0.07 ribbon is 0.14 across.
        side = side.normalize().scale(width);
        quad(consumer, matrix, eye, colour, alpha,
                a.x - side.x, a.y - side.y, a.z - side.z,
                a.x + side.x, a.y + side.y, a.z + side.z,
                b.x + side.x, b.y + side.y, b.z + side.z,
                b.x - side.x, b.y - side.y, b.z - side.z);
    }

    /**
     * Shifts four world positions to eye-relative coordinates and writes them in the given order
     * with one colour and alpha.
     */
    private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, int colour, float alpha,
            double x0, double y0, double z0, double x1, double y1, double z1,
            double x2, double y2, double z2, double x3, double y3, double z3) {
        vertex(consumer, matrix, (float) (x0 - eye.x), (float) (y0 - eye.y), (float) (z0 - eye.z), colour, alpha);
        vertex(consumer, matrix, (float) (x1 - eye.x), (float) (y1 - eye.y), (float) (z1 - eye.z), colour, alpha);
        vertex(consumer, matrix, (float) (x2 - eye.x), (float) (y2 - eye.y), (float) (z2 - eye.z), colour, alpha);
        vertex(consumer, matrix, (float) (x3 - eye.x), (float) (y3 - eye.y), (float) (z3 - eye.z), colour, alpha);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, float x, float y, float z,
            int colour, float alpha) {
        // Alpha is rounded to 0–255 and packed above the 24-bit colour as ARGB, with the clamp
        // catching any out-of-range alpha. UV, light and normal are the same constants for every
        // vertex; only position, colour and alpha vary.
        consumer.addVertex(matrix, x, y, z)
                .setColor((Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24) | (colour & 0xFFFFFF))
                .setUv(0.5f, 0.5f)
                .setUv2(GLOW_LIGHT, GLOW_LIGHT)
                .setNormal(0f, 1f, 0f);
    }

    /** An opaque vertex of fixed colour (the hole's surface). */
    private static void solid(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z,
            float red, float green, float blue) {
        // Sets only position and an RGB colour with alpha 1, unlike vertex(), which also sets UV,
        // light and normal.
        consumer.addVertex(matrix, (float) x, (float) y, (float) z)
                .setColor(red, green, blue, 1f);
    }

    /**
     * Per-channel linear blend of two 0xRRGGBB colours, with any alpha bits ignored; t 0 returns
     * from, t 1 returns to, and t 0.5 gives each channel's rounded midpoint.
     */
    private static int mix(int from, int to, float t) {
        int red = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int green = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int blue = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Returns the config value, or the fallback when get() throws any RuntimeException.
     */
    private static int serverInt(ModConfigSpec.IntValue value, int fallback) {
        try {
            return value.get();
        } catch (RuntimeException notYetLoaded) {
            return fallback;
        }
    }

    // --- the show ------------------------------------------------------------------------

    private static final class Bolt {
        /**
         * Where the bolt ends; its start is recomputed every frame from the moving hole.
         */
        private final Vec3 target;
        /**
         * Taken from the show's pre-incremented boltSeed, so consecutive bolts get different jags.
         */
        private final int seed;
        private final int lifetime;
        /**
         * Counts down once per show tick from lifetime. A bolt is removed on the tick it would
         * drop below 0, so a lifetime-3 bolt is drawn over four ticks, at lives 3, 2, 1 and 0.
         */
        private int life;

        private Bolt(Vec3 target, int seed, int lifetime) {
            this.target = target;
            this.seed = seed;
            this.lifetime = lifetime;
            this.life = lifetime;
        }
    }

    /** One cradle's show: its dress, its climb, and the accumulated state the curves run on. */
    private static final class Show {
        /**
         * The same packed position as the SHOWS key; also the id under which RiftEffectManager
         * holds, aims, seals and releases the aperture.
         */
        private final long key;
        private final BlockPos pos;
        /**
         * The level the show was created in; onClientTick drops the show once the client's level
         * differs.
         */
        private final ClientLevel level;
        /**
         * base is the bottom centre of the cradle block. centre sits a fixed 1.9375 above it and
         * is the hole's resting point; holeCentre adds the shake.
         */
        private final Vec3 base;
        private final Vec3 centre;
        /**
         * Derived from the position, so each cradle gets its own shake phase, streak directions
         * and arc phases.
         */
        private final int seed;

        private int colour = CRADLE_COLOUR;
        private int accent = CRADLE_COLOUR;
        private RiftModulatorTheme theme = RiftModulatorTheme.STANDARD;

        /**
         * Progress at this follow call and the last one; interpolated for drawing and compared by
         * crossed() for one-shot cues.
         */
        private float progress;
        private float lastProgress;
        /**
         * False until the first follow, which sets lastProgress equal to progress. A show joining
         * mid-run therefore doesn't fire every cue it has already passed.
         */
        private boolean seen;
        private float unrest;
        /**
         * Copied from the cradle; while held the drone drops in pitch and the player is not
         * pulled.
         */
        private boolean held;
        /**
         * Ticks since watch last ran; raised by onClientTick and zeroed by watch.
         */
        private int unwatched;
        /**
         * Show ticks since creation. It drives every wobble, flicker, phase and arc timing, and
         * keeps counting after the climax.
         */
        private long clock;

        /**
         * Whether an aperture is held under key; it guards the seal and release so each happens
         * once per opening.
         */
        private boolean apertureOpen;

        /**
         * Switched-on stabilisers from the last survey, at their block centres raised 0.3; these
         * are bolt targets and spark sources.
         */
        private final List<Vec3> stabilisers = new ArrayList<>();
        private final int reach;
        /**
         * Ticks until the next survey. It starts at 0, so the first tick surveys at once.
         */
        private int surveyIn;

        // Mean offset of the switched-on stabilisers, as a fraction of the reach.
        private double leanX;
        private double leanZ;
        /**
         * Current and previous tilt slopes; tilt() and drawDisc interpolate between them.
         */
        private double tiltX;
        private double tiltZ;
        private double lastTiltX;
        private double lastTiltZ;

        /**
         * Counts down to the next heartbeat; starting at 0 makes the first tick beat.
         */
        private int beatIn;
        private int sinceBeat = 99;

        private final List<Bolt> bolts = new ArrayList<>();
        /**
         * Starts at seed and is pre-incremented for each new bolt.
         */
        private int boltSeed;

        /**
         * The playing loop instances, or null; loops() starts a fresh one after a loop stops, if
         * its voice is live again.
         */
        private Loop drone;
        private Loop howl;

        /** -1 until the climax. */
        private int climaxAge = -1;
        /**
         * The climax's outcome; SETTLED until climax sets it, and only consulted once climaxAge is
         * 0 or more.
         */
        private CollapseRules.Outcome outcome = CollapseRules.Outcome.SETTLED;

        private Show(CollapseCradleBlockEntity cradle, ClientLevel level) {
            this.pos = cradle.getBlockPos().immutable();
            this.key = pos.asLong();
            this.level = level;
            this.base = Vec3.atBottomCenterOf(pos);
            this.centre = base.add(0.0, 1.9375, 0.0);
            // Long.hashCode folds the 64-bit value to an int; a given position always yields the
            // same seed.
            this.seed = Long.hashCode(pos.asLong() * 31 + 7);
            this.boltSeed = seed;
            // Reach is read once, so a change to the cradle's reach only reaches a new show.
            this.reach = cradle.stabiliserReach();
        }

        /**
         * Interpolated progress; after the climax both ends are 1.
         */
        private float progress(float partialTick) {
            return Mth.lerp(partialTick, lastProgress, progress);
        }

        private double holeRadius(float partialTick) {
            // The hole vanishes at the climax whatever the progress.
            return climaxAge >= 0 ? 0.0 : CollapseChoreography.holeRadius(progress(partialTick));
        }

        private Vec3 holeCentre(float partialTick) {
            double time = clock + partialTick;
            // Shake amplitude is 0.015 at rest, plus 0.05 per unit of unrest and 0.03 per unit of
            // hush. Each axis runs at its own frequency, so the centre wanders rather than moving
            // along a line; seed % 7 and seed % 5 shift the phases per cradle.
            double shake = 0.015 + 0.05 * unrest
                    + 0.03 * CollapseChoreography.hush(progress(partialTick));
            return centre.add(shake * Math.sin(time * 1.7 + seed % 7),
                    shake * Math.sin(time * 2.3),
                    shake * Math.cos(time * 1.9 + seed % 5));
        }

        private void dress(RiftModulatorBlockEntity modulator) {
            if (modulator != null) {
                // Alpha bits are masked off because vertex() packs its own alpha above the colour.
                colour = modulator.colour() & 0xFFFFFF;
                accent = modulator.accentColour() & 0xFFFFFF;
                theme = modulator.theme();
            } else {
                colour = CRADLE_COLOUR;
                accent = CRADLE_COLOUR;
                theme = RiftModulatorTheme.STANDARD;
            }
        }

        private void follow(CollapseCradleBlockEntity cradle) {
            lastProgress = progress;
            // The cradle is sampled with partial tick 1.
            progress = cradle.progress(1.0f);
            if (!seen) {
                lastProgress = progress;
                seen = true;
            }
            unrest = cradle.unrest();
            held = cradle.held();
        }

        private boolean crossed(double beat) {
            // True only on the step where progress passes the mark going up: 0.08 → 0.12 crosses
            // 0.1, while staying above it or falling back does not fire.
            return lastProgress < beat && progress >= beat;
        }

        private void tick(ClientLevel level, Minecraft minecraft) {
            clock++;
            // The last tilt is saved before anything else, so once lean stops at the climax both
            // ends match and the tilt freezes.
            lastTiltX = tiltX;
            lastTiltZ = tiltZ;
            // After the climax only the aftermath runs: no aperture, cues, loops, lightning, sky,
            // shake or pull.
            if (climaxAge >= 0) {
                aftermath(level);
                return;
            }
            RandomSource random = level.random;
            LocalPlayer player = minecraft.player;
            // With no player the distance is taken as 1e9 blocks.
            double distance = player == null ? 1.0e9 : player.position().distanceTo(centre);

            // survey runs before lightning so this tick's bolts use the freshest stabiliser list.
            aperture(minecraft);
            cues(level, distance);
            loops(minecraft);
            heart(level);
            survey(level);
            lean();
            lightning(level, random);
            particles(level, random);

            // Darken the sky, shake the screen near the cradle, and pull the player in.
            RiftStormSky.lend((float) (CollapseChoreography.darkness(progress)
                    * CollapseChoreography.darknessReach(distance)));
            double near = 1.0 - CollapseChoreography.smooth(CollapseChoreography.span(distance, 4.0, 32.0));
            // From 0.95, the hush, the shake is a fixed 0.045 weighted by closeness; from 0.3 up
            // to the hush it scales with unrest instead, and below 0.3 there is none.
            if (progress >= 0.95) {
                WarpScreenShake.add((float) (0.045 * near));
            } else if (progress >= 0.3) {
                WarpScreenShake.add((float) (0.012 * unrest * near));
            }
            // While the cradle is held the player is not pulled.
            if (!held) {
                pull(player);
            }
        }

        private void aperture(Minecraft minecraft) {
            double radius = CollapseChoreography.apertureRadius(progress);
            if (radius <= 0.0) {
                if (apertureOpen) {
                    RiftEffectManager.seal(key);
                    apertureOpen = false;
                }
                return;
            }
            Vec3 toViewer = minecraft.gameRenderer.getMainCamera().getPosition().subtract(centre);
            // With the camera exactly at the centre there is no direction, so +z stands in and
            // normalize never sees a zero vector.
            if (toViewer.lengthSqr() < 1.0e-6) {
                toViewer = new Vec3(0, 0, 1);
            }
            // The aperture is re-held every tick with the current radius and a hold of
            // CRADLE_OPEN_TICKS, and turned toward the viewer.
            RiftEffectManager.hold(key, centre, toViewer.normalize(), radius, radius, colour, accent,
                    theme, CRADLE_OPEN_TICKS, false);
            RiftEffectManager.aim(key, toViewer.normalize());
            apertureOpen = true;
        }

        private void cues(ClientLevel level, double distance) {
            // Each cue fires once, on the tick progress crosses its mark; the tear also adds a
            // jolt weighted by closeness.
            if (crossed(0.1)) {
                play(level, AWSounds.COLLAPSE_TEAR.get(), 3.0f, 1.0f);
                play(level, AWSounds.RIFT_OPEN.get(), 1.5f, 0.6f);
                WarpScreenShake.add((float) (0.3 * (1.0
                        - CollapseChoreography.span(distance, 4.0, 32.0))));
            }
            if (crossed(0.4)) {
                play(level, AWSounds.COLLAPSE_FOLD.get(), 2.0f, 0.8f);
            }
            if (crossed(0.95)) {
                play(level, AWSounds.COLLAPSE_INHALE.get(), 3.0f, 1.0f);
                play(level, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 2.0f, 0.5f);
            }
        }

        // --- the voices -------------------------------------------------------------------
        // Two looping sounds, the drone and the howl. Each follows its voice supplier and stops
        // itself once the supplier returns null.

        private void loops(Minecraft minecraft) {
            // References to loops that stopped themselves are cleared, so a new instance can start
            // if the voice returns.
            if (drone != null && drone.isStopped()) {
                drone = null;
            }
            if (howl != null && howl.isStopped()) {
                howl = null;
            }
            // A loop starts only when its voice is non-null now; the supplier is called again
            // inside Loop's constructor.
            if (drone == null && droneVoice() != null) {
                drone = new Loop(AWSounds.COLLAPSE_DRONE.get(), this::droneVoice);
                minecraft.getSoundManager().play(drone);
            }
            if (howl == null && howlVoice() != null) {
                howl = new Loop(AWSounds.COLLAPSE_HOWL.get(), this::howlVoice);
                minecraft.getSoundManager().play(howl);
            }
        }

        private Voice droneVoice() {
            // The map check silences loops whose show has been replaced in or removed from SHOWS,
            // since their suppliers still point at the old show.
            if (climaxAge >= 0 || progress < 0.1
                    || progress >= 0.95 || SHOWS.get(key) != this) {
                return null;
            }
            // Climbs with progress, wavers with unrest, and drops while held.
            float pitch = 0.5f + 0.6f * progress
                    + unrest * 0.08f * (float) Math.sin(clock * 0.3);
            float volume = 0.5f + 0.5f * (float) CollapseChoreography.span(progress, 0.1, 0.4);
            // Pitch is 0.5 + 0.6 × progress, about 1.07 just before the hush, wobbling by 0.08 ×
            // unrest; while held it is multiplied by 0.7. Volume is 0.5 plus half of
            // span(progress, 0.1, 0.4).
            return new Voice(centre, held ? pitch * 0.7f : pitch, volume);
        }

        private Voice howlVoice() {
            if (climaxAge >= 0 || progress < 0.3
                    || progress >= 0.95 || SHOWS.get(key) != this) {
                return null;
            }
            // Rises from progress 0.3 up to the hush.
            float rise = (float) CollapseChoreography.span(progress, 0.3, 0.95);
            // Volume is (0.15 + 0.6 × rise) × (0.6 + 0.4 × unrest); rise 0.5 at unrest 0 gives
            // 0.45 × 0.6 = 0.27.
            return new Voice(centre, 0.5f + 0.5f * progress, (0.15f + 0.6f * rise)
                    * (0.6f + 0.4f * unrest));
        }

        /** The heartbeat: one sound per beat at the choreography's interval, silent from the hush on. */
        private void heart(ClientLevel level) {
            // sinceBeat counts every tick, even in the hush, so beat() keeps decaying after the
            // last beat.
            sinceBeat++;
            if (progress >= 0.95) {
                return;
            }
            if (--beatIn <= 0) {
                // The next interval comes from the choreography. The beat's pitch climbs with
                // progress, from 0.8 at progress 0 to about 1.09 just before the hush.
                beatIn = CollapseChoreography.heartbeat(progress, unrest);
                sinceBeat = 0;
                playAt(level, base.add(0, 1.09375, 0),
                        AWSounds.COLLAPSE_HEARTBEAT.get(), 1.5f, 0.8f + 0.3f * progress);
            }
        }

        private void survey(ClientLevel level) {
            // Block reads happen only every SURVEY_INTERVAL ticks; between surveys the cached list
            // and lean are reused.
            if (--surveyIn > 0) {
                return;
            }
            surveyIn = SURVEY_INTERVAL;
            stabilisers.clear();
            List<double[]> offsets = new ArrayList<>();
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // The predicate tests the block at each offset for a switched-on stabiliser, reusing
            // one mutable position. Each returned offset is kept both as a world position and as a
            // raw offset.
            for (int[] offset : CradleRing.stabilisers(reach, (dx, dy, dz) ->
                    SpatialStabiliserBlock.switchedOn(level.getBlockState(
                            at.setWithOffset(pos, dx, dy, dz))))) {
                stabilisers.add(Vec3.atCenterOf(pos.offset(offset[0], offset[1], offset[2]))
                        .add(0.0, 0.3, 0.0));
                offsets.add(new double[]{offset[0], offset[1], offset[2]});
            }
            leanX = 0.0;
            leanZ = 0.0;
            if (!offsets.isEmpty()) {
                for (double[] offset : offsets) {
                    leanX += offset[0];
                    leanZ += offset[2];
                }
                // Mean offset divided by reach: stabilisers at (±reach, 0) and (0, ±reach) cancel
                // to 0, while a lone one at +reach on x gives leanX 1.
                leanX /= offsets.size() * (double) reach;
                leanZ /= offsets.size() * (double) reach;
            }
        }

        /** The tilt eases away from the switched-on stabilisers, plus a wobble with unrest. */
        private void lean() {
            double wobble = WOBBLE * unrest;
            // The target leans away from the stabilisers' mean by SAG and circles with a period of
            // about 90 ticks (2π / 0.07).
            double wantX = -leanX * SAG + wobble * Math.cos(clock * 0.07);
            double wantZ = -leanZ * SAG + wobble * Math.sin(clock * 0.07);
            // Each tick closes 10% of the gap. From 0 toward 0.35 the tilt is 0.035 after one tick
            // and about 0.12 after four.
            tiltX += (wantX - tiltX) * 0.1;
            tiltZ += (wantZ - tiltZ) * 0.1;
        }

        private void lightning(ClientLevel level, RandomSource random) {
            // Bolts age first, even with lightning off or the hole closed, so existing ones still
            // expire.
            bolts.removeIf(bolt -> --bolt.life < 0);
            if (!AWConfig.RIFT_LIGHTNING.get() || CollapseChoreography.holeRadius(progress) <= 0.0) {
                return;
            }
            boolean hush = progress >= 0.95;
            int period = CollapseChoreography.arcPeriod(progress, unrest);
            for (int i = 0; i < stabilisers.size(); i++) {
                Vec3 stabiliser = stabilisers.get(i);
                // Each stabiliser's phase comes from noise keyed by its list index and is wrapped
                // into [0, period) by floorMod, spreading arcs across stabilisers.
                int phase = Math.floorMod((int) (RiftShatter.noise(seed, 400 + i) * 997), period);
                // Outside the hush each stabiliser arcs once per period at its own phase; in the
                // hush every one arcs on each even clock tick, without the arc sound.
                if ((hush ? clock % 2L == 0L : (clock + phase) % period == 0L)) {
                    bolts.add(new Bolt(stabiliser, ++boltSeed, 3));
                    if (!hush) {
                        playAt(level, stabiliser, AWSounds.COLLAPSE_ARC.get(), 0.6f,
                                1.2f + random.nextFloat() * 0.6f);
                    }
                }
            }
            // Past some unrest, an occasional strike on the ground round the cradle.
            if (!hush && unrest > 0.3f && random.nextFloat() < (unrest - 0.3f) * 0.12f) {
                // The strike chance per tick grows with unrest beyond 0.3; unrest 0.8 gives 0.5 ×
                // 0.12 = 6%.
                strike(level, random);
            }
        }

        private void strike(ClientLevel level, RandomSource random) {
            // A random point 2.5 to 7 blocks from the cradle's base.
            double angle = random.nextDouble() * Math.PI * 2;
            double reach = 2.5 + random.nextDouble() * 4.5;
            int x = Mth.floor(base.x + Math.cos(angle) * reach);
            int z = Mth.floor(base.z + Math.sin(angle) * reach);
            // The top of the motion-blocking column at x, z; the target is the centre of that top
            // face.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            if (Math.abs(top - base.y) > 8.0) { // never strike a different floor
                return;
            }
            Vec3 target = new Vec3(x + 0.5, top, z + 0.5);
            bolts.add(new Bolt(target, ++boltSeed, 4));
            // The shimmer is given the block just below that top.
            RiftShimmer.strike(new BlockPos(x, top - 1, z), accent);
            playAt(level, target, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8f, 1.3f);
            for (int spark = 0; spark < 6; spark++) {
                level.addParticle(AWParticles.RIFT_SPARK.get(), target.x, target.y + 0.1, target.z,
                        (random.nextDouble() - 0.5) * 0.3, random.nextDouble() * 0.25,
                        (random.nextDouble() - 0.5) * 0.3);
            }
        }

        private void particles(ClientLevel level, RandomSource random) {
            double density = AWConfig.PARTICLE_DENSITY.get();

            // Early on: sparks rising off the switched-on stabilisers.
            if (progress < 0.3 && clock % 3L == 0L) {
                // Early on, every third tick, one spark per switched-on stabiliser.
                for (Vec3 stabiliser : stabilisers) {
                    level.addParticle(AWParticles.RIFT_SPARK.get(), stabiliser.x,
                            stabiliser.y + 0.3, stabiliser.z,
                            (random.nextDouble() - 0.5) * 0.02, 0.08, (random.nextDouble() - 0.5) * 0.02);
                }
            }
            if (progress >= 0.3) {
                boolean hush = progress >= 0.95;
                // Portal motes per tick are 6 × density in the hush, or else (1 + 2·progress +
                // 2·unrest) × density. The fraction becomes a chance of one more: 2.4 gives 2,
                // plus a third at 40% odds.
                double wanted = (hush ? 6.0 : 1.0 + 2.0 * progress + 2.0 * unrest) * density;
                int count = (int) wanted + (random.nextDouble() < wanted % 1.0 ? 1 : 0);
                for (int mote = 0; mote < count; mote++) {
                    double yaw = random.nextDouble() * Math.PI * 2;
                    double pitch = (random.nextDouble() - 0.3) * Math.PI * 0.6;
                    double far = 3.0 + random.nextDouble() * 6.0;
                    level.addParticle(ParticleTypes.PORTAL, centre.x, centre.y, centre.z,
                            Math.cos(pitch) * Math.cos(yaw) * far, Math.sin(pitch) * far,
                            Math.cos(pitch) * Math.sin(yaw) * far);
                }
            }
            // Sparks flung off the disc's edge when unrest runs high.
            if (progress >= 0.26
                    && unrest > 0.25f && random.nextFloat() < unrest * 0.6f * density) {
                // At most one disc-edge spark per tick, with chance unrest × 0.6 × density; it
                // starts half a block beyond the orbit radius and flies outward.
                double angle = random.nextDouble() * Math.PI * 2;
                double out = CollapseChoreography.orbitRadius(progress) + 0.5;
                level.addParticle(AWParticles.RIFT_SPARK.get(), centre.x + Math.cos(angle) * out,
                        centre.y, centre.z + Math.sin(angle) * out,
                        Math.cos(angle) * 0.25, 0.05, Math.sin(angle) * 0.25);
            }
        }

        /**
         * Pulls the local player, on foot and near the cradle's floor, toward the cradle along the
         * choreography's pull curve.
         */
        private void pull(LocalPlayer player) {
            // Riders, fliers, spectators and anyone more than 6 blocks above or below the base are
            // left alone.
            if (player == null || player.isSpectator() || player.isPassenger()
                    || player.getAbilities().flying || Math.abs(player.getY() - base.y) > 6.0) {
                return;
            }
            double strength = CollapseChoreography.pull(progress);
            // Range falls back to 12 if the config is unreadable. Strength times the distance
            // falloff goes to pulled() with the per-progress speed cap.
            int range = serverInt(AWConfig.COLLAPSE_PULL_RANGE, 12);
            double toX = base.x - player.getX();
            double toZ = base.z - player.getZ();
            double reach = CollapseChoreography.pullReach(Math.sqrt(toX * toX + toZ * toZ), range);
            if (strength <= 0.0 || reach <= 0.0) {
                return;
            }
            Vec3 velocity = player.getDeltaMovement();
            double[] now = CollapseChoreography.pulled(velocity.x, velocity.z, toX, toZ,
                    strength * reach, CollapseChoreography.pullCap(progress));
            // Only horizontal velocity is replaced; vertical motion is kept.
            player.setDeltaMovement(now[0], velocity.y, now[1]);
        }

        // --- the climax -------------------------------------------------------------------

        private void climax(ClientLevel level, Minecraft minecraft, CollapseRules.Outcome outcome) {
            this.climaxAge = 0;
            this.outcome = outcome;
            // Progress is pinned at 1 on both ends, so interpolated curves read the final state
            // without a last blend.
            progress = 1.0f;
            lastProgress = 1.0f;
            // The aperture is sealed, loops ended and bolts dropped before the burst, so nothing
            // from the build-up carries into the aftermath.
            if (apertureOpen) {
                RiftEffectManager.seal(key);
                apertureOpen = false;
            }
            stopLoops();
            bolts.clear();

            LocalPlayer player = minecraft.player;
            double distance = player == null ? 1.0e9 : player.position().distanceTo(centre);
            // Flash the sky only within reach.
            if (distance < FLASH_REACH) {
                // A three-tick vanilla sky flash.
                level.setSkyFlashTime(3);
            }
            WarpScreenShake.add((float) CollapseChoreography.shake(distance, this.outcome));

            RandomSource random = level.random;
            double density = AWConfig.PARTICLE_DENSITY.get();
            level.addParticle(ParticleTypes.FLASH, centre.x, centre.y, centre.z, 0, 0, 0);
            level.addParticle(ParticleTypes.SONIC_BOOM, centre.x, centre.y, centre.z, 0, 0, 0);
            // 128 sparks at full density, evenly spaced round a 0.8-block circle at the base and
            // flung outward at 0.7 to 1.0; Math.max keeps the angle step defined.
            int ring = (int) (128 * density);
            for (int i = 0; i < ring; i++) {
                double angle = (double) i / Math.max(1, ring) * Math.PI * 2;
                double speed = 0.7 + random.nextDouble() * 0.3;
                level.addParticle(AWParticles.RIFT_SPARK.get(), base.x + Math.cos(angle) * 0.8,
                        base.y + 0.15, base.z + Math.sin(angle) * 0.8,
                        Math.cos(angle) * speed, 0.02 + random.nextDouble() * 0.03, Math.sin(angle) * speed);
            }
            for (int i = 0; i < (int) (32 * density); i++) {
                double yaw = random.nextDouble() * Math.PI * 2;
                level.addParticle(AWParticles.WARP_STREAK.get(), centre.x, centre.y, centre.z,
                        Math.cos(yaw) * 0.2, 0.3 + random.nextDouble() * 0.4, Math.sin(yaw) * 0.2);
            }
            // Each outcome adds its own particles.
            switch (this.outcome) {
                // The switch names SETTLED, FLUNG and SPAT; any other outcome gets only the shared
                // particles above.
                case SETTLED -> {
                    for (int i = 0; i < (int) (40 * density); i++) {
                        level.addParticle(ParticleTypes.END_ROD, centre.x, centre.y, centre.z,
                                (random.nextDouble() - 0.5) * 0.25, (random.nextDouble() - 0.5) * 0.25,
                                (random.nextDouble() - 0.5) * 0.25);
                    }
                }
                case FLUNG -> {
                    for (int i = 0; i < (int) (30 * density); i++) {
                        level.addParticle(ParticleTypes.FIREWORK, centre.x, centre.y, centre.z,
                                (random.nextDouble() - 0.5) * 0.6, (random.nextDouble() - 0.3) * 0.6,
                                (random.nextDouble() - 0.5) * 0.6);
                    }
                }
                case SPAT -> {
                    level.addParticle(ParticleTypes.EXPLOSION_EMITTER, centre.x, centre.y, centre.z, 0, 0, 0);
                    for (int i = 0; i < (int) (24 * density); i++) {
                        level.addParticle(ParticleTypes.LARGE_SMOKE, centre.x, centre.y, centre.z,
                                (random.nextDouble() - 0.5) * 0.4, random.nextDouble() * 0.2,
                                (random.nextDouble() - 0.5) * 0.4);
                    }
                }
                default -> {
                }
            }
        }

        private void aftermath(ClientLevel level) {
            // climaxAge rises each tick; onClientTick drops the show once it passes AFTERMATH.
            climaxAge++;
            // For a settled core, a mote every other tick until SETTLE_TICKS, 0.2 above the core's
            // height on the same eased path drawSettleGlow uses.
            if (outcome == CollapseRules.Outcome.SETTLED && climaxAge < SETTLE_TICKS && climaxAge % 2 == 0) {
                double down = CollapseChoreography.smooth(climaxAge / (double) SETTLE_TICKS);
                double height = Mth.lerp(down, 1.9375, 1.4375);
                level.addParticle(ParticleTypes.END_ROD, base.x, base.y + height + 0.2, base.z,
                        (level.random.nextDouble() - 0.5) * 0.04, 0.02, (level.random.nextDouble() - 0.5) * 0.04);
            }
        }

        private void stopLoops() {
            // A later loops() call cannot restart them after a climax, since both voices return
            // null once climaxAge is set.
            if (drone != null) {
                drone.end();
                drone = null;
            }
            if (howl != null) {
                howl.end();
                howl = null;
            }
        }

        /**
         * Called whenever a show leaves the map: ends both loops and releases the aperture if one
         * is held.
         */
        private void dispose() {
            stopLoops();
            if (apertureOpen) {
                RiftEffectManager.release(key);
                apertureOpen = false;
            }
        }

        private void play(ClientLevel level, net.minecraft.sounds.SoundEvent sound, float volume,
                float pitch) {
            // Plays at the fixed hole centre, without the shake.
            playAt(level, centre, sound, volume, pitch);
        }

        private void playAt(ClientLevel level, Vec3 at, net.minecraft.sounds.SoundEvent sound,
                float volume, float pitch) {
            // Sounds the mix covers play as given; others are scaled by the effect volume.
            boolean own = SoundMix.covers(sound.getLocation().getNamespace());
            // Played in the blocks category with no distance delay.
            level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.BLOCKS,
                    own ? volume : volume * (float) AWConfig.EFFECT_VOLUME.get().doubleValue(), pitch, false);
        }
    }

    /**
     * One tick's snapshot of a loop's position, pitch and target volume.
     */
    private record Voice(Vec3 at, float pitch, float volume) {
    }

    /** A looping sound that follows its voice supplier and stops when the supplier returns null. */
    private static final class Loop extends AbstractTickableSoundInstance {
        /**
         * Queried on every sound tick; a null return stops the loop.
         */
        private final Supplier<Voice> voice;

        private Loop(SoundEvent sound, Supplier<Voice> voice) {
            super(sound, SoundSource.BLOCKS, RandomSource.create());
            this.voice = voice;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            // The loop starts near silent and tick() eases it up, so it fades in rather than
            // starting at full volume.
            this.volume = 0.01f;
            // Position and pitch come from the first voice, so the sound starts in place; if that
            // voice is already null, tick() stops the loop on its first call.
            Voice first = voice.get();
            if (first != null) {
                this.x = first.at().x;
                this.y = first.at().y;
                this.z = first.at().z;
                this.pitch = first.pitch();
            }
        }

        @Override
        public void tick() {
            Voice now = voice.get();
            if (now == null) {
                stop();
                return;
            }
            x = now.at().x;
            y = now.at().y;
            z = now.at().z;
            // Pitch is clamped to 0.5–2.0. The volume step below closes 10% of the gap per tick:
            // from 0.01 toward 1 it reaches about 0.11 after one tick and 0.65 after ten.
            pitch = Mth.clamp(now.pitch(), 0.5f, 2.0f);
            // Ease toward the voice's trimmed target volume so changes fade rather than cut.
            volume += (now.volume() * TrimmedSound.level() - volume) * 0.1f;
        }

        private void end() {
            // Lets the show stop the loop from outside, since stop() is protected in the
            // sound-instance base class.
            stop();
        }
    }
}
