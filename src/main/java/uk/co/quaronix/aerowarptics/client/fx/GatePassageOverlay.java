package uk.co.quaronix.aerowarptics.client.fx;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.gate.GatePassage;
import uk.co.quaronix.aerowarptics.gate.GatePassageStyle;
import uk.co.quaronix.aerowarptics.gate.PassageFrame;
import uk.co.quaronix.aerowarptics.network.ClientboundGatePassagePacket;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.ClientTrace;

/**
 * The screen side of a gate passage: draws the passage for the local player, holds their input while
 * {@link GatePassage#held} says so, and hides other players who are mid-passage.
 *
 * <p>The passage ends on the server's ARRIVE, or on its own once {@link GatePassage#over} says the forecast
 * has run out without one.
 */
@EventBusSubscriber(modid = "aerowarptics", value = Dist.CLIENT)
public final class GatePassageOverlay {

    private static boolean active;
    private static int age;
    private static int forecast;
    private static int arrived = -1;
    private static double seed;
    private static GatePassageStyle style = GatePassageStyle.KAWOOSH;

    /** Other players hidden mid-passage: entity id -> ticks left. */
    private static final Map<Integer, Integer> HIDDEN = new HashMap<>();

    private GatePassageOverlay() {}

    /** The server's word on a passage. The own player gets the screen; another player is hidden. */
    public static void accept(ClientboundGatePassagePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        boolean own = minecraft.player != null && minecraft.player.getId() == packet.entityId();
        switch (packet.phase()) {
            case ENTER -> {
                if (own) enter(packet.ticks());
                else HIDDEN.put(packet.entityId(), packet.ticks() + 60);
            }
            case ARRIVE -> {
                if (own) arrive();
                else HIDDEN.remove(packet.entityId());
            }
        }
    }

    private static void enter(int ticks) {
        active = true;
        age = 0;
        forecast = Math.max(1, ticks);
        arrived = -1;
        // Random phase for this passage's frames.
        seed = Math.random() * Math.PI * 2;

        // Fall back to a drawable style if the chosen one's shader did not load, and say so in the trace.
        GatePassageStyle chosen = AWConfig.GATE_PASSAGE.get();
        style = GatePassagePainter.drawable(chosen);
        ClientTrace.log("cue", "gate passage begun: {}t forecast, drawn as {}{}",
            forecast, style, chosen == style ? "" : " - " + chosen + " was chosen, and its shader did not load");

        Minecraft.getInstance().getSoundManager()
            .play(SimpleSoundInstance.forUI(AWSounds.GATE_PASSAGE.get(), 1.0F, 0.9F));
    }

    private static void arrive() {
        if (!active || arrived >= 0) return;
        arrived = age;
        ClientTrace.log("cue", "gate passage over at {}t of a forecast {}t", age, forecast);
        // A small shake on arrival.
        WarpScreenShake.add(0.35f);
    }

    /** Drop the passage and unhide everyone. */
    public static void clear() {
        active = false;
        arrived = -1;
        HIDDEN.clear();
    }

    /** Whether the local player's passage is showing. */
    public static boolean active() {
        return active;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            // No world, no passage—including a world that ended without an arrival ever coming.
            clear();
            return;
        }
        if (minecraft.isPaused()) return;
        if (active) {
            age++;
            if (GatePassage.over(age, forecast, arrived)) {
                // Without an arrival from the server the passage ends on its own; log that it happened.
                if (arrived < 0) {
                    ClientTrace.log("cue", "gate passage cleared by itself after {}t: the server never said it was over", age);
                }
                active = false;
            }
        }
        if (!HIDDEN.isEmpty()) {
            HIDDEN.replaceAll((id, ticks) -> ticks - 1);
            HIDDEN.values().removeIf(ticks -> ticks <= 0);
        }
    }

    /**
     * Holds the player still while the passage holds them.
     */
    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (!active || !GatePassage.held(age, forecast, arrived)) return;
        Input input = event.getInput();
        input.leftImpulse = 0;
        input.forwardImpulse = 0;
        input.up = input.down = input.left = input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** No using, attacking or picking while held. */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (active && GatePassage.held(age, forecast, arrived)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * Other players mid-passage are not drawn.
     */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!HIDDEN.isEmpty() && HIDDEN.containsKey(event.getEntity().getId())) event.setCanceled(true);
    }

    /** Widens the field of view during the passage. */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        if (!active || !AWConfig.WARP_FOV.get()) return;
        double widen = GatePassage.fov(age + event.getPartialTick(), forecast, arrived);
        if (widen > 0) event.setFOV(event.getFOV() * (1.0 + widen));
    }

    public static void render(GuiGraphics graphics, DeltaTracker delta) {
        if (!active) return;
        double now = age + delta.getGameTimeDeltaPartialTick(true);
        GatePassagePainter.draw(graphics, style, PassageFrame.at(now, forecast, arrived, seed));
    }
}
