/*
 * Runs the client-side sight and sound of a sundering, one Show per origin block in SHOWS. Cue
 * packets from the server create a Show, re-anchor its start time, or end it as a misfire or a
 * rupture. Each client tick advances every Show, spawning particles, sounds, screen shake and sky
 * darkening, and drops Shows whose time is up. Two render stages then draw them: after translucent
 * blocks, the lens bends, dark seed sphere, hand solid and lifted frame blocks; after particles,
 * the additive glows, starlines, trails, flash, hand light and dust disc. A looping Hum follows
 * each Show; it is fed a new Voice each tick and stopped by setting its voice to null.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.collapse.CollapseChoreography;
import uk.co.quaronix.aerowarptics.gate.RiftGateFrameBlock;
import uk.co.quaronix.aerowarptics.gate.RiftGateShape;
import uk.co.quaronix.aerowarptics.network.ClientboundSundererCuePacket;
import uk.co.quaronix.aerowarptics.registry.AWBlocks;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.sunderer.RiftHandPose;
import uk.co.quaronix.aerowarptics.sunderer.SundererChoreography;
import uk.co.quaronix.aerowarptics.sunderer.SundererSequence;
import uk.co.quaronix.aerowarptics.sunderer.Unravelling;
import uk.co.quaronix.aerowarptics.trace.ClientTrace;

@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class SundererSpectacle {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private SundererSpectacle() {}

    /**
     * Base RGB of the seed sphere; ballVertex adds LIMB times an edge factor to each channel, so
     * faces turned to the camera stay near these values and the silhouette rim gains up to LIMB
     * more.
     */
    private static final float SEED_RED = 0.012f;
    private static final float SEED_GREEN = 0.004f;
    private static final float SEED_BLUE = 0.022f;
    private static final float[] LIMB = {0.55f, 0.25f, 0.95f};
    /**
     * Packed 0xRRGGBB colours; fire keeps the low 24 bits and puts the alpha in the top byte.
     */
    private static final int GLOW = 0x8b4fe0;
    private static final int WHITE = 0xf4eeff;
    private static final int DUST = 0x3e3352;
    private static final int SHADOW = 0x0e0716;
    /**
     * Used for both lightmap coordinates of fire vertices, which in the vanilla lightmap means
     * full block and sky light wherever the vertex sits.
     */
    private static final int GLOW_LIGHT = 240;

    /**
     * Sphere tessellation: 16 bands by 32 segments gives 512 quads (2048 vertices) per seed per
     * frame; the disc is 6 rings by 64 segments, 384 quads.
     */
    private static final int SPHERE_BANDS = 16;
    private static final int SPHERE_SEGMENTS = 32;
    private static final int DISC_RINGS = 6;
    private static final int DISC_SEGMENTS = 64;
    /**
     * Starline count; each line is drawn in both directions along the gate normal, so 96 ribbons
     * are drawn.
     */
    private static final int STARLINES = 48;
    /**
     * Ticks over which ending() climbs from 0 to 1 after a Show ends.
     */
    private static final int CLOSING = 24;

    /**
     * One Show per origin, keyed by BlockPos.asLong; a cue for an origin that already has a Show
     * updates that Show instead of adding a second.
     */
    private static final Map<Long, Show> SHOWS = new HashMap<>();

    /**
     * Outcome 0 means the sundering is running; any other value ends it. An ending cue for an
     * origin with no Show is dropped, so a client that never saw the start draws nothing.
     */
    public static void accept(ClientboundSundererCuePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        long key = packet.origin().asLong();
        Show show = SHOWS.get(key);
        // Works back to the game tick the sequence began on, so a client that receives the cue
        // late still joins at the right point: game time 1000 with elapsed 30 gives 970, and the
        // first tick sees t = 30.
        long began = level.getGameTime() - packet.elapsed();
        if (show == null) {
            if (packet.outcome() != 0) {
                return;
            }
            show = new Show(packet, began);
            SHOWS.put(key, show);
            ClientTrace.log(
                    "cue",
                    "sundering at {} begun for this client: {} in, {} blocks burst, hand {}, dry={}, riftDistortion={}, lens {}",
                    packet.origin(),
                    packet.elapsed(),
                    packet.lifted().size(),
                    packet.hand(),
                    packet.dry(),
                    AWConfig.RIFT_DISTORTION.get(),
                    GravityLens.status());
            // The reach sound plays only when the cue arrives within the first 10 ticks, so late
            // joiners do not hear the opening.
            if (packet.elapsed() < 10) {
                show.play(level, AWSounds.SUNDERER_REACH.get(), 1.4f, 1f);
            }
            show.startHum(minecraft);
        } else if (packet.outcome() == 0) {
            // A repeat running cue only re-anchors the timeline; the lifted blocks, grip and
            // carried state from the first cue are kept.
            show.start = began;
        } else {
            show.end(level, packet.outcome());
        }
    }

    /**
     * Stops each hum before dropping its Show, since a looping sound instance would otherwise keep
     * playing with no Show to stop it.
     */
    public static void clear() {
        for (Show show : SHOWS.values()) show.stopHum();
        SHOWS.clear();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Skipped while paused; Show.tick returns true when the Show is finished, and removal goes
     * through the iterator so the map can shrink mid-loop.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.isPaused() || SHOWS.isEmpty()) return;
        Iterator<Show> each = SHOWS.values().iterator();
        while (each.hasNext()) {
            Show show = each.next();
            if (show.tick(level, minecraft)) {
                show.stopHum();
                each.remove();
            }
        }
    }

    /**
     * When AfterShaders.defer returns true this handler does nothing for that event. With rift
     * distortion off nothing is drawn here, though the particles and sounds from the tick handler
     * still run.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (SHOWS.isEmpty() || !AWConfig.RIFT_DISTORTION.get()) return;
        boolean membranePass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        boolean firePass = event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!membranePass && !firePass) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) return;
        Camera camera = event.getCamera();
        Vec3 eye = camera.getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        // Bends from every Show are gathered first so GravityLens.bend gets them all in one call.
        // The membrane batch is ended before the blocks are drawn, because drawBlocks renders
        // through other render types from the same buffers, and the final endBatch flushes those.
        if (membranePass) {
            List<GravityLens.Bend> bends = new ArrayList<>();
            for (Show show : SHOWS.values()) show.bend(bends, level, partialTick);
            GravityLens.bend(bends, buffers, camera);
            VertexConsumer solid = buffers.getBuffer(AWRenderTypes.RIFT_MEMBRANE);
            for (Show show : SHOWS.values()) show.drawDark(solid, matrix, eye, partialTick, minecraft);
            buffers.endBatch(AWRenderTypes.RIFT_MEMBRANE);
            for (Show show : SHOWS.values()) show.drawBlocks(event.getPoseStack(), buffers, eye, partialTick, minecraft);
            buffers.endBatch();
            return;
        }
        // The player's hide-lightning-flash option is passed down so drawLight can damp the flash
        // glow.
        boolean flashes = !minecraft.options.hideLightningFlash().get();
        VertexConsumer fire = buffers.getBuffer(AWRenderTypes.RIFT_FIRE);
        for (Show show : SHOWS.values()) show.drawLight(fire, matrix, eye, partialTick, flashes, minecraft);
        buffers.endBatch(AWRenderTypes.RIFT_FIRE);
        VertexConsumer shard = buffers.getBuffer(AWRenderTypes.RIFT_SHARD);
        for (Show show : SHOWS.values()) show.drawDust(shard, matrix, eye, partialTick, minecraft);
        buffers.endBatch(AWRenderTypes.RIFT_SHARD);
    }

    /**
     * State and drawing for one sundering. Time t is counted in ticks from start; the ended fields
     * freeze the lens and seed values at the moment of ending so they can be faded out over
     * CLOSING ticks.
     */
    private static final class Show {
        private final BlockPos origin;
        private final RiftGateShape shape;
        /**
         * Chooses the hand variant of the sequence: its length and curves, the hand drawing and
         * its sounds.
         */
        private final boolean hand;
        private final boolean dry;
        /**
         * Outer distance passed to felt(), which scales shake, sky darkening and hum volume by
         * closeness.
         */
        private final int range;
        private final long seed;
        /**
         * Sequence length in ticks for the chosen variant; tick() removes the Show 5 ticks after
         * it even if no end cue arrives.
         */
        private final int length;

        /**
         * Frame positions ringing the opening that are not lifted; sources for portal particles
         * and crumble particles.
         */
        private final List<BlockPos> standing;

        /**
         * middle is the centre of the centre block; across is the horizontal unit axis along the
         * gate's span; out is the gate normal turned to match the packet's facing; size is the
         * smaller of the half width and half height.
         */
        private final Vec3 middle;
        private final Vec3 across;
        private final Vec3 out;
        private final Unravelling.Axes axes;
        private final double size;

        /**
         * homes holds each lifted block's centre as an offset from middle, index for index with
         * lifted; ranks holds a seeded per-index rank from Unravelling.
         */
        private final List<BlockPos> lifted;
        private final double[][] homes;
        private final int[] ranks;
        private final BlockState frameState;

        /**
         * Snapshot of every piece at the moment of a rupture; it stays null while running and
         * after a misfire, and the thrown paths are worked out from it.
         */
        private @Nullable Unravelling.Piece[] flungFrom;

        /**
         * carried is read from the client level once, at construction, so later changes to that
         * block do not change what is drawn; it is null if there was no level.
         */
        private final BlockPos gripAt;
        private final @Nullable BlockState carried;

        /**
         * start is the game tick at t = 0; last is t from the previous running tick, -1 before the
         * first; ended is the game tick of the end, -1 while running; outcome is 0 while running,
         * 1 after a misfire, otherwise a rupture.
         */
        private long start;
        private double last = -1;
        private long ended = -1;
        private int outcome = 0;
        private float endedLens;
        private float endedSeed;
        private @Nullable Hum hum;
        /**
         * Set by drawDark; lets tick() log once when nothing has been drawn by tick 40.
         */
        private boolean drawn;

        Show(ClientboundSundererCuePacket packet, long start) {
            this.origin = packet.origin();
            this.shape = packet.shape();
            this.hand = packet.hand();
            this.dry = packet.dry();
            this.range = packet.range();
            this.seed = packet.seed();
            this.start = start;
            this.length = SundererSequence.length(hand);
            boolean acrossX = shape.span() == Direction.Axis.X;
            this.across = acrossX ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
            Vec3 normal = acrossX ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
            Vec3 facing = Vec3.atLowerCornerOf(packet.facing().getNormal());
            // Flips the normal so it points the same way as the packet's facing: span X gives
            // normal (0,0,1), and a facing of (0,0,-1) has dot -1, so out becomes (0,0,-1).
            this.out = facing.dot(normal) < 0 ? normal.scale(-1) : normal;
            // Only the x and z parts are passed, since across and out are both horizontal.
            this.axes = new Unravelling.Axes(across.x, across.z, out.x, out.z);
            this.middle = Vec3.atCenterOf(packet.centre());
            this.size = Math.min(shape.halfWidth(), shape.halfHeight());

            this.lifted = packet.lifted();
            this.homes = new double[lifted.size()][];
            for (int index = 0; index < lifted.size(); index++) {
                // With centre (10,64,5), middle is (10.5,64.5,5.5), and a lifted block at
                // (12,64,5) gets home (2,0,0).
                Vec3 home = Vec3.atCenterOf(lifted.get(index)).subtract(middle);
                homes[index] = new double[] {home.x, home.y, home.z};
            }
            this.ranks = Unravelling.ranks(lifted.size(), seed);

            this.frameState = AWBlocks.RIFT_GATE_FRAME.get().defaultBlockState();
            // The lifted list is copied into a set so frameOf can test membership quickly.
            this.standing = frameOf(shape, new HashSet<>(lifted));

            this.gripAt = packet.grip();
            Minecraft minecraft = Minecraft.getInstance();
            this.carried = minecraft.level == null ? null : minecraft.level.getBlockState(gripAt);
        }

        /**
         * Collects each position in the 3 by 3 neighbourhood, in the gate plane, of every opening
         * cell that is neither an opening cell nor lifted: the ring one block around the opening,
         * diagonals included. The result is empty if the shape has no cells, and its order follows
         * the HashSet.
         */
        private static List<BlockPos> frameOf(RiftGateShape shape, Set<BlockPos> lifted) {
            Set<BlockPos> open = new HashSet<>(shape.cells());
            Set<BlockPos> found = new HashSet<>();
            boolean acrossX = shape.span() == Direction.Axis.X;
            for (BlockPos cell : open) {
                for (int offset = -1; offset <= 1; offset++) {
                    for (int up = -1; up <= 1; up++) {
                        BlockPos next = acrossX ? cell.offset(offset, up, 0) : cell.offset(0, up, offset);
                        if (!open.contains(next) && !lifted.contains(next)) found.add(next);
                    }
                }
            }
            return new ArrayList<>(found);
        }

        /**
         * Time since start with the partial tick added, for smooth motion between ticks; this is
         * separate from the per-tick tick(level, minecraft) below.
         */
        private double tick(float partialTick, ClientLevel level) {
            return level.getGameTime() - start + partialTick;
        }

        /**
         * 0 while running, then rises linearly to 1 over CLOSING ticks: 12 ticks after the end
         * with partial tick 0 gives 0.5.
         */
        private double ending(ClientLevel level, float partialTick) {
            return ended < 0 ? 0 : Math.min(1, (level.getGameTime() - ended + partialTick) / CLOSING);
        }

        /**
         * After an end the frozen radius shrinks with smooth taking three times the ending
         * fraction, so the seed closes faster than the lens fades in lens().
         */
        private double seedRadius(double t, ClientLevel level, float partialTick) {
            if (ended >= 0) return endedSeed * (1 - CollapseChoreography.smooth(ending(level, partialTick) * 3));
            return SundererChoreography.seed(t, hand, size, lifted.size());
        }

        private double lens(double t, ClientLevel level, float partialTick) {
            if (ended >= 0) return endedLens * (1 - CollapseChoreography.smooth(ending(level, partialTick)));
            return SundererChoreography.lens(t, hand);
        }

        /**
         * Maps the player's distance from middle through CollapseChoreography.span between 16 and
         * range, then smooth, and inverts it into a closeness factor; with no player the distance
         * is taken as 1e9.
         */
        private double felt(Minecraft minecraft) {
            LocalPlayer player = minecraft.player;
            double distance = player == null ? 1e9 : player.position().distanceTo(middle);
            return 1 - CollapseChoreography.smooth(CollapseChoreography.span(distance, 16, range));
        }

        /**
         * Where piece index sits at time t, given its home offset, rank, the gate axes, size, seed
         * and variant.
         */
        private Unravelling.Piece piece(int index, double t) {
            double[] home = homes[index];
            return Unravelling.at(index, homes.length, ranks[index], home[0], home[1], home[2], axes, size, seed, t, hand);
        }

        /**
         * Runs only once, so duplicate end cues are ignored. The lens and seed values are frozen
         * at whole-tick t. A misfire (how 1) only plays a sound; any other outcome snapshots all
         * pieces so they fly out from where they were, then adds sound, sky flash, sparks, an
         * explosion emitter and shake scaled by closeness.
         */
        void end(ClientLevel level, int how) {
            if (ended >= 0) return;
            double t = level.getGameTime() - start;
            endedLens = (float) SundererChoreography.lens(t, hand);
            endedSeed = (float) SundererChoreography.seed(t, hand, size, lifted.size());
            ended = level.getGameTime();
            outcome = how;
            // The hum is stopped at the end so it does not play on through the closing fade.
            stopHum();
            if (how == 1) {
                play(level, AWSounds.SUNDERER_MISFIRE.get(), 1.4f, 1f);
            } else {
                this.flungFrom = new Unravelling.Piece[homes.length];
                for (int index = 0; index < homes.length; index++) flungFrom[index] = piece(index, t);
                play(level, AWSounds.SUNDERER_RUPTURE.get(), 3f, 1f);
                // The sky flash is skipped when the player hides lightning flashes.
                if (!Minecraft.getInstance().options.hideLightningFlash().get()) level.setSkyFlashTime(4);
                burst(level, middle, 220, 1.6);
                level.addParticle(ParticleTypes.EXPLOSION_EMITTER, middle.x, middle.y, middle.z, 0, 0, 0);
                WarpScreenShake.add((float) (0.6 * felt(Minecraft.getInstance())));
            }
            ClientTrace.log(
                    "cue",
                    "sundering at {} ended for this client: {}",
                    origin,
                    how == 1 ? "misfired" : "ruptured");
        }

        /**
         * Returns true when the Show should be dropped. After an end it only spawns debris for
         * flung pieces and lasts 32 ticks; while running it drives particles, sounds, shake, sky
         * darkness and the hum from the choreography curves at whole-tick t.
         */
        boolean tick(ClientLevel level, Minecraft minecraft) {
            RandomSource random = level.random;
            double density = AWConfig.PARTICLE_DENSITY.get();

            if (ended >= 0) {
                double since = level.getGameTime() - ended;
                if (flungFrom != null) {
                    for (int index = 0; index < flungFrom.length; index++) {
                        Unravelling.Piece now = Unravelling.thrown(flungFrom[index], index, seed, since);
                        Unravelling.Piece next = Unravelling.thrown(flungFrom[index], index, seed, since + 1);
                        // Comparing now with one tick ahead finds the single tick on which a
                        // thrown piece vanishes, so each piece bursts into debris once; 16 *
                        // density is truncated, so density 0.5 gives 8 particles.
                        if (now.present() && !next.present()) {
                            Vec3 at = middle.add(now.x(), now.y(), now.z());
                            for (int i = 0; i < (int) (16 * density); i++) {
                                level.addParticle(
                                        new BlockParticleOption(ParticleTypes.BLOCK, frameState),
                                        at.x,
                                        at.y,
                                        at.z,
                                        random.nextGaussian() * 0.1,
                                        random.nextDouble() * 0.15,
                                        random.nextGaussian() * 0.1);
                            }
                        }
                    }
                }
                // Dropped 32 ticks after the end, which is after the 24-tick CLOSING fade has
                // finished.
                return since > 32;
            }

            double t = level.getGameTime() - start;
            // Timeout for a Show whose end cue never arrived.
            if (t > length + 5) return true;
            double felt = felt(minecraft);

            RiftStormSky.lend((float) (SundererChoreography.darkness(t, hand) * felt));
            // A fresh Voice record each tick; Hum.tick reads it and eases toward its volume.
            if (hum != null) hum.voice = new Hum.Voice(middle, (float) SundererChoreography.humPitch(t, hand), (float)
                    (SundererChoreography.humVolume(t, hand) * felt));

            // On the first tick before equals t, so none of the threshold crossings below can fire
            // then: a value cannot be both below and at or above the same threshold.
            double before = last < 0 ? t : last;

            // Portal particles spawn at middle with the offset to a random frame block as their
            // velocity argument; the per-tick chance is density * 0.8 * drawing, so density 1 and
            // drawing 0.5 give 40%.
            double drawing = Math.max(SundererChoreography.point(t), SundererChoreography.pull(t, hand));
            if (drawing > 0 && random.nextDouble() < density * 0.8 * drawing) {
                Vec3 from = Vec3.atCenterOf(standing.isEmpty()
                                ? origin
                                : standing.get(random.nextInt(standing.size())))
                        .subtract(middle);
                level.addParticle(ParticleTypes.PORTAL, middle.x, middle.y, middle.z, from.x, from.y, from.z);
            }

            // Straining progress at the previous and current tick; each test below fires once, on
            // the tick the progress first reaches its threshold.
            double sBefore = SundererChoreography.straining(before, hand);
            double sNow = SundererChoreography.straining(t, hand);

            boolean grinding = false;
            for (int index = 0; index < homes.length; index++) {
                // When a block's lift starts: a crack at its home position and 12 * density block
                // particles.
                double lifts = Unravelling.liftStart(index, homes.length);
                if (sBefore < lifts && sNow >= lifts) {
                    Vec3 at = Vec3.atCenterOf(lifted.get(index));
                    play(level, at, AWSounds.SUNDERER_CRACK.get(), 1.2f, 0.7f + random.nextFloat() * 0.3f);
                    for (int i = 0; i < (int) (12 * density); i++) {
                        level.addParticle(
                                new BlockParticleOption(ParticleTypes.BLOCK, frameState),
                                at.x,
                                at.y,
                                at.z,
                                random.nextGaussian() * 0.08,
                                random.nextDouble() * 0.12,
                                random.nextGaussian() * 0.08);
                    }
                }
                // When a block is swallowed, by rank order: a swallow sound, a small spark burst
                // and a light shake.
                double gone = Unravelling.swallowed(ranks[index], homes.length);
                if (sBefore < gone && sNow >= gone) {
                    play(level, AWSounds.SUNDERER_SWALLOW.get(), 1.2f, 0.8f + random.nextFloat() * 0.4f);
                    burst(level, middle, 24, 0.3);
                    WarpScreenShake.add((float) (0.08 * felt));
                }

                Unravelling.Piece piece = piece(index, t);
                // Only present, fully lifted pieces are tested for grinding. Looping other from
                // index + 1 checks each pair once, and any pair closer than one block counts.
                if (!piece.present() || sNow < Unravelling.liftEnd(index, homes.length)) continue;
                Vec3 at = middle.add(piece.x(), piece.y(), piece.z());
                for (int other = index + 1; other < homes.length; other++) {
                    Unravelling.Piece near = piece(other, t);
                    if (!near.present()) continue;
                    if (at.distanceTo(middle.add(near.x(), near.y(), near.z())) < 1.0) {
                        grinding = true;
                        if (random.nextDouble() < 0.5 * density) {
                            level.addParticle(
                                    new BlockParticleOption(ParticleTypes.BLOCK, frameState),
                                    at.x,
                                    at.y,
                                    at.z,
                                    random.nextGaussian() * 0.05,
                                    0.05,
                                    random.nextGaussian() * 0.05);
                        }
                    }
                }
            }
            // At most one grind sound per tick, on a 12% roll when any pair was close.
            if (grinding && random.nextDouble() < 0.12) {
                play(level, AWSounds.SUNDERER_GRIND.get(), 0.9f, 0.7f + random.nextFloat() * 0.3f);
            }

            // While straining is strictly between 0 and 1, a random standing block sheds a
            // particle of the state actually there now; air is skipped.
            if (sNow > 0 && sNow < 1 && !standing.isEmpty() && random.nextDouble() < 0.3 * density) {
                BlockPos pos = standing.get(random.nextInt(standing.size()));
                BlockState state = level.getBlockState(pos);
                if (!state.isAir()) {
                    level.addParticle(
                            new BlockParticleOption(ParticleTypes.BLOCK, state),
                            pos.getX() + random.nextDouble(),
                            pos.getY() + random.nextDouble(),
                            pos.getZ() + random.nextDouble(),
                            0,
                            0,
                            0);
                }
            }

            if (hand) handSounds(level, t);

            // The breach fires on the tick torn turns from false to true; last must be set, so a
            // client joining after the tear does not get it.
            if (last >= 0 && !SundererChoreography.torn(last, hand) && SundererChoreography.torn(t, hand)) {
                play(level, AWSounds.SUNDERER_BREACH.get(), 3f, 1f);
                if (!minecraft.options.hideLightningFlash().get()) level.setSkyFlashTime(3);
                level.addParticle(ParticleTypes.FLASH, middle.x, middle.y, middle.z, 0, 0, 0);
                burst(level, middle, 140, 1.0);
                WarpScreenShake.add((float) (0.5 * felt));
            }

            // Ring of puffs at radius dust, 0.1 blocks above the gate's lowest row, pushed
            // outward, and only while the radius is between 0.5 and 11.8.
            double dust = SundererChoreography.dust(t, hand);
            if (dust > 0.5 && dust < 11.8) {
                double ground = shape.minY() - 0.5;
                // At least 4 puffs a tick: density 0.1 gives 2.8, raised to 4.
                int count = (int) Math.max(4, 28 * density);
                for (int i = 0; i < count; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    level.addParticle(
                            ParticleTypes.POOF,
                            middle.x + Math.cos(angle) * dust,
                            ground + 0.6,
                            middle.z + Math.sin(angle) * dust,
                            Math.cos(angle) * 0.08,
                            0.02,
                            Math.sin(angle) * 0.08);
                }
            }

            // Logs once if 40 ticks pass with distortion on and drawDark has not run; drawn is
            // then set so the log is not repeated.
            if (!drawn && t > 40 && AWConfig.RIFT_DISTORTION.get()) {
                ClientTrace.log("cue", "sundering at {} has drawn no frame by tick {}", origin, (int) t);
                drawn = true;
            }

            // last is updated only on running ticks, so it holds the previous tick's t for the
            // next crossing tests.
            last = t;
            return false;
        }

        /**
         * Plays a sound when the hand beat crosses 0.02, 0.30, 0.60 and 0.96: a creak, two breaths
         * (the second softer and lower), then a crack at half pitch. On the first tick was is 0,
         * so every threshold the beat has already passed fires at once.
         */
        private void handSounds(ClientLevel level, double t) {
            double beat = SundererChoreography.handBeat(t, true);
            double was = last < 0 ? 0 : SundererChoreography.handBeat(last, true);
            if (was < 0.02 && beat >= 0.02) play(level, AWSounds.SUNDERER_HAND_CREAK.get(), 2f, 1f);
            if (was < 0.30 && beat >= 0.30) play(level, AWSounds.SUNDERER_HAND_BREATH.get(), 1.6f, 1f);
            if (was < 0.60 && beat >= 0.60) play(level, AWSounds.SUNDERER_HAND_BREATH.get(), 1.2f, 0.85f);
            if (was < 0.96 && beat >= 0.96) play(level, AWSounds.SUNDERER_CRACK.get(), 2f, 0.5f);
        }

        /**
         * Count is scaled by density and truncated. Normalised Gaussian vectors give directions
         * spread evenly over the sphere, and speeds run from 0.2 to 0.2 + speed. Every third
         * particle is an end rod: count 220 at density 0.5 gives 110 particles, 37 of them end
         * rods.
         */
        private void burst(ClientLevel level, Vec3 from, int count, double speed) {
            RandomSource random = level.random;
            int many = (int) (count * AWConfig.PARTICLE_DENSITY.get());
            for (int i = 0; i < many; i++) {
                Vec3 way = new Vec3(
                                random.nextGaussian(),
                                random.nextGaussian(),
                                random.nextGaussian())
                        .normalize()
                        .scale(0.2 + random.nextDouble() * speed);
                level.addParticle(
                        i % 3 == 0 ? ParticleTypes.END_ROD : (ParticleOptions) AWParticles.RIFT_SPARK.get(),
                        from.x,
                        from.y,
                        from.z,
                        way.x,
                        way.y,
                        way.z);
            }
        }

        void play(ClientLevel level, SoundEvent sound, float volume, float pitch) {
            play(level, middle, sound, volume, pitch);
        }

        /**
         * Plays in the BLOCKS category with no distance delay.
         */
        void play(ClientLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
            level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.BLOCKS, volume, pitch, false);
        }

        /**
         * The hum starts at volume 0 and Hum.tick eases it up as tick() supplies real voices.
         */
        void startHum(Minecraft minecraft) {
            this.hum = new Hum(new Hum.Voice(middle, 1, 0));
            minecraft.getSoundManager().play(hum);
        }

        /**
         * Nulling the voice makes Hum.tick stop the sound on its next tick; dropping the reference
         * makes repeat calls do nothing.
         */
        void stopHum() {
            if (hum == null) return;
            hum.voice = null;
            hum = null;
        }

        /**
         * Places the hand at the seed's rim, facing the viewer. The direction to the grip is
         * reduced to its across and vertical parts, so it lies in the gate plane; if that is near
         * zero it points up. The slit sits at 0.9 of the seed radius along it.
         */
        private RiftHandRenderer.Frame handFrame(Minecraft minecraft, double seedRadius) {
            Vec3 toGrip = Vec3.atCenterOf(gripAt).subtract(middle);
            Vec3 flat = across.scale(toGrip.dot(across)).add(0, toGrip.y, 0);
            Vec3 way = flat.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : flat.normalize();
            Vec3 slit = middle.add(way.scale(seedRadius * 0.9));
            Vec3 outward = out;
            LocalPlayer player = minecraft.player;
            // outward is flipped when the player's eye is behind the slit.
            if (player != null && player.getEyePosition().subtract(slit).dot(out) < 0) outward = out.scale(-1);
            // across is flipped together with outward, which turns the frame 180 degrees about up
            // rather than mirroring it.
            Vec3 acrossHere = outward.equals(out) ? across : across.scale(-1);
            return new RiftHandRenderer.Frame(slit, acrossHere, new Vec3(0, 1, 0), outward);
        }

        /**
         * Null unless this is the hand variant, still running, with the hand out. The viewer point
         * is given only when the player's eye is within 8 blocks of the slit.
         */
        private @Nullable RiftHandPose.Pose pose(double t, Minecraft minecraft, RiftHandRenderer.Frame frame) {
            if (!hand || ended >= 0 || !SundererChoreography.handOut(t, true)) return null;
            RiftHandPose.Point gripHere = frame.local(Vec3.atCenterOf(gripAt));
            RiftHandPose.Point viewer = null;
            LocalPlayer player = minecraft.player;
            if (player != null && player.getEyePosition().distanceTo(frame.slit()) < 8) {
                viewer = frame.local(player.getEyePosition());
            }
            return RiftHandPose.at(SundererChoreography.handBeat(t, true), gripHere, viewer);
        }

        /**
         * Adds a lens bend at middle when the lens strength exceeds 0.001 and GravityLens is
         * available. The radius is 1.5 * max(0.6, 0.8 * size) over Nebula.REACH: size 2 gives 2.4
         * over REACH.
         */
        void bend(List<GravityLens.Bend> bends, ClientLevel level, float partialTick) {
            double t = tick(partialTick, level);
            float strength = (float) lens(t, level, partialTick);
            if (strength > 0.001f && GravityLens.available()) {
                bends.add(new GravityLens.Bend(
                        middle, 1.5 * Math.max(0.6, size * 0.8) / Nebula.REACH, strength));
            }
        }

        /**
         * Marks the Show as drawn, then writes the seed sphere and the hand's solid part into the
         * membrane consumer; the hand frame is built even when the seed is too small to draw.
         */
        void drawDark(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, float partialTick, Minecraft minecraft) {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            drawn = true;
            double t = tick(partialTick, level);
            double radius = seedRadius(t, level, partialTick);
            if (radius > 0.01) ball(consumer, matrix, eye, middle, radius);

            RiftHandRenderer.Frame frame = handFrame(minecraft, radius);
            RiftHandPose.Pose pose = pose(t, minecraft, frame);
            if (pose != null) RiftHandRenderer.drawSolid(consumer, matrix, eye, frame, pose);
        }

        /**
         * After a misfire nothing is drawn here. After a rupture each piece follows its thrown
         * path from the snapshot, timed with the partial tick; pieces scaled to 0.01 or below are
         * skipped.
         */
        void drawBlocks(PoseStack poses, MultiBufferSource buffers, Vec3 eye, float partialTick, Minecraft minecraft) {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            if (outcome == 1) return;
            double t = tick(partialTick, level);
            for (int index = 0; index < homes.length; index++) {
                Unravelling.Piece piece = piece(index, t);
                if (ended >= 0 && flungFrom != null) {
                    piece = Unravelling.thrown(
                            flungFrom[index], index, seed, level.getGameTime() - ended + partialTick);
                }
                if (!piece.present() || piece.scale() <= 0.01) continue;
                drawBlock(poses, buffers, eye, minecraft, level, frameState, middle.add(piece.x(), piece.y(), piece.z()),
                        piece);
            }
            drawCarried(poses, buffers, eye, partialTick, minecraft, level, t);
        }

        /**
         * Draws one block centred at at, relative to the eye. A stretch above 1 rotates local z
         * onto the direction to the seed, scales z, and rotates back, so the block lengthens
         * toward the seed without turning.
         */
        private void drawBlock(
                PoseStack poses,
                MultiBufferSource buffers,
                Vec3 eye,
                Minecraft minecraft,
                ClientLevel level,
                BlockState state,
                Vec3 at,
                Unravelling.Piece piece) {
            poses.pushPose();
            poses.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
            if (piece.stretch() > 1.001) {
                Vec3 toSeed = middle.subtract(at);
                if (toSeed.lengthSqr() > 1e-6) {
                    Vector3f way = toSeed.normalize().toVector3f();
                    Quaternionf align = new Quaternionf().rotationTo(new Vector3f(0, 0, 1), way);
                    poses.mulPose(align);
                    poses.scale(1, 1, (float) piece.stretch());
                    poses.mulPose(new Quaternionf(align).conjugate());
                }
            }
            // Spin comes next, then a uniform scale; the final -0.5 translate centres the unit
            // block on at, so spin and scale pivot about its centre.
            poses.mulPose(new Quaternionf()
                    .rotationAxis(
                            (float) piece.angle(), (float) piece.axisX(), (float) piece.axisY(), (float) piece.axisZ()));
            float scale = (float) piece.scale();
            poses.scale(scale, scale, scale);
            poses.translate(-0.5, -0.5, -0.5);
            // Lit with the world light at the block containing the piece.
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(at));
            minecraft
                    .getBlockRenderer()
                    .renderSingleBlock(
                            state, poses, buffers, light, OverlayTexture.NO_OVERLAY);
            poses.popPose();
        }

        /**
         * Draws the gripped block in the hand, only for the hand variant, not dry, with a non-air
         * carried state, and while the beat is from 0.85 up to but not including 1. It is hidden
         * when the pose's carried n value is below -0.4, and drawn full bright at 0.8 scale.
         */
        private void drawCarried(
                PoseStack poses,
                MultiBufferSource buffers,
                Vec3 eye,
                float partialTick,
                Minecraft minecraft,
                ClientLevel level,
                double t) {
            if (carried == null || carried.isAir() || !hand || dry) return;
            double beat = SundererChoreography.handBeat(t, true);
            if (beat < 0.85 || beat >= 1) return;
            RiftHandRenderer.Frame frame = handFrame(minecraft, seedRadius(t, level, partialTick));
            RiftHandPose.Pose pose = pose(t, minecraft, frame);
            if (pose == null || pose.carried().n() < -0.4) return;
            Vec3 at = frame.world(pose.carried());
            poses.pushPose();
            poses.translate(at.x - eye.x, at.y - eye.y, at.z - eye.z);
            poses.scale(0.8f, 0.8f, 0.8f);
            poses.translate(-0.5, -0.5, -0.5);
            minecraft
                    .getBlockRenderer()
                    .renderSingleBlock(
                            carried,
                            poses,
                            buffers,
                            net.minecraft.client.renderer.LightTexture.FULL_BRIGHT,
                            OverlayTexture.NO_OVERLAY);
            poses.popPose();
        }

        /**
         * Additive fire pass: the point glow, starlines, seed rim glow, lifted-piece trails, flash
         * and hand light. Everything but the rim glow is skipped once ended, and the rim fades
         * with ending().
         */
        void drawLight(
                VertexConsumer consumer, Matrix4f matrix, Vec3 eye, float partialTick, boolean flashes, Minecraft minecraft) {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            double t = tick(partialTick, level);
            double fade = 1 - ending(level, partialTick);

            double point = ended >= 0 ? 0 : SundererChoreography.point(t);
            if (point > 0.001) {
                // White core radius 0.12 + 0.3p and a wider halo 0.6 + 1.2p: at p = 1 they are
                // 0.42 and 1.8 blocks.
                glow(consumer, matrix, eye, middle, 0, 0.12 + 0.3 * point, WHITE, (float) point, 0);
                glow(consumer, matrix, eye, middle, 0, 0.6 + 1.2 * point, GLOW, (float) (0.6 * point), 0);
            }

            double search = ended >= 0 ? 0 : SundererChoreography.search(t);
            if (search > 0.001) starlines(consumer, matrix, eye, search, t);

            double radius = seedRadius(t, level, partialTick);
            if (radius > 0.01) {
                // Ring from 0.92 to 1.7 times the seed radius, fading from 0.55 * fade at the
                // inner edge to 0 at the outer.
                glow(consumer, matrix, eye, middle, radius * 0.92, radius * 1.7, GLOW, (float) (0.55 * fade), 0);
            }

            // Trails from where each lifted piece was 4 ticks earlier to where it is now, width
            // 0.35 times its scale. The side vector is perpendicular to both the motion and the
            // view, so the ribbon faces the camera; moves under 0.01 blocks are skipped.
            if (ended < 0)
                for (int index = 0; index < homes.length; index++) {
                    Unravelling.Piece now = piece(index, t);
                    if (!now.present()) continue;
                    if (SundererChoreography.straining(t, hand) < Unravelling.liftEnd(index, homes.length)) continue;
                    Unravelling.Piece back = piece(index, Math.max(0, t - 4));
                    Vec3 a = middle.add(back.x(), back.y(), back.z());
                    Vec3 b = middle.add(now.x(), now.y(), now.z());
                    Vec3 along = b.subtract(a);
                    if (along.lengthSqr() > 1e-4)
                        line(
                                consumer,
                                matrix,
                                eye,
                                a,
                                b,
                                along.normalize().cross(eye.subtract(b)).normalize(),
                                0.35 * now.scale(),
                                GLOW,
                                0.35f);
                }

            // Flash alpha drops to 35% when the player hides lightning flashes.
            double flash = ended >= 0 ? 0 : SundererChoreography.flash(t, hand);
            if (flash > 0.001) {
                float alpha = (float) (flash * (flashes ? 1 : 0.35));
                glow(consumer, matrix, eye, middle, 0, 1.5 + 5 * flash, WHITE, alpha, 0);
                glow(consumer, matrix, eye, middle, 0, 4 + 9 * flash, GLOW, alpha * 0.5f, 0);
            }

            if (hand) {
                RiftHandRenderer.Frame frame = handFrame(minecraft, radius);
                RiftHandPose.Pose pose = pose(t, minecraft, frame);
                if (pose != null) RiftHandRenderer.drawLight(consumer, matrix, eye, frame, pose, 1.0f);
            }
        }

        /**
         * A new Random from the same seed each frame gives the same 48 lines every frame. Each
         * line has its own angle and reach in the gate plane, a speed and a phase, and runs out
         * both ways along the normal. run cycles 0 to 1 at 0.03 * speed per tick: speed 1, phase
         * 0, t 10 gives run 0.3; with search 1 that is near 7.8, far 15.8 and alpha 0.56.
         */
        private void starlines(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, double search, double t) {
            Random random = new Random(seed ^ 0x51a7);
            Vec3 up = new Vec3(0, 1, 0);
            for (int line = 0; line < STARLINES; line++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double reach = 0.3 + random.nextDouble() * Math.max(0.6, size * 0.8);
                double speed = 0.6 + random.nextDouble() * 0.8;
                double phase = random.nextDouble();
                Vec3 radial = across.scale(Math.cos(angle) * reach).add(up.scale(Math.sin(angle) * reach));
                for (double way : new double[] {1, -1}) {
                    double run = (phase + t * 0.03 * speed) % 1.0;
                    double near = run * 26 * search;
                    double far = near + (3 + 5 * speed) * search;
                    Vec3 a = middle.add(radial.scale(0.6 + 0.4 * run)).add(out.scale(way * near));
                    Vec3 b = middle.add(radial).add(out.scale(way * far));
                    Vec3 side = b.subtract(a).normalize().cross(eye.subtract(b)).normalize();
                    float alpha = (float) (search * (1 - run) * 0.8);
                    // Every third line is white, the rest GLOW.
                    line(consumer, matrix, eye, a, b, side, 0.06, line % 3 == 0 ? WHITE : GLOW, alpha);
                }
            }
        }

        /**
         * When GravityLens is unavailable a dark ring around the seed stands in for the lens. The
         * dust disc is then drawn in the orbit plane, only while running and with a seed to draw
         * around.
         */
        void drawDust(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, float partialTick, Minecraft minecraft) {
            ClientLevel level = minecraft.level;
            if (level == null) return;
            double t = tick(partialTick, level);
            double radius = seedRadius(t, level, partialTick);
            if (!GravityLens.available()) {
                float shade = (float) (0.6 * lens(t, level, partialTick));
                if (shade > 0.001f && radius > 0.01)
                    glow(consumer, matrix, eye, middle, radius, radius + Math.max(0.8, size * 0.7), SHADOW, shade, 0);
            }

            double whole = ended >= 0 ? 0 : SundererChoreography.disc(t, hand);
            if (whole <= 0.001 || radius <= 0.01) return;

            // The six values are two basis vectors of the orbit plane: the first three and the
            // last three.
            double[] plane = Unravelling.orbitPlane(axes, t, hand);
            Vec3 a = new Vec3(plane[0], plane[1], plane[2]);
            Vec3 b = new Vec3(plane[3], plane[4], plane[5]);

            // The disc runs from 1.25 times the seed radius out to the larger of inner + 0.6 and
            // the largest seed radius + 1.4.
            double inner = radius * 1.25;
            double outer = Math.max(inner + 0.6, SundererChoreography.largestSeed(size) + 1.4);
            double spin = SundererChoreography.orbitAngle(t, hand) * 1.3;
            for (int ring = 0; ring < DISC_RINGS; ring++) {
                double t0 = ring / (double) DISC_RINGS;
                double t1 = (ring + 1) / (double) DISC_RINGS;
                double r0 = Mth.lerp(t0, inner, outer);
                double r1 = Mth.lerp(t1, inner, outer);
                for (int segment = 0; segment < DISC_SEGMENTS; segment++) {
                    double a0 = Math.PI * 2 * segment / DISC_SEGMENTS;
                    double a1 = Math.PI * 2 * (segment + 1) / DISC_SEGMENTS;
                    discVertex(consumer, matrix, eye, a, b, r0, a0, t0, inner, spin, whole);
                    discVertex(consumer, matrix, eye, a, b, r0, a1, t0, inner, spin, whole);
                    discVertex(consumer, matrix, eye, a, b, r1, a1, t1, inner, spin, whole);
                    discVertex(consumer, matrix, eye, a, b, r1, a0, t1, inner, spin, whole);
                }
            }
        }

        /**
         * Here t is the ring fraction from inner to outer, not time. smooth(t / 0.20) ramps alpha
         * in over the inner fifth and (1 - t)^1.3 takes it to 0 at the outer edge. arms is 0 to 1
         * along three spiral arms that wind with log radius and turn with spin; alpha is capped at
         * 0.85.
         */
        private void discVertex(
                VertexConsumer consumer,
                Matrix4f matrix,
                Vec3 eye,
                Vec3 a,
                Vec3 b,
                double radius,
                double angle,
                double t,
                double inner,
                double spin,
                double whole) {
            Vec3 at = middle.add(a.scale(Math.cos(angle) * radius)).add(b.scale(Math.sin(angle) * radius));
            double profile = CollapseChoreography.smooth(t / 0.20) * Math.pow(1 - t, 1.3);
            double arms = 0.5
                    + 0.5
                            * Math.cos(3 * angle - 4 * Math.log(radius / inner + 1) - spin);
            fire(
                    consumer,
                    matrix,
                    eye,
                    at,
                    DUST,
                    (float) Math.min(0.85, 1.6 * whole * profile * (0.35 + 0.65 * arms)));
        }

        /**
         * Latitude runs from -pi/2 to pi/2 over 16 bands and longitude once round over 32
         * segments, each patch written as a four-vertex quad.
         */
        private static void ball(VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 centre, double radius) {
            for (int band = 0; band < SPHERE_BANDS; band++) {
                double lat0 = -Math.PI / 2 + Math.PI * band / SPHERE_BANDS;
                double lat1 = -Math.PI / 2 + Math.PI * (band + 1) / SPHERE_BANDS;
                for (int segment = 0; segment < SPHERE_SEGMENTS; segment++) {
                    double lon0 = Math.PI * 2 * segment / SPHERE_SEGMENTS;
                    double lon1 = Math.PI * 2 * (segment + 1) / SPHERE_SEGMENTS;
                    ballVertex(consumer, matrix, eye, centre, radius, lat0, lon0);
                    ballVertex(consumer, matrix, eye, centre, radius, lat0, lon1);
                    ballVertex(consumer, matrix, eye, centre, radius, lat1, lon1);
                    ballVertex(consumer, matrix, eye, centre, radius, lat1, lon0);
                }
            }
        }

        /**
         * n is the unit normal and v the vector to the eye; edge is (1 - |cos|)^2.5, 0 where the
         * surface faces the camera and 1 at the silhouette, so a cosine of 0.5 gives about 0.18.
         * The length floor avoids dividing by zero when the eye is on the surface.
         */
        private static void ballVertex(
                VertexConsumer consumer,
                Matrix4f matrix,
                Vec3 eye,
                Vec3 centre,
                double radius,
                double latitude,
                double longitude) {
            double nx = Math.cos(latitude) * Math.cos(longitude);
            double ny = Math.sin(latitude);
            double nz = Math.cos(latitude) * Math.sin(longitude);
            double x = centre.x + nx * radius;
            double y = centre.y + ny * radius;
            double z = centre.z + nz * radius;
            double vx = eye.x - x;
            double vy = eye.y - y;
            double vz = eye.z - z;
            double length = Math.max(1e-6, Math.sqrt(vx * vx + vy * vy + vz * vz));
            float edge = (float) Math.pow(1 - Math.abs((nx * vx + ny * vy + nz * vz) / length), 2.5);
            consumer.addVertex(matrix, (float) (x - eye.x), (float) (y - eye.y), (float) (z - eye.z))
                    .setColor(SEED_RED + LIMB[0] * edge, SEED_GREEN + LIMB[1] * edge, SEED_BLUE + LIMB[2] * edge, 1f);
        }

        /**
         * Two quads make a soft ribbon: each runs from an outer edge at alpha 0 in to the centre
         * line at full alpha, so the strip is width wide and fades to both sides.
         */
        private static void line(
                VertexConsumer consumer,
                Matrix4f matrix,
                Vec3 eye,
                Vec3 a,
                Vec3 b,
                Vec3 side,
                double width,
                int colour,
                float alpha) {
            Vec3 half = side.scale(width * 0.5);
            fire(consumer, matrix, eye, a.add(half), colour, 0);
            fire(consumer, matrix, eye, b.add(half), colour, 0);
            fire(consumer, matrix, eye, b, colour, alpha);
            fire(consumer, matrix, eye, a, colour, alpha);
            fire(consumer, matrix, eye, a, colour, alpha);
            fire(consumer, matrix, eye, b, colour, alpha);
            fire(consumer, matrix, eye, b.subtract(half), colour, 0);
            fire(consumer, matrix, eye, a.subtract(half), colour, 0);
        }

        /**
         * Camera-facing ring of 32 quads from inner to outer radius, alpha blending from
         * innerAlpha to outerAlpha; an inner of 0 gives a filled disc. right and up are
         * perpendicular to the view direction, with a fixed right when looking nearly straight up
         * or down. Nothing is drawn if both alphas are near 0 or the eye is at the centre.
         */
        private static void glow(
                VertexConsumer consumer,
                Matrix4f matrix,
                Vec3 eye,
                Vec3 centre,
                double inner,
                double outer,
                int colour,
                float innerAlpha,
                float outerAlpha) {
            if (innerAlpha <= 0.001f && outerAlpha <= 0.001f) return;
            Vec3 from = centre.subtract(eye);
            if (from.lengthSqr() < 1e-9) return;
            Vec3 forward = from.normalize();
            Vec3 right = Math.abs(forward.y) > 0.99
                    ? new Vec3(1, 0, 0)
                    : new Vec3(-forward.z, 0, forward.x).normalize();
            Vec3 up = right.cross(forward);
            int segments = 32;
            for (int segment = 0; segment < segments; segment++) {
                double a0 = Math.PI * 2 * segment / segments;
                double a1 = Math.PI * 2 * (segment + 1) / segments;
                fire(consumer, matrix, eye, centre.add(right.scale(Math.cos(a0) * inner)).add(up.scale(Math.sin(a0) * inner)), colour, innerAlpha);
                fire(consumer, matrix, eye, centre.add(right.scale(Math.cos(a1) * inner)).add(up.scale(Math.sin(a1) * inner)), colour, innerAlpha);
                fire(consumer, matrix, eye, centre.add(right.scale(Math.cos(a1) * outer)).add(up.scale(Math.sin(a1) * outer)), colour, outerAlpha);
                fire(consumer, matrix, eye, centre.add(right.scale(Math.cos(a0) * outer)).add(up.scale(Math.sin(a0) * outer)), colour, outerAlpha);
            }
        }

        /**
         * Alpha becomes a byte in the top eight bits: 0.35 gives round(89.25) = 89. The UV is
         * pinned to the texture centre, the lightmap to GLOW_LIGHT and the normal to straight up.
         */
        private static void fire(
                VertexConsumer consumer, Matrix4f matrix, Vec3 eye, Vec3 at, int colour, float alpha) {
            consumer.addVertex(matrix, (float) (at.x - eye.x), (float) (at.y - eye.y), (float) (at.z - eye.z))
                    .setColor(Mth.clamp(Math.round(alpha * 255), 0, 255) << 24 | colour & 0xffffff)
                    .setUv(0.5f, 0.5f)
                    .setUv2(GLOW_LIGHT, GLOW_LIGHT)
                    .setNormal(0, 1, 0);
        }
    }

    /**
     * Looping, linearly attenuated strain sound that follows its Voice: position, clamped pitch
     * and an eased volume. It stops itself once the voice is null.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private record Voice(Vec3 at, float pitch, float volume) {}

        /**
         * Read once per tick into a local, so one tick uses a single record throughout.
         */
        private volatile @Nullable Voice voice;

        Hum(Voice first) {
            super(AWSounds.SUNDERER_STRAIN.get(), SoundSource.BLOCKS, RandomSource.create());
            this.voice = first;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.volume = 0.01f;
            this.x = first.at().x;
            this.y = first.at().y;
            this.z = first.at().z;
        }

        @Override
        public void tick() {
            Voice now = voice;
            if (now == null) {
                stop();
                return;
            }
            this.x = now.at().x;
            this.y = now.at().y;
            this.z = now.at().z;
            // Pitch is clamped to 0.5 to 2.
            this.pitch = Math.max(0.5f, Math.min(2f, now.pitch()));
            // Volume moves 15% of the way per tick toward 1.6 times the voice volume times
            // TrimmedSound.level(), floored at 0.01: from 0.01 toward 0.5 it goes to 0.0835.
            this.volume +=
                    (Math.max(0.01f,
                                    now.volume()
                                            * 1.6f
                                            * TrimmedSound.level())
                            - volume)
                            * 0.15f;
        }
    }
}
