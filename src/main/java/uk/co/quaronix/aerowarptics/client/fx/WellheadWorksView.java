package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.fluids.FluidPropagator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.wellhead.RiftCollarBlockEntity;
import uk.co.quaronix.aerowarptics.wellhead.WellheadWorks;

/**
 * Client-only drawing of a formed collar's works. State is gathered in tick and drawn from the
 * level render stages.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "aerowarptics")
public final class WellheadWorksView {

    /** A collar not ticked for longer than this is no longer drawn. */
    private static final int SEEN_GRACE_TICKS = 2;
    /** Collars farther than this from the camera are not drawn. */
    private static final double DRAWN_WITHIN = 96;
    /** How long a discharge stays on screen. */
    private static final int ARC_TICKS = 5;
    /**
     * How long a swallow's flash stays on screen, in ticks.
     */
    private static final int FLASH_TICKS = 8;
    /** How often a live cell rescans its hatches for attached drains. */
    private static final int SURVEY_INTERVAL = 20;

    private static final ResourceLocation CASING = AeroWarptics.id("block/rift_casing");
    private static final ResourceLocation BRASS = ResourceLocation.fromNamespaceAndPath("create", "block/brass_casing");
    private static final ResourceLocation ESSENCE = AeroWarptics.id("block/rift_essence_still");
    private static final int TEAR_HOT = 0xF0E0FF;
    private static final int ESSENCE_GLOW = 0xC27BFF;
    private static final int DARK = 0x0A0812;
    /** Inset that keeps the pool off the chamber walls so it does not z-fight them. */
    private static final double DECAL = 0.01;

    /** The least block light the chamber's insides are drawn with. */
    private static final int LEAST_BLOCK_LIGHT = 10;

    /** Weak: a watch must never be the thing keeping a removed block entity alive. */
    private static final Map<RiftCollarBlockEntity, Watch> LIVE = new WeakHashMap<>();

    /**
     * Made on first use in solids and kept for the rest of the session.
     */
    private static MultiBufferSource.BufferSource inside;

    /** Client-side state for one collar: the spin, the things in the air, the hatch survey. */
    private static final class Watch {
        /**
         * Game time of the last tick; watches older than SEEN_GRACE_TICKS are dropped.
         */
        long seenAt;
        /** The angle of each ring, kept across ticks so a partial frame interpolates. */
        final double[] angles = new double[3];
        /**
         * Last tick's angles, the start point of lerpAngle.
         */
        final double[] lastAngles = new double[3];

        /** Discharges in flight, by when they fired. */
        final List<Arc> arcs = new ArrayList<>();
        /** Swallowed stacks, by when they were swallowed. */
        final List<Long> flashes = new ArrayList<>();
        /** Which hatches (faces) have a pipe or fluid handler against them. */
        List<Direction> taps = List.of();
        /**
         * Ticks until the next hatch survey.
         */
        int surveyIn;
    }

    /** One discharge on the chamber's edges, as an offset from its centre. */
    private record Arc(double x, double y, double z, int seed, long born) {}

    /**
     * A collar that passed this frame's distance and frustum checks.
     */
    private record Drawn(RiftCollarBlockEntity collar, Watch watch) {}

    private WellheadWorksView() {}

    // --------------------------------------------------------------- the watch
    // Ticked from the collar's client block entity: advances the rings' spin and collects the
    // discharges and events the renderers draw.

    public static void tick(RiftCollarBlockEntity collar) {
        // Only client levels are watched.
        if (!(collar.getLevel() instanceof ClientLevel level)) return;
        // With the works off or the collar unformed, the swallow loop below never runs, so the
        // falling list is cleared here instead of growing.
        if (!AWConfig.WELLHEAD_WORKS.get() || !collar.isFormed()) {
            LIVE.remove(collar);
            collar.falling().clear();
            return;
        }

        Watch watch = LIVE.computeIfAbsent(collar, c -> new Watch());
        long now = level.getGameTime();
        watch.seenAt = now;

        int radius = collar.radius();
        BlockPos centre = collar.centre();
        Vec3 middle = Vec3.atCenterOf(centre);
        RandomSource random = level.random;
        // The strain is clamped to 0..1 wherever it is used.
        double strain = Mth.clamp(collar.strain(), 0.0, 1.0);

        for (int i = 0; i < watch.angles.length; i++) {
            watch.lastAngles[i] = watch.angles[i];
            watch.angles[i] = WellheadWorks.step(watch.angles[i], collar.getSpeed() * WellheadWorks.ratio(i));
        }

        // The swallow: a stack that has finished its fall is dropped with a flash and a sound.
        Iterator<RiftCollarBlockEntity.Fed> falling = collar.falling().iterator();
        while (falling.hasNext()) {
            RiftCollarBlockEntity.Fed fed = falling.next();
            // A stack falls for 30 ticks after started(). solids uses the same 30 for t, and skips
            // t >= 1, so a stack is never drawn after it is swallowed here.
            if (now - fed.started() >= 30) {
                falling.remove();
                watch.flashes.add(now);
                level.playLocalSound(middle.x, middle.y, middle.z, AWSounds.SUNDERER_SWALLOW.get(),
                        SoundSource.BLOCKS, 0.35F, 1.5F + random.nextFloat() * 0.3F, false);
            }
        }
        watch.flashes.removeIf(at -> now - at > FLASH_TICKS);
        watch.arcs.removeIf(arc -> now - arc.born() > ARC_TICKS);

        // Discharges, placed on an edge of the chamber: one axis free, the other two on a wall.
        double rate = WellheadWorks.arcsPerSecond(strain) / 20.0;
        // One draw per tick gives at most one discharge per tick. Any rate of 20 per second or
        // more fires every tick.
        if (rate > 0 && random.nextDouble() < rate) {
            double chamber = WellheadWorks.chamber(radius);
            double[] at = new double[3];
            // One axis is free across the chamber; the other two sit on walls. Each point
            // therefore lies on one of the chamber's twelve edges, and edgeArcs depends on exactly
            // that.
            int along = random.nextInt(3);
            for (int axis = 0; axis < 3; axis++) {
                at[axis] = axis == along ? (random.nextDouble() * 2 - 1) * chamber
                        : random.nextBoolean() ? chamber : -chamber;
            }
            watch.arcs.add(new Arc(at[0], at[1], at[2], random.nextInt(), now));
            // One discharge in three, on average, plays a sound.
            if (random.nextInt(3) == 0) {
                level.playLocalSound(middle.x, middle.y, middle.z, AWSounds.COLLAPSE_ARC.get(),
                        SoundSource.BLOCKS, 0.3F, 1.2F + random.nextFloat() * 0.4F, false);
            }
        }

        // Sparks spat from the top hatch once the strain is high, scaled by the particle density option.
        double spit = Mth.clamp((strain - 0.65 + 0.05) / 0.3, 0.0, 1.0);
        if (spit > 0 && random.nextDouble() < spit * 0.8 * AWConfig.PARTICLE_DENSITY.get()) {
            // Just above the top face, which lies radius + 0.5 from the centre.
            Vec3 hatch = middle.add(0, radius + 0.6, 0);
            level.addParticle(AWParticles.RIFT_SPARK.get(),
                    hatch.x + (random.nextDouble() - 0.5) * 0.4, hatch.y,
                    hatch.z + (random.nextDouble() - 0.5) * 0.4,
                    (random.nextDouble() - 0.5) * 0.08,
                    0.08 + random.nextDouble() * 0.12,
                    (random.nextDouble() - 0.5) * 0.08);
        }

        // Hatch survey. One block read per hatch per SURVEY_INTERVAL ticks.
        if (--watch.surveyIn <= 0) {
            watch.surveyIn = SURVEY_INTERVAL;
            List<Direction> taps = new ArrayList<>();
            for (Direction side : Direction.values()) {
                // The top hatch is where stacks enter and the collar's own side is its front, so
                // neither is tapped. out is the block just past the casing on that face.
                if (side == Direction.UP || side == collar.side()) continue;
                BlockPos out = centre.relative(side, radius + 1);
                if (FluidPropagator.getPipe(level, out) != null
                        || FluidPropagator.hasFluidCapability(level, out, side.getOpposite())) {
                    taps.add(side);
                }
            }
            watch.taps = taps;
        }
    }

    /**
     * The tear's scale for the collar at {@code collarPos}: breathing and trembling while the works
     * are shown, the plain tear size otherwise, and 1.0 when there is no formed collar there.
     */
    public static double tearScale(ClientLevel level, BlockPos collarPos, double time) {
        if (collarPos == null) return 1.0;
        if (!(level.getBlockEntity(collarPos) instanceof RiftCollarBlockEntity collar)) return 1.0;
        if (!collar.isFormed()) return 1.0;
        double lit = WellheadWorks.tearSize(collar.radius());
        if (!AWConfig.WELLHEAD_WORKS.get()) return lit;
        double strain = Mth.clamp(collar.strain(), 0.0, 1.0);
        // Two sines at different rates with weights 0.6 and 0.4, so the swell stays within plus or
        // minus 1.
        double swell = Math.sin(time * 0.9) * 0.6 + Math.sin(time * 2.3 + 1.7) * 0.4;
        return WellheadWorks.tearScale(collar.radius(),
                WellheadWorks.breath(time) * (1 + WellheadWorks.tremble(strain) * swell));
    }

    // ------------------------------------------------------------- the pipeline

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        RenderLevelStageEvent.Stage stage = event.getStage();
        boolean early = stage == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        boolean outside = stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!early && !outside) return;
        if (LIVE.isEmpty()) return;

        Minecraft minecraft = Minecraft.getInstance();
        // With no client level, every watch is stale.
        if (!(minecraft.level instanceof ClientLevel level)) {
            LIVE.clear();
            return;
        }

        long gameTime = level.getGameTime();
        Vec3 eye = event.getCamera().getPosition();

        // Drop watches whose collar is gone or no longer ticking; keep the near, visible rest.
        List<Drawn> drawn = new ArrayList<>();
        var entries = LIVE.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<RiftCollarBlockEntity, Watch> entry = entries.next();
            RiftCollarBlockEntity collar = entry.getKey();
            Watch watch = entry.getValue();
            // Math.abs also drops a watch whose game time has moved backwards. A collar not ticked
            // for more than SEEN_GRACE_TICKS is treated as gone.
            if (collar == null || collar.isRemoved() || collar.getLevel() != level
                    || !collar.isFormed() || Math.abs(gameTime - watch.seenAt) > SEEN_GRACE_TICKS) {
                entries.remove();
                continue;
            }
            BlockPos centre = collar.centre();
            // Squared compare, 96 * 96 = 9216, with no square root.
            if (Vec3.atCenterOf(centre).distanceToSqr(eye) > DRAWN_WITHIN * DRAWN_WITHIN) continue;
            // The centre block inflated by radius + 1 covers the casing with a block to spare.
            if (!event.getFrustum().isVisible(new AABB(centre).inflate(collar.radius() + 1))) continue;
            drawn.add(new Drawn(collar, watch));
        }
        if (drawn.isEmpty()) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = gameTime + partialTick;

        if (early && !AfterShaders.replaying()) solids(event, level, drawn, eye, partialTick, time);

        // The chamber's light is drawn early; the outside light after particles.
        if (early && (!AfterShaders.drawsLate() || AfterShaders.replaying())) {
            light(event, drawn, eye, time, true);
        }
        if (outside) light(event, drawn, eye, time, false);
    }

    // -------------------------------------------------------------------- solid

    private static void solids(RenderLevelStageEvent event, ClientLevel level, List<Drawn> drawn,
                               Vec3 eye, float partialTick, double time) {
        // A buffer of its own, 0x40000 bytes, allocated once. Each endBatch below flushes one
        // group: metal, then items, then the translucent pool last, so it blends over what is
        // already drawn.
        if (inside == null) inside = MultiBufferSource.immediate(new ByteBufferBuilder(0x40000));
        Minecraft minecraft = Minecraft.getInstance();
        Function<ResourceLocation, TextureAtlasSprite> atlas =
                minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite casing = atlas.apply(CASING);
        TextureAtlasSprite brass = atlas.apply(BRASS);
        TextureAtlasSprite essence = atlas.apply(ESSENCE);

        PoseStack ms = event.getPoseStack();
        VertexConsumer metal = inside.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        for (Drawn each : drawn) {
            RiftCollarBlockEntity collar = each.collar();
            BlockPos centre = collar.centre();
            int light = innerLight(level, centre);
            ms.pushPose();
            // The pose stack is relative to the camera, so positions are offset by the eye.
            ms.translate(centre.getX() + 0.5 - eye.x, centre.getY() + 0.5 - eye.y, centre.getZ() + 0.5 - eye.z);
            agitator(metal, ms, collar, each.watch(), partialTick, casing, brass, light);
            ms.popPose();
        }
        inside.endBatch();

        // The stacks being fed: first entering through the top, then falling through the chamber.
        for (Drawn each : drawn) {
            RiftCollarBlockEntity collar = each.collar();
            BlockPos centre = collar.centre();
            for (RiftCollarBlockEntity.Fed fed : collar.falling()) {
                double t = (time - fed.started()) / 30.0;
                if (t >= 1) continue;
                double[] at;
                int light;
                if (t < 0) {
                    // Still entering: lit like the block above the top hatch.
                    double s = 1 + (time - fed.started()) / 10.0;
                    if (s < 0) continue;
                    at = WellheadWorks.enter(collar.radius(), s);
                    light = LevelRenderer.getLightColor(level, centre.above(collar.radius() + 1));
                } else {
                    at = WellheadWorks.fall(collar.radius(), t, fed.phase());
                    // Inside the chamber the stack is drawn fully lit.
                    light = LightTexture.FULL_BRIGHT;
                }
                ms.pushPose();
                ms.translate(centre.getX() + 0.5 + at[0] - eye.x,
                        centre.getY() + 0.5 + at[1] - eye.y,
                        centre.getZ() + 0.5 + at[2] - eye.z);
                ms.mulPose(Axis.YP.rotationDegrees((float) (time * 14 + fed.phase() * 57)));
                ms.mulPose(Axis.XP.rotationDegrees((float) (Math.max(0, t) * 220)));
                float scale = (float) at[3];
                ms.scale(scale, scale, scale);
                minecraft.getItemRenderer().renderStatic(fed.stack(), ItemDisplayContext.FIXED, light,
                        OverlayTexture.NO_OVERLAY, ms, inside, level, 0);
                ms.popPose();
            }
        }
        inside.endBatch();

        // The pool of essence, translucent on the block atlas, its height following the tank.
        VertexConsumer pool = inside.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        for (Drawn each : drawn) {
            RiftCollarBlockEntity collar = each.collar();
            int capacity = collar.tank().getCapacity();
            // An empty or zero-capacity tank counts as empty rather than dividing by zero.
            double full = capacity <= 0 ? 0 : (double) collar.tank().getFluidAmount() / capacity;
            double depth = WellheadWorks.depth(collar.radius(), full);
            if (depth <= 0) continue;
            BlockPos centre = collar.centre();
            ms.pushPose();
            ms.translate(centre.getX() + 0.5 - eye.x, centre.getY() + 0.5 - eye.y,
                    centre.getZ() + 0.5 - eye.z);
            double chamber = WellheadWorks.chamber(collar.radius()) - DECAL;
            double floor = WellheadWorks.floor(collar.radius()) + 0.5 * DECAL;
            // A slow ripple of plus or minus 0.015 blocks.
            double surface = floor + depth + 0.015 * Math.sin(time * 0.15);
            poolBox(pool, ms.last(), (float) -chamber, (float) floor, (float) -chamber,
                    (float) chamber, (float) surface, (float) chamber, essence);
            ms.popPose();
        }
        inside.endBatch();
    }

    /** The light at the chamber's centre, with its block light raised to at least LEAST_BLOCK_LIGHT. */
    private static int innerLight(ClientLevel level, BlockPos centre) {
        // Example: block light 3, sky 15 packs as block 10, sky 15.
        int packed = LevelRenderer.getLightColor(level, centre);
        return LightTexture.pack(Math.max(LEAST_BLOCK_LIGHT, LightTexture.block(packed)),
                LightTexture.sky(packed));
    }

    private static void agitator(VertexConsumer metal, PoseStack ms, RiftCollarBlockEntity collar,
                                 Watch watch, float partialTick, TextureAtlasSprite casing,
                                 TextureAtlasSprite brass, int light) {
        int radius = collar.radius();
        WellheadWorks.Ring[] rings = WellheadWorks.rings(radius);
        double chamber = WellheadWorks.chamber(radius);

        // For a collar facing along Z this turns the frame so the first ring's axle, built along
        // X, runs along the collar's facing axis.
        if (collar.side().getAxis() == Direction.Axis.Z) ms.mulPose(Axis.YP.rotationDegrees(90));

        for (int i = 0; i < rings.length; i++) {
            // The angle is interpolated from last tick's to this tick's, so the spin is smooth
            // between ticks.
            float angle = (float) lerpAngle(partialTick, watch.lastAngles[i], watch.angles[i]);
            WellheadWorks.Ring ring = rings[i];
            float r = (float) ring.radius();
            float half = (float) ring.half();

            // Each ring is placed in its parent's frame, so a child turns about an axis that
            // turns with its parent.
            if (i == 0) {
                ms.mulPose(Axis.XP.rotationDegrees(angle));
                // The axle runs from the ring out to the chamber wall on both sides.
                float axle = Math.max(0.03f, half * 0.6f);
                box(metal, ms.last(), r, -axle, -axle, (float) chamber, axle, axle, brass, light);
                box(metal, ms.last(), (float) -chamber, -axle, -axle, -r, axle, axle, brass, light);
            } else if (i == 1) {
                ms.mulPose(Axis.YP.rotationDegrees(angle));
                pins(metal, ms, rings[0], ring, Direction.Axis.Y, brass, light);
            } else {
                ms.mulPose(Axis.XP.rotationDegrees(angle));
                pins(metal, ms, rings[1], ring, Direction.Axis.X, brass, light);
            }
            // At least 16 segments, 12 per radius step. Example: radius 2 gives 24.
            ring(metal, ms.last(), r, half, Math.max(16, radius * 12), casing, brass, light);
        }
    }

    /** Interpolates from {@code from} to {@code to} the short way round. */
    private static double lerpAngle(float partialTick, double from, double to) {
        // Without the wrap, a step from 350 to 10 would spin back through 340 degrees. With it,
        // delta is 20, and partialTick 0.5 gives 360. The result may leave 0..360, which the
        // rotation accepts. One tick's step must stay under 180 degrees.
        double delta = to - from;
        if (delta > 180) delta -= 360;
        else if (delta < -180) delta += 360;
        return from + delta * partialTick;
    }

    /** The two pins joining {@code inner} to {@code outer}, along the given axis. */
    private static void pins(VertexConsumer metal, PoseStack ms, WellheadWorks.Ring outer,
                             WellheadWorks.Ring inner, Direction.Axis along, TextureAtlasSprite brass,
                             int light) {
        // Each pin reaches from halfway into the inner ring's thickness to halfway into the outer
        // ring's, so it sinks into both. It is never thinner than 0.03.
        float from = (float) (inner.radius() + inner.half() * 0.5);
        float to = (float) (outer.radius() - outer.half() * 0.5);
        float pin = (float) Math.max(0.03, inner.half() * 0.7);
        if (along == Direction.Axis.Y) {
            box(metal, ms.last(), -pin, from, -pin, pin, to, pin, brass, light);
            box(metal, ms.last(), -pin, -to, -pin, pin, -from, pin, brass, light);
        } else {
            box(metal, ms.last(), from, -pin, -pin, to, pin, pin, brass, light);
            box(metal, ms.last(), -to, -pin, -pin, -from, pin, pin, brass, light);
        }
    }

    /**
     * A ring about the Z axis, built in segments: casing on the outer and inner round faces,
     * brass on the two flat ends.
     */
    private static void ring(VertexConsumer consumer, PoseStack.Pose pose, float radius, float half,
                             int segments, TextureAtlasSprite casing, TextureAtlasSprite brass, int light) {
        float outer = radius + half;
        float inner = radius - half;
        for (int seg = 0; seg < segments; seg++) {
            double t0 = 2 * Math.PI * seg / segments;
            double t1 = 2 * Math.PI * (seg + 1) / segments;
            // The segment's mid-angle gives one normal per face, so every segment is flat-shaded.
            double tm = (t0 + t1) * 0.5;
            float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
            float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
            float cm = (float) Math.cos(tm), sm = (float) Math.sin(tm);
            // outer face, then inner, then the two end rims.
            quad(consumer, pose, casing, light, cm, sm, 0,
                    outer * c0, outer * s0, -half, outer * c1, outer * s1, -half,
                    outer * c1, outer * s1, half, outer * c0, outer * s0, half);
            // The inner face's normal points toward the axis, and its corners run in reverse
            // order.
            quad(consumer, pose, casing, light, -cm, -sm, 0,
                    inner * c0, inner * s0, half, inner * c1, inner * s1, half,
                    inner * c1, inner * s1, -half, inner * c0, inner * s0, -half);
            quad(consumer, pose, brass, light, 0, 0, 1,
                    inner * c0, inner * s0, half, outer * c0, outer * s0, half,
                    outer * c1, outer * s1, half, inner * c1, inner * s1, half);
            quad(consumer, pose, brass, light, 0, 0, -1,
                    inner * c1, inner * s1, -half, outer * c1, outer * s1, -half,
                    outer * c0, outer * s0, -half, inner * c0, inner * s0, -half);
        }
    }

    private static void box(VertexConsumer consumer, PoseStack.Pose pose, float x0, float y0, float z0,
                            float x1, float y1, float z1, TextureAtlasSprite sprite, int light) {
        quad(consumer, pose, sprite, light, 0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0);
        quad(consumer, pose, sprite, light, 0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1);
        quad(consumer, pose, sprite, light, 1, 0, 0, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1);
        quad(consumer, pose, sprite, light, -1, 0, 0, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0);
        quad(consumer, pose, sprite, light, 0, 0, 1, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1);
        quad(consumer, pose, sprite, light, 0, 0, -1, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0);
    }

    private static void quad(VertexConsumer consumer, PoseStack.Pose pose, TextureAtlasSprite sprite,
                             int light, float nx, float ny, float nz, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // Every quad maps the whole sprite, whatever its size.
        vertex(consumer, pose, x0, y0, z0, sprite.getU0(), sprite.getV0(), light, nx, ny, nz, -1);
        vertex(consumer, pose, x1, y1, z1, sprite.getU0(), sprite.getV1(), light, nx, ny, nz, -1);
        vertex(consumer, pose, x2, y2, z2, sprite.getU1(), sprite.getV1(), light, nx, ny, nz, -1);
        vertex(consumer, pose, x3, y3, z3, sprite.getU1(), sprite.getV0(), light, nx, ny, nz, -1);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz, int argb) {
        // An argb of -1 is 0xFFFFFFFF: opaque white, leaving the texture untinted.
        consumer.addVertex(pose, x, y, z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    private static void poolBox(VertexConsumer consumer, PoseStack.Pose pose, float x0, float y0, float z0,
                                float x1, float y1, float z1, TextureAtlasSprite sprite) {
        int light = LightTexture.FULL_BRIGHT;
        int colour = 0xD8FFFFFF; // white, slightly translucent
        // Side faces show the share of the sprite equal to their height, capped at one block.
        // Example: depth 0.25 uses the top quarter. The pool has no bottom face.
        float u0 = sprite.getU0(), v0 = sprite.getV0(), u1 = sprite.getU1(), vSide = sprite.getV((float) Math.min(1.0, y1 - y0)), v1 = sprite.getV1();
        // top
        vertex(consumer, pose, x0, y1, z0, u0, v0, light, 0, 1, 0, colour);
        vertex(consumer, pose, x0, y1, z1, u0, v1, light, 0, 1, 0, colour);
        vertex(consumer, pose, x1, y1, z1, u1, v1, light, 0, 1, 0, colour);
        vertex(consumer, pose, x1, y1, z0, u1, v0, light, 0, 1, 0, colour);
        // four sides
        float[][] sides = {{x0, z0, x1, z0, 0, -1}, {x1, z0, x1, z1, 1, 0}, {x1, z1, x0, z1, 0, 1}, {x0, z1, x0, z0, -1, 0}};
        for (float[] side : sides) {
            vertex(consumer, pose, side[0], y0, side[1], u0, vSide, light, side[4], 0, side[5], colour);
            vertex(consumer, pose, side[0], y1, side[1], u0, v0, light, side[4], 0, side[5], colour);
            vertex(consumer, pose, side[2], y1, side[3], u1, v0, light, side[4], 0, side[5], colour);
            vertex(consumer, pose, side[2], y0, side[3], u1, vSide, light, side[4], 0, side[5], colour);
        }
    }

    // ------------------------------------------------------------------ light

    private static void light(RenderLevelStageEvent event, List<Drawn> drawn, Vec3 eye, double time,
                              boolean within) {
        Matrix4f matrix = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();

        // Inside: what the chamber holds. Outside: the ports, scanner, edge arcs and alarm,
        // starting with the THROUGH layer.
        var layers = within
                ? new LightStrokes.Layer[]{LightStrokes.Layer.SHADE, LightStrokes.Layer.BODY, LightStrokes.Layer.GLOW}
                : new LightStrokes.Layer[]{LightStrokes.Layer.THROUGH, LightStrokes.Layer.SHADE,
                LightStrokes.Layer.BODY, LightStrokes.Layer.GLOW};
        for (LightStrokes.Layer layer : layers) {
            LightStrokes.Pen pen = LightStrokes.open(buffers, layer, matrix, eye);
            for (Drawn each : drawn) {
                // Only collars above radius 1 show their chamber's insides.
                boolean glassed = each.collar().radius() > 1;
                if (within) {
                    if (glassed) {
                        glassGlow(pen, each, time);
                        arcs(pen, each, time);
                        streams(pen, each, time);
                        flashes(pen, each, time);
                    }
                } else {
                    ports(pen, each, time);
                    collarRing(pen, each, time);
                    // Without a visible chamber, the discharges are drawn on the outer edges.
                    if (!glassed) edgeArcs(pen, each, time);
                    alarm(pen, each, time);
                }
            }
            LightStrokes.close(buffers, pen);
        }
    }

    /** The first ring's angle at this frame's partial tick. */
    private static double ringAngle(Watch watch, double time) {
        // time is gameTime plus partialTick, so its fraction is this frame's partial tick.
        return lerpAngle((float) (time - Math.floor(time)), watch.lastAngles[0], watch.angles[0]);
    }

    // ------------------------------------------------------------- the ports

    /**
     * A glowing square in the middle of every outer face but the collar's own, pulsing with the
     * rotor and flaring white when a stack is swallowed. Drawn only on the THROUGH layer, and only
     * on faces the eye can actually see.
     */
    private static void ports(LightStrokes.Pen pen, Drawn drawn, double time) {
        if (pen.layer != LightStrokes.Layer.THROUGH) return;
        RiftCollarBlockEntity collar = drawn.collar();
        double strain = Mth.clamp(collar.strain(), 0, 1);
        boolean turning = Math.abs(collar.getSpeed()) > 0;
        // glow * 2.4 saturates from glow 0.42 upward.
        double strength = Mth.clamp(WellheadWorks.glow(strain, turning) * 2.4, 0, 1)
                * WellheadWorks.portPulse(ringAngle(drawn.watch(), time), turning, time);
        // A swallow flares the ports, whatever the rotor is doing:
        double flare = 0;
        // A flare is 1 at the swallow and 0 after FLASH_TICKS. Example: 4 ticks on gives 0.5.
        for (long at : drawn.watch().flashes) flare = Math.max(flare, 1 - Mth.clamp((time - at) / FLASH_TICKS, 0, 1));
        strength = Math.max(strength, flare);
        int colour = WellheadWorks.mix(WellheadWorks.mix(WellheadWorks.glowColour(strain), TEAR_HOT, 0.45), 0xFFFFFF, flare);

        Vec3 middle = Vec3.atCenterOf(collar.centre());
        // The casing face lies radius + 0.5 from the centre; DECAL lifts the port off it.
        double out = collar.radius() + 0.5 + DECAL;
        for (Direction face : Direction.values()) {
            if (face == collar.side()) continue;
            Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
            Vec3 mid = middle.add(normal.scale(out));
            if (!faceSeen(pen.eye, mid, normal)) continue;
            // Two axes in the face's plane.
            Vec3 across = face.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 along = normal.cross(across);
            // A wide halo fading to clear at its rim, then a brighter core.
            square(pen, mid, across, along, 0.42, LightStrokes.argb(colour, 0.45 * strength), LightStrokes.argb(colour, 0));
            square(pen, mid, across, along, 0.20, LightStrokes.argb(colour, 0.90 * strength), LightStrokes.argb(colour, 0.40 * strength));
        }
    }

    /** One square, shaded from {@code middle} at its centre to {@code edge} at its rim. */
    private static void square(LightStrokes.Pen pen, Vec3 mid, Vec3 across, Vec3 along, double half,
                               int middle, int edge) {
        Vec3[] corners = {
                mid.add(across.scale(half)).add(along.scale(half)),
                mid.add(across.scale(-half)).add(along.scale(half)),
                mid.add(across.scale(-half)).add(along.scale(-half)),
                mid.add(across.scale(half)).add(along.scale(-half))};
        for (int corner = 0; corner < 4; corner++) {
            // Each quad repeats the centre, so the square is a fan of four triangles shaded centre
            // to rim.
            LightStrokes.quad(pen, mid, mid, corners[corner], corners[(corner + 1) % 4],
                    middle, middle, edge, edge);
        }
    }

    /** Whether the eye is in front of the face and has a clear line to it. */
    private static boolean faceSeen(Vec3 eye, Vec3 onFace, Vec3 normal) {
        // The eye must be strictly in front of the face.
        if (eye.subtract(onFace).dot(normal) <= 0) return false;
        if (!(Minecraft.getInstance().level instanceof ClientLevel level)) return false;
        // The ray ends just outside the face, so the casing itself is not hit. Only a clear path,
        // a MISS, counts as seen.
        Vec3 target = onFace.add(normal.scale(0.02)); // just outside the face
        BlockHitResult hit = level.clip(new ClipContext(eye, target,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS;
    }

    // ----------------------------------------------------------- the scanner

    /**
     * Three arcs 120° apart turning on the collar block's front face, dimmer while the shaft is
     * still.
     */
    private static void collarRing(LightStrokes.Pen pen, Drawn drawn, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        boolean turning = Math.abs(collar.getSpeed()) > 0;
        double strain = Mth.clamp(collar.strain(), 0, 1);

        Direction side = collar.side();
        Vec3 normal = Vec3.atLowerCornerOf(side.getNormal());
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 right = up.cross(normal);
        // 0.51 sits just off the collar block's face.
        Vec3 face = Vec3.atCenterOf(collar.getBlockPos()).add(normal.scale(0.51));
        if (pen.layer != LightStrokes.Layer.THROUGH || !faceSeen(pen.eye, face, normal)) return;

        PlotGeometry.Frame frame = new PlotGeometry.Frame(face, normal, up, right);
        // The scanner turns four times as fast as the first ring.
        double turn = Math.toRadians(ringAngle(drawn.watch(), time) * 4);
        double strength = turning ? 1 : 0.35;
        int colour = WellheadWorks.mix(WellheadWorks.glowColour(strain), TEAR_HOT, 0.3);
        double radius = 0.30;
        for (int blade = 0; blade < 3; blade++) {
            // Three blades 120 degrees apart, each 70 degrees long: a wide dim stroke, then a
            // narrow bright one.
            double from = turn + blade * Math.PI * 2 / 3;
            double to = from + Math.toRadians(70);
            LightStrokes.arc(pen, frame, radius, from, to, 10, LightStrokes.argb(colour, 0.30 * strength));
            LightStrokes.arc(pen, frame, radius, from, to, 4, LightStrokes.argb(colour, 0.95 * strength));
        }
    }

    /**
     * Discharges drawn along the collar's outer edges, at the spots they struck the chamber's
     * edges mapped out to the casing.
     */
    private static void edgeArcs(LightStrokes.Pen pen, Drawn drawn, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        if (drawn.watch().arcs.isEmpty()) return;
        double strain = Mth.clamp(collar.strain(), 0, 1);
        double weight = WellheadWorks.arcWeight(strain);
        Vec3 middle = Vec3.atCenterOf(collar.centre());
        double chamber = WellheadWorks.chamber(collar.radius());
        // Three DECALs out, clear of the ports at one.
        double edge = collar.radius() + 0.5 + 3 * DECAL;

        for (Arc arc : drawn.watch().arcs) {
            double age = time - arc.born();
            double fade = Mth.clamp(1 - age / ARC_TICKS, 0, 1);
            if (fade <= 0) continue;
            double[] at = {arc.x(), arc.y(), arc.z()};
            int along = 0;
            for (int axis = 0; axis < 3; axis++) {
                // The free axis is the one coordinate not sitting on a wall (within 1.0E-6 of plus
                // or minus chamber). tick places exactly two coordinates on walls, so exactly one
                // axis qualifies. If the random free coordinate itself lands on a wall, no axis
                // qualifies and along stays 0, the X axis.
                if (Math.abs(Math.abs(at[axis]) - chamber) > 1.0E-6) along = axis;
                // Wall coordinates move out to the casing edge and the free one scales with it.
                // Example: chamber 1.2, free 0.6, edge 2.53 gives 1.265.
                at[axis] = Math.abs(Math.abs(at[axis]) - chamber) <= 1.0E-6
                        ? Math.signum(at[axis]) * edge
                        : (at[axis] / chamber) * edge;
            }
            double[] end = at.clone();
            // The bolt runs 0.9 along the free axis, clamped to the edge. An even seed goes
            // positive; any odd seed, negative ones included, goes negative, since -3 % 2 is -1.
            end[along] = Mth.clamp(at[along] + (arc.seed() % 2 == 0 ? 0.9 : -0.9), -edge, edge);
            Vec3 from = middle.add(at[0], at[1], at[2]);
            Vec3 to = middle.add(end[0], end[1], end[2]);
            // The seed shifts every two ticks, so each bolt re-jags at ages 2 and 4 within its
            // ARC_TICKS life.
            int seed = arc.seed() + (int) (age / 2.0);
            switch (pen.layer) {
                case SHADE -> LightStrokes.bolt(pen, from, to, seed, 0.12, 7.0 * weight, LightStrokes.argb(DARK, 0.55 * fade));
                case BODY -> LightStrokes.bolt(pen, from, to, seed, 0.12, 3.2 * weight, LightStrokes.argb(TEAR_HOT, 0.95 * fade));
                case GLOW -> LightStrokes.bolt(pen, from, to, seed, 0.12, 11.0 * weight, LightStrokes.argb(WellheadWorks.glowColour(strain), 0.5 * fade));
                default -> {}
            }
        }
    }

    // ----------------------------------------------------------- the chamber

    /** The inner walls glowing with the strain's colour. */
    private static void glassGlow(LightStrokes.Pen pen, Drawn drawn, double time) {
        // No dark shell on the SHADE layer.
        if (pen.layer == LightStrokes.Layer.SHADE) return;
        RiftCollarBlockEntity collar = drawn.collar();
        double strain = Mth.clamp(collar.strain(), 0, 1);
        boolean turning = Math.abs(collar.getSpeed()) > 0;
        double glow = WellheadWorks.glow(strain, turning);
        // Breathes slowly while the shaft is still, steady while it turns.
        double breath = turning ? 1.0 : (0.75 + 0.25 * Math.sin(time * Math.PI * 2 / 80));
        // The throb starts at strain 0.35 and reaches its full 35 percent swing at 0.65.
        double throb = 1 + 0.35 * Mth.clamp((strain - 0.35) / 0.30, 0, 1) * Math.sin(time * 0.45);
        double strength = Mth.clamp(glow * breath * throb, 0, 1);
        int colour = WellheadWorks.glowColour(strain);
        // Heat runs from strain 0.35 to 0.9, lifting BODY alpha from 0.40 to 0.70 of strength.
        double heat = Mth.clamp((strain - 0.35) / 0.55, 0, 1);
        double alpha = pen.layer == LightStrokes.Layer.BODY ? (0.40 + 0.30 * heat) * strength : 0.55 * strength;
        int lit = LightStrokes.argb(colour, alpha);
        int none = LightStrokes.argb(colour, 0);

        Vec3 middle = Vec3.atCenterOf(collar.centre());
        // Pulled slightly inside the chamber so the walls do not z-fight the casing.
        double c = WellheadWorks.chamber(collar.radius()) - 0.02;
        // Each wall fades from lit at its centre to clear at its rim.
        for (Direction face : Direction.values()) {
            Vec3 normal = Vec3.atLowerCornerOf(face.getNormal());
            Vec3 across = face.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            Vec3 along = normal.cross(across);
            Vec3 mid = middle.add(normal.scale(c));
            Vec3[] corners = {
                    mid.add(across.scale(c)).add(along.scale(c)),
                    mid.add(across.scale(-c)).add(along.scale(c)),
                    mid.add(across.scale(-c)).add(along.scale(-c)),
                    mid.add(across.scale(c)).add(along.scale(-c))};
            for (int corner = 0; corner < 4; corner++) {
                Vec3 a = corners[corner], b = corners[(corner + 1) % 4];
                LightStrokes.quad(pen, mid, mid, a, b, lit, lit, none, none);
            }
        }
    }

    /** Discharges inside the chamber, reaching from near the tear out to where they struck. */
    private static void arcs(LightStrokes.Pen pen, Drawn drawn, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        if (drawn.watch().arcs.isEmpty()) return;
        double strain = Mth.clamp(collar.strain(), 0, 1);
        double weight = WellheadWorks.arcWeight(strain);
        Vec3 middle = Vec3.atCenterOf(collar.centre());

        for (Arc arc : drawn.watch().arcs) {
            double age = time - arc.born();
            double fade = Mth.clamp(1 - age / ARC_TICKS, 0, 1);
            if (fade <= 0) continue;
            Vec3 to = middle.add(arc.x(), arc.y(), arc.z());
            // Start at the tear's rim, which grows with strain and the collar's tear size:
            Vec3 out = to.subtract(middle).normalize();
            // Example: strain 0.5 gives 1.15 * 0.7 = 0.805 tear sizes.
            double rim = 1.15 * (0.4 + 0.6 * strain) * WellheadWorks.tearSize(collar.radius());
            // The start is held to 60 percent of the way out, so it never passes the strike point.
            Vec3 from = middle.add(out.scale(Math.min(0.9 * rim, to.distanceTo(middle) * 0.6)));
            double length = to.distanceTo(from);
            int seed = arc.seed() + (int) (age / 2.0);
            // The jag scales with the bolt's own length.
            double jag = length * 0.14;
            switch (pen.layer) {
                case SHADE -> LightStrokes.bolt(pen, from, to, seed, jag, 7.0 * weight, LightStrokes.argb(DARK, 0.55 * fade));
                case BODY -> LightStrokes.bolt(pen, from, to, seed, jag, 3.2 * weight, LightStrokes.argb(TEAR_HOT, 0.95 * fade));
                case GLOW -> LightStrokes.bolt(pen, from, to, seed, jag, 11.0 * weight, LightStrokes.argb(WellheadWorks.glowColour(strain), 0.5 * fade));
                default -> {}
            }
        }
    }

    /** Motes of essence flowing out to each tapped hatch while the collar is drawing. */
    private static void streams(LightStrokes.Pen pen, Drawn drawn, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        if (!collar.drawing() || drawn.watch().taps.isEmpty()) return;
        Vec3 middle = Vec3.atCenterOf(collar.centre());
        double c = WellheadWorks.chamber(collar.radius());
        for (Direction tap : drawn.watch().taps) {
            Vec3 normal = Vec3.atLowerCornerOf(tap.getNormal());
            Vec3 from = middle.add(normal.scale(0.3));
            Vec3 to = middle.add(normal.scale(c));
            double length = to.distanceTo(from);
            // About one mote per 0.3 blocks, never fewer than 3, evenly spaced in phase.
            int motes = Math.max(3, (int) Math.round(length / 0.3));
            for (int mote = 0; mote < motes; mote++) {
                // At 0.06 per tick a mote crosses in about 17 ticks, then wraps to the start.
                double t = time * 0.06 + (double) mote / motes;
                t -= Math.floor(t);
                // The tail is 0.12 blocks behind the head, with the length floored at 0.2 so short
                // streams keep a short tail. It clamps at the start.
                double back = Math.max(0, t - 0.12 / Math.max(0.2, length));
                // Zero at both ends and full midway.
                double fade = Math.sin(Math.PI * t);
                Vec3 head = from.add(to.subtract(from).scale(t));
                Vec3 tail = from.add(to.subtract(from).scale(back));
                switch (pen.layer) {
                    case GLOW -> LightStrokes.stroke(pen, tail, head, 10.0, LightStrokes.argb(ESSENCE_GLOW, 0.4 * fade));
                    case BODY -> LightStrokes.stroke(pen, tail, head, 4.0, LightStrokes.argb(ESSENCE_GLOW, 0.95 * fade));
                    case SHADE -> LightStrokes.stroke(pen, tail, head, 7.0, LightStrokes.argb(DARK, 0.45 * fade));
                    default -> {}
                }
            }
        }
    }

    // ----------------------------------------------------------------- flash

    private static void flashes(LightStrokes.Pen pen, Drawn drawn, double time) {
        if (pen.layer == LightStrokes.Layer.SHADE || drawn.watch().flashes.isEmpty()) return;
        Vec3 centre = Vec3.atCenterOf(drawn.collar().centre());
        // Pushed a little toward the eye so it is not hidden inside the chamber's own geometry.
        Vec3 middle = centre.add(pen.eye.subtract(centre).normalize().scale(0.12));
        // Capped at one block, however large the chamber.
        double size = Math.min(1.0, WellheadWorks.chamber(drawn.collar().radius()));
        for (long at : drawn.watch().flashes) {
            double age = Mth.clamp((time - at) / FLASH_TICKS, 0, 1);
            double fade = 1 - age;
            // The disc grows from 0.4 to 1.0 of size as it fades.
            double outer = size * (0.4 + 0.6 * age);
            // BODY: a hot white core; GLOW: a wider essence-coloured halo.
            if (pen.layer == LightStrokes.Layer.BODY) {
                LightStrokes.disc(pen, middle, 0, outer * 0.6, LightStrokes.argb(TEAR_HOT, 0.85 * fade), LightStrokes.argb(TEAR_HOT, 0));
            } else {
                LightStrokes.disc(pen, middle, 0, outer, LightStrokes.argb(ESSENCE_GLOW, 0.7 * fade), LightStrokes.argb(ESSENCE_GLOW, 0));
            }
        }
    }

    // ----------------------------------------------------------------- alarm

    /** The machine's alarm: a red frame around the collar, plus runners along its top and bottom. */
    private static void alarm(LightStrokes.Pen pen, Drawn drawn, double time) {
        RiftCollarBlockEntity collar = drawn.collar();
        double alarm = WellheadWorks.alarm(Mth.clamp(collar.strain(), 0, 1));
        if (alarm <= 0) return;
        double lap = WellheadWorks.alarmLap(time);
        // A pulse at the start of each lap, decaying through it.
        double beat = Math.exp(-lap * 5);
        Vec3 middle = Vec3.atCenterOf(collar.centre());
        double h = collar.radius() + 0.53; // just outside the casing
        Vec3[] bottom = {middle.add(-h, -h, -h), middle.add(h, -h, -h), middle.add(h, -h, h), middle.add(-h, -h, h)};
        Vec3[] top = {middle.add(-h, h, -h), middle.add(h, h, -h), middle.add(h, h, h), middle.add(-h, h, h)};
        int red = 0xFF2A2A;
        // Twelve edges: four bottom, four top, four upright.
        for (int corner = 0; corner < 4; corner++) {
            int next = (corner + 1) % 4;
            edge(pen, bottom[corner], bottom[next], red, alarm, beat);
            edge(pen, top[corner], top[next], red, alarm, beat);
            edge(pen, bottom[corner], top[corner], red, alarm, beat);
        }
        // Edges darken on SHADE; the runners have no shade.
        if (pen.layer == LightStrokes.Layer.SHADE) return;
        // The runners: one bright stroke racing round the top, another the other way round the bottom.
        runner(pen, top, lap, alarm);
        // 1 - lap runs the bottom runner the other way.
        runner(pen, bottom, 1 - lap, alarm);
    }

    private static void edge(LightStrokes.Pen pen, Vec3 a, Vec3 b, int colour, double alarm, double beat) {
        switch (pen.layer) {
            case BODY -> LightStrokes.stroke(pen, a, b, 6.5, LightStrokes.argb(colour, alarm * (0.7 + 0.3 * beat)));
            case GLOW -> LightStrokes.stroke(pen, a, b, 18.0, LightStrokes.argb(colour, alarm * (0.35 + 0.55 * beat)));
            case SHADE -> LightStrokes.stroke(pen, a, b, 12.0, LightStrokes.argb(DARK, 0.6 * alarm));
            default -> {}
        }
    }

    private static void runner(LightStrokes.Pen pen, Vec3[] square, double lap, double alarm) {
        double along = lap * 4;
        // The cap keeps lap = 1 on the last side with t = 1; without it along = 4 would index past
        // the four corners.
        int side = Math.min(3, (int) along);
        double t = along - side;
        Vec3 a = square[side];
        Vec3 b = square[(side + 1) % 4];
        Vec3 head = a.add(b.subtract(a).scale(t));
        // The tail trails a quarter side behind the head and is clamped to the corner, so it
        // shortens rather than wrapping round a corner.
        Vec3 tail = a.add(b.subtract(a).scale(Math.max(0, t - 0.25)));
        // A pale core on BODY, a red halo otherwise.
        if (pen.layer == LightStrokes.Layer.BODY) {
            LightStrokes.stroke(pen, tail, head, 7.0, LightStrokes.argb(0xFFE0E0, alarm));
        } else {
            LightStrokes.stroke(pen, tail, head, 20.0, LightStrokes.argb(0xFF2A2A, 0.8 * alarm));
        }
    }
}
