package uk.co.quaronix.aerowarptics.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket;

/**
 * Hyperspace — the piloted corridor. Streaks stretch along the line of travel,
 * driven by the travel speed the server grants on each supercruise packet;
 * on DROP the stretch eases back to zero.
 *
 * <p>{@code ENGAGE} starts it, {@code CRUISE} keeps it, {@code DROP} and
 * {@code LEAVE} unwind it. {@link AWConfig#WARP_CORRIDOR} toggles the streak
 * draw and {@link AWConfig#WARP_FOV} the FOV widen.</p>
 *
 * <p>This class owns the state machine, the tick envelope, the field draw and
 * the FOV widen; the streak positions come from {@link HyperspaceField}.</p>
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class HyperspaceStreaks {

    /** Ticks without a packet before the corridor relaxes on its own. */
    private static final int SILENCE_TICKS = 40;

    /** Ticks to ease in to full stretch. */
    private static final int STRETCH_TICKS = 14;
    /** Ticks to relax from full stretch. */
    private static final int RELAX_TICKS = 18;

    /** Scroll per tick at full speed. */
    private static final double SCROLL_AT_FULL = 7.0;
    /** FOV widen fraction per unit of travel speed at full stretch. */
    private static final double FOV_AT_FULL = 0.16;
    /** FOV punch at warp entry. */
    private static final double FOV_KICK = 0.22;
    /** Base streak half-width in blocks; grows with speed. */
    private static final float WIDTH = 0.07f;
    /** Full-bright light on every face. */
    private static final int GLOW_LIGHT = 240;

    /**
     * True while a warp is engaged. LEAVE, the silence timeout and clear() all end it.
     */
    private static boolean active;
    /** True while the stretch is easing back (DROP received). */
    private static boolean dropping;
    /** Ticks until a silent warp relaxes. */
    private static int silence;

    /** The player's warp colour, set per packet. */
    private static int colour = 0xbfe8ff;
    /** Server-granted intensity, 0..2; defaults to 1. */
    private static float strength = 1.0f;
    /** Server-granted travel speed target, 0..1. */
    private static double targetSpeed;
    /** Eased travel speed. */
    private static double speed;
    /**
     * This and the other last* fields hold the previous tick's value, so rendering can interpolate
     * by partial tick.
     */
    private static double lastSpeed;
    /** 0 at normal space, 1 at full stretch; drives length and energy. */
    private static double stretch;
    private static double lastStretch;
    /** The FOV punch at entry. */
    private static double kick;
    private static double lastKick;
    /** Accumulated scroll along the heading. */
    private static double scroll;
    private static double lastScroll;
    /** Flight direction, world XZ-plane. */
    private static final Vector3d heading = new Vector3d(0, 0, 1);
    /** Where the last packet says the heading is going. */
    private static final Vector3d targetHeading = new Vector3d(0, 0, 1);

    private HyperspaceStreaks() {
    }

    /**
     * Applies a supercruise packet from the server.
     */
    public static void accept(ClientboundSupercruisePacket packet) {
        // LEAVE returns before any field is read, so colour, speed and heading keep the last
        // packet's values while the stretch relaxes.
        if (packet.phase() == ClientboundSupercruisePacket.Phase.LEAVE) {
            active = false;
            dropping = true;
            return;
        }

        // Every phase except LEAVE refills the countdown. After 40 ticks with no packet, the warp
        // ends on its own.
        silence = SILENCE_TICKS;
        // The alpha byte is dropped, and only RGB tints the streaks.
        colour = packet.colour() & 0x00ffffff;
        strength = Float.isFinite(packet.intensity())
                ? Mth.clamp(packet.intensity(), 0f, 2f) : 1f;
        // A non-finite speed targets 0 rather than keeping the old value.
        targetSpeed = Float.isFinite(packet.speed())
                ? Mth.clamp(packet.speed(), 0f, 1f) : 0d;
        double hx = Float.isFinite(packet.headingX()) ? packet.headingX() : 0d;
        double hz = Float.isFinite(packet.headingZ()) ? packet.headingZ() : 0d;
        // A near-zero heading keeps the previous target instead of normalising a zero vector.
        if (hx * hx + hz * hz > 1.0e-6) {
            targetHeading.set(hx, 0d, hz).normalize();
        }

        switch (packet.phase()) {
            case ENGAGE -> {
                // Snap only on a fresh engage. A repeated ENGAGE mid-flight keeps the current
                // heading and stretch but still re-punches the kick.
                if (!active) {
                    heading.set(targetHeading); // no swing-in from last flight
                    stretch = 0;                // nothing to relax either
                    lastStretch = 0;
                }
                active = true;
                dropping = false;
                // The kick decays by 1/12 per tick, so the punch is gone 12 ticks later.
                kick = 1;
                if (AWConfig.SCREEN_SHAKE.get()) {
                    WarpScreenShake.add(0.55f * strength);
                }
            }
            case CRUISE -> {
                active = true;
                dropping = false;
            }
            case DROP -> {
                active = true;
                dropping = true; // stretch will ease back to zero
            }
            // LEAVE has already returned above.
            default -> {
            }
        }
    }

    /**
     * Resets motion and stretch to normal space. Colour, strength, headings and the silence count
     * are left as they were.
     */
    public static void clear() {
        active = false;
        dropping = false;
        targetSpeed = 0;
        lastSpeed = 0;
        speed = 0;
        lastStretch = 0;
        stretch = 0;
        lastKick = 0;
        kick = 0;
        lastScroll = 0;
        scroll = 0;
    }

    /** Whether the corridor is stretched enough to draw. */
    public static boolean visible() {
        // When this is false, both the streak draw and the FOV widen skip.
        return stretch > 0.001;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, drop straight back to normal space so the next world starts from
        // rest.
        if (mc.level == null) {
            clear();
            return;
        }
        // While paused, nothing advances and the last* copies stay put, so the frame holds still.
        if (mc.isPaused()) {
            return;
        }

        // The countdown only runs while active, and it reaches 0 on the 40th tick without a
        // packet.
        if (active && --silence <= 0) {
            active = false;
            // no packets for a while: let the corridor relax
            dropping = true;
        }

        // Copy before updating so render lerps from last tick to this one.
        lastSpeed = speed;
        lastStretch = stretch;
        lastKick = kick;
        lastScroll = scroll;

        // Ease toward the server's granted speed.
        double wantSpeed = active ? targetSpeed : 0;
        // Closes 20% of the remaining gap per tick. From 0 toward 1, it reaches about 0.89 after
        // 10 ticks.
        speed += (wantSpeed - speed) * 0.2;

        // Stretch rises over STRETCH_TICKS and relaxes over RELAX_TICKS;
        // DROP relaxes it.
        double wantStretch = active && !dropping ? 1 : 0;
        // A linear ramp clamped at its target, so it never overshoots. 0 to 1 takes 14 ticks, and
        // 1 to 0 takes 18.
        stretch = wantStretch > stretch
                ? Math.min(wantStretch, stretch + 1.0 / STRETCH_TICKS)
                : Math.max(wantStretch, stretch - 1.0 / RELAX_TICKS);

        kick = Math.max(0, kick - 1.0 / 12);

        // The scroll keeps moving a little even at zero speed while stretched.
        scroll += SCROLL_AT_FULL * Math.max(speed, 0.15 * stretch);

        // A heading opposite the target would only shrink along its own line, so snap to the
        // target rather than lerping that.
        if (new Vector3d(heading).add(targetHeading).lengthSquared() < 1.0e-6) {
            heading.set(targetHeading);
        }
        // Turns a quarter of the remaining way per tick.
        heading.lerp(targetHeading, 0.25);
        heading.normalize();

        // Once fully relaxed, clear dropping and zero the scroll so the next warp starts from zero
        // scroll.
        if (!active && stretch <= 0) {
            dropping = false;
            lastScroll = 0;
            scroll = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (AfterShaders.defer(event)) {
            return;
        }
        // Draws only at the particle stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || !visible() || !AWConfig.WARP_CORRIDOR.get()) {
            return;
        }
        // Every ticked value is interpolated with the same partial tick.
        float partialTick = event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        double drawSpeed = Mth.lerp(partialTick, lastSpeed, speed);
        double drawStretch = Mth.lerp(partialTick, lastStretch, stretch);
        double drawScroll = Mth.lerp(partialTick, lastScroll, scroll);
        double drawKick = Mth.lerp(partialTick, lastKick, kick);
        // Stretch alone keeps the lines moving at a floor speed.
        double lineSpeed = Math.max(drawSpeed, drawStretch * 0.35);
        PoseStack poseStack = event.getPoseStack();
        poseStack.pushPose();
        Matrix4f matrix = poseStack.last().pose();
        MultiBufferSource.BufferSource buffers = AfterShaders.buffers();
        VertexConsumer buffer = buffers.getBuffer(AWRenderTypes.RIFT_FIRE);
        float[] tint = {
                ((colour >> 16) & 0xff) / 255f,
                ((colour >> 8) & 0xff) / 255f,
                (colour & 0xff) / 255f};
        // Caps the fade at 1.5, so intensity above that adds nothing. The head alpha is capped at
        // 1 later.
        float fade = Mth.clamp(strength, 0f, 1.5f);
        // The speed handed to the field gains up to 60% from the kick and is capped at 1. For
        // example, line speed 0.8 with full kick gives 1.28, which is passed as 1.
        for (int index = 0; index < 220; index++) {
            HyperspaceField.Streak streak = HyperspaceField.streak(index, heading, drawScroll,
                    Math.min(1.0, lineSpeed * (1.0 + drawKick * 0.6)), drawStretch);
            // Streaks at or below 0.004 alpha are not drawn.
            if (!(streak.alpha() <= 0.004f)) {
                // The half-width grows with speed: 0.07 at rest and 0.14 at full speed.
                line(buffer, matrix, streak, tint, streak.alpha() * fade,
                        (float) (WIDTH * (1.0 + drawSpeed)));
            }
        }
        // Flushes this render type now instead of leaving it for a later batch.
        buffers.endBatch(AWRenderTypes.RIFT_FIRE);
        poseStack.popPose();
    }

    /** One streak as a quad: a bright head tapering to a transparent tail. */
    private static void line(VertexConsumer buffer, Matrix4f matrix, HyperspaceField.Streak streak,
                             float[] tint, float alpha, float width) {
        Vector3d head = streak.head();
        Vector3d tail = streak.tail();
        Vector3d along = new Vector3d(tail).sub(head);
        // A zero-length streak has no direction to draw along.
        if (along.lengthSquared() < 1.0e-6) {
            return;
        }
        Vector3d mid = new Vector3d(head).add(tail).mul(0.5);
        // Billboard the quad against the view direction to its midpoint.
        Vector3d side = new Vector3d(along).cross(mid);
        // A streak lying along the view ray has no side direction, so it is skipped.
        if (side.lengthSquared() < 1.0e-9) {
            return;
        }
        side.normalize().mul(width);
        // Alpha may arrive above 1 from the fade. The tail is always fully transparent.
        float headAlpha = Math.min(1f, alpha);
        float tailAlpha = 0f;
        // The head is pushed toward white: a black tint still gives 0.85, 0.9, 1.
        float hr = 0.85f + 0.15f * tint[0];
        float hg = 0.9f + 0.1f * tint[1];
        float hb = 1f;
        vertex(buffer, matrix, head.x - side.x, head.y - side.y, head.z - side.z, hr, hg, hb, headAlpha);
        vertex(buffer, matrix, head.x + side.x, head.y + side.y, head.z + side.z, hr, hg, hb, headAlpha);
        // The tail is 30% of the head's width, which gives the taper.
        vertex(buffer, matrix, tail.x + side.x * 0.3, tail.y + side.y * 0.3, tail.z + side.z * 0.3,
                tint[0], tint[1], tint[2], tailAlpha);
        vertex(buffer, matrix, tail.x - side.x * 0.3, tail.y - side.y * 0.3, tail.z - side.z * 0.3,
                tint[0], tint[1], tint[2], tailAlpha);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, double x, double y, double z,
                               float red, float green, float blue, float alpha) {
        // Colour is capped at 1. The UV is centred, light is full-bright 240, and the normal is a
        // fixed up vector.
        buffer.addVertex(matrix, (float) x, (float) y, (float) z)
                .setColor(Math.min(1f, red), Math.min(1f, green), Math.min(1f, blue), alpha)
                .setUv(0.5f, 0.5f)
                .setUv2(GLOW_LIGHT, GLOW_LIGHT)
                .setNormal(0f, 1f, 0f);
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (!visible() || !AWConfig.WARP_FOV.get()) {
            return;
        }
        // The kick enters squared, and everything rides on stretch. Six ticks after a fresh
        // engage, kick 0.5 and stretch 6/14 add about 0.22 × 0.25 × 0.43 ≈ 0.024.
        float pt = (float) event.getPartialTick();
        double drawSpeed = Mth.lerp(pt, lastSpeed, speed);
        double drawKick = Mth.lerp(pt, lastKick, kick);
        double drawStretch = Mth.lerp(pt, lastStretch, stretch);
        // Hyperspace field-of-view widen. The speed/kick widen rides the
        // stretch so it relaxes on drop-out.
        double widen = (FOV_AT_FULL * drawSpeed + FOV_KICK * drawKick * drawKick)
                * drawStretch;
        // Intensity scales the widen only up to 1. At full speed and stretch with no kick and
        // strength 1, the widen is 0.16 and the FOV becomes ×1.16.
        event.setFOV(event.getFOV()
                * (1.0 + widen * Mth.clamp(strength, 0f, 1f)));
    }
}
