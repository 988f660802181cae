/*
 * Keeps the client's view of wellhead meltdowns, scar zones and wounds in three static maps, each
 * keyed by a block position packed into a long. The two packet handlers and tickWound fill the
 * maps. Each unpaused client tick advances every entry and drops it once it is over or has gone
 * unreported for more than FORGET ticks. The world is drawn in two render stages: near-black
 * opaque shapes after translucent blocks, then glowing shapes after particles. The strongest
 * show's white-out is shared through a static pair of values and washed over the GUI with frame
 * interpolation, and logging out empties everything.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;
import uk.co.quaronix.aerowarptics.fissure.RiftGogglesItem;
import uk.co.quaronix.aerowarptics.network.ClientboundMeltdownCuePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundScarZonePacket;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.trace.ClientTrace;
import uk.co.quaronix.aerowarptics.wellhead.MeltdownChoreography;

/**
 * The client's half of the wellhead meltdown: the tear, funnel, flashes and rings drawn in the
 * world, the white-out over the screen, the wounds the server reports and the scar zones left
 * behind. The sky darkening is lent to {@link RiftStormSky} and the view bending to
 * {@link GravityLens}.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WellheadSpectacle {

    /**
     * Colours are plain 0xRRGGBB with no alpha byte; mix blends between them and vertex puts the
     * alpha in front.
     */
    private static final int VIOLET = 0x8B4FE0;
    private static final int WHITE = 0xFFFFFF;
    /** Full block and sky light, so lit vertices glow regardless of their surroundings. */
    private static final int GLOW_LIGHT = 240;

    /** Latitude and longitude cuts of the sphere, buffered as quads. */
    private static final int SPHERE_BANDS = 16;
    /**
     * With 16 bands this gives 512 quads, or 2048 vertices, for each sphere drawn.
     */
    private static final int SPHERE_SEGMENTS = 32;
    /** Enough straight chords that a ring still reads as a circle at the field radius. */
    private static final int RING_SEGMENTS = 72;
    /** How many rings the funnel is stacked into, from the tear upward. */
    private static final int FUNNEL_RINGS = 12;
    /** The arms of each funnel ring. */
    private static final int FUNNEL_ARCS = 3;
    /** How much of its share of the circle each funnel arm covers. */
    private static final double FUNNEL_COVER = 0.7d;
    /** How long a heartbeat pulse runs, outward and fading. */
    private static final int PULSE_TICKS = 26;
    /** Ticks without word from the server before a zone or wound is forgotten. */
    private static final int FORGET = 60;

    /**
     * Angle constants shared by the ring, arc and sphere builders.
     */
    private static final double TWO_PI = Math.PI * 2.0d;
    private static final double HALF_PI = Math.PI / 2.0d;

    /** Every meltdown currently playing, by its centre's block position. */
    private static final Map<Long, Show> SHOWS = new HashMap<>();
    /** Every scar zone currently known, by block position. */
    private static final Map<Long, Zone> ZONES = new HashMap<>();
    /** Each live wound's count of ticks since the server last reported it. */
    private static final Map<Long, int[]> WOUNDS = new HashMap<>();
    /** How white the screen is this tick, and how white it was, for frame interpolation. */
    private static float whiteout;
    /**
     * Copied from whiteout at the start of each unpaused tick, so onGui can blend between the two
     * values within a frame.
     */
    private static float lastWhiteout;
    /** Whether the player has already been told that the meltdown is not being drawn. */
    private static boolean toldOff;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private WellheadSpectacle() {}

    // ------------------------------------------------------------------
    // What the server has to say
    // ------------------------------------------------------------------

    public static void accept(ClientboundMeltdownCuePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Without a loaded level there is no game time to anchor the show to, so the cue is
        // dropped.
        if (level == null) {
            return;
        }
        // The start is back-dated by the elapsed ticks the server reports, so a client that hears
        // of a meltdown late joins at the right point. For example, game time 1000 with 40 elapsed
        // gives start 960; with length 200 the next tick computes progress 0.2.
        long start = level.getGameTime() - packet.elapsed();
        // Only one show can exist per centre position, so a second cue for the same block finds
        // this entry.
        Show already = SHOWS.get(packet.centre().asLong());
        if (already == null) {
            // Crater, length, range and the dry flag are fixed here; a later cue for the same
            // centre changes only the start tick.
            SHOWS.put(packet.centre().asLong(), new Show(packet.centre(), packet.crater(), packet.length(), packet.range(), start, packet.dry()));
            // Drawing needs both settings on, the same test onRenderLevel makes before drawing any
            // show.
            boolean drawn = AWConfig.WELLHEAD_SPECTACLE.get() && AWConfig.RIFT_DISTORTION.get();
            ClientTrace.log("cue", "meltdown at {} begun for this client: crater {}, {} ticks, {} in, range {}, dry={}, wellheadSpectacle={}, riftDistortion={}", packet.centre(), packet.crater(), packet.length(), packet.elapsed(), packet.range(), packet.dry(), AWConfig.WELLHEAD_SPECTACLE.get(), AWConfig.RIFT_DISTORTION.get());
            // Tell the player once when a dry meltdown plays but the settings keep it from being drawn.
            if (packet.dry() && !drawn && !toldOff && minecraft.player != null) {
                // toldOff is never reset, not even by clear, so this message is shown at most once
                // while the game runs.
                toldOff = true;
                minecraft.player.displayClientMessage(Component.literal(
                        "AeroWarptics: the meltdown is not being drawn - turn on wellheadSpectacle and riftDistortion in aerowarptics-client.toml"), false);
            }
        } else {
            // A repeated cue for the same centre resynchronises its start.
            already.start = start;
        }
    }

    /**
     * Each report replaces the stored zone with a fresh one whose silence count is zero, which
     * keeps it alive; the latest radius and strength always win.
     */
    public static void accept(ClientboundScarZonePacket packet) {
        ZONES.put(packet.centre().asLong(), new Zone(Vec3.atCenterOf(packet.centre()), packet.radius(), packet.strength()));
    }

    /**
     * Keeps the wound at this position alive and, when the player is near enough, gives it smoke,
     * spores, a darker sky and the occasional sound.
     */
    public static void tickWound(BlockPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        // The keep-alive happens before any early return, so a wound stays registered and drawn
        // even when there is no player or it is more than 48 blocks away.
        WOUNDS.computeIfAbsent(pos.asLong(), key -> new int[1])[0] = 0;
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        if (level == null || player == null) {
            return;
        }
        Vec3 centre = Vec3.atCenterOf(pos);
        double distance = player.position().distanceTo(centre);
        // Past 48 blocks the wound gets no particles, sky darkening or sounds this tick.
        if (distance > 48) {
            return;
        }
        RandomSource random = level.random;
        // Density scales each spawn chance; at density 1 smoke has a 60% chance per call, and at
        // about 1.67 or more it spawns every time.
        double density = AWConfig.PARTICLE_DENSITY.get();
        // Smoke sinking from above the wound.
        if (random.nextDouble() < 0.6d * density) {
            // Smoke starts 2.2 to 3.7 blocks above the centre within 0.4 blocks sideways and
            // drifts down 0.07 per tick.
            level.addParticle(ParticleTypes.LARGE_SMOKE, centre.x + (random.nextDouble() - 0.5d) * 0.8d,
                    centre.y + 2.2d + random.nextDouble() * 1.5d, centre.z + (random.nextDouble() - 0.5d) * 0.8d,
                    0.0d, -0.07d, 0.0d);
        }
        // Spores drawn in towards the wound.
        if (random.nextDouble() < 0.5d * density) {
            // Spores start on a ring 2 to 5 blocks out and from 1 below to 2 above the centre.
            double angle = random.nextDouble() * Math.PI * 2.0d;
            double radius = 2.0d + random.nextDouble() * 3.0d;
            double x = centre.x + Math.cos(angle) * radius;
            double z = centre.z + Math.sin(angle) * radius;
            double y = centre.y - 1.0d + random.nextDouble() * 3.0d;
            // Velocity is 6% of the offset back to the centre, so a spore 4 blocks out moves
            // inward at 0.24 per tick.
            level.addParticle(ParticleTypes.CRIMSON_SPORE, x, y, z, (centre.x - x) * 0.06d, (centre.y - y) * 0.06d,
                    (centre.z - z) * 0.06d);
        }
        // About one call in 90 releases a soul rising slowly from just below the centre.
        if (random.nextInt(90) == 0) {
            level.addParticle(ParticleTypes.SCULK_SOUL, centre.x, centre.y - 1.0d, centre.z, 0.0d, 0.04d, 0.0d);
        }
        // The sky darkens the closer the player stands.
        if (distance < 14.0d) {
            // Darkness falls linearly from 0.35 at the centre to 0 at 14 blocks; at 7 blocks it is
            // 0.175.
            RiftStormSky.lend((float) (0.35d * (1.0d - distance / 14.0d)));
        }
        if (distance < 24.0d && random.nextInt(260) == 0) {
            // Within 24 blocks, about one call in 260 plays either a heartbeat or a shriek at half
            // volume with pitch 0.45 to 0.55.
            level.playLocalSound(centre.x, centre.y, centre.z, random.nextBoolean() ? SoundEvents.WARDEN_HEARTBEAT : SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.AMBIENT, 0.5f, 0.45f + random.nextFloat() * 0.1f, false);
        }
    }

    /** Forget every show, zone and wound. */
    public static void clear() {
        // The toldOff flag is left alone, so the one-time message is not repeated after a clear.
        SHOWS.clear();
        ZONES.clear();
        WOUNDS.clear();
        whiteout = 0.0f;
        lastWhiteout = 0.0f;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Emptying on logout keeps shows, zones and wounds from one world from carrying into the
        // next.
        clear();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // While paused or without a level nothing advances and whiteout keeps its value, so the
        // screen wash stays steady.
        if (level == null || minecraft.isPaused()) {
            return;
        }
        // whiteout is rebuilt from zero each tick and every felt show raises it with max, so the
        // strongest one wins; with no shows it reaches zero and the wash fades out over one tick.
        lastWhiteout = whiteout;
        whiteout = 0.0f;
        // An explicit iterator is used because Show.tick returns true when the show is over and it
        // must be removed mid-loop.
        Iterator<Show> shows = SHOWS.values().iterator();
        while (shows.hasNext()) {
            if (shows.next().tick(level, minecraft)) {
                shows.remove();
            }
        }
        Iterator<Zone> zones = ZONES.values().iterator();
        while (zones.hasNext()) {
            Zone zone = zones.next();
            // Pre-increment means a zone not refreshed for 61 ticks is removed: after the report
            // silent is 0, and on the 61st tick it reaches 61, which exceeds 60.
            if (++zone.silent > FORGET) {
                zones.remove();
                continue;
            }
            // Zones are only ticked here and never drawn by onRenderLevel.
            zone.tick(level, minecraft);
        }
        // Wounds age the same way; tickWound sets the counter back to 0 whenever it runs for that
        // position.
        WOUNDS.values().removeIf(counter -> ++counter[0] > FORGET);
    }

    /** A white wash over the whole screen, as strong as the meltdown's white-out. */
    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        // The partial tick blends last tick's white-out into this tick's, so the wash changes
        // smoothly between ticks.
        float alpha = Mth.lerp(event.getPartialTick().getGameTimeDeltaPartialTick(false), lastWhiteout, whiteout);
        // Values this small would round to an alpha of at most 1 out of 255, so the fill is
        // skipped.
        if (alpha <= 0.004f) {
            return;
        }
        // The alpha byte sits above white; for example alpha 0.5 rounds to 128, giving 0x80FFFFFF.
        int colour = (Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24) | WHITE;
        // The fill covers the whole GUI area, from the top-left corner to its full scaled width
        // and height.
        event.getGuiGraphics().fill(0, 0, event.getGuiGraphics().guiWidth(), event.getGuiGraphics().guiHeight(), colour);
    }

    // ------------------------------------------------------------------
    // World rendering
    // ------------------------------------------------------------------

    /** Dark solids after translucent blocks, glowing layers after particles. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // When AfterShaders.defer returns true this call draws nothing.
        if (AfterShaders.defer(event)) {
            return;
        }
        // Scar zones are not drawn here, so with no shows and no wounds the whole stage is
        // skipped.
        if (SHOWS.isEmpty() && WOUNDS.isEmpty()) {
            return;
        }
        // Shows need both settings on, but wounds below are drawn whatever the settings.
        boolean shows = !SHOWS.isEmpty() && AWConfig.WELLHEAD_SPECTACLE.get() && AWConfig.RIFT_DISTORTION.get();
        boolean darkPass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        boolean lightPass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        // Only two stages are used; every other stage returns before any buffer is touched.
        if (!darkPass && !lightPass) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // All vertices below are given as offsets from the camera position and placed with this
        // pose matrix.
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        // Game time drives the wound's beat; with no level it falls back to 0.
        long time = minecraft.level == null ? 0L : minecraft.level.getGameTime();

        if (darkPass) {
            if (shows) {
                // Bend the view around each tear before the sphere is drawn.
                List<GravityLens.Bend> bends = new ArrayList<>();
                // Only tears wider than 0.05 bend the view; the bend strength is 0.4 plus 0.6
                // times the choreography's pull, so a pull of 0.5 gives 0.7.
                for (Show show : SHOWS.values()) {
                    double radius = show.tear(partialTick);
                    if (radius > 0.05d) {
                        bends.add(new GravityLens.Bend(show.centre, radius, (float) (0.4d + 0.6d * MeltdownChoreography.pull(show.progress(partialTick)))));
                    }
                }
                GravityLens.bend(bends, buffers, camera);
            }

            // One membrane buffer is shared by every show and wound in this pass and flushed once
            // at the end.
            VertexConsumer solid = buffers.getBuffer(AWRenderTypes.RIFT_MEMBRANE);
            if (shows) {
                for (Show show : SHOWS.values()) {
                    show.drawDark(solid, matrix, eye, partialTick);
                    // Records that a frame was drawn so the trace log can report it when the show
                    // ends.
                    show.drawn = true;
                }
            }
            for (Long wound : WOUNDS.keySet()) {
                drawWound(solid, matrix, eye, Vec3.atCenterOf(BlockPos.of(wound)), wound, time, true);
            }
            // The dark pass flushes its own batch and returns, so it never falls through into the
            // light pass.
            buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
            return;
        }

        // Honours the hide-lightning-flash accessibility option; drawLight then scales the
        // detonation flash to 30%.
        boolean flashes = !minecraft.options.hideLightningFlash().get();
        VertexConsumer fire = buffers.getBuffer(AWRenderTypes.RIFT_FIRE);
        if (shows) {
            for (Show show : SHOWS.values()) {
                show.drawLight(fire, matrix, eye, partialTick, flashes);
            }
        }

        for (Long wound : WOUNDS.keySet()) {
            drawWound(fire, matrix, eye, Vec3.atCenterOf(BlockPos.of(wound)), wound, time, false);
        }
        // The glowing batch is flushed after every show and wound has added its quads.
        buffers.endBatch(AWRenderTypes.RIFT_FIRE);
    }

    // ------------------------------------------------------------------
    // The wound
    // ------------------------------------------------------------------

    /** A repeatable pseudo-random value between -1 and 1 for a seed and two keys. */
    private static double wrong(long seed, int a, int b) {
        // Each key is widened to long, multiplied by its own fixed constant and summed with
        // wrapping overflow, then scrambled by two xor-shifts around a multiply; the same seed and
        // keys always give the same result.
        long h = seed * -7046029254386353131L + a * -4417276706812531889L + b * 1609587929392839161L;
        h ^= h >>> 29;
        h *= -4658895280553007687L;
        h ^= h >>> 32;
        // The low 20 bits become a fraction from 0 to 1, then are stretched to -1 to 1; 0 maps to
        // -1 and 0xFFFFF to 1.
        return ((h & 0xFFFFFL) / (double) 0xFFFFF) * 2.0d - 1.0d;
    }

    /** Points along a slit, forks off it, height of the thread above it, ticks per beat, and the glow colour. */
    private static final int WOUND_POINTS = 11;
    private static final int WOUND_TENDRILS = 7;
    /**
     * The thread rises 110 blocks above the top of the slit.
     */
    private static final double WOUND_THREAD = 110.0d;
    /**
     * The slit reshapes every 3 ticks, since beat is game time divided by this.
     */
    private static final int WOUND_STUTTER = 3;
    private static final int WOUND_BLEED = 0xC2102A;

    /**
     * A flickering vertical slit turned towards the camera: dark with forks and a thread rising
     * from it in the dark pass, two glowing hems and sometimes a glowing thread in the light pass.
     */
    private static void drawWound(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 centre, long seed, long time, boolean dark) {
        // Offset from the eye to the wound's centre; every corner strip builds is placed relative
        // to it.
        Vec3 from = centre.subtract(eye);
        double across = Math.sqrt(from.x * from.x + from.z * from.z);
        // (rx, rz) is the horizontal unit vector perpendicular to the view, so the slit turns
        // about the vertical axis to face the camera. Straight above or below the centre, within
        // 1e-4 blocks sideways, it falls back to the x axis.
        double rx = across < 1.0e-4d ? 1.0d : -from.z / across;
        double rz = across < 1.0e-4d ? 0.0d : from.x / across;
        int beat = (int) (time / WOUND_STUTTER);
        // On beats whose value for key 901 exceeds 0.82 the slit stretches by half again, from
        // -1.5..2.3 to -2.25..3.45.
        double spasm = wrong(seed, beat, 901) > 0.82d ? 1.5d : 1.0d;
        // On beats whose value for key 902 exceeds 0.7 every width is narrowed to 45%.
        double pinch = wrong(seed, beat, 902) > 0.7d ? 0.45d : 1.0d;
        double low = -1.5d * spasm;
        double high = 2.3d * spasm;

        if (dark) {
            // The dark slit has no sideways slip and no hem, so it is the bare jagged shape.
            crack(consumer, matrix, from, rx, rz, seed, beat, low, high, pinch, 0.0d, 0.0d, true, 0);
            // Thin forks branching off the slit, each re-shaping at its own pace.
            for (int tendril = 0; tendril < WOUND_TENDRILS; tendril++) {
                // reach changes every 6 + tendril ticks, so fork 0 reshapes every 6 ticks and fork
                // 6 every 12, out of step with each other.
                int reach = (int) (time / (6 + tendril));
                double x = 0.0d;
                // Each fork roots between 15% and 85% of the way up the slit, at a height fixed
                // per tendril.
                double y = low + (high - low) * (0.15d + 0.7d * (wrong(seed, tendril, 77) * 0.5d + 0.5d));
                // The first heading lies between -π and π.
                double angle = wrong(seed, tendril * 31 + reach, 5) * Math.PI;
                for (int piece = 0; piece < 5; piece++) {
                    // Each of the five pieces bends the heading by up to 1.1 radians either way.
                    angle += wrong(seed, tendril * 131 + reach, piece) * 1.1d;
                    // Piece lengths run from 0.35 to 0.7 blocks.
                    double length = 0.35d + 0.35d * (wrong(seed, tendril * 17 + reach, piece + 40) * 0.5d + 0.5d);
                    double nx = x + Math.cos(angle) * length;
                    double ny = y + Math.sin(angle) * length;
                    // Half-width tapers from 0.05 at the first piece to about 0.017 at the fifth,
                    // and each strip's far end is 60% of its near end.
                    double thick = 0.05d * (1.0d - piece / 6.0d);
                    strip(consumer, matrix, from, rx, rz, x, y, nx, ny, thick, thick * 0.6d, true, 0, 0.0f);
                    x = nx;
                    y = ny;
                }
            }
            // A thin wavering thread running straight up from the top of the slit.
            double x = 0.0d;
            // The thread starts at the top of the slit.
            double y = high;
            for (int piece = 0; piece < 14; piece++) {
                // Sideways wander of up to 0.22 blocks, re-rolled every second beat because of the
                // integer division.
                double nx = wrong(seed, beat / 2, 300 + piece) * 0.22d;
                // The 14 pieces climb evenly, about 7.86 blocks each, to 110 above the top.
                double ny = high + WOUND_THREAD * (piece + 1) / 14.0d;
                strip(consumer, matrix, from, rx, rz, x, y, nx, ny, 0.07d, 0.07d, true, 0, 0.0f);
                x = nx;
                y = ny;
            }
        } else {
            // The older hem is shifted sideways by up to 0.16 blocks.
            double slip = wrong(seed, beat, 903) * 0.16d;
            // Two hems, the last beat's shifted sideways and this beat's, so the glow quivers.
            crack(consumer, matrix, from, rx, rz, seed, beat - 1, low, high, 1.0d, slip, 0.05d, false, WOUND_BLEED);
            crack(consumer, matrix, from, rx, rz, seed, beat, low, high, pinch, 0.0d, 0.09d, false, WOUND_BLEED);
            // On some beats a glowing thread rises from the top.
            if (wrong(seed, beat, 904) > 0.55d) {
                // A single strip from the top of the slit, tapering from 0.16 to 0.05 half-width,
                // at alpha 0.35.
                strip(consumer, matrix, from, rx, rz, 0.0d, high, 0.0d, high + WOUND_THREAD, 0.16d, 0.05d, false, WOUND_BLEED, 0.35f);
            }
        }
    }

    /** One jagged slit at one beat, widened by a hem. */
    private static void crack(VertexConsumer consumer, Matrix4f matrix, Vec3 from, double rx, double rz, long seed, int beat, double low, double high, double pinch, double slip, double hem, boolean dark, int colour) {
        // The slit is walked from its low end to its high end, one strip between each pair of
        // neighbouring points.
        double lastX = 0.0d;
        double lastY = 0.0d;
        double lastWide = 0.0d;
        for (int point = 0; point < WOUND_POINTS; point++) {
            // share runs from 0 at the bottom point to 1 at the top.
            double share = point / (double) (WOUND_POINTS - 1);
            double y = low + (high - low) * share;
            // The jag is scaled by sin(π·share), so both ends sit on the centre line and the
            // middle wanders up to 0.3 blocks either way.
            double x = slip + wrong(seed, beat, point) * 0.30d * Math.sin(Math.PI * share);
            // The bump is zero at both ends and peaks where share^0.8 is 0.5, at share of about
            // 0.42. There, with no hem and pinch 1, the half-width is 0.05 plus 0.30 times 0.6 to
            // 1.0, so at most 0.35.
            double wide = hem + pinch * (0.05d + 0.30d * Math.pow(Math.sin(Math.PI * Math.pow(share, 0.8d)), 1.5d) * (0.6d + 0.4d * wrong(seed, beat, point + 50)));
            if (point > 0) {
                // The first point only sets lastX, lastY and lastWide; strips start at the second
                // point.
                strip(consumer, matrix, from, rx, rz, lastX, lastY, x, y, lastWide, Math.max(0.0d, wide), dark, colour, 0.55f);
            }
            lastX = x;
            lastY = y;
            lastWide = Math.max(0.0d, wide);
        }
    }

    /** One quad, face on to the camera, between two points of the slit. */
    private static void strip(VertexConsumer consumer, Matrix4f matrix, Vec3 from, double rx, double rz, double x0, double y0, double x1, double y1, double wide0, double wide1, boolean dark, int colour, float alpha) {
        // Corners run near-left, near-right, far-right, far-left, giving one quad per call.
        double[][] corners = {
                {x0 - wide0, y0}, {x0 + wide0, y0},
                {x1 + wide1, y1}, {x1 - wide1, y1}};
        for (double[] corner : corners) {
            // Horizontal offsets run along (rx, rz) and vertical ones go straight up, so the shape
            // lies in the camera-facing vertical plane.
            double x = from.x + rx * corner[0];
            double y = from.y + corner[1];
            double z = from.z + rz * corner[0];
            if (dark) {
                // Dark-pass corners are opaque and almost black with a faint red and blue tint.
                solid(consumer, matrix, x, y, z, 0.012f, 0.0f, 0.008f);
            } else {
                vertex(consumer, matrix, x, y, z, colour, alpha);
            }
        }
    }

    // ------------------------------------------------------------------
    // Solid shapes
    // ------------------------------------------------------------------

    /** A dark sphere whose edge, as seen from the eye, takes on the limb colour. */
    private static void ball(VertexConsumer consumer, Matrix4f matrix, Vec3 centre, double radius, Vec3 eye, int limb, float brightness) {
        // The limb colour is split into channels and dimmed by brightness before any vertex is
        // built.
        float red = ((limb >> 16) & 0xFF) / 255.0f * brightness;
        float green = ((limb >> 8) & 0xFF) / 255.0f * brightness;
        float blue = (limb & 0xFF) / 255.0f * brightness;
        for (int band = 0; band < SPHERE_BANDS; band++) {
            // Latitude runs from -π/2 at the bottom pole to π/2 at the top.
            double lat0 = -HALF_PI + Math.PI * band / SPHERE_BANDS;
            double lat1 = -HALF_PI + Math.PI * (band + 1) / SPHERE_BANDS;
            for (int segment = 0; segment < SPHERE_SEGMENTS; segment++) {
                double lon0 = TWO_PI * segment / SPHERE_SEGMENTS;
                double lon1 = TWO_PI * (segment + 1) / SPHERE_SEGMENTS;
                ballVertex(consumer, matrix, centre, radius, lat0, lon0, eye, red, green, blue);
                ballVertex(consumer, matrix, centre, radius, lat0, lon1, eye, red, green, blue);
                ballVertex(consumer, matrix, centre, radius, lat1, lon1, eye, red, green, blue);
                ballVertex(consumer, matrix, centre, radius, lat1, lon0, eye, red, green, blue);
            }
        }
    }

    /**
     * Places one sphere point and colours it by how edge-on its surface is to the eye.
     */
    private static void ballVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 centre, double radius, double latitude, double longitude, Vec3 eye, float red, float green, float blue) {
        // The unit normal doubles as the direction of the vertex from the centre.
        double nx = Math.cos(latitude) * Math.cos(longitude);
        double ny = Math.sin(latitude);
        double nz = Math.cos(latitude) * Math.sin(longitude);
        double x = centre.x + nx * radius;
        double y = centre.y + ny * radius;
        double z = centre.z + nz * radius;
        double vx = eye.x - x;
        double vy = eye.y - y;
        double vz = eye.z - z;
        // The floor avoids a division by zero if a vertex coincides with the eye.
        double length = Math.max(1.0e-6d, Math.sqrt(vx * vx + vy * vy + vz * vz));
        // One minus the absolute cosine between normal and view, raised to 2.5: 0 where the
        // surface faces the eye, 1 at the silhouette; a cosine of 0.5 gives about 0.18.
        float edge = (float) Math.pow(1.0d - Math.abs((nx * vx + ny * vy + nz * vz) / length), 2.5d);
        // A faint base so the dark middle is a shape rather than a hole in the world.
        solid(consumer, matrix, x - eye.x, y - eye.y, z - eye.z, 0.02f + red * edge, green * edge, 0.035f + blue * edge);
    }

    /** An opaque vertex at a position relative to the eye. */
    private static void solid(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z, float red, float green, float blue) {
        // Alpha is fixed at 1, so these vertices are fully opaque.
        consumer.addVertex(matrix, (float) x, (float) y, (float) z).setColor(red, green, blue, 1.0f);
    }

    /** A flat arc of a horizontal ring in one opaque colour. */
    private static void solidArc(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, double x, double y, double z,
                                 double inner, double outer, double from, double to, float red, float green, float blue) {
        // Steps scale with the arc's share of the 72-segment circle, with at least 2; a funnel arm
        // of 0.7 × 2π/3 gets ceil(16.8) = 17, a full ring 72.
        int steps = Math.max(2, (int) Math.ceil(RING_SEGMENTS * (to - from) / TWO_PI));
        for (int step = 0; step < steps; step++) {
            double a0 = from + (to - from) * step / steps;
            double a1 = from + (to - from) * (step + 1) / steps;
            // Each step emits inner-start, inner-end, outer-end, outer-start at a single height,
            // making one flat quad.
            solid(consumer, matrix, x + Math.cos(a0) * inner - eye.x, y - eye.y, z + Math.sin(a0) * inner - eye.z, red, green, blue);
            solid(consumer, matrix, x + Math.cos(a1) * inner - eye.x, y - eye.y, z + Math.sin(a1) * inner - eye.z, red, green, blue);
            solid(consumer, matrix, x + Math.cos(a1) * outer - eye.x, y - eye.y, z + Math.sin(a1) * outer - eye.z, red, green, blue);
            solid(consumer, matrix, x + Math.cos(a0) * outer - eye.x, y - eye.y, z + Math.sin(a0) * outer - eye.z, red, green, blue);
        }
    }

    // ------------------------------------------------------------------
    // Glowing shapes
    // ------------------------------------------------------------------

    /** A glowing arc of a horizontal ring, with separate alphas at its inner and outer edge. */
    private static void lightArc(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, double x, double y, double z, double inner, double outer, double from, double to, int colour, float innerAlpha, float outerAlpha) {
        // Arcs whose alpha is nearly zero at both edges add no vertices.
        if (innerAlpha <= 0.001f && outerAlpha <= 0.001f) {
            return;
        }
        int steps = Math.max(2, (int) Math.ceil(RING_SEGMENTS * (to - from) / TWO_PI));
        for (int step = 0; step < steps; step++) {
            double a0 = from + (to - from) * step / steps;
            double a1 = from + (to - from) * (step + 1) / steps;
            // Inner vertices take innerAlpha and outer ones outerAlpha, so the glow fades across
            // the ring's width.
            vertex(consumer, matrix, x + Math.cos(a0) * inner - eye.x, y - eye.y, z + Math.sin(a0) * inner - eye.z, colour, innerAlpha);
            vertex(consumer, matrix, x + Math.cos(a1) * inner - eye.x, y - eye.y, z + Math.sin(a1) * inner - eye.z, colour, innerAlpha);
            vertex(consumer, matrix, x + Math.cos(a1) * outer - eye.x, y - eye.y, z + Math.sin(a1) * outer - eye.z, colour, outerAlpha);
            vertex(consumer, matrix, x + Math.cos(a0) * outer - eye.x, y - eye.y, z + Math.sin(a0) * outer - eye.z, colour, outerAlpha);
        }
    }

    /** A glowing disc or ring in a plane facing the camera. */
    private static void facingAnnulus(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 centre, double inner, double outer, int colour, float innerAlpha, float outerAlpha) {
        if (innerAlpha <= 0.001f && outerAlpha <= 0.001f) {
            return;
        }
        Vec3 from = centre.subtract(eye);
        // An eye at the centre has no direction to face, so nothing is drawn.
        if (from.lengthSqr() < 1.0e-9d) {
            return;
        }
        Vec3 forward = from.normalize();
        // right is horizontal and perpendicular to the view; when looking almost straight up or
        // down it falls back to the x axis, and up completes a plane facing the camera.
        Vec3 right = Math.abs(forward.y) > 0.99d ? new Vec3(1.0d, 0.0d, 0.0d) : new Vec3(-forward.z, 0.0d, forward.x).normalize();
        Vec3 up = right.cross(forward);
        for (int segment = 0; segment < RING_SEGMENTS; segment++) {
            double a0 = TWO_PI * segment / RING_SEGMENTS;
            double a1 = TWO_PI * (segment + 1) / RING_SEGMENTS;
            facingVertex(consumer, matrix, from, right, up, a0, inner, colour, innerAlpha);
            facingVertex(consumer, matrix, from, right, up, a1, inner, colour, innerAlpha);
            facingVertex(consumer, matrix, from, right, up, a1, outer, colour, outerAlpha);
            facingVertex(consumer, matrix, from, right, up, a0, outer, colour, outerAlpha);
        }
    }

    private static void facingVertex(VertexConsumer consumer, Matrix4f matrix, Vec3 from, Vec3 right, Vec3 up, double angle, double radius, int colour, float alpha) {
        // A point on the circle of this radius in the right-up plane.
        double c = Math.cos(angle) * radius;
        double s = Math.sin(angle) * radius;
        vertex(consumer, matrix, from.x + right.x * c + up.x * s, from.y + right.y * c + up.y * s, from.z + right.z * c + up.z * s, colour, alpha);
    }

    /** A fully lit vertex at a position relative to the eye. */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, double x, double y, double z, int colour, float alpha) {
        // Alpha goes in the top byte over the colour's low 24 bits, with a fixed centre UV, full
        // light 240 in both channels and an upward normal.
        consumer.addVertex(matrix, (float) x, (float) y, (float) z).setColor(Mth.clamp(Math.round(alpha * 255.0f), 0, 255) << 24 | (colour & 0xFFFFFF)).setUv(0.5f, 0.5f).setUv2(GLOW_LIGHT, GLOW_LIGHT).setNormal(0.0f, 1.0f, 0.0f);
    }

    /**
     * Channel-wise linear blend: t 0 gives from, t 1 gives to; halfway between VIOLET and WHITE
     * gives 0xC5A7F0.
     */
    private static int mix(int from, int to, float t) {
        int red = Math.round(Mth.lerp(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int green = Math.round(Mth.lerp(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int blue = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return red << 16 | green << 8 | blue;
    }

    // ------------------------------------------------------------------
    // The meltdown
    // ------------------------------------------------------------------

    /** One meltdown as this client plays it, timed from its start tick. */
    private static final class Show {
        /** The centre of the meltdown. */
        private final Vec3 centre;
        /** The crater radius in blocks. */
        private final int crater;
        /** How long the meltdown lasts, in ticks. */
        private final int length;
        /**
         * Distance used to judge how strongly the player feels the show, and the limit for the
         * detonation sky flash.
         */
        private final int range;
        /**
         * Dry shows never pull the player.
         */
        private final boolean dry;
        /**
         * Not final, because a repeated cue resynchronises it.
         */
        private long start;
        /**
         * Fraction of the show's length played, 0 or more; lastProgress holds the previous tick's
         * value for interpolation.
         */
        private double progress;
        private double lastProgress;
        /** Heartbeats counted so far. */
        private int beats;
        /**
         * Last beat logged, so the trace only prints when the beat changes.
         */
        private MeltdownChoreography.Beat beat;
        /** Expanding rings from each heartbeat, in ticks since birth. */
        private final List<int[]> pulses = new ArrayList<>();

        /**
         * Ticks this show has run on this client; it drives the funnel spin, so a resync of start
         * does not make the spin jump.
         */
        private int clock;
        /** Whether any frame was ever drawn, for the trace log. */
        private boolean drawn;

        /**
         * The centre block is stored as its middle point.
         */
        private Show(BlockPos centre, int crater, int length, int range, long start, boolean dry) {
            this.centre = Vec3.atCenterOf(centre);
            this.crater = crater;
            this.length = length;
            this.range = range;
            this.start = start;
            this.dry = dry;
        }

        private double progress(float partialTick) {
            // Blends last tick's progress with this tick's for smooth motion between ticks.
            return Mth.lerp(partialTick, lastProgress, progress);
        }

        private double tear(float partialTick) {
            // The tear radius comes from the choreography, given the interpolated progress and the
            // crater size.
            return MeltdownChoreography.tear(progress(partialTick), crater);
        }

        private double funnelHeight() {
            // Funnel height is five blocks per crater block plus 40, capped at 170; crater 10
            // gives 90, crater 30 would give 190 and is capped.
            return Math.min(170.0d, crater * 5.0d + 40.0d);
        }

        /** Advances the show; returns true once it is over. */
        private boolean tick(ClientLevel level, Minecraft minecraft) {
            // The order matters: lastProgress must take the old value before progress is
            // recomputed.
            clock++;
            lastProgress = progress;
            // Progress is clamped at 0, so a start in the future reads as 0; at game time 1060
            // with start 960 and length 200 it is 0.5.
            progress = Math.max(0.0d, (double) (level.getGameTime() - start) / length);
            // Reaching 1 ends the show before any effects, and the caller removes it.
            if (progress >= 1.0d) {
                ClientTrace.log("cue", "meltdown at {} over for this client (a frame was drawn: {})", centre, drawn);
                return true;
            }
            MeltdownChoreography.Beat now = MeltdownChoreography.Beat.at(progress);
            LocalPlayer player = minecraft.player;
            // With no player the distance is 1e9, so the show is treated as very far away.
            double distance = player == null ? 1.0e9d : player.position().distanceTo(centre);
            double felt = MeltdownChoreography.felt(distance, range);
            if (now != beat) {
                beat = now;
                ClientTrace.log("cue", "meltdown at {} is now {}: {} blocks off, felt {}, tear {} blocks, dark {}, a frame drawn so far: {}",
                        centre, now, (int) distance, felt, MeltdownChoreography.tear(progress, crater),
                        MeltdownChoreography.darkness(progress), drawn);
            }
            // Pulses age even when the show is not felt, so old rings still expire.
            pulses.removeIf(pulse -> ++pulse[0] > PULSE_TICKS);
            // With the setting off or nothing felt, progress still advances but no sky, shake,
            // white-out, sound, particles or pull happen.
            if (!AWConfig.WELLHEAD_SPECTACLE.get() || felt <= 0.0d) {
                return false;
            }
            // Sky darkness is scaled by twice the felt value, capped at 1, so it reaches full
            // strength at felt 0.5.
            RiftStormSky.lend((float) (MeltdownChoreography.darkness(progress) * Math.min(1.0d, felt * 2.0d)));
            // near is built from the distance measured between the crater radius and crater*6+32
            // blocks, 10 and 92 for a crater of 10.
            double near = 1.0d - CollapseChoreography.smooth(CollapseChoreography.span(distance, crater, crater * 6.0d + 32.0d));
            double shake = AWConfig.WELLHEAD_SHAKE.get();
            WarpScreenShake.add((float) (0.02d * MeltdownChoreography.shake(progress) * near * shake));
            // The hide-lightning-flash option cuts this show's white-out to a quarter.
            whiteout = Math.max(whiteout, (float) (MeltdownChoreography.whiteout(progress) * near
                    * (minecraft.options.hideLightningFlash().get() ? 0.25d : 1.0d)));
            // A heartbeat fires only when the floored count rises during SWELL; beats is updated
            // every tick, so rises in other beats are swallowed.
            int counted = (int) Math.floor(MeltdownChoreography.heartbeats(progress, length));
            if (counted > beats && now == MeltdownChoreography.Beat.SWELL) {
                pulses.add(new int[1]);
                WarpScreenShake.add((float) (0.1d * near * shake));
                // Volume is 6 times felt, so closer players hear it further off.
                level.playLocalSound(centre.x, centre.y, centre.z, SoundEvents.WARDEN_HEARTBEAT, SoundSource.BLOCKS, (float) (6.0d * felt), 0.6f, false);
            }
            beats = counted;
            // Fires once when progress crosses 0.64 between two ticks.
            if (lastProgress < 0.64d && progress >= 0.64d) {
                detonation(level, distance);
            }
            particles(level, level.random, now);
            if (!dry) {
                // The pull only applies to shows that are not dry.
                pull(player);
            }
            return false;
        }

        /** The moment of detonation: a sky flash, a hard shake, explosions and a burst of sparks. */
        private void detonation(ClientLevel level, double distance) {
            // Only players within range see the sky flash.
            if (distance < range) {
                level.setSkyFlashTime(6);
            }
            // A hard shake of up to 0.6 times the setting, shrinking with distance measured
            // between the crater and crater*8+64 blocks.
            WarpScreenShake.add((float) (0.6d * AWConfig.WELLHEAD_SHAKE.get()
                    * (1.0d - CollapseChoreography.span(distance, crater, crater * 8.0d + 64.0d))));
            level.addParticle(ParticleTypes.FLASH, centre.x, centre.y, centre.z, 0.0d, 0.0d, 0.0d);
            RandomSource random = level.random;
            double density = AWConfig.PARTICLE_DENSITY.get();
            // The cast truncates: density 0.5 gives 4 explosion emitters.
            for (int i = 0; i < (int) (8.0d * density); i++) {
                Vec3 way = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize()
                        .scale(crater * 0.5d * random.nextDouble());
                level.addParticle(ParticleTypes.EXPLOSION_EMITTER, centre.x + way.x, centre.y + way.y, centre.z + way.z,
                        0.0d, 0.0d, 0.0d);
            }
            // Crater 10 at density 1 gives 420 particles; every third is an end rod, the rest rift
            // sparks.
            for (int i = 0; i < (int) ((300 + crater * 12) * density); i++) {
                Vec3 way = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
                // Speed ranges from 0.8 up to 1.8 + 0.06 × crater.
                double speed = 0.8d + random.nextDouble() * (1.0d + crater * 0.06d);
                level.addParticle(i % 3 == 0 ? ParticleTypes.END_ROD : AWParticles.RIFT_SPARK.get(),
                        centre.x, centre.y, centre.z, way.x * speed, way.y * speed, way.z * speed);
            }
        }

        /** Particles for the current beat: a burst at the breach, an inward swirl while swelling, ash in the fallout. */
        private void particles(ClientLevel level, RandomSource random, MeltdownChoreography.Beat now) {
            double density = AWConfig.PARTICLE_DENSITY.get();
            // During BREACH each of the 14 × density steps adds a cloud two blocks out moving
            // outward and a spark from the centre.
            if (now == MeltdownChoreography.Beat.BREACH) {
                for (int i = 0; i < (int) (14.0d * density); i++) {
                    Vec3 way = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).normalize();
                    level.addParticle(ParticleTypes.CLOUD, centre.x + way.x * 2.0d, centre.y + way.y * 2.0d,
                            centre.z + way.z * 2.0d, way.x * 0.5d, way.y * 0.5d, way.z * 0.5d);
                    level.addParticle(AWParticles.RIFT_SPARK.get(), centre.x, centre.y, centre.z,
                            way.x * 0.9d, way.y * 0.9d, way.z * 0.9d);
                }
            } else if (now == MeltdownChoreography.Beat.SWELL) {
                double pull = MeltdownChoreography.pull(progress);
                // The swirl's reach grows with the pull; crater 10 at a pull of 0.5 reaches 16
                // blocks.
                double reach = crater * (0.8d + 1.6d * pull);
                for (int i = 0; i < (int) ((14 + crater) * density); i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0d;
                    // Particles start between 30% and 100% of reach from the centre.
                    double out = reach * (0.3d + 0.7d * random.nextDouble());
                    double x = centre.x + Math.cos(angle) * out;
                    double z = centre.z + Math.sin(angle) * out;
                    double y = centre.y - crater * 0.4d + random.nextDouble() * crater * 0.8d;
                    double speed = 0.2d + 0.5d * pull;
                    // Velocity is inward at speed, plus a 0.2 sideways swirl and a rise of 0.1 to
                    // 0.25; types cycle smoke, reverse portal, ash.
                    level.addParticle(i % 3 == 0 ? ParticleTypes.LARGE_SMOKE
                            : i % 3 == 1 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.ASH, x, y, z,
                            (centre.x - x) / out * speed - Math.sin(angle) * 0.2d, 0.1d + random.nextDouble() * 0.15d,
                            (centre.z - z) / out * speed + Math.cos(angle) * 0.2d);
                }
            } else if (now == MeltdownChoreography.Beat.FALLOUT) {
                for (int i = 0; i < (int) ((8 + crater / 2) * density); i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0d;
                    // The square root spreads ash evenly over a disc of 1.4 crater radii rather
                    // than bunching it at the centre.
                    double out = crater * 1.4d * Math.sqrt(random.nextDouble());
                    level.addParticle(i % 2 == 0 ? ParticleTypes.WHITE_ASH : ParticleTypes.SMOKE,
                            centre.x + Math.cos(angle) * out,
                            centre.y - crater * 0.3d + random.nextDouble() * crater * 1.3d,
                            centre.z + Math.sin(angle) * out, 0.0d, -0.05d, 0.0d);
                }
            }
        }

        /** Drags a walking player horizontally towards the centre. */
        private void pull(LocalPlayer player) {
            // Spectators, passengers and flying players are never dragged.
            if (player == null || player.isSpectator() || player.isPassenger() || player.getAbilities().flying) {
                return;
            }
            double strength = MeltdownChoreography.pull(progress);
            double toX = centre.x - player.getX();
            double toZ = centre.z - player.getZ();
            double across = Math.sqrt(toX * toX + toZ * toZ);
            // reach is taken from the horizontal distance, measured between the tear radius and
            // three crater radii.
            double reach = 1.0d - CollapseChoreography.span(across, MeltdownChoreography.tear(progress, crater), crater * 3.0d);
            if (strength <= 0.0d || reach <= 0.0d) {
                return;
            }
            Vec3 velocity = player.getDeltaMovement();
            // The pull strength is 0.14 times the choreography pull times reach; the vertical
            // speed is kept as it was.
            double[] now = CollapseChoreography.pulled(velocity.x, velocity.z, toX, toZ, 0.14d * strength * reach, 0.9d);
            player.setDeltaMovement(now[0], velocity.y, now[1]);
        }

        /** The opaque layers: the tear's sphere, the funnel arms, heartbeat rings and the shock front. */
        private void drawDark(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, float partialTick) {
            double now = progress(partialTick);
            // The rim colour moves from violet towards white as the choreography's whiteness
            // rises.
            int limb = mix(VIOLET, WHITE, (float) MeltdownChoreography.whiteness(now));
            double radius = tear(partialTick);
            if (radius > 0.05d) {
                ball(consumer, matrix, centre, radius, eye, limb, 0.75f);
            }
            // climbed limits the rings drawn: at 0.5, rings 0 to 5 have mid-heights of 0.04 to
            // 0.46, and ring 6, at 0.54, stops the loop.
            double climbed = MeltdownChoreography.funnel(now);
            if (climbed > 0.01d && radius > 0.05d) {
                double height = funnelHeight();
                // Spin advances 0.035 radians per tick, interpolated within the frame.
                double turn = (clock + partialTick) * 0.035d;
                for (int ring = 0; ring < FUNNEL_RINGS; ring++) {
                    double share = (ring + 0.5d) / FUNNEL_RINGS;
                    if (share > climbed) {
                        break;
                    }
                    // Rings widen from 0.8 tear radii at the base to almost 3 at the top.
                    double wide = radius * (0.8d + 2.2d * share);
                    // Even rings turn one way and odd rings 1.4 times faster the other, each ring
                    // a little faster than the one below and offset by 1.7 radians.
                    double spin = turn * (ring % 2 == 0 ? 1.0d : -1.4d) * (1.0d + ring * 0.12d) + ring * 1.7d;
                    for (int arc = 0; arc < FUNNEL_ARCS; arc++) {
                        // Three arms spaced 120° apart, each covering 70% of its share, about 84°.
                        double from = spin + TWO_PI * arc / FUNNEL_ARCS;
                        solidArc(consumer, matrix, eye, centre.x, centre.y + radius + share * height,
                                centre.z, wide * 0.86d, wide, from, from + TWO_PI / FUNNEL_ARCS * FUNNEL_COVER, 0.13f, 0.04f, 0.24f);
                    }
                }
            }
            // Each pulse ring is opaque and thins as it spreads.
            for (int[] pulse : pulses) {
                // out runs from 0 at birth to just over 1 on the last tick before the pulse is
                // removed.
                double out = (pulse[0] + partialTick) / (float) PULSE_TICKS;
                // Rings start at the tear edge, or at 1 block if the tear is smaller, and spread
                // outward by 2.2 crater radii.
                double reach = Math.max(radius, 1.0d) + out * crater * 2.2d;
                solidArc(consumer, matrix, eye, centre.x, centre.y - 0.5d, centre.z,
                        reach - 0.2d - crater * 0.03d * (1.0d - out), reach, 0.0d, TWO_PI, 0.16f, 0.05f, 0.3f);
            }
            // The shock front is a sphere whose whole silhouette takes on full white.
            double front = MeltdownChoreography.front(now) * crater;
            if (front > 0.3d) {
                ball(consumer, matrix, centre, front, eye, WHITE, 1.0f);
            }
        }

        /** The glowing layers: halos, funnel edges, heartbeat rings, the hanging point, the flash, the front and the ground ring. */
        private void drawLight(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, float partialTick, boolean flashes) {
            // Uses the same interpolated progress as drawDark, so both layers move together.
            double now = progress(partialTick);
            int colour = mix(VIOLET, WHITE, (float) MeltdownChoreography.whiteness(now));
            double radius = tear(partialTick);
            if (radius > 0.05d) {
                // Halo alpha runs from 0.45 to 0.9 as the pull grows.
                float halo = (float) (0.45d + 0.45d * MeltdownChoreography.pull(now));
                // A bright rim just outside the sphere, then a fading glow out to 2.6 tear radii,
                // both facing the camera.
                facingAnnulus(consumer, matrix, eye, centre, radius * 0.97d, radius * 1.1d, colour,
                        halo, halo * 0.7f);
                facingAnnulus(consumer, matrix, eye, centre, radius * 1.1d, radius * 2.6d, colour,
                        halo * 0.7f, 0.0f);
                // A horizontal glow ring around the tear at its centre height, fading to nothing
                // at its outer edge.
                lightArc(consumer, matrix, eye, centre.x, centre.y, centre.z, radius * 1.15d,
                        radius * 2.4d, 0.0d, TWO_PI, colour, halo * 0.8f, 0.0f);
                double climbed = MeltdownChoreography.funnel(now);
                double height = funnelHeight();
                double turn = (clock + partialTick) * 0.035d;
                // Same ring selection, width and spin as drawDark, so these glowing edges sit just
                // outside the dark arms, from 1 to 1.08 times their width.
                for (int ring = 0; ring < FUNNEL_RINGS && (ring + 0.5d) / FUNNEL_RINGS <= climbed; ring++) {
                    double share = (ring + 0.5d) / FUNNEL_RINGS;
                    double wide = radius * (0.8d + 2.2d * share);
                    double spin = turn * (ring % 2 == 0 ? 1.0d : -1.4d) * (1.0d + ring * 0.12d) + ring * 1.7d;
                    for (int arc = 0; arc < FUNNEL_ARCS; arc++) {
                        double from = spin + TWO_PI * arc / FUNNEL_ARCS;
                        // Edge alpha fades from 0.8 at the base to about 0.32 near the top.
                        lightArc(consumer, matrix, eye, centre.x, centre.y + radius + share * height,
                                centre.z, wide, wide * 1.08d, from, from + TWO_PI / FUNNEL_ARCS * FUNNEL_COVER, colour,
                                (float) (0.8d * (1.0d - share * 0.6d)), 0.0f);
                    }
                }
            }
            for (int[] pulse : pulses) {
                double out = (pulse[0] + partialTick) / (float) PULSE_TICKS;
                double reach = Math.max(radius, 1.0d) + out * crater * 2.2d;
                // Sits 0.05 above the dark pulse ring, and its alpha fades from 0.9 to 0 as the
                // ring spreads.
                lightArc(consumer, matrix, eye, centre.x, centre.y - 0.45d, centre.z, reach,
                        reach + 1.0d + crater * 0.05d, 0.0d, TWO_PI, colour, (float) (0.9d * (1.0d - out)), 0.0f);
            }
            if (MeltdownChoreography.hangs(now)) {
                // point is the span of progress between 0.58 and 0.64, the window that ends at the
                // detonation threshold used in tick.
                float point = (float) CollapseChoreography.span(now, 0.58d, 0.64d);
                double size = 0.5d + crater * 0.05d * point;
                // A white core and a wider halo eight times its size, both brightening with point.
                facingAnnulus(consumer, matrix, eye, centre, 0.0d, size, WHITE, point, point * 0.6f);
                facingAnnulus(consumer, matrix, eye, centre, size, size * 8.0d, WHITE, point * 0.6f, 0.0f);
            }
            // With lightning flashes hidden the flash is drawn at 30%.
            float flash = (float) MeltdownChoreography.flash(now) * (flashes ? 1.0f : 0.3f);
            if (flash > 0.001f) {
                // The burst grows with the choreography's carve value, from 0.6 up to 2.4 crater
                // radii.
                double burst = crater * (0.6d + 1.8d * MeltdownChoreography.carve(now));
                facingAnnulus(consumer, matrix, eye, centre, 0.0d, burst * 0.6d, WHITE, flash,
                        flash * 0.8f);
                facingAnnulus(consumer, matrix, eye, centre, burst * 0.6d, burst * 1.8d, VIOLET,
                        flash * 0.8f, 0.0f);
            }
            double front = MeltdownChoreography.front(now) * crater;
            if (front > 0.3d) {
                // A thin fully opaque white band at the front, then a violet glow fading outward.
                facingAnnulus(consumer, matrix, eye, centre, front * 0.96d, front * 1.04d, WHITE,
                        1.0f, 1.0f);
                facingAnnulus(consumer, matrix, eye, centre, front * 1.04d, front * 1.3d, VIOLET, 0.8f,
                        0.0f);
            }
            float ring = (float) MeltdownChoreography.ringStrength(now);
            if (ring > 0.001f) {
                // The ground ring is at least 0.5 blocks out and widens as its strength grows.
                double out = Math.max(0.5d, MeltdownChoreography.ring(now) * crater);
                double width = 2.0d + crater * 0.3d * ring;
                // The white inner band fades in from transparent to full strength at the ring, and
                // the violet band fades out beyond it.
                lightArc(consumer, matrix, eye, centre.x, centre.y, centre.z,
                        Math.max(0.0d, out - width), out, 0.0d, TWO_PI, WHITE, 0.0f, ring);
                lightArc(consumer, matrix, eye, centre.x, centre.y, centre.z, out, out + width * 0.5d,
                        0.0d, TWO_PI, VIOLET, ring, 0.0f);
            }
        }
    }

    // ------------------------------------------------------------------
    // The scar zone
    // ------------------------------------------------------------------

    /**
     * A scar zone the server has reported: rising particles around it, sparks on its rim for
     * goggle wearers, and a darker sky and clicking sounds inside it.
     */
    private static final class Zone {
        /**
         * The centre is the middle of the reported block.
         */
        private final Vec3 centre;
        private final int radius;
        private final float strength;

        /**
         * Ticks since this zone was reported; onClientTick raises it and removes the zone past
         * FORGET, and a new report replaces the zone.
         */
        private int silent;

        private Zone(Vec3 centre, int radius, float strength) {
            this.centre = centre;
            this.radius = radius;
            this.strength = strength;
        }

        /**
         * Runs every tick the zone is kept, after its silence count has been raised.
         */
        private void tick(ClientLevel level, Minecraft minecraft) {
            LocalPlayer player = minecraft.player;
            // A zero or negative strength, or the setting off, makes the zone invisible, though it
            // still ages.
            if (player == null || strength <= 0.0f || !AWConfig.WELLHEAD_SPECTACLE.get()) {
                return;
            }
            double distance = player.position().distanceTo(centre);
            // depth is 1 at the centre and 0 at the radius and beyond; radius 20 at 5 blocks gives
            // 0.75.
            double depth = Math.max(0.0d, 1.0d - distance / radius);
            RandomSource random = level.random;
            double density = AWConfig.PARTICLE_DENSITY.get();
            // Particles show from up to 32 blocks outside the zone's edge.
            if (distance < radius + 32) {
                // Radius 16 at density 1 and strength 0.5 gives ceil(2.5) = 3 particles per tick.
                for (int i = 0; i < (int) Math.ceil((3.0d + radius / 8.0d) * density * strength); i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0d;
                    // The square root spreads particles evenly over the zone's disc.
                    double spread = radius * Math.sqrt(random.nextDouble());
                    level.addParticle(ParticleTypes.REVERSE_PORTAL, centre.x + Math.cos(angle) * spread, centre.y - radius * 0.5d + random.nextDouble() * radius,
                            centre.z + Math.sin(angle) * spread, 0.0d, 0.03d + random.nextDouble() * 0.04d, 0.0d);
                }
                // Goggle wearers see sparks along the zone's edge.
                if (RiftGogglesItem.isWorn(player)) {
                    for (int i = 0; i < (int) Math.ceil(6.0d * density); i++) {
                        double angle = random.nextDouble() * Math.PI * 2.0d;
                        // Sparks sit on the zone's circle at heights up to 3 blocks above the
                        // player's feet.
                        level.addParticle(AWParticles.RIFT_SPARK.get(), centre.x + Math.cos(angle) * radius, player.getY() + random.nextDouble() * 3.0d, centre.z + Math.sin(angle) * radius,
                                0.0d, 0.02d, 0.0d);
                    }
                }
            }
            if (depth <= 0.0d) {
                return;
            }
            // Inside the zone the sky darkens, more so towards the centre.
            RiftStormSky.lend((float) (0.45d * strength * (0.3d + 0.7d * depth)));
            // The chance per tick grows with depth squared; at the centre with strength 1 it is
            // 0.65.
            if (random.nextDouble() < strength * (0.05d + 0.6d * depth * depth)) {
                level.playLocalSound(player.getX(), player.getY(), player.getZ(), SoundEvents.SCULK_CLICKING, SoundSource.AMBIENT, 0.35f, 1.4f + random.nextFloat() * 0.5f, false);
            }
        }
    }
}
