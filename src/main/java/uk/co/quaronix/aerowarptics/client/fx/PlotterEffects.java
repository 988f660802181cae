/*
 * Tracks rift plotters on the client as they tick and turns their state into sounds, particles and
 * drawn effects. Each tick, `tick` records the plotter in a weak map whose `Watch` holds the last
 * tick it was seen, its last known state, whether a rift is held, recent arcs and the hum sound. A
 * state change fires one-shot effects through `changed`. The OPEN state holds a rift through
 * `RiftEffectManager`, and leaving it seals that rift. CHARGING and REACHING spawn sparks and arcs
 * and keep a looping `Hum` alive. After particles each frame, `onRenderLevel` prunes stale entries
 * and draws guides and spectacle once per light-stroke layer, while `clear` stops any hums and
 * empties the map.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.PlotterPreview;
import uk.co.quaronix.aerowarptics.client.screen.RiftPlotterScreen;
import uk.co.quaronix.aerowarptics.plotter.PlotGeometry;
import uk.co.quaronix.aerowarptics.plotter.PlotterChoreography;
import uk.co.quaronix.aerowarptics.plotter.PlotterState;
import uk.co.quaronix.aerowarptics.plotter.RiftPlotterBlockEntity;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;

/**
 * Client-side effects for rift plotters: state-change sounds and particles, the charge hum,
 * the held rift while open, and the guides and spectacle drawn each frame.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class PlotterEffects {

    /** How many ticks a plotter may go unticked before it stops being drawn. */
    private static final int SEEN_GRACE_TICKS = 2;

    /**
     * Per-plotter tracking keyed by block entity; weak keys let an otherwise unreferenced block
     * entity drop out, and the render pass also prunes entries explicitly.
     */
    private static final Map<RiftPlotterBlockEntity, Watch> LIVE = new WeakHashMap<>();

    /**
     * State starts at IDLE, so a plotter first seen in another state still gets its transition;
     * for example, a first tick in OPEN plays the boom and the burst.
     */
    private static final class Watch {
        /**
         * Game time of the latest tick, compared against SEEN_GRACE_TICKS when rendering.
         */
        long seenAt;
        PlotterState state = PlotterState.IDLE;
        /**
         * Set once a hold is issued, so the rift is sealed exactly once after OPEN ends.
         */
        boolean held;
        /**
         * Arcs added while charging, dropped by `tick` once older than 5 ticks, and drawn by the
         * spectacle.
         */
        final List<PlotterSpectacle.Arc> arcs = new ArrayList<>();
        /** The charge hum, alive while the plotter is charging or reaching. */
        Hum hum;
    }

    private PlotterEffects() {
    }

    /** Drop everything, stopping any hums still playing. */
    public static void clear() {
        // The map entry is the only handle kept here for each hum, so hums are stopped before the
        // entries are discarded.
        for (Watch watch : LIVE.values()) {
            if (watch.hum != null) {
                Minecraft.getInstance().getSoundManager().stop(watch.hum);
            }
        }
        LIVE.clear();
    }

    /** Tracks a client-side plotter each tick. */
    public static void tick(RiftPlotterBlockEntity plotter) {
        // Plotters outside a client level are ignored entirely.
        if (!(plotter.getLevel() instanceof ClientLevel level)) {
            return;
        }

        Watch watch = LIVE.computeIfAbsent(plotter, p -> new Watch());
        // Refreshed every tick; the render pass drops an entry once this lags game time by more
        // than two ticks.
        watch.seenAt = level.getGameTime();

        PlotterState state = plotter.state();
        if (state != watch.state) {
            // Called before `watch.state` is updated, so it receives both the old and new state.
            changed(plotter, level, watch.state, state);
            watch.state = state;
        }

        // Hold the rift while the plotter is open; seal it once it leaves that state.
        long holder = holder(plotter.getBlockPos());
        PlotGeometry.Frame entry = plotter.entryFrame();
        if (state == PlotterState.OPEN) {
            // Re-issued every tick while open, with the plot radius used for both extents.
            RiftEffectManager.hold(holder, entry.centre(), entry.normal(),
                    plotter.plot().radius(), plotter.plot().radius(),
                    plotter.riftColour(), plotter.riftAccent(), plotter.riftTheme(), 30, true);
            watch.held = true;
        } else if (watch.held) {
            RiftEffectManager.seal(holder);
            watch.held = false;
        }

        if (state == PlotterState.CHARGING || state == PlotterState.REACHING) {
            charging(plotter, level, entry, watch);
        }

        // An arc born at tick 100 survives through tick 105 and is removed at tick 106.
        watch.arcs.removeIf(arc -> level.getGameTime() - arc.born() > 5);
        hum(plotter, watch);
    }

    /**
     * Sparks drawn in toward the centre while charging or reaching, plus occasional arcs.
     */
    private static void charging(RiftPlotterBlockEntity plotter, ClientLevel level,
                                 PlotGeometry.Frame entry, Watch watch) {
        RandomSource random = level.random;
        double density = AWConfig.PARTICLE_DENSITY.get();
        // REACHING counts as fully charged; otherwise the plotter's charged fraction is used.
        double charged = plotter.state() == PlotterState.REACHING ? 1.0 : plotter.charged();
        // Mote count is (1 + 6·charged)·density, rounded; for example, charged 0.5 at density 1
        // gives 4 motes, and density 0 gives none.
        int motes = (int) Math.round((1.0 + 6.0 * charged) * density);
        double radius = plotter.plot().radius();

        for (int i = 0; i < motes; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Starts lie on a ring at 1.6× the plot radius in the entry frame, offset up to ±1
            // along the frame's depth.
            Vec3 from = entry.world(Math.cos(angle) * radius * 1.6,
                    Math.sin(angle) * radius * 1.6,
                    (random.nextDouble() - 0.5) * 2.0);
            // Each spark moves 8% of the way toward the centre per unit of velocity.
            Vec3 in = entry.centre().subtract(from).scale(0.08);
            level.addParticle(AWParticles.RIFT_SPARK.get(), from.x, from.y, from.z, in.x, in.y, in.z);
        }

        // Arcs need the lightning setting, then pass a chance taken from the choreography for this
        // state and charge.
        if (AWConfig.RIFT_LIGHTNING.get()
                && random.nextDouble() < PlotterChoreography.arcChance(plotter.state(), charged)) {
            // The star extent is scaled by radius, and the arc end falls in a square of side
            // 1.6·star centred in the frame plane.
            double star = PlotterChoreography.star(plotter.state(), charged, plotter.stateTicks()) * radius;
            Vec3 to = entry.world((random.nextDouble() - 0.5) * star * 1.6,
                    (random.nextDouble() - 0.5) * star * 1.6, 0.0);
            // A random seed, the end point and the birth tick are recorded for the spectacle to
            // draw.
            watch.arcs.add(new PlotterSpectacle.Arc(random.nextInt(), to, level.getGameTime()));
            // Half of the arcs crackle; volume rises from 0.3 to 0.7 and pitch from 0.9 to 1.5
            // with charge.
            if (random.nextFloat() < 0.5F) {
                level.playLocalSound(to.x, to.y, to.z, AWSounds.COLLAPSE_ARC.get(),
                        SoundSource.BLOCKS, 0.3F + 0.4F * (float) charged,
                        0.9F + 0.6F * (float) charged, false);
            }
        }
    }

    /** One-shot sounds and effects on state changes. */
    private static void changed(RiftPlotterBlockEntity plotter, ClientLevel level,
                                PlotterState from, PlotterState to) {
        Minecraft minecraft = Minecraft.getInstance();
        // The player's position is needed for shake distance, so with no player no transition
        // effects play.
        if (minecraft.player == null) {
            return;
        }

        PlotGeometry.Frame entry = plotter.entryFrame();
        Vec3 point = entry.centre();
        double near = minecraft.player.position().distanceTo(point);
        BlockPos pos = plotter.getBlockPos();

        // Spin-up plays only on the IDLE to CHARGING step.
        if (to == PlotterState.CHARGING && from == PlotterState.IDLE) {
            level.playLocalSound(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                    AWSounds.COLLAPSE_SPIN_UP.get(), SoundSource.BLOCKS, 1.2F, 1.1F, false);
        }
        if (to == PlotterState.REACHING) {
            level.playLocalSound(point.x, point.y, point.z, AWSounds.COLLAPSE_INHALE.get(),
                    SoundSource.BLOCKS, 1.4F, 1.35F, false);
        }
        if (to == PlotterState.OPEN) {
            level.playLocalSound(point.x, point.y, point.z, AWSounds.COLLAPSE_BOOM.get(),
                    SoundSource.BLOCKS, 1.6F, 1.45F, false);
            // Shake falls off linearly with distance: 1.6 at the centre, 0.8 at 48 blocks, and
            // none at 96 or beyond.
            if (near < 96.0) {
                WarpScreenShake.add((float) (1.0 - near / 96.0) * 1.6F);
            }
            burst(level, entry, plotter.plot().radius());
        }
    }

    /** The opening: a ring of sparks blown outward and end-rod motes scattered from the centre. */
    private static void burst(ClientLevel level, PlotGeometry.Frame entry, double radius) {
        RandomSource random = level.random;
        double density = AWConfig.PARTICLE_DENSITY.get();
        // 140·density sparks start on a ring at 0.9× radius.
        int sparks = (int) Math.round(140.0 * density);
        for (int i = 0; i < sparks; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.35 + random.nextDouble() * 0.6;
            Vec3 from = entry.world(Math.cos(angle) * radius * 0.9, Math.sin(angle) * radius * 0.9, 0.0);
            // A frame point is converted to a world-space velocity by subtracting the frame
            // centre, with a small random push along the depth.
            Vec3 out = entry.world(Math.cos(angle) * speed, Math.sin(angle) * speed,
                    (random.nextDouble() - 0.5) * 0.2).subtract(entry.centre());
            level.addParticle(AWParticles.RIFT_SPARK.get(), from.x, from.y, from.z, out.x, out.y, out.z);
        }
        int motes = (int) Math.round(30.0 * density);
        for (int i = 0; i < motes; i++) {
            // Every mote starts at the centre with a random velocity of up to ±0.3 per axis.
            Vec3 at = entry.centre();
            level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z,
                    (random.nextDouble() - 0.5) * 0.6,
                    (random.nextDouble() - 0.5) * 0.6,
                    (random.nextDouble() - 0.5) * 0.6);
        }
    }

    /** A stable per-position key for this plotter's rift. */
    private static long holder(BlockPos pos) {
        // Same position always gives the same key; XOR with a fixed mask keeps it from equalling
        // the bare `asLong` value.
        return pos.asLong() ^ 0x5a5a5a5a00000000L;
    }

    /**
     * Starts the charge hum while charging or reaching, once any previous one has stopped.
     */
    private static void hum(RiftPlotterBlockEntity plotter, Watch watch) {
        // A hum that stopped itself is forgotten, so a plotter re-entering charging gets a fresh
        // one.
        if (watch.hum != null && watch.hum.isStopped()) {
            watch.hum = null;
        }
        PlotterState state = plotter.state();
        // Only one hum per plotter exists at a time.
        if (watch.hum == null && (state == PlotterState.CHARGING || state == PlotterState.REACHING)) {
            watch.hum = new Hum(plotter);
            Minecraft.getInstance().getSoundManager().play(watch.hum);
        }
    }

    /** The rising drone while a plotter charges; stops once it is removed or leaves charging and reaching. */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final RiftPlotterBlockEntity plotter;

        private Hum(RiftPlotterBlockEntity plotter) {
            super(AWSounds.COLLAPSE_DRONE.get(), SoundSource.BLOCKS, RandomSource.create());
            this.plotter = plotter;
            // Loops with no delay and linear falloff, starting nearly silent and low; `tick` eases
            // both volume and pitch upward.
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            this.volume = 0.01F;
            // Fixed at the plotter's lens position for the whole sound.
            Vec3 lens = PlotGeometry.lens(plotter.getBlockPos());
            this.x = lens.x;
            this.y = lens.y;
            this.z = lens.z;
            this.pitch = 0.6F;
        }

        @Override
        public void tick() {
            PlotterState state = plotter.state();
            // Once stopped here, the next `hum` call sees `isStopped` and clears the handle.
            if (plotter.isRemoved()
                    || (state != PlotterState.CHARGING && state != PlotterState.REACHING)) {
                stop();
                return;
            }

            double charged = state == PlotterState.REACHING ? 1.0 : plotter.charged();
            // While reaching the pitch wavers.
            double strain = state == PlotterState.REACHING
                    ? 0.06 * Math.sin(plotter.stateTicks() * 0.7) : 0.0;
            // Pitch runs from 0.6 uncharged to 1.5 fully charged, plus ±0.06 of waver while
            // reaching, clamped to 0.5–2.0.
            this.pitch = Mth.clamp((float) (0.6 + 0.9 * charged + strain), 0.5F, 2.0F);
            float wanted = (float) (0.35 + 0.65 * charged) * TrimmedSound.level();
            // Volume closes 10% of the gap each tick; for example, starting at 0.01 toward 1.0 it
            // reaches 0.109 after one tick.
            this.volume += (wanted - this.volume) * 0.1F;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // When `AfterShaders` takes the event, nothing more happens in this call.
        if (AfterShaders.defer(event)) {
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // With no client level, all tracking is dropped.
        if (!(minecraft.level instanceof ClientLevel level)) {
            LIVE.clear();
            return;
        }

        long now = level.getGameTime();
        // Fractional tick time keeps drawn motion smooth between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double time = now + partialTick;
        BlockPos previewing = PlotterPreview.plotter();

        // Drop plotters that are gone, in another level, or no longer being ticked.
        List<RiftPlotterBlockEntity> plotters = new ArrayList<>();
        var entries = LIVE.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            RiftPlotterBlockEntity plotter = entry.getKey();
            // `Math.abs` also drops an entry whose `seenAt` is ahead of the current game time.
            if (plotter == null || plotter.isRemoved() || plotter.getLevel() != level
                    || Math.abs(now - entry.getValue().seenAt) > SEEN_GRACE_TICKS) {
                if (entry.getValue().hum != null) {
                    minecraft.getSoundManager().stop(entry.getValue().hum);
                }
                entries.remove();
                continue;
            }
            plotters.add(plotter);
        }

        // The previewed plotter alone is enough to draw.
        if (previewing == null && plotters.isEmpty()) {
            return;
        }

        boolean guides = AWConfig.PLOTTER_DOCK_GUIDE.get();
        boolean spectacle = AWConfig.RIFT_DISTORTION.get();

        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        // Every layer gets its own pen, and all guides and spectacle are drawn again for each one.
        for (LightStrokes.Layer layer : LightStrokes.Layer.values()) {
            LightStrokes.Pen pen = LightStrokes.open(buffers, layer, matrix, eye);

            // The previewed plotter always gets its entry guide.
            if (previewing != null) {
                // The preview guide uses preview data and is drawn even if that plotter is not
                // tracked.
                PlotterGuides.entry(pen, previewing, PlotterPreview.plot(),
                        PlotterPreview.firing(), dockReach(), time);
            }

            for (RiftPlotterBlockEntity plotter : plotters) {
                // The previewed plotter already has its guide from above.
                if (guides && plotter.firing().dock() && !plotter.getBlockPos().equals(previewing)) {
                    PlotterGuides.dock(pen, plotter.entryFrame(), plotter.plot().radius(),
                            plotter.dockRadius(), plotter.dockDepth(), plotter.dockHolding(),
                            plotter.dockLinedUp(), plotter.state() == PlotterState.OPEN, time);
                }
                if (spectacle) {
                    PlotterSpectacle.draw(pen, plotter, plotter.stateTicks() + partialTick, time,
                            plotter.spin().angle(partialTick), LIVE.get(plotter).arcs);
                }
            }

            LightStrokes.close(buffers, pen);
        }
    }

    /** Dock reach from the open plotter screen, or 32 blocks otherwise. */
    private static double dockReach() {
        // Uses the reach from an open plotter screen, or 32 otherwise.
        return Minecraft.getInstance().screen instanceof RiftPlotterScreen table
                ? table.dockReach() : 32.0;
    }
}
