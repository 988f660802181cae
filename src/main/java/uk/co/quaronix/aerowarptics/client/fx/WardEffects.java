package uk.co.quaronix.aerowarptics.client.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.client.screen.RiftWardScreen;
import uk.co.quaronix.aerowarptics.network.ClientboundWardCuePacket;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.ward.RiftWardBlockEntity;
import uk.co.quaronix.aerowarptics.ward.WardChoreography;

/**
 * Client-side sights and sounds of rift wards: the scenes their cues play out, the hum, the motes
 * and wrongness around a standing ward, and the draft rim while its panel is open.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class WardEffects {

    /** A ward's cue as it plays out, and how many ticks of it have passed. */
    private static final class Scene {
        final ClientboundWardCuePacket cue;
        int age;

        Scene(ClientboundWardCuePacket cue) {
            this.cue = cue;
        }

        /** Whether the tear stands in the sky; a ward that gave way throws none. */
        boolean sky() {
            // Every kind but GAVE_WAY counts as a tear in the sky, so any kind added later will
            // shake, shed and draw unless it is listed here.
            return cue.kind() != ClientboundWardCuePacket.Kind.GAVE_WAY;
        }

        double size() {
            return cue.kind() == ClientboundWardCuePacket.Kind.PLOTTED ? 3.5 : 8.0;
        }

        /** Where the bright end of the tear is at a given time. It only drifts in the sky. */
        Vec3 tearAt(double t) {
            // A lerp factor of 0 pins a gave-way tear at the aimed point for the whole scene, and
            // only a sky tear skids toward where it went.
            return cue.aimed().lerp(cue.went(), sky() ? WardChoreography.skid(t, cue.total()) : 0.0);
        }
    }

    private static final List<Scene> SCENES = new ArrayList<>();
    private static final int GLYPH = 0x00A060F0;
    private static final int GLYPH_HOT = 0x00E8D8FF;
    private static final int GUIDE = 0x0049D9C4;
    private static final int WHITE = 0x00FFFFFF;

    private static final double FELT_WITHIN = 256.0;
    private static final float MOST_ROLL = 6.0F;
    /** How many motes stand around the draft, and how far apart. */
    private static final int MOTES = 9;
    private static final double MOTE_SPACING = 4.5;
    private static final double MOTES_WITHIN = 40.0;
    // Roughly eight seconds a lift.
    private static final double MOTE_RISE_TICKS = 150.0;
    private static final double MOTE_RISE = 3.5;
    private static final double WRONG_WITHIN = 48.0;

    /** Where the ground dust starts and ends its drift inward, and the pinch's dark shade. */
    private static final double DUST_FROM = 5.5;
    private static final double DUST_TO = 1.7;
    private static final int STAIN = 0x0005020B;
    private static final int SEEN_GRACE_TICKS = 2;

    /** Which way and how hard a ward is pulled by its scene, as read by {@link #pull}. */
    public record Pull(double ux, double uz, double lean, double strain, double sag) {
        /**
         * NONE keeps a unit direction along x so a reader always gets a valid bearing, with no
         * lean, strain or sag.
         */
        static final Pull NONE = new Pull(1.0, 0.0, 0.0, 0.0, 0.0);
    }
    /** Every ward seen ticking on this client, and the game time it last did. */
    private static final Map<RiftWardBlockEntity, Long> LIVE = new WeakHashMap<>();
    /** The hum of each ward, one apiece. */
    private static final Map<RiftWardBlockEntity, Hum> HUMS = new WeakHashMap<>();
    private static float roll;
    private static float lastRoll;

    private WardEffects() {
    }

    /** Starts a scene for a ward cue; aboard, the wrench sounds at the player. */
    public static void accept(ClientboundWardCuePacket cue) {
        SCENES.add(new Scene(cue));

        ClientLevel level = Minecraft.getInstance().level;
        if (cue.aboard() && level != null && Minecraft.getInstance().player != null) {
            Vec3 here = Minecraft.getInstance().player.position();
            level.playLocalSound(here.x, here.y, here.z, AWSounds.WARD_WRENCH.get(),
                    SoundSource.BLOCKS, 0.5F, 0.7F, false);
        }
    }

    /** Records that a ward ticked on this client, and keeps its hum going. */
    public static void tick(RiftWardBlockEntity ward) {
        if (ward.getLevel() instanceof ClientLevel level) {
            LIVE.put(ward, level.getGameTime());
            hum(ward);
        }
    }

    /** Holds exactly one hum for this ward, starting a new one if it stands enabled and the last
     *  has stopped. */
    private static void hum(RiftWardBlockEntity ward) {
        Hum hum = HUMS.get(ward);
        // A stopped hum is dropped so a new one can start, which keeps at most one per ward.
        if (hum != null && hum.isStopped()) {
            HUMS.remove(ward);
            hum = null;
        }
        if (hum == null && ward.enabled() && ward.standing()) {
            hum = new Hum(ward);
            HUMS.put(ward, hum);
            Minecraft.getInstance().getSoundManager().play(hum);
        }
    }

    /** The ward's looping hum: it fades in and out with the ward's state and its pitch follows
     *  the charge. */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final RiftWardBlockEntity ward;

        private Hum(RiftWardBlockEntity ward) {
            super(AWSounds.WARD_HUM.get(), SoundSource.BLOCKS, RandomSource.create());
            this.ward = ward;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
            // The hum starts near silent and eases in. Each tick moves volume 8% of the way to its
            // target, so from 0.01 toward 0.45 the first tick gives about 0.045.
            this.volume = 0.01F;
            this.pitch = 0.5F;
            this.x = ward.getBlockPos().getX() + 0.5;
            this.y = ward.getBlockPos().getY() + 1.625;
            this.z = ward.getBlockPos().getZ() + 0.5;
        }

        @Override
        public void tick() {
            boolean on = !ward.isRemoved() && ward.enabled() && ward.standing()
                    && ward.getLevel() == Minecraft.getInstance().level;
            float wanted = on ? 0.45F * TrimmedSound.level() : 0.0F;
            volume += (wanted - volume) * 0.08F;
            // Charge 1 gives a pitch of 0.62.
            pitch = (float) (0.5 + 0.12 * ward.charged());
            // The easing never reaches zero, so the hum stops once it falls below 0.02 instead of
            // being cut off loud.
            if (!on && volume < 0.02F) {
                stop();
            }
        }
    }

    public static void clear() {
        SCENES.clear();
        LIVE.clear();
        HUMS.clear();
        roll = 0.0F;
        lastRoll = 0.0F;
    }

    /** How the ward at the given position leans toward the tear of its latest scene; NONE when it
     *  has no scene playing. */
    public static Pull pull(BlockPos ward, float partial) {
        Scene scene = null;
        // The loop keeps the last match, so the latest cue for a ward wins over older ones still
        // playing.
        for (Scene each : SCENES) {
            if (each.cue.ward().equals(ward)) {
                scene = each;
            }
        }
        if (scene == null) {
            return Pull.NONE;
        }
        double t = scene.age + partial;
        int total = scene.cue.total();
        Vec3 aimed = scene.tearAt(t);
        double dx = aimed.x - (ward.getX() + 0.5);
        double dz = aimed.z - (ward.getZ() + 0.5);
        double length = Math.hypot(dx, dz);
        // A tear straight above the ward gives no horizontal direction, so this avoids dividing by
        // zero.
        if (length < 1.0e-6) {
            return Pull.NONE;
        }
        // A tear held in the sky leans and strains the ward; one that gave way lets it sag.
        boolean held = scene.sky();
        return new Pull(dx / length, dz / length,
                held ? WardChoreography.lean(t, total) : WardChoreography.slackLean(t, total),
                held ? WardChoreography.strain(t, total) : 0.0,
                held ? 0.0 : WardChoreography.sag(t, total));
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Leaving the world drops every scene, ward and hum and levels the camera.
        if (level == null || minecraft.player == null) {
            clear();
            return;
        }
        // A hum holds its ward, so stopped hums are dropped here to let gone wards be freed.
        HUMS.values().removeIf(Hum::isStopped);
        // While paused, neither the ages nor the roll pair advance, so scenes and camera hold
        // still.
        if (minecraft.isPaused()) {
            return;
        }

        // lastRoll is taken before roll changes, so the camera can interpolate between the two
        // ticks.
        lastRoll = roll;
        float wantRoll = 0.0F;
        Vec3 here = minecraft.player.position();

        Iterator<Scene> it = SCENES.iterator();
        while (it.hasNext()) {
            Scene s = it.next();
            ClientboundWardCuePacket c = s.cue;
            int total = c.total();
            // Age is counted before the end check, so the first tick a scene sees is age 1.
            s.age++;
            if (WardChoreography.over(s.age, total)) {
                it.remove();
                continue;
            }

            Vec3 at = Vec3.atBottomCenterOf(c.ward()).add(0.0, 1.625, 0.0);
            // Volumes above 1 widen how far a sound carries, by about 16 blocks per unit. A toll
            // range of 64 therefore gives a gain of 4, and anything up to 16 stays at 1.
            float tollGain = Math.max(1.0F, c.tollRange() / 16.0F);

            // Age rises by exactly one each tick, so this equality fires once per scene. It would
            // be missed if the toll tick were 0 or beyond the scene's end.
            if (s.age == WardChoreography.tollAt(total)) {
                if (c.aboard()) {
                    // Aboard, the toll is heard at the player rather than at the ward.
                    level.playLocalSound(here.x, here.y, here.z, AWSounds.WARD_TOLL.get(),
                            SoundSource.BLOCKS, 0.8F, 0.55F, false);
                } else {
                    SoundEvent bell = s.sky() ? AWSounds.WARD_TOLL.get() : AWSounds.WARD_GIVE_WAY.get();
                    play(level, at, bell, tollGain, s.sky() ? 0.6F : 0.7F);
                }
            }
            // This fires once, on the last tick, and only for a sky scene seen from outside.
            if (s.age == total && s.sky() && !c.aboard()) {
                play(level, c.went(), AWSounds.WARD_BREAK.get(), tollGain, 0.7F);
                burst(level, c.went(), s.size());
            }

            // Only a tear in the sky shakes, rolls or sheds anything.
            if (!s.sky()) {
                continue;
            }

            double quake = WardChoreography.shake(s.age, total);
            if (c.aboard()) {
                // Aboard, the camera shakes and rolls toward the side the tear skidded.
                WarpScreenShake.add((float) (0.22 * quake));
                // The side is the sign of the summed x and z skid, and a skid of exactly zero
                // rolls positive.
                float side = c.went().x - c.aimed().x + c.went().z - c.aimed().z >= 0.0 ? 1.0F : -1.0F;
                // Roll from several aboard scenes adds up, so two at full bend can ask for twice
                // MOST_ROLL.
                wantRoll += side * MOST_ROLL * (float) WardChoreography.bend(s.age, total);
                continue;
            }

            Vec3 aimed = s.tearAt(s.age);
            // Reach is 1 at the tear and 0 at FELT_WITHIN. At 64 blocks it is 0.75, and the shake
            // below scales by its square, 0.5625.
            double reach = 1.0 - Mth.clamp(Math.hypot(aimed.x - here.x, aimed.z - here.z) / FELT_WITHIN, 0.0, 1.0);
            if (reach <= 0.0) {
                continue;
            }
            if (c.kind() == ClientboundWardCuePacket.Kind.DEFLECTED && AWConfig.WARD_SPECTACLE.get()) {
                // A deflection dims the sky and shakes the camera, fading with distance.
                double d = WardChoreography.dim(s.age, total);
                RiftStormSky.lend((float) (0.55 * d * reach));
                WarpScreenShake.add((float) (0.10 * quake * reach * reach));
            }

            // Sparks shed off the tear while it strains.
            if (AWConfig.WARD_SPECTACLE.get()) {
                shed(level, aimed, s.size(), WardChoreography.strain(s.age, total));
            }
        }

        // Damped toward the wanted roll, never snapped.
        roll += (wantRoll - roll) * 0.25F;
        // Snapping a small remainder to zero lets the camera event return early once the roll has
        // settled.
        if (Math.abs(roll) < 0.01F && wantRoll == 0.0F) {
            roll = 0.0F;
        }
    }

    /** Now and then sheds one spark off the tear's edge, more often the harder it strains. */
    private static void shed(ClientLevel level, Vec3 aimed, double size, double strain) {
        double density = AWConfig.PARTICLE_DENSITY.get();
        // The chance per tick is 0.6 × strain × density, so full strain at density 1 sheds 60% of
        // ticks.
        if (strain <= 0.0 || level.random.nextDouble() > 0.6 * strain * density) {
            return;
        }
        double theta = level.random.nextDouble() * Math.PI * 2.0;
        // Sparks leave between 0.3 and 0.5 of the tear's size from its centre.
        double r = size * 0.5 * (0.6 + 0.4 * level.random.nextDouble());
        level.addParticle(AWParticles.RIFT_SPARK.get(),
                aimed.x + Math.cos(theta) * r,
                aimed.y + (level.random.nextDouble() - 0.5) * size,
                aimed.z + Math.sin(theta) * r,
                (level.random.nextDouble() - 0.5) * 0.2,
                -0.05 - level.random.nextDouble() * 0.10,
                (level.random.nextDouble() - 0.5) * 0.2);
    }

    private static void burst(ClientLevel level, Vec3 at, double size) {
        // At density 1 the burst is 40 sparks, and a density of 0 gives none.
        int n = (int) Math.round(40.0 * AWConfig.PARTICLE_DENSITY.get());
        for (int i = 0; i < n; i++) {
            double theta = level.random.nextDouble() * Math.PI * 2.0;
            double y = (level.random.nextDouble() - 0.5) * 0.6;
            double speed = 0.25 + level.random.nextDouble() * 0.45;
            level.addParticle(AWParticles.RIFT_SPARK.get(),
                    at.x, at.y + (level.random.nextDouble() - 0.5) * size, at.z,
                    Math.cos(theta) * speed, y, Math.sin(theta) * speed);
        }
    }

    private static void play(ClientLevel level, Vec3 at, SoundEvent sound, float gain, float pitch) {
        // Passing true delays the sound by the listener's distance, so a far tear is seen before
        // it is heard.
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.BLOCKS, gain, pitch, true);
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        if (roll == 0.0F && lastRoll == 0.0F) {
            return;
        }
        // Roll is still computed when these are off and is only left out of the camera.
        if (!AWConfig.WARP_FOV.get() || !AWConfig.WARD_SPECTACLE.get()) {
            return;
        }
        // Interpolating by partial tick keeps the tilt smooth between the 20 ticks a second.
        event.setRoll(event.getRoll() + Mth.lerp((float) event.getPartialTick(), lastRoll, roll));
    }

    /** Draws the panel's draft rim, the motes and wrongness of standing wards, and the scenes in
     *  the sky, after particles. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.level instanceof ClientLevel level)) {
            clear();
            return;
        }

        // Wards that have not ticked within the grace are dropped from the registry.
        long now = level.getGameTime();
        Iterator<Map.Entry<RiftWardBlockEntity, Long>> live = LIVE.entrySet().iterator();
        List<RiftWardBlockEntity> standing = new ArrayList<>();
        while (live.hasNext()) {
            Map.Entry<RiftWardBlockEntity, Long> entry = live.next();
            RiftWardBlockEntity ward = entry.getKey();
            // A ward that has not ticked within SEEN_GRACE_TICKS, in either direction, is treated
            // as gone. Pruning runs before the early return below, so the registry is cleaned even
            // when nothing is drawn.
            if (ward == null || ward.isRemoved() || ward.getLevel() != level
                    || Math.abs(now - entry.getValue()) > SEEN_GRACE_TICKS) {
                live.remove();
            } else {
                standing.add(ward);
            }
        }
        RiftWardScreen panel = mc.screen instanceof RiftWardScreen open ? open : null;
        boolean any = AWConfig.WARD_SPECTACLE.get() && !SCENES.isEmpty();
        boolean works = AWConfig.WARD_MOTES.get() && !standing.isEmpty();
        if (!any && !works && panel == null) {
            return;
        }

        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double t = now + partial;
        Matrix4f matrix = event.getPoseStack().last().pose();
        Vec3 eye = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();

        for (LightStrokes.Layer layer : LightStrokes.Layer.values()) {
            // Nothing here draws on the shade layer.
            if (layer == LightStrokes.Layer.SHADE) continue;
            LightStrokes.Pen pen = LightStrokes.open(buffers, layer, matrix, eye);
            // The through layer shows only the rim, at 0.35 alpha, so the draft reads behind
            // terrain without the rest showing through.
            if (layer == LightStrokes.Layer.THROUGH) {
                // Through walls only the panel's draft rim is drawn, and faintly.
                if (panel != null) {
                    rim(pen, level, panel.wardPos(), panel.draftRadius(), 0.35);
                }
                LightStrokes.close(buffers, pen);
                continue;
            }
            if (panel != null && layer == LightStrokes.Layer.BODY) {
                rim(pen, level, panel.wardPos(), panel.draftRadius(), 0.9);
            }
            if (works) for (RiftWardBlockEntity ward : standing) {
                motes(pen, level, ward, t);
                wrongness(pen, ward, t);
            }
            if (any) for (Scene s : SCENES) {
                // Aboard scenes are felt through the camera and not drawn in the world.
                if (s.sky() && !s.cue.aboard()) {
                    scene(pen, s, s.age + partial, t);
                }
            }
            LightStrokes.close(buffers, pen);
        }
    }

    private static void scene(LightStrokes.Pen pen, Scene s, double t, double serverTime) {
        ClientboundWardCuePacket c = s.cue;
        int total = c.total();
        double born = WardChoreography.tear(t, total);
        double held = WardChoreography.ghost(t, total);
        double strain = WardChoreography.strain(t, total);
        double size = s.size();
        // Where the bright end of the tear is right now.
        Vec3 aimed = c.aimed();
        Vec3 end = s.tearAt(t);
        // Only the RGB of the cue's colour is kept, and each alpha comes from argb.
        int color = c.colour() & WHITE;
        int hot = LightStrokes.mix(color, WHITE, 0.6);

        boolean lit = pen.layer == LightStrokes.Layer.GLOW;

        double radius = size * born;
        if (born > 0.0 && held > 0.0) {
            double crack = WardChoreography.skid(t, total);
            double settled = strain;
            if (crack > 0.0 && settled > 0.0) {
                // A skidding tear leaves a fading trail behind it.
                Vec3 earlier = aimed.lerp(c.went(), Math.max(0.0, crack - 0.22));
                LightStrokes.stroke(pen, earlier, end, 0.0, radius * (lit ? 1.2 : 0.7),
                        LightStrokes.argb(color, 0.0), LightStrokes.argb(lit ? hot : color, (lit ? 0.55 : 0.35) * settled));
            }
            if (lit) {
                // The glow is the tear's heat: a soft halo and forks crackling out from it.
                LightStrokes.disc(pen, end, radius * 0.85, radius * 1.9,
                        LightStrokes.argb(hot, 0.8 * held), LightStrokes.argb(color, 0.0));
                // v steps every 3 ticks, so the forks re-jitter about six or seven times a second.
                int v = (int) (serverTime / 3.0);
                int forks = 7;
                for (int i = 0; i < forks && settled > 0.0; i++) {
                    // Salt depends on the aimed position and the fork index, so each tear keeps
                    // its own fork pattern.
                    int salt = RiftShatter.seedFor(aimed.x, aimed.y, aimed.z) + i * 7919;
                    // The seven forks are spread evenly around the tear, each shifted by noise
                    // within its own slot.
                    double theta = Math.PI * 2.0 * (i + RiftShatter.noise(salt + v, 0)) / forks;
                    double tilt = (RiftShatter.noise(salt + v, 1) - 0.5) * 1.2;
                    double reach = radius * (1.4 + 1.2 * settled * RiftShatter.noise(salt + v, 2));
                    Vec3 tip = end.add(Math.cos(theta) * reach, tilt * reach, Math.sin(theta) * reach);
                    LightStrokes.bolt(pen, end, tip, salt + v * 31, reach * 0.12, 3.0,
                            LightStrokes.argb(hot, 0.85 * settled * held));
                }
            } else {
                // The body is a dark core inside a coloured rim.
                LightStrokes.disc(pen, end, 0.0, radius, LightStrokes.argb(0x08020F, 0.92 * held),
                        LightStrokes.argb(0x08020F, 0.92 * held));
                LightStrokes.disc(pen, end, radius * 0.82, radius * 1.08,
                        LightStrokes.argb(color, 0.9 * held), LightStrokes.argb(hot, 0.9 * held));
            }
        }

        // The ring spreading from where the tear went, with a white flash on the glow layer.
        double fade = WardChoreography.ringFade(t, total);
        if (fade > 0.0) {
            // Grow starts at 1 and adds 5 times the ring value.
            double grow = 1.0 + 5.0 * WardChoreography.ring(t, total);
            circle(pen, c.went(), size * grow, lit ? 5.0 : 3.0, LightStrokes.argb(lit ? hot : color, (lit ? 0.70 : 0.40) * fade));
            if (lit) {
                LightStrokes.disc(pen, c.went(), 0.0, size * 3.0,
                        LightStrokes.argb(WHITE, WardChoreography.burst(t, total) * fade * fade), LightStrokes.argb(color, 0.0));
            }
        }
    }

    /** A flat circle of strokes around the centre. */
    private static void circle(LightStrokes.Pen pen, Vec3 centre, double radius, double px, int argb) {
        int n = 48;
        Vec3 prev = null;
        // Running to i == n closes the circle back on its first point.
        for (int i = 0; i <= n; i++) {
            double theta = Math.PI * 2.0 * i / n;
            Vec3 p = centre.add(Math.cos(theta) * radius, 0.0, Math.sin(theta) * radius);
            if (prev != null) {
                LightStrokes.stroke(pen, prev, p, px, argb);
            }
            prev = p;
        }
    }

    /** The wrongness around a standing ward: a slow swarm rising over it, dust drifting in along
     *  the ground, and a dark pinch hanging above. */
    private static void wrongness(LightStrokes.Pen pen, RiftWardBlockEntity ward, double t) {
        if (!ward.enabled() || !ward.standing()) return;
        Vec3 base = Vec3.atBottomCenterOf(ward.getBlockPos());
        // Wrongness is only drawn within 48 blocks of the eye.
        if (base.distanceToSqr(pen.eye) > WRONG_WITHIN * WRONG_WITHIN) return;
        boolean lit = pen.layer == LightStrokes.Layer.GLOW;
        // Seeding from the position keeps each ward's swarm the same from frame to frame.
        int seed = ward.getBlockPos().hashCode();
        int green = lit ? GLYPH : LightStrokes.mix(GLYPH, GLYPH_HOT, 0.55);

        for (int i = 0; i < 6; i++) {
            int k = seed + i * 7919;
            double u = (t / (110.0 + 60.0 * RiftShatter.noise(k, 0))
                    + RiftShatter.noise(k, 1)) % 1.0;
            double a = Math.sin(Math.PI * u);
            double theta = u * 2.2 + RiftShatter.noise(k, 2) * Math.PI * 2.0;
            double r = 0.35 + 0.8 * RiftShatter.noise(k, 3);
            // Swarm motes rise from 2.4 to 6.9 blocks above the base.
            Vec3 pos = base.add(Math.cos(theta) * r, 2.4 + 4.5 * u, Math.sin(theta) * r);
            wisp(pen, pos, pos.add(0.0, lit ? -0.12 : -0.3, 0.0), green, a, lit);
        }
        for (int i = 0; i < 8; i++) {
            // The 104729 offset keeps the dust seeds apart from the swarm's.
            int k = seed + 104729 + i * 7919;
            double u = (t / (170.0 + 80.0 * RiftShatter.noise(k, 0))
                    + RiftShatter.noise(k, 1)) % 1.0;
            double a = Math.sin(Math.PI * u) * 0.8;
            double theta = ((i + RiftShatter.noise(k, 2)) / 8.0) * Math.PI * 2.0;
            // The radius runs from 5.5 at u = 0 down toward 1.7, the same distances as DUST_FROM
            // and DUST_TO.
            double r = 5.5 - 3.8 * u;
            double len = lit ? 0.12 : 0.3;
            Vec3 a0 = base.add(Math.cos(theta) * r, 0.12, Math.sin(theta) * r);
            // The tail lies outward of the head, so the dust reads as drifting inward.
            Vec3 b = base.add(Math.cos(theta) * (r + len), 0.12, Math.sin(theta) * (r + len));
            wisp(pen, a0, b, green, a, lit);
        }

        if (!lit) {
            // The pinch wavers and drifts on the clock alone.
            double phase = 0.75 + 0.25 * Math.sin(t / 9.0) * Math.sin(t / 23.0);
            Vec3 top = base.add(Math.sin(t / 31.0) * 0.15,
                    3.7 + Math.sin(t / 47.0) * 0.2, Math.cos(t / 37.0) * 0.15);
            LightStrokes.disc(pen, top, 0.0, 1.3 + 0.25 * phase,
                    LightStrokes.argb(STAIN, 0.30 * phase), LightStrokes.argb(STAIN, 0.0));
        }
    }

    /** A mote: a bright head fading into its tail, so it reads as a spark and not a ribbon. */
    private static void wisp(LightStrokes.Pen pen, Vec3 head, Vec3 tail, int color, double alpha, boolean lit) {
        // Motes too faint to see are skipped.
        if (alpha <= 0.01) return;
        double span = LightStrokes.width(pen, head, lit ? 6.0 : 2.2);
        // The tail is transparent and the head carries the alpha.
        LightStrokes.stroke(pen, tail, head, span * (lit ? 0.5 : 0.25), span,
                LightStrokes.argb(color, 0.0), LightStrokes.argb(color, (lit ? 0.20 : 0.45) * alpha));
    }

    /** Motes rising along the ward's standing radius, in the slots nearest the eye's bearing. */
    private static void motes(LightStrokes.Pen pen, ClientLevel level, RiftWardBlockEntity ward, double t) {
        double radius = ward.standingRadius();
        // A zero or negative radius would make step infinite or negative, so such wards draw no
        // motes.
        if (radius <= 0.0) return;
        double cx = ward.getBlockPos().getX() + 0.5;
        double cz = ward.getBlockPos().getZ() + 0.5;
        double dist = Math.hypot(pen.eye.x - cx, pen.eye.z - cz);
        // Motes only show while the eye is within 40 blocks of the ring horizontally, inside or
        // outside it.
        if (Math.abs(dist - radius) > MOTES_WITHIN) return;

        boolean lit = pen.layer == LightStrokes.Layer.GLOW;
        // Slots are fixed around the ring, so every viewer sees the same motes at the same places.
        double step = MOTE_SPACING / radius;
        // The slot index comes from the eye's bearing. With a radius of 90, step is 4.5 / 90 =
        // 0.05 rad, so the nine slots from -4 to 4 cover 0.45 rad, about 40 blocks of arc facing
        // the eye.
        long center = Math.round(Math.atan2(pen.eye.z - cz, pen.eye.x - cx) / step);
        for (int i = -4; i <= 4; i++) {
            long slot = center + i;
            // The seed depends only on the slot and the ward's position, so a slot keeps its
            // jitter and timing as the eye moves and the window slides.
            int seed = (int) (slot * 7919L) ^ ward.getBlockPos().hashCode();
            // Jitter is at most three tenths of a step to either side, so neighbouring slots keep
            // their order.
            double theta = (slot + (RiftShatter.noise(seed, 0) - 0.5) * 0.6) * step;
            double x = cx + Math.cos(theta) * radius;
            double z = cz + Math.sin(theta) * radius;
            double u = (t / (MOTE_RISE_TICKS * (0.8 + 0.4 * RiftShatter.noise(seed, 1)))
                    + RiftShatter.noise(seed, 2)) % 1.0;
            // sin(πu) is zero at both ends of the rise, so the wrap of u from near 1 back to 0
            // never pops a visible mote.
            double a = Math.sin(Math.PI * u);
            if (a <= 0.01) continue;
            // Each mote rises from its own column's ground, so the ring follows the terrain.
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
            double wander = Math.sin(t / 37.0 + seed) * 0.25;
            Vec3 head = new Vec3(x + wander, ground + 0.3 + MOTE_RISE * u, z + Math.cos(t / 41.0 + seed) * 0.25);
            // This compares squared distance with 40 × 40, so heads farther than 40 blocks from
            // the eye are skipped.
            if (head.distanceToSqr(pen.eye) > MOTES_WITHIN * 40.0) {
                // Too far from the eye to be worth drawing.
                continue;
            }
            wisp(pen, head, head.add(0.0, lit ? -0.12 : -0.3, 0.0), lit ? GLYPH : LightStrokes.mix(GLYPH, GLYPH_HOT, 0.55), a, lit);
        }
    }

    /** The draft ring being edited in the ward's panel, laid along the ground. */
    private static void rim(LightStrokes.Pen pen, ClientLevel level, BlockPos ward, double radius, double alpha) {
        double cx = ward.getX() + 0.5;
        double cz = ward.getZ() + 0.5;
        // The step count follows the circumference but is clamped: radius 100 gives 120 steps, and
        // radius 20 gives the minimum of 48.
        int steps = Mth.clamp((int) (radius * 1.2), 48, 192);
        Vec3 prev = null;
        for (int i = 0; i <= steps; i++) {
            double theta = Math.PI * 2.0 * i / steps;
            double x = cx + Math.cos(theta) * radius;
            double z = cz + Math.sin(theta) * radius;
            // Each rim point sits 0.4 above the ground at its column, so the ring follows the
            // terrain.
            Vec3 p = new Vec3(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z)) + 0.4, z);
            if (prev != null) {
                LightStrokes.stroke(pen, prev, p, 3.0, LightStrokes.argb(GUIDE, alpha));
            }
            prev = p;
        }
    }
}
