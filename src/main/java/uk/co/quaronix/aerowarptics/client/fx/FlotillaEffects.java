/*
 * Shows flotilla musters on the client, from packets the server sends. `accept` stores each muster
 * packet in `MUSTERS`, stamped with the client tick counter, and `cue` reacts to one-off cues by
 * setting counters or showing titles and messages. Each client tick drops musters older than
 * `LAPSE`, runs down the counters and drives the countdown shake, sky dimming and streaks, then
 * matches the playing hums to the live musters. Level render events draw slot boxes and tethers
 * from the same map, and a GUI layer draws the flash overlay and the station plate. All state is
 * static and shared, and `clear` wipes it when no level is present.
 */
package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.flotilla.FleetMuster;
import uk.co.quaronix.aerowarptics.flotilla.Formation;
import uk.co.quaronix.aerowarptics.flotilla.FormationSlot;
import uk.co.quaronix.aerowarptics.network.ClientboundFlotillaCuePacket;
import uk.co.quaronix.aerowarptics.network.ClientboundMusterPacket;
import uk.co.quaronix.aerowarptics.registry.AWParticles;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * The client side of a flotilla muster.
 *
 * <p>Four channels: per-slot boxes, light ribbons between flagship and escorts, engine hums
 * tuned by tier and harmony, and a station plate on the HUD with an arrow toward the slot.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class FlotillaEffects {

    /**
     * The last muster heard from each flagship, keyed by the flagship's ship id.
     */
    static final Map<UUID, Heard> MUSTERS = new HashMap<>();

    /**
     * The tick is the value of `ticks` when the packet arrived, so the client tick can tell how
     * long ago the muster was last heard.
     */
    record Heard(ClientboundMusterPacket packet, long tick) {
    }

    /**
     * Keys are "f" plus the flagship id for a flagship hum, or "e" plus the flagship id plus the
     * coupler's packed position for an escort hum, so each source has at most one hum.
     */
    private static final Map<String, FlotillaHum> HUMS = new HashMap<>();
    // A muster lapses after this many ticks with no update.
    private static final int LAPSE = 30;
    /**
     * Only the nearest this many wanted hums are started in a tick; hums already playing outside
     * that set are not stopped here.
     */
    private static final int MAX_HUMS = 9;

    /**
     * Length of the screen flash in ticks; `renderHud` fades the overlay linearly over this span.
     */
    private static final int FLASH_TICKS = 30;
    /**
     * While `snap` counts down from this value, tether alpha is multiplied by 1.3.
     */
    private static final int SNAP_TICKS = 20;
    /**
     * Number of segments per tether, so each tether has this many plus one points.
     */
    private static final int TETHER_POINTS = 14;
    /**
     * Packed light value passed for both lightmap coordinates, so ribbons draw at full brightness
     * whatever the surroundings.
     */
    private static final int GLOW_LIGHT = 240;

    /**
     * Client tick counter that only advances while a level exists; it serves as the timestamp for
     * musters and as the clock for pulses, tether wobble and arc cycles.
     */
    private static long ticks;
    /**
     * Ticks left and total ticks of the current countdown; the tick derives progress as 1 - left /
     * total.
     */
    private static int countdownLeft;
    private static int countdownTotal;
    /**
     * Both counters are set by cues and decremented once per tick until they reach zero.
     */
    private static int flash;
    private static int snap;

    private FlotillaEffects() {
    }

    /**
     * A new packet from the same flagship replaces the old one, so the lapse is counted from the
     * latest update.
     */
    public static void accept(ClientboundMusterPacket packet) {
        MUSTERS.put(packet.flagshipShip(), new Heard(packet, ticks));
    }

    /**
     * Dispatches a one-off cue: some cues set counters that the tick and render code read later,
     * and others show a title, an action-bar message or a sound at once.
     */
    public static void cue(ClientboundFlotillaCuePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        switch (packet.cue()) {
            case SOUND_STATIONS -> title(AWLang.translate("gui.flotilla.title.sound_stations")
                    .style(ChatFormatting.GOLD).component(), null);
            // Only raises the counter; the brighter tethers come from `tethers` reading `snap`.
            case TETHERS_OUT -> snap = SNAP_TICKS;
            case RESOLVED -> {
                // Plays one UI sound per pitch of the chord, each at volume 0.7, with the tier
                // taken from `flagshipTier`.
                for (float pitch : FlotillaVisuals.chord(flagshipTier())) {
                    minecraft.getSoundManager().play(
                            SimpleSoundInstance.forUI(AWSounds.FLOTILLA_CHORD.get(), pitch, 0.7F));
                }
                // Passing true shows the message on the action bar rather than in chat.
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(AWLang.translate("gui.flotilla.resolved")
                            .style(ChatFormatting.AQUA).component(), true);
                }
            }
            // Zeroing the ticks left ends the shake, dimming and streaks from the next tick;
            // `countdownTotal` is kept until the next countdown.
            case STOOD_DOWN -> countdownLeft = 0;
            case COUNTDOWN -> {
                // The floor of 1 keeps the divisor in the progress formula non-zero: a cue with 0
                // ticks gives total 1, left 1, and one tick of effects at progress 1.
                countdownTotal = Math.max(1, packet.ticks());
                countdownLeft = countdownTotal;
            }
            // The cue's good flag picks between the green in-station title and the red adrift
            // title, each given the slot number.
            case SLOT_STATE -> title(packet.good()
                    ? AWLang.translate("gui.flotilla.title.slot_in_station", packet.slot())
                            .style(ChatFormatting.GREEN).component()
                    : AWLang.translate("gui.flotilla.title.slot_adrift", packet.slot())
                            .style(ChatFormatting.RED).component(), null);
            case CALLED_OFF -> {
                countdownLeft = 0;
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(AWLang.translate("gui.flotilla.called_off")
                            .style(ChatFormatting.GRAY).component(), true);
                }
            }
            // The straggler subtitle appears only when the cue is not flagged good.
            case ASSEMBLED -> title(AWLang.translate("gui.flotilla.title.assembled")
                    .style(ChatFormatting.AQUA).component(),
                    packet.good() ? null
                            : AWLang.translate("gui.flotilla.subtitle.straggler")
                                    .style(ChatFormatting.GRAY).component());
            case ECHO_INBOUND -> {
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(AWLang.translate("gui.flotilla.echo_inbound")
                            .style(ChatFormatting.GRAY).component(), true);
                }
            }
            case SHAKEN_LOOSE -> {
                // Starts the grey screen flash drawn by `renderHud`.
                flash = FLASH_TICKS;
                title(AWLang.translate("gui.flotilla.title.shaken_loose")
                        .style(ChatFormatting.GRAY).component(), null);
            }
            case LEFT_BEHIND -> title(AWLang.translate("gui.flotilla.title.left_behind")
                            .style(ChatFormatting.RED).component(),
                    AWLang.translate("gui.flotilla.subtitle.left_behind")
                            .style(ChatFormatting.GRAY).component());
        }
    }

    /**
     * Does nothing when titles are turned off in the config; otherwise it shows the title with
     * fade-in, stay and fade-out of 4, 36 and 14 ticks.
     */
    private static void title(Component title, @Nullable Component subtitle) {
        if (!AWConfig.FLOTILLA_TITLES.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setTimes(4, 36, 14);
        // Always set the subtitle, otherwise the last one would keep showing.
        minecraft.gui.setSubtitle(subtitle == null ? Component.empty() : subtitle);
        minecraft.gui.setTitle(title);
    }

    /**
     * Returns the tier of whichever muster the map's iteration yields first, so with several
     * musters the choice is arbitrary; with none it falls back to 2.
     */
    private static int flagshipTier() {
        for (Heard heard : MUSTERS.values()) {
            return heard.packet().flagshipTier();
        }
        return 2;
    }

    /**
     * Drop everything; used when the level goes away, so no hum or countdown lingers.
     */
    public static void clear() {
        // Each hum is ended before the map is cleared, so no sound keeps playing without a
        // reference in `HUMS`.
        MUSTERS.clear();
        for (FlotillaHum hum : HUMS.values()) {
            hum.end();
        }
        HUMS.clear();
        countdownLeft = 0;
        countdownTotal = 0;
        flash = 0;
        snap = 0;
    }

    // ----------------------------------------------------------- tick

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Without a level, state is cleared only when something is held, and `ticks` does not
        // advance.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            if (!MUSTERS.isEmpty() || !HUMS.isEmpty()) {
                clear();
            }
            return;
        }
        ticks++;

        // A muster stamped at tick 100 is kept through tick 130 and dropped at tick 131, since 131
        // - 100 = 31 > 30.
        MUSTERS.values().removeIf(heard -> ticks - heard.tick() > LAPSE);
        if (flash > 0) {
            flash--;
        }
        if (snap > 0) {
            snap--;
        }

        // Example: total 40 and left 31 becomes left 30 after the decrement, giving progress 0.25;
        // the last tick has left 0 and progress 1.
        if (countdownLeft > 0) {
            countdownLeft--;
            float progress = 1.0F - (float) countdownLeft / countdownTotal;
            // The shake and the sky dimming both grow with progress, each scaled by its own config
            // value.
            WarpScreenShake.add(FlotillaVisuals.countdownShake(progress,
                    AWConfig.COUNTDOWN_SHAKE.get().floatValue()));
            // Dim the sky in step with the countdown.
            RiftStormSky.lend(AWConfig.COUNTDOWN_DIMMING.get().floatValue() * progress);
            streaks(minecraft, level, progress);
        }

        hums(minecraft, level);
    }

    /**
     * Light streaming along the flagship's bow; thicker and faster the longer the countdown runs.
     */
    private static void streaks(Minecraft minecraft, ClientLevel level, float progress) {
        // The streaks follow the muster whose flagship is nearest the player; they are skipped
        // when there is no player or no flagship has a pose.
        Player player = minecraft.player;
        Heard nearest = nearest(player == null ? Vec3.ZERO : player.position());
        if (player == null || nearest == null) {
            return;
        }
        // The pose is taken at partial tick 1, the flagship's latest position.
        Pose3dc pose = TerrainHologram.poseOf(level, nearest.packet().flagshipCoupler(), 1);
        if (pose == null) {
            return;
        }
        // The muster's bow vector is rotated into world space by the flagship pose; only its x and
        // z are used below.
        Vector3d bow = pose.transformNormal(new Vector3d(
                nearest.packet().bowX(), 0, nearest.packet().bowZ()));
        double density = AWConfig.PARTICLE_DENSITY.get();
        // Example: progress 0.5 with density 1 gives round(2) = 2 particles this tick, and
        // progress near 0 gives none.
        int count = (int) Math.round(4 * progress * density);
        for (int i = 0; i < count; i++) {
            // Particles start in a box of ±12 blocks on x and z and from -3 to +7 on y around the
            // player, shifted 10 blocks back against the bow. They fly along the bow at a speed
            // that rises from 0.6 to 2.0 with progress.
            double ox = (level.random.nextDouble() - 0.5) * 24;
            double oy = (level.random.nextDouble() - 0.3) * 10;
            double oz = (level.random.nextDouble() - 0.5) * 24;
            double speed = 0.6 + progress * 1.4;
            level.addParticle(AWParticles.WARP_STREAK.get(),
                    player.getX() + ox - bow.x * 10, player.getY() + oy, player.getZ() + oz - bow.z * 10,
                    bow.x * speed, 0, bow.z * speed);
        }
    }

    // ----------------------------------------------------------- hums

    /**
     * Reconcile the hum set against the musters: drop stopped hums and start the nearest wanted ones.
     */
    private static void hums(Minecraft minecraft, ClientLevel level) {
        // Stopped hum instances are removed first, so their keys are free to start again below.
        HUMS.values().removeIf(AbstractTickableSoundInstance::isStopped);
        Player player = minecraft.player;
        if (player == null) {
            return;
        }

        // Wanted hums, nearest first, capped.
        record Want(String key, int tier, Supplier<FlotillaHum.Voice> voice, double distance) {
        }
        // Gathers every hum that could play, from musters in a humming phase whose flagship or
        // escort has a world position, each tagged with its squared distance to the player.
        List<Want> wanted = new ArrayList<>();
        for (Heard heard : MUSTERS.values()) {
            ClientboundMusterPacket packet = heard.packet();
            if (!humming(packet)) {
                continue;
            }
            // The voice suppliers capture only the flagship id and coupler and look the muster up
            // again each time, so they follow later packets and yield null once the muster is
            // gone.
            UUID flagship = packet.flagshipShip();
            Vec3 at = worldOf(level, packet.flagshipCoupler());
            if (at != null) {
                wanted.add(new Want("f" + flagship, packet.flagshipTier(),
                        () -> flagshipVoice(flagship), at.distanceToSqr(player.position())));
            }
            for (ClientboundMusterPacket.Entry entry : packet.escorts()) {
                Vec3 escortAt = worldOf(level, entry.coupler());
                if (escortAt == null) {
                    continue;
                }
                BlockPos coupler = entry.coupler();
                wanted.add(new Want("e" + flagship + coupler.asLong(), entry.tier(),
                        () -> escortVoice(flagship, coupler), escortAt.distanceToSqr(player.position())));
            }
        }
        // Sorting by squared distance gives the same order as sorting by true distance.
        wanted.sort(Comparator.comparingDouble(w -> w.distance));

        // Only the first `count` entries are looked at, and keys already in `HUMS` are skipped.
        int count = Math.min(MAX_HUMS, wanted.size());
        // Hums already playing are left to run.
        for (int i = 0; i < count; i++) {
            Want want = wanted.get(i);
            if (HUMS.containsKey(want.key)) {
                continue;
            }
            // The hum gets its tier and the supplier that gives its position and pitch from then
            // on.
            FlotillaHum hum = new FlotillaHum(want.tier, want.voice);
            HUMS.put(want.key, hum);
            minecraft.getSoundManager().play(hum);
        }
    }

    /**
     * Hums run from the muster phase up to, but not including, folding.
     */
    private static boolean humming(ClientboundMusterPacket packet) {
        // Relies on the declared order of `FleetMuster.Phase`: every phase from `MUSTER` up to,
        // but not including, `FOLDING` counts as humming.
        int phase = packet.phase();
        return phase >= FleetMuster.Phase.MUSTER.ordinal()
                && phase < FleetMuster.Phase.FOLDING.ordinal();
    }

    // Voice suppliers for the hums; null once the muster or entry is gone.

    @Nullable
    private static FlotillaHum.Voice flagshipVoice(UUID flagship) {
        // Returns null when the muster has lapsed, there is no level, the phase no longer hums, or
        // the flagship has no pose; otherwise the hum sits at the flagship with volume 0.45.
        Heard heard = MUSTERS.get(flagship);
        ClientLevel level = Minecraft.getInstance().level;
        if (heard == null || level == null || !humming(heard.packet())) {
            return null;
        }
        Vec3 at = worldOf(level, heard.packet().flagshipCoupler());
        return at == null ? null : new FlotillaHum.Voice(at,
                FlotillaVisuals.humPitch(heard.packet().flagshipTier()), 0.45F);
    }

    @Nullable
    private static FlotillaHum.Voice escortVoice(UUID flagship, BlockPos coupler) {
        // Finds the escort by its coupler in the latest packet; the pitch comes from
        // `FlotillaVisuals.slide` with the escort and flagship tiers, the harmony and `ticks`, and
        // the volume is 0.35.
        Heard heard = MUSTERS.get(flagship);
        ClientLevel level = Minecraft.getInstance().level;
        if (heard == null || level == null || !humming(heard.packet())) {
            return null;
        }
        for (ClientboundMusterPacket.Entry entry : heard.packet().escorts()) {
            if (entry.coupler().equals(coupler)) {
                Vec3 at = worldOf(level, coupler);
                return at == null ? null : new FlotillaHum.Voice(at,
                        FlotillaVisuals.slide(entry.tier(), heard.packet().flagshipTier(),
                                entry.harmony(), ticks), 0.35F);
            }
        }
        return null;
    }

    // -------------------------------------------------------- world

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // When `AfterShaders.defer` reports true for the event, this pass returns without drawing.
        if (AfterShaders.defer(event)) {
            return;
        }
        if (MUSTERS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!(minecraft.level instanceof ClientLevel level)) {
            return;
        }
        // The partial tick lets the flagship and escort poses be interpolated between ticks for
        // smooth motion.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 eye = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();

        // Slot boxes are drawn at the translucent-blocks stage; translating by the negated camera
        // position lets world coordinates be passed straight to the line boxes.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && AWConfig.SLOT_MARKERS.get()) {
            pose.pushPose();
            pose.translate(-eye.x, -eye.y, -eye.z);
            MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            for (Heard heard : MUSTERS.values()) {
                slots(pose, lines, level, heard.packet(), partialTick);
            }
            // The line batch is flushed before the pose is popped, so the boxes are drawn with the
            // camera translation still applied.
            buffers.endBatch(RenderType.lines());
            pose.popPose();
        }

        // Tethers are drawn later, after particles, into the `RIFT_FIRE` buffer, which is flushed
        // once after all musters.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES
                && AWConfig.HARMONIC_TETHERS.get()) {
            pose.pushPose();
            pose.translate(-eye.x, -eye.y, -eye.z);
            Matrix4f matrix = pose.last().pose();
            MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
            VertexConsumer buffer = buffers.getBuffer(AWRenderTypes.RIFT_FIRE);
            // Arc threads only when lightning flashes aren't hidden and rift lightning is enabled.
            boolean arcs = !minecraft.options.hideLightningFlash().get()
                    && AWConfig.RIFT_LIGHTNING.get();
            for (Heard heard : MUSTERS.values()) {
                tethers(buffer, matrix, eye, level, heard.packet(), partialTick, arcs);
            }
            buffers.endBatch(AWRenderTypes.RIFT_FIRE);
            pose.popPose();
        }
    }

    /**
     * One box per slot, placed relative to the flagship's pose. Teal means the escort is in
     * station; gold means it isn't.
     */
    private static void slots(PoseStack pose, VertexConsumer lines, ClientLevel level,
                              ClientboundMusterPacket packet, float partialTick) {
        // While folding, no slot boxes are drawn.
        if (packet.phase() == FleetMuster.Phase.FOLDING.ordinal()) {
            return; // no slots shown while folding
        }
        Pose3dc flagship = TerrainHologram.poseOf(level, packet.flagshipCoupler(), partialTick);
        if (flagship == null) {
            return;
        }
        // The box alpha oscillates between 0.30 and 0.80 over time.
        float pulse = 0.55F + 0.25F * Mth.sin((ticks + partialTick) * 0.15F);
        for (ClientboundMusterPacket.Entry entry : packet.escorts()) {
            // The slot's right, up and ahead offsets are turned into ship coordinates using the
            // bow, added to the muster centre, and the sum is mapped into the world by the
            // flagship pose.
            double[] step = Formation.toShip(new FormationSlot(entry.right(),
                    entry.up(), entry.ahead()), packet.bowX(), packet.bowZ());
            Vec3 at = flagship.transformPosition(packet.centre().add(step[0], step[1], step[2]));
            // Radius and half-height are floored at one block, so an escort reporting zero still
            // gets a visible box.
            double r = Math.max(1.0, entry.radius());
            double h = Math.max(1.0, entry.halfHeight());
            AABB box = new AABB(at.x - r, at.y - h, at.z - r, at.x + r, at.y + h, at.z + r);
            // Teal (0.29, 0.85, 0.77) marks an escort in station and gold (1.0, 0.72, 0.25) one
            // out of station, both at the pulsing alpha.
            if (entry.inStation()) {
                LevelRenderer.renderLineBox(pose, lines, box, 0.29F, 0.85F, 0.77F, pulse);
            } else {
                LevelRenderer.renderLineBox(pose, lines, box, 1.0F, 0.72F, 0.25F, pulse);
            }
        }
    }

    /**
     * The tethers: one ribbon per escort, its alpha and sag driven by harmony, each with its own
     * rhythm. During the countdown, arc threads run along them as well.
     */
    private static void tethers(VertexConsumer buffer, Matrix4f matrix, Vec3 eye, ClientLevel level,
                                ClientboundMusterPacket packet, float partialTick, boolean arcs) {
        if (packet.phase() == FleetMuster.Phase.STANDBY.ordinal()
                || packet.phase() == FleetMuster.Phase.FOLDING.ordinal()) {
            return; // no tethers in standby or while folding
        }
        // Tethers start at the flagship coupler's block centre, interpolated by the partial tick;
        // no flagship pose means no tethers for this muster.
        Vec3 from = worldOf(level, packet.flagshipCoupler(), partialTick);
        if (from == null) {
            return;
        }
        float time = ticks + partialTick;
        // Arc threads are drawn only when the muster itself is in its countdown phase and `arcs`
        // is true.
        boolean counting = packet.phase() == FleetMuster.Phase.COUNTDOWN.ordinal();
        for (ClientboundMusterPacket.Entry entry : packet.escorts()) {
            Vec3 to = worldOf(level, entry.coupler(), partialTick);
            if (to == null) {
                continue;
            }
            // Skip escorts more than 512 blocks away.
            if (from.distanceToSqr(to) > 512.0 * 512.0) {
                continue;
            }
            // The seed depends on the escort number, so each escort's tether flickers and sways on
            // its own rhythm.
            int seed = entry.number() * 7919;
            // The snap boost can push alpha above 1, so both ribbon passes below clamp it.
            float alpha = FlotillaVisuals.tetherAlpha(entry.harmony(), time, seed)
                    * (snap > 0 ? 1.3F : 1.0F);

            // Builds 15 points from flagship to escort. The sin(pi t) factor is 0 at both ends, so
            // the ends stay fixed, while the middle moves up and down by as much as the sag,
            // swaying over time.
            float sag = FlotillaVisuals.tetherSag(entry.harmony());
            List<Vec3> points = new ArrayList<>(TETHER_POINTS + 1);
            for (int i = 0; i <= TETHER_POINTS; i++) {
                float t = i / (float) TETHER_POINTS;
                double bend = Math.sin(Math.PI * t) * sag
                        * Math.sin(time * 0.9 + i * 1.7 + seed);
                points.add(from.lerp(to, t).add(0, bend, 0));
            }

            // Two passes: a core and a wide glow.
            int colour = entry.tether() & 0xFFFFFF;
            // The core ribbon has half-width 0.08 at full alpha; the glow has half-width 0.35 at a
            // quarter of that alpha.
            ribbon(buffer, matrix, eye, points, 0.08F, colour, Math.min(1.0F, alpha));
            ribbon(buffer, matrix, eye, points, 0.35F, colour, Math.min(1.0F, alpha) * 0.25F);

            // Arc threads, during the countdown only.
            if (counting && arcs) {
                // The countdown value from the packet is used as the arc's progress.
                arc(buffer, matrix, eye, from, to, time, seed, packet.countdown());
            }
        }
    }

    /**
     * A jagged ribbon that takes a new path each cycle and fades out within it; cycles get
     * shorter as the countdown progresses. Seeded off the escort and cycle, so the shape holds
     * steady for the whole cycle.
     */
    private static void arc(VertexConsumer buffer, Matrix4f matrix, Vec3 eye, Vec3 from, Vec3 to,
                            float time, int seed, float progress) {
        // Example: progress 0 gives a period of 7, progress 0.5 gives 7 - round(2.5) = 4, and
        // progress 1 gives 2, the floor.
        int period = Math.max(2, 7 - Math.round(progress * 5)); // 7 ticks → every ~2 ticks
        // The cycle index changes once per period, which gives the jitter a new path. Within a
        // cycle, life runs from 0 to 1, and alpha fades linearly from its peak to 0.
        int cycle = (int) (time / period);
        float life = (time % period) / period;
        float alpha = (1 - life) * (0.35F + 0.65F * progress);
        // Arcs that would be almost invisible are skipped.
        if (alpha <= 0.02F) {
            return;
        }
        List<Vec3> points = new ArrayList<>();
        int segments = 10;
        for (int i = 0; i <= segments; i++) {
            float t = i / (float) segments;
            // The first and last points get no jitter, so the arc stays attached at both couplers;
            // inner points move up to 1.1 times the jitter on each axis.
            double jag = i == 0 || i == segments ? 0 : 1.1;
            points.add(from.lerp(to, t).add(
                    RiftLightning.jitter(seed, 0, cycle, i) * jag,
                    RiftLightning.jitter(seed, 1, cycle, i) * jag,
                    RiftLightning.jitter(seed, 2, cycle, i) * jag));
        }
        // A pale core with a wider violet glow at 40 percent of the core's alpha.
        ribbon(buffer, matrix, eye, points, 0.06F, 0xF0E6FF, alpha);
        ribbon(buffer, matrix, eye, points, 0.22F, 0x8A6BFF, alpha * 0.4F);
    }

    /**
     * A camera-facing ribbon through the points.
     */
    private static void ribbon(VertexConsumer buffer, Matrix4f matrix, Vec3 eye,
                               List<Vec3> points, float half, int colour, float alpha) {
        // Alpha is scaled to 0 to 255 and placed in the top byte above the RGB colour; the colour
        // must have its top byte clear.
        int argb = Mth.clamp(Math.round(alpha * 255), 0, 255) << 24 | colour;
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 a = points.get(i);
            Vec3 b = points.get(i + 1);
            // The cross product of the segment direction and the direction to the camera is
            // perpendicular to both, so the quad faces the viewer; it vanishes when the camera
            // looks along the segment, and that segment is skipped.
            Vec3 side = b.subtract(a).cross(eye.subtract(a));
            if (side.lengthSqr() < 1.0E-8) {
                continue;
            }
            // The quad's corners run a-side, a+side, b+side, b-side, each pushed out by the
            // half-width.
            side = side.normalize().scale(half);
            vertex(buffer, matrix, a.subtract(side), argb);
            vertex(buffer, matrix, a.add(side), argb);
            vertex(buffer, matrix, b.add(side), argb);
            vertex(buffer, matrix, b.subtract(side), argb);
        }
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 at, int argb) {
        // Every vertex gets the centre UV, full light and an upward normal; only position and
        // colour vary.
        buffer.addVertex(matrix, (float) at.x, (float) at.y, (float) at.z)
                .setColor(argb).setUv(0.5F, 0.5F).setUv2(GLOW_LIGHT, GLOW_LIGHT).setNormal(0, 1, 0);
    }

    /**
     * Where a coupler's block centre is in the world this frame.
     */
    @Nullable
    private static Vec3 worldOf(ClientLevel level, BlockPos pos) {
        // Uses partial tick 1, the latest pose, which suits tick-time code such as hums.
        return worldOf(level, pos, 1.0F);
    }

    @Nullable
    private static Vec3 worldOf(ClientLevel level, BlockPos pos, float partialTick) {
        Pose3dc pose = TerrainHologram.poseOf(level, pos, partialTick);
        // `Vec3.atCenterOf` adds 0.5 on each axis, and the pose maps that centre into the world;
        // the result is null when `TerrainHologram.poseOf` gives no pose.
        return pose == null ? null : pose.transformPosition(Vec3.atCenterOf(pos));
    }

    /**
     * The heard muster whose flagship is nearest to the given point.
     */
    @Nullable
    private static Heard nearest(Vec3 from) {
        // A linear scan by squared distance; the result is null when there is no level or no
        // muster's flagship has a pose.
        Heard best = null;
        double bestDistance = Double.MAX_VALUE;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        for (Heard heard : MUSTERS.values()) {
            Vec3 at = worldOf(level, heard.packet().flagshipCoupler());
            if (at != null && at.distanceToSqr(from) < bestDistance) {
                bestDistance = at.distanceToSqr(from);
                best = heard;
            }
        }
        return best;
    }

    // ---------------------------------------------------------- hud

    public static void registerLayers(RegisterGuiLayersEvent event) {
        // The station layer is registered above the hotbar and drawn by `renderHud`.
        event.registerAbove(VanillaGuiLayers.HOTBAR, AeroWarptics.id("flotilla"),
                FlotillaEffects::renderHud);
    }

    private static void renderHud(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn, not even the flash, while the GUI is hidden.
        if (minecraft.options.hideGui) {
            return;
        }
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();

        // Example: flash 30 gives alpha 0.55, about 140 of 255, and flash 15 gives about 70; the
        // grey fill is skipped when lightning flashes are hidden.
        if (flash > 0 && !minecraft.options.hideLightningFlash().get()) {
            float alpha = flash / (float) FLASH_TICKS * 0.55F;
            graphics.fill(0, 0, width, height,
                    Mth.clamp(Math.round(alpha * 255), 0, 255) << 24 | 0x8C8C8C);
        }

        if (!AWConfig.STATION_HUD.get() || minecraft.player == null
                || !(minecraft.level instanceof ClientLevel level)) {
            return;
        }
        // The plate shows while aboard a ship that is an escort in a humming muster.
        SubLevel aboard = Sable.HELPER.getTrackingOrVehicleSubLevel(minecraft.player);
        // The plate needs the player to be on or tracking a sub-level; its id is matched against
        // escort ship ids.
        if (aboard == null) {
            return;
        }
        UUID ship = aboard.getUniqueId();

        // `packet` is reassigned on each pass, so once an escort is found, both loops stop with
        // `packet` still holding the muster that contains it.
        ClientboundMusterPacket.Entry body = null;
        ClientboundMusterPacket packet = null;
        for (Heard heard : MUSTERS.values()) {
            packet = heard.packet();
            if (!humming(packet)) {
                continue;
            }
            for (ClientboundMusterPacket.Entry entry : packet.escorts()) {
                if (ship.equals(entry.ship())) {
                    body = entry;
                    break;
                }
            }
            if (body != null) {
                break;
            }
        }
        // No plate is drawn when the player's ship is not an escort in any humming muster.
        if (body == null) {
            return;
        }

        station(graphics, minecraft, level, packet, body, width, height);
    }

    /**
     * The plate: slot number, drift and an arrow toward the slot when out of station, or a
     * square and "in station" when in it.
     */
    private static void station(GuiGraphics graphics, Minecraft minecraft, ClientLevel level,
                                ClientboundMusterPacket packet, ClientboundMusterPacket.Entry entry,
                                int width, int height) {
        // Drift is the length of the three offsets; for example, offsets of 3, 0 and 4 give 5.
        float drift = (float) Math.sqrt(entry.dRight() * entry.dRight() + entry.dUp() * entry.dUp()
                + entry.dAhead() * entry.dAhead());
        boolean inStation = entry.inStation();
        int colour = inStation ? 0xFF49D9C4 : 0xFFE0B04A; // teal / gold

        int cx = width / 2;
        // The plate sits 72 pixels above the bottom of the screen and is centred horizontally.
        int top = height - 72;

        String label = AWLang.translate("gui.flotilla.hud.slot", entry.number()).string();
        String reading = inStation
                ? AWLang.translate("gui.flotilla.hud.in_station").string()
                : AWLang.translate("gui.flotilla.hud.drift", AWLang.distance(drift)).string();
        // The panel is as wide as the longer text plus 30 pixels, which leaves room for the marker
        // on the left.
        int panel = Math.max(minecraft.font.width(label), minecraft.font.width(reading)) + 30;

        // A translucent dark backing; the label sits 24 pixels in from the panel's left edge, and
        // the reading is drawn in the state colour.
        graphics.fill(cx - panel / 2, top - 2, cx + panel / 2, top + 20, 0x88100C14);
        graphics.drawString(minecraft.font, label, cx - panel / 2 + 24, top, 0xFFD9C392, false);
        graphics.drawString(minecraft.font, reading, cx - panel / 2 + 24, top + 10, colour, false);

        // The arrow points toward the slot, taking the flagship's bow and the player's yaw into account.
        int ax = cx - panel / 2 + 11;
        // The marker is centred 11 pixels from the panel's left edge, halfway down the two text
        // lines.
        int ay = top + 9;
        if (inStation) {
            graphics.fill(ax - 3, ay - 3, ax + 3, ay + 3, colour);
        } else {
            // The arrow angle combines the escort's right and ahead drift with the player's yaw
            // and the world yaw of the flagship's bow; no arrow is drawn when the flagship has no
            // pose.
            Pose3dc flagship = TerrainHologram.poseOf(level, packet.flagshipCoupler(), 1);
            if (flagship != null) {
                Vector3d bow = flagship.transformNormal(new Vector3d(packet.bowX(), 0, packet.bowZ()));
                double angle = FlotillaVisuals.arrow(entry.dRight(), entry.dAhead(),
                        minecraft.player.getYRot(), FlotillaVisuals.yawOf(bow.x, bow.z));
                graphics.pose().pushPose();
                graphics.pose().translate(ax, ay, 0);
                graphics.pose().mulPose(Axis.ZP.rotation((float) angle));
                // A 2px line and a short head pointing up, then rotated into place.
                graphics.fill(-1, -7, 1, 5, colour);
                graphics.fill(-3, -5, 3, -4, colour);
                graphics.fill(-2, -6, 2, -5, colour);
                graphics.pose().popPose();
            }
        }

        // Tell the pilot to climb or descend when the vertical drift exceeds half the tolerance.
        if (Math.abs(entry.dUp()) > packet.tolerance() * 0.5F) {
            String vertical = entry.dUp() > 0
                    ? AWLang.translate("gui.flotilla.hud.descend", AWLang.distance(Math.abs(entry.dUp()))).string()
                    : AWLang.translate("gui.flotilla.hud.climb", AWLang.distance(Math.abs(entry.dUp()))).string();
            graphics.drawCenteredString(minecraft.font, vertical, cx, top + 22, 0xFFE0B04A);
        }
    }
}
